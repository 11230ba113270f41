/*
 * Singleton that wraps several SharedPreferences files (default, GCM, banner, authorization, sent
 * logs, global) with typed getters and setters. init must be called with a Context before any
 * accessor, because each one opens its file from the stored context. Setters write synchronously
 * with commit. The stored e-mail is encrypted with a key built from the stored udid, so changing
 * the udid makes the stored e-mail undecryptable and getEmail then returns "". clear drops the
 * instance, and the next getInstance returns a new one that needs init again.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppPref 
{
	@SuppressWarnings("unused")
	private static final String TAG = "AppPref";
	/**
	 * Created lazily on first getInstance without synchronization, so first use is expected from
	 * one thread.
	 */
	private static AppPref prefs;
	private Context context;
	
	public static AppPref getInstance()
	{
		if (prefs == null)
			prefs = new AppPref();
		return prefs;
	}
	
	public static void clear()
	{
		prefs = null;
	}

	private AppPref() {}

	public void init(Context context)
	{
		// Keeps the application context so the singleton does not hold on to an activity.
		this.context = context.getApplicationContext();
	}

	public boolean getSendLogs()
	{
		SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(context);
		// Reads the app's default preference file; true while the key is unset.
		return pref.getBoolean(Consts.PREF_LOGS, true);
	}

	public boolean getSendStat()
	{
		SharedPreferences pref = 
				PreferenceManager.getDefaultSharedPreferences(context);
		return pref.getBoolean(Consts.PREF_STAT, true);
	}

	@SuppressLint("CommitPrefEdits")
	public void setRegistrationIdSent(boolean sent)
	{
		SharedPreferences prefGcm = 
				context.getSharedPreferences(Consts.PREF_GCM, Context.MODE_PRIVATE);
		// commit writes to disk before returning; the lint annotation silences the hint to use
		// apply.
		prefGcm.edit().putBoolean(Consts.PREF_REGISTRATIONID_SENT, sent).commit();
	}

	public boolean getRegistrationIdSent() 
	{
		SharedPreferences prefGcm =
				context.getSharedPreferences(Consts.PREF_GCM, Context.MODE_PRIVATE);
		return prefGcm.getBoolean(Consts.PREF_REGISTRATIONID_SENT, false);
	}
	
	public String getBannerUrl(boolean horizontal)
	{
		SharedPreferences prefBanner =
				context.getSharedPreferences(Consts.PREF_BANNER, Context.MODE_PRIVATE);
		// The flag picks the horizontal or vertical key; "" when no URL has been stored.
		return prefBanner.getString(horizontal ? Consts.PREF_HOR_BANNER_URL : 
										Consts.PREF_VERT_BANNER_URL, "");
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setBannerUrl(String url, boolean horizontal)
	{
		SharedPreferences prefBanner = 
				context.getSharedPreferences(Consts.PREF_BANNER, Context.MODE_PRIVATE);
		prefBanner.edit().putString(horizontal ? Consts.PREF_HOR_BANNER_URL : 
										Consts.PREF_VERT_BANNER_URL, url).commit();
	}
	
	public boolean getBannerLoaded(boolean horizontal)
	{
		SharedPreferences prefBanner =
				context.getSharedPreferences(Consts.PREF_BANNER, Context.MODE_PRIVATE);
		return prefBanner.getBoolean(horizontal ? Consts.PREF_HOR_BANNER_LOADED : 
												Consts.PREF_VERT_BANNER_LOADED, false);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setBannerLoaded(boolean loaded, boolean horizontal)
	{
		SharedPreferences prefBanner = 
				context.getSharedPreferences(Consts.PREF_BANNER, Context.MODE_PRIVATE);
		prefBanner.edit().putBoolean(horizontal ? Consts.PREF_HOR_BANNER_LOADED : 
											Consts.PREF_VERT_BANNER_LOADED, loaded).commit();
	}
	
	public boolean getNeedRefresh()
	{
		SharedPreferences prefGcm =
				context.getSharedPreferences(Consts.PREF_GCM, Context.MODE_PRIVATE);
		// False until a setter stores it.
		return prefGcm.getBoolean(Consts.PREF_NEED_REFRESH, false);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setNeedRefresh(boolean set)
	{
		SharedPreferences prefGcm =
				context.getSharedPreferences(Consts.PREF_GCM, Context.MODE_PRIVATE);
		prefGcm.edit().putBoolean(Consts.PREF_NEED_REFRESH, set).commit();
	}
	
	public int getTextSize() 
	{
		SharedPreferences pref =
				context.getSharedPreferences(Consts.PREF_DEFAULT, 
						Context.MODE_PRIVATE);
		// Text size defaults to 2 when nothing has been saved.
		return pref.getInt(Consts.PREF_KEY_TEXT_SIZE, 2);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setTextSize(int size)
	{
		SharedPreferences prefDef =
				context.getSharedPreferences(Consts.PREF_DEFAULT, 
						Context.MODE_PRIVATE);
		prefDef.edit().putInt(Consts.PREF_KEY_TEXT_SIZE, size).commit();
	}
	
	public boolean getFirstStart()
	{
		SharedPreferences pref =
				context.getSharedPreferences(Consts.PREF_DEFAULT,
						Context.MODE_PRIVATE);
		// True until setFirstStart(false) has been stored.
		return pref.getBoolean(Consts.PREF_KEY_FIRST_START, true);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setFirstStart(boolean first)
	{
		SharedPreferences prefDef =
				context.getSharedPreferences(Consts.PREF_DEFAULT,
						Context.MODE_PRIVATE);
		prefDef.edit().putBoolean(Consts.PREF_KEY_FIRST_START, first).commit();
	}

	// key used to encrypt the stored e-mail, derived from the device udid
	private String getKey()
	{
		// Reads the udid at each call, so the udid must be stored before setEmail and kept
		// unchanged for getEmail to decrypt.
		return getUdid() + "ala";
	}
	
	public String getEmail()
	{
		String res = "";
		try
		{
			SharedPreferences prefAuth =
					context.getSharedPreferences(
							Consts.PREF_AUTHORIZATION, 
								Context.MODE_PRIVATE);
			res = prefAuth.getString(Consts.PREF_AUTH_KEY_EMAIL, "");
			// An empty stored value is returned as is; anything else is decrypted, and any
			// exception, such as a key mismatch, yields "".
			if (!res.equals(""))
				res = Crypto.decrypt(getKey(), res);
		} 
		catch (Exception e) 
		{
			res = "";
		}
		return res;
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setEmail(String email)
	{
		try
		{
			SharedPreferences prefAuth =
					context.getSharedPreferences(
							Consts.PREF_AUTHORIZATION, 
								Context.MODE_PRIVATE);
			// An empty e-mail is stored as plain "", which getEmail treats as no e-mail; a null
			// e-mail or an encryption failure throws, is caught, and leaves the old value in
			// place.
			String value = email.equals("") ? email : 
								Crypto.encrypt(getKey(), email);
			prefAuth.edit().putString(Consts.PREF_AUTH_KEY_EMAIL, value).commit();
		} 
		catch (Exception e) {}
	}
	
	public boolean getLogFileSent(String name)
	{
		SharedPreferences prefSentLogs = context.getSharedPreferences(
				Consts.PREF_SENT_LOGS, Context.MODE_PRIVATE);
		// Keyed by log file name; false for names never marked.
		return prefSentLogs.getBoolean(name, false);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setLogFileSent(String name)
	{
		SharedPreferences prefSentLogs = context.getSharedPreferences(
				Consts.PREF_SENT_LOGS, Context.MODE_PRIVATE);
		// Only marks a file as sent; nothing in this class clears the mark.
		prefSentLogs.edit().putBoolean(name, true).commit();
	}
	
	public String getUdid()
	{
		SharedPreferences prefGlobal =
				context.getSharedPreferences(
						Consts.PREF_GLOBAL, 
							Context.MODE_PRIVATE);
		// "" while no udid has been stored.
		return prefGlobal.getString(Consts.PREF_KEY_UDID, "");
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setUdid(String udid)
	{
		SharedPreferences prefGlobal =
				context.getSharedPreferences(Consts.PREF_GLOBAL, 
							Context.MODE_PRIVATE);
		prefGlobal.edit().putString(Consts.PREF_KEY_UDID, udid).commit();
	}
	
	public boolean getDeleteThumbs()
	{
		SharedPreferences prefGlobal =
				context.getSharedPreferences(
						Consts.PREF_GLOBAL, 
							Context.MODE_PRIVATE);
		// Defaults to true when the key is unset.
		return prefGlobal.getBoolean(Consts.PREF_KEY_DELETE_THUMBS, true);
	}
	
	@SuppressLint("CommitPrefEdits")
	public void setDeleteThumbs(boolean delete)
	{
		SharedPreferences prefGlobal =
				context.getSharedPreferences(Consts.PREF_GLOBAL, 
							Context.MODE_PRIVATE);
		prefGlobal.edit().putBoolean(Consts.PREF_KEY_DELETE_THUMBS, delete).commit();
	}
}
