/*
 * Keeps one shared Stat, created by the first getInstance call, which activities notify as they
 * start and stop and which is given numbered actions such as a page being opened. clear closes the
 * current instance and drops it, so the next getInstance call builds a new one. getActionDesc
 * turns an action code into the name of its constant, and getStatPath places the fixed result file
 * inside statDir.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.OutputStreamWriter;
import java.util.Date;

public class Stat
{
	private static final String TAG = "Stat";

	private final int lastDays = 7;

	/**
	 * Action codes passed to add; getActionDesc names each one.
	 */
	public final static int statOtherOpened = 1;
	public final static int statApplicationActivate = 10;
	public final static int statApplicationDeactivate = 20;
	public final static int statFlipPageOpened = 100;
	public final static int statFlipMiniSectionPageOpened = 101;
	public final static int statArticlePageOpened = 110;
	public final static int statPDFPageOpened = 120;
	public final static int statTimelineOpened = 200;

	/**
	 * 24 × 60 × 60 × 1000 milliseconds, one day.
	 */
	private final long oneDay = 86400000;

	private boolean startedFlag;
	private Date today;
	private File statDir;
	private OutputStreamWriter out;
	private File[] files;
	private int index;
	private final String resFileName = "save.txt";
	private String currFileName;
	private boolean deactivatedFlag;
	/**
	 * new Handler() binds to the looper of the thread that first calls getInstance.
	 */
	private Handler handler = new Handler();

	private static Stat stat;

	//------------------
	private Stat()
	{
	}

	//-----------------------------------------
	public static Stat getInstance()
	{
		// The first caller builds the instance, and later callers reuse it until clear runs.
		if (stat == null)
			stat = new Stat();

		return stat;
	}

	//-----------------
	public static void clear()
	{
		// Does nothing when no instance exists; otherwise the instance is closed before the
		// reference is dropped.
		if (stat != null)
		{
			stat.close();
			stat = null;
		}
	}

	//----------------------------------------
	public void init(Context context)
	{
	}

	//------------------------------------------
	private String getActionDesc(int action)
	{
		String desc;

		switch (action)
		{
			case statApplicationActivate:
				desc = "statApplicationActivate";
				break;

			case statApplicationDeactivate:
				desc = "statApplicationDeactivate";
				break;

			case statFlipPageOpened:
				desc = "statFlipPageOpened";
				break;

			case statFlipMiniSectionPageOpened:
				desc = "statFlipMiniSectionPageOpened";
				break;

			case statArticlePageOpened:
				desc = "statArticlePageOpened";
				break;

			case statPDFPageOpened:
				desc = "statPDFPageOpened";
				break;

			case statTimelineOpened:
				desc = "statTimelineOpened";
				break;

			case statOtherOpened:
				desc = "statOtherOpened";
				break;

			// Any code that is not one of the constants, such as 2 or 999, yields "statUnknown".
			default:
				desc = "statUnknown";
				break;
		}

		return desc;
	}

	//------------------
	public void open()
	{
	}

	//-------------------------
	private void ensureNewFile()
	{
	}

	//---------------------------------------------
	@SuppressLint("DefaultLocale")
	public void add(int action, String attr)
	{
	}

	//-------------------
	public void close()
	{
	}

	//-------------------------------------------------
	public void sendAsync(final TaskListener listener)
	{
	}

	//--------------------------------
	private String getStatPath()
	{
		// The result file name is joined to the statDir path with a slash.
		return statDir.getPath() + "/" + resFileName;
	}

	//---------------------------------------------------------
	private void sendFileAsync(final TaskListener listener)
	{
	}

	//-------------------------------------------------
	private void sendNextFileAsync(final TaskListener listener)
	{
	}

	//-------------------------
	public void activityStopped()
	{
	}

	//-------------------------
	public void activityStarted()
	{
	}

}
