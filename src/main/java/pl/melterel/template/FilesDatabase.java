/*
 * Keeps per-issue download state and article lists in an SQLite file through one lazily created
 * shared instance. Callers get it with getInstance and must call init with a Context before
 * anything is stored; until then, and after clear, every query or update does nothing or returns a
 * default (false, an empty string or 0). ISSUE holds one row per issue guid with metadata and
 * flags, and ARTICLE rows point back to that guid and are ordered by their index. addIssue creates
 * the row that the setters later update. The query and update methods synchronize on the instance,
 * so calls from several threads run one at a time.
 */
package pl.melterel.template;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class FilesDatabase {
	private static final String TAG = "FilesDatabase";

	/**
	 * Primary key of ISSUE; every query and update here selects a single issue row by this column.
	 */
	private static final String IS_GUID = "is_guid";
	// Modification time
	private static final String IS_MODTIME = "is_modtime";
	// Preview url
	private static final String IS_PREVURL = "is_prevurl";
	// Preview file ok
	private static final String IS_PREVFILEOK = "is_prevfileok";
	// Zip file ok
	private static final String IS_ZIPFILEOK = "is_zipfileok";
	// Pdf file ok
	private static final String IS_PDFFILEOK = "is_pdffileok";
	// Thumbnails rendered
	private static final String IS_THUMBSRENDERED = "is_thumbsrendered";
	// Has cover page
	private static final String IS_HASCOVER = "is_hascover";
	// Price string
	private static final String IS_PRICE = "is_price";
	// Date
	private static final String IS_DATE = "is_date";
	// Date string
	private static final String IS_DATE_STR = "is_date_str";
	// Name
	private static final String IS_NAME = "is_name";
	// Description
	private static final String IS_DESC = "is_desc";
	// IC url
	private static final String IS_ICURL = "is_icurl";
	// Is subscribed
	private static final String IS_SUBSCRIBED = "is_subscribed";
	// Product id
	private static final String IS_PRODUCTID = "is_productid";
	// Mod date
	private static final String IS_MODDATE = "is_moddate";
	
	// Last index
	private static final String IS_LAST_INDEX = "is_last_index";
	
	private static final String ISSUE_TABLE = "ISSUE";

	/**
	 * Guid of the issue an ARTICLE row belongs to; together with AR_INDEX it forms that table's
	 * primary key, so one issue cannot hold two articles at the same index.
	 */
	public static final String AR_ISGUID = "ar_isguid";

	// Path
	public static final String AR_PATH = "ar_path";

	// Href
	public static final String AR_HREF = "ar_href";

	// Index
	public static final String AR_INDEX = "ar_index";
	
	// Title
	public static final String AR_TITLE = "ar_title";
	
	// Section
	public static final String AR_SECTION = "ar_section";

	// Url
	public static final String AR_URL = "ar_url";
	
	// Id
	public static final String AR_ID = "ar_id";

	private static final String ARTICLE_TABLE = "ARTICLE";

	/**
	 * Each step from the installed version up to this one runs through upgradeToVersion, so
	 * raising it needs a matching branch there.
	 */
	private static final int DATABASE_VERSION = 8;

	private static final String DATABASE_NAME = "files.db";

	/**
	 * Both fields stay null until init and again after close; initialized() checks only the
	 * helper.
	 */
	private DatabaseHelper mDatabaseHelper;

	private SQLiteDatabase mDb;

	/**
	 * The single shared instance, created by getInstance and dropped by clear.
	 */
	private static FilesDatabase db;

	private FilesDatabase() {
	}

	/**
	 * Must run before any other call stores or reads data; getWritableDatabase opens the file and
	 * runs onCreate or onUpgrade when the schema is missing or older.
	 */
	public void init(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
		mDb = mDatabaseHelper.getWritableDatabase();
	}

	// Synchronized like the queries, so clear waits for one that is running.
	private synchronized void close() {
		// Closing the helper also closes mDb, which the helper opened.
		if (initialized())
			mDatabaseHelper.close();
		mDatabaseHelper = null;
		mDb = null;
	}

	private boolean initialized() {
		return mDatabaseHelper != null;
	}

	/**
	 * Creates the instance without opening the database, so a new instance, including one made
	 * after clear, needs init before it does anything.
	 */
	public synchronized static FilesDatabase getInstance() {
		if (db == null) {
			db = new FilesDatabase();
		}
		return db;
	}

	/**
	 * Closes the database and forgets the instance; the next getInstance starts over with an
	 * uninitialized one.
	 */
	public synchronized static void clear() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	// Add issue
	public synchronized void addIssue(IssueManager im) {
		// Does nothing when not initialized, leaving im.update as it was.
		if (initialized()) {
			// Check whether it exists
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_MODTIME }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			String oldModTime = "";
			// Guid is the primary key, so at most one row matches.
			boolean exists = cursor.moveToFirst();
			if (exists) {
				oldModTime = cursor.getString(0);
			}
			cursor.close();
			if (!exists) {
				// insert new ISSUE
				ContentValues values = new ContentValues();
				values.put(IS_GUID, im.guid);
				// The mod time starts empty, so the update check stays false for this issue until
				// setModTime records a value.
				values.put(IS_MODTIME, "");
				values.put(IS_PREVURL, "");
				values.put(IS_PREVFILEOK, 0);
				values.put(IS_ZIPFILEOK, 0);
				values.put(IS_PDFFILEOK, 0);
				values.put(IS_THUMBSRENDERED, 0);
				values.put(IS_HASCOVER, 0);
				values.put(IS_PRICE, "");
				values.put(IS_DATE, im.date);
				values.put(IS_DATE_STR, im.dateStr);
				values.put(IS_NAME, im.issName);
				values.put(IS_DESC, im.issDesc);
				values.put(IS_ICURL, im.icUrl);
				values.put(IS_SUBSCRIBED, im.isSubscribed ? 1 : 0);
				values.put(IS_PRODUCTID, im.productId);
				values.put(IS_MODDATE, im.modDate);
				mDb.insert(ISSUE_TABLE, null, values);
				// A newly seen issue has no older stored copy, so it is not marked for update.
				im.update = false;
			} else {
				// verify if the issue has been updated
				if(oldModTime.startsWith("0001")) {
					oldModTime = im.getDateFromFile();
				}
				// An update is flagged only when a mod time is known and im.modDate sorts after
				// it; compareTo is lexicographic, so "B2" against "B1" gives true, and it follows
				// time order only when both strings share one fixed-width format.
				im.update = !oldModTime.equals("") && im.modDate.compareTo(oldModTime) > 0;
			}
		}
	}
	
	/**
	 * Appends an IssueManager for each issue whose zip or pdf flag is 1, skipping guids already in
	 * issueList, so a second call adds nothing new.
	 */
	public synchronized void getDownloadedIssues(Context context, ArrayList<IssueManager> issueList) {
		if(initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, 
					null, 
					String.format("%s = 1 OR %s = 1", 
							IS_ZIPFILEOK,
							IS_PDFFILEOK), 
					null, null, null, null);
			while (cursor.moveToNext()) {
				String guid = cursor.getString(cursor.getColumnIndex(IS_GUID));
				// A linear scan per row, so the cost grows with list size times row count.
				if(!issueInList(issueList, guid)) {
					// create IssueManager
					IssueManager im = new IssueManager();
					im.guid = guid;
					im.date = cursor.getString(cursor.getColumnIndex(IS_DATE));
					im.dateStr = cursor.getString(cursor.getColumnIndex(IS_DATE_STR));
					im.issName = cursor.getString(cursor.getColumnIndex(IS_NAME));
					im.issDesc = cursor.getString(cursor.getColumnIndex(IS_DESC));
					im.icUrl = cursor.getString(cursor.getColumnIndex(IS_ICURL));
					im.isSubscribed = cursor.getInt(cursor.getColumnIndex(IS_SUBSCRIBED)) == 1;
					im.productId = cursor.getString(cursor.getColumnIndex(IS_PRODUCTID));
					im.modDate = cursor.getString(cursor.getColumnIndex(IS_MODDATE));
					im.prevUrl = cursor.getString(cursor.getColumnIndex(IS_PREVURL));
					im.init(context);
					issueList.add(im);
				}
			}
			cursor.close();
		}
	}
	
	private boolean issueInList(ArrayList<IssueManager> issueList, String guid) {
		for(IssueManager im : issueList) {
			if(im.guid.equals(guid)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads one 0/1 flag; returns false when not initialized or when no row exists for the guid,
	 * and the other flag getters behave the same way.
	 */
	public synchronized boolean getPrevFileOk(IssueManager im) {
		boolean res = false;
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_PREVFILEOK }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		return res;
	}

	/**
	 * update only touches an existing row, so addIssue must have created it first; writing the
	 * guid with its own value changes nothing.
	 */
	public synchronized void setPrevFileOk(IssueManager im, boolean ok) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_PREVFILEOK, ok ? 1 : 0);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	public synchronized boolean getZipFileOk(IssueManager im) {
		boolean res = false;
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_ZIPFILEOK }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		return res;
	}

	public synchronized boolean getPdfFileOk(IssueManager im) {
		boolean res = false;
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_PDFFILEOK }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		return res;
	}

	public synchronized void setThumbsRendered(IssueManager im, boolean ok) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_THUMBSRENDERED, ok ? 1 : 0);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	public synchronized boolean getThumbsRendered(IssueManager im) {
		boolean res = false;
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_THUMBSRENDERED }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0) == 1;
			}
			cursor.close();
		}
		return res;
	}

	public synchronized void setZipFileOk(IssueManager im, boolean ok) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_ZIPFILEOK, ok ? 1 : 0);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	public synchronized void setPdfFileOk(IssueManager im, boolean ok) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_PDFFILEOK, ok ? 1 : 0);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	/**
	 * Stores the value that addIssue later compares im.modDate against.
	 */
	public synchronized void setModTime(IssueManager im, String modTime) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_MODTIME, modTime);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	/**
	 * Returns the empty string when not initialized or when no row is found; a stored NULL comes
	 * back as null.
	 */
	public synchronized String getPrevUrl(IssueManager im) {
		String res = "";
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_PREVURL }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getString(0);
			}
			cursor.close();
		}
		return res;
	}

	public synchronized void setPrevUrl(IssueManager im, String url) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_PREVURL, url);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	public synchronized String getPrice(IssueManager im) {
		String res = "";
		if (initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_PRICE }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getString(0);
			}
			cursor.close();
		}
		return res;
	}

	public synchronized void setPrice(IssueManager im, String price) {
		if (initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_GUID, im.guid);
			values.put(IS_PRICE, price);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	// Check whether the issue has arts
	public synchronized boolean hasArts(IssueManager im) {
		boolean res = false;
		if (initialized()) {
			Cursor cursor = mDb.query(ARTICLE_TABLE, new String[] { AR_INDEX }, AR_ISGUID + " = ?",
					new String[] { im.guid }, null, null, null);
			res = cursor.moveToFirst();
			cursor.close();
		}
		return res;
	}

	/**
	 * Replaces im's article list with the stored rows in ascending index order, then refreshes
	 * hasCover; without an issue row, hasCover keeps its value.
	 */
	public synchronized void getArts(IssueManager im) {
		if (initialized()) {
			// Clear art list
			im.getArtList().clear();
			// Add arts to art list
			Cursor cursor = mDb.query(ARTICLE_TABLE, 
					null, 
					AR_ISGUID + " = ?",
					new String[] { im.guid }, null, null, 
					AR_INDEX + " ASC");
			while (cursor.moveToNext()) {
				// ArtData builds itself from the cursor's current row.
				ArtData ad = new ArtData(im, cursor);
				im.getArtList().add(ad);
			}
			cursor.close();
			// Get hascover
			cursor = mDb.query(ISSUE_TABLE, new String[] { IS_HASCOVER }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				im.hasCover = (cursor.getInt(0) == 1);
			}
			cursor.close();
		}
	}

	/**
	 * Rewrites all of an issue's articles as one unit: if anything throws before
	 * setTransactionSuccessful, endTransaction rolls back and the old list stays.
	 */
	public synchronized void setArts(IssueManager im) {
		if (initialized()) {
			mDb.beginTransaction();
			try {
				// Delete existing
				mDb.delete(ARTICLE_TABLE, AR_ISGUID + " = ?", new String[] { im.guid });
				// Add new arts
				for (ArtData ad : im.getArtList()) {
					// insert reports a failure, such as a second article with the same index, by
					// returning -1 instead of throwing, so that row is dropped while the rest
					// commit.
					mDb.insert(ARTICLE_TABLE, null, ad.getValues());
				}
				// Update issue info
				ContentValues values = new ContentValues();
				values.put(IS_HASCOVER, im.hasCover ? 1 : 0);
				// A new article list starts its saved position over at 0.
				values.put(IS_LAST_INDEX, 0);
				mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
	}
	
	/**
	 * Resets mod time, download flags, cover flag and last index but keeps the issue row and its
	 * metadata, so addIssue still finds it; the preview flag, preview url and price are left as
	 * they were.
	 */
	public synchronized void deleteIssue(IssueManager im) {
		if(initialized()) {
			mDb.beginTransaction();
			try {
				ContentValues values = new ContentValues();
				values.put(IS_MODTIME, "");
				values.put(IS_ZIPFILEOK, 0);
				values.put(IS_PDFFILEOK, 0);
				values.put(IS_THUMBSRENDERED, 0);
				values.put(IS_HASCOVER, 0);
				values.put(IS_LAST_INDEX, 0);
				// Update issue
				mDb.update(ISSUE_TABLE, values, String.format("%s = ?", IS_GUID), new String[]{im.guid});
				// Delete existing arts
				mDb.delete(ARTICLE_TABLE, String.format("%s = ?", AR_ISGUID), new String[]{im.guid});
				mDb.setTransactionSuccessful();
			} finally {
				mDb.endTransaction();
			}
		}
	}
	
	/**
	 * Returns 0 when not initialized, when no row exists, and after setArts or deleteIssue reset
	 * it.
	 */
	public synchronized int getLastIndex(IssueManager im) {
		int res = 0;
		if(initialized()) {
			Cursor cursor = mDb.query(ISSUE_TABLE, new String[] { IS_LAST_INDEX }, IS_GUID + " = ?",
					new String[] { im.guid }, null, null, null);
			if (cursor.moveToFirst()) {
				res = cursor.getInt(0);
			}
			cursor.close();
		}
		return res;
	}
	
	public synchronized void setLastIndex(IssueManager im, int index) {
		if(initialized()) {
			ContentValues values = new ContentValues();
			values.put(IS_LAST_INDEX, index);
			mDb.update(ISSUE_TABLE, values, IS_GUID + " = ?", new String[] { im.guid });
		}
	}

	/**
	 * An inner class so it can use the outer table and column names; getWritableDatabase in init
	 * triggers its onCreate or onUpgrade.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Builds the first schema, then replays every upgrade from version 0, so a fresh
			// install ends with the same columns as an upgraded one.
			createFilesTable(db);
			onUpgrade(db, 0, DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Runs each version after oldVersion in order; for example, going from 5 to 8 runs
			// versions 6, 7 and 8.
			for (int i = oldVersion + 1; i <= newVersion; ++i) {
				upgradeToVersion(db, i);
			}
		}

		/**
		 * Creates only the original column set; every later column comes from upgradeToVersion.
		 */
		private void createFilesTable(SQLiteDatabase db) {
			try {
				// Create issue table
				db.execSQL("CREATE TABLE " + ISSUE_TABLE + "(" + IS_GUID + " TEXT PRIMARY KEY, " + IS_MODTIME
						+ " TEXT, " + IS_PREVFILEOK + " TEXT, " + IS_ZIPFILEOK + " INTEGER, " + IS_THUMBSRENDERED
						+ " INTEGER)");
				db.execSQL("CREATE UNIQUE INDEX idx_issue_primary ON " + ISSUE_TABLE + "(" + IS_GUID + ")");
				// Create article table
				db.execSQL("CREATE TABLE " + ARTICLE_TABLE + "(" + AR_ISGUID + " TEXT, " + AR_HREF + " TEXT, "
						+ AR_PATH + " TEXT, " + AR_INDEX + " INTEGER, " + AR_TITLE + " TEXT, " + AR_SECTION + " TEXT, "
						+ AR_URL + " TEXT, " + AR_ID + " TEXT, " 
						+ "PRIMARY KEY (" + AR_ISGUID + ", " + AR_INDEX + "))");
				db.execSQL("CREATE UNIQUE INDEX idx_article_primary ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ", "
						+ AR_INDEX + ")");
				db.execSQL("CREATE INDEX idx_article_isguid ON " + ARTICLE_TABLE + "(" + AR_ISGUID + ")");
			} catch (Exception ex) {
			}
		}

		/**
		 * Versions 1 and 2 add nothing here; the onUpgrade loop applies each version once, and ADD
		 * COLUMN fills existing rows with the column default.
		 */
		private void upgradeToVersion(SQLiteDatabase db, int version) {
			if (version == 3) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PREVURL + " TEXT DEFAULT ''");
			} else if (version == 4) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PDFFILEOK + " INTEGER DEFAULT 0");
			} else if (version == 5) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_HASCOVER + " INTEGER DEFAULT 0");
			} else if (version == 6) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRICE + " TEXT DEFAULT ''");
			} else if (version == 7) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DATE_STR + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_NAME + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_DESC + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_ICURL + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_SUBSCRIBED + " INTEGER ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_PRODUCTID + " TEXT DEFAULT ''");
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_MODDATE + " TEXT DEFAULT ''");
			} else if(version == 8) {
				db.execSQL("ALTER TABLE " + ISSUE_TABLE + " ADD COLUMN " + IS_LAST_INDEX + " INTEGER DEFAULT 0");
			}
		}
	}
}
