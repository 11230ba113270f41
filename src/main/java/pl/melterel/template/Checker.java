/*
 * Static start-up helpers: appInitialized defers to ProdManager, and startApp opens MainActivity
 * with an optional notification text and id as extras, then finishes the calling activity.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Intent;

/**
 * Class for checking preconditions.
 */

public class Checker
{
	private static final String TAG = "Checker";
	
	public static boolean appInitialized()
	{
		return ProdManager.isInitialized();
	}
	
	public static void startApp(Activity act)
	{
		// Passes null text and id 0.
		startApp(act, null, 0);
	}
	
	public static void startApp(Activity act, String notificationText, int notificationId)
	{
		Intent appIntent = new Intent();
		appIntent.setClass(act, MainActivity.class);
		appIntent.putExtra(Consts.KEY_NOTIFICATION_TEXT, notificationText);
		appIntent.putExtra(Consts.KEY_NOTIFICATION_ID, notificationId);
        act.startActivity(appIntent);
        act.finish();	
	}
}
