/*
 * Turns incoming GCM push messages into system notifications that open IssueListActivity, plays
 * the default notification sound when the message asks for it, and hands each new registration id
 * to ProdManager for upload. The sender id comes from AppConfig, whose getters read the parsed
 * config, so that config must already be loaded when GCM first asks for sender ids. Building a
 * notification waits on AppConfig.initAsync, because the app name used as its title comes from the
 * config. Errors and unregistration are received but nothing is done with them.
 */
package pl.brinoren;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Date;

import pl.melterel.template.AppConfig;
import pl.melterel.template.Consts;
import pl.melterel.template.IssueListActivity;
import pl.melterel.template.ProdManager;
import pl.melterel.template.TaskListener;

public class GCMIntentService extends GCMBaseIntentService 
{
    private static final String TAG = "GCMIntentService";
	/**
	 * Filled on the first getSenderIds call and then reused, so the sender id is read from
	 * AppConfig only once per service instance.
	 */
	private String[] senderIds = null;

	protected String[] getSenderIds(Context context)
	{
		if (senderIds == null)
			senderIds = new String[] {AppConfig.getSenderId()};
		return senderIds;
	}
	
	@Override
	protected void onError(Context context, String errorId) 
	{
        
	}

	@Override
	protected void onMessage(Context context, Intent intent) 
	{
		// The alert extra becomes the notification body; the extras bundle is read without a null
		// check.
		sendNotification(context, intent.getExtras().getString(Consts.KEY_ALERT), intent.getExtras().getString(Consts.KEY_NEW_ISSUE));
		// Any value under the sound key, even an empty string, triggers the sound; only a missing
		// key keeps the notification silent.
		if (intent.getExtras().getString(Consts.KEY_SOUND) != null)
			playSound(context);
	}

	@Override
	protected void onRegistered(Context context, String id) 
	{
		// Registration ids that arrive while the list activity's static terminating flag is set
		// are not uploaded.
		if (!IssueListActivity.terminating)
			ProdManager.getInstance().sendRegistrationIdAsync(context, id, null);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) 
	{
		
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void sendNotification(final Context context, final String msg, final String newIssue)
	{
		// The notification is built in the listener, which runs on the main thread after parsing,
		// or at once if the config is already loaded.
		AppConfig.initAsync(context, new TaskListener() 
		{
			@Override
			public void onFinished() 
			{
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		        String title = AppConfig.getAppName();

		        Intent resultIntent = new Intent();
		        resultIntent.setClass(context, IssueListActivity.class);
		        // current time in seconds serves as a unique notification id
		        int id = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
		        // The activity gets the notification id and text as extras. For example, a clock
		        // of 5,000,123 ms gives id 5000; two messages within the same second get the same
		        // id, and notify then replaces the earlier notification.
		        resultIntent.putExtra(Consts.KEY_NOTIFICATION_ID, id);
		        resultIntent.putExtra(Consts.KEY_NOTIFICATION_TEXT, msg);

		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		        // Adds the activity's declared parent activities below it, so Back from the opened
		        // screen goes to the parent and not out of the app.
		        stackBuilder.addParentStack(IssueListActivity.class);
		        stackBuilder.addNextIntent(resultIntent);

		        // The notification id is the request code, so each notification keeps its own
		        // PendingIntent and extras.
		        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
		        			id, PendingIntent.FLAG_CANCEL_CURRENT);
		        NotificationCompat.Builder mBuilder = 
		        		new NotificationCompat.Builder(context)
		        			.setSmallIcon(R.drawable.app_icon)
		        			.setContentTitle(title)
		        			.setContentText(msg)
		        			.setAutoCancel(true);
		        // Auto-cancel, set just above, removes the notification once this intent is fired
		        // by a tap.
		        mBuilder.setContentIntent(resultPendingIntent);

		        // The same id is used as the PendingIntent request code, so it ties the shown
		        // notification to its own intent.
		        mNotificationManager.notify(id, mBuilder.build());
			}
		});
	}
	
	private void playSound(Context context)
	{
		try 
		{
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    // Uses the application context; any exception, such as a null Ringtone when no default
		    // sound is available, is swallowed so message handling is not affected.
		    Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
		    r.play();
		} catch (Exception e) {}
	}
 }
