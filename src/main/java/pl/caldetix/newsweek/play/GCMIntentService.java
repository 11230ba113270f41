/*
 * Receives GCM push messages and shows each as a notification that opens IssueListActivity,
 * optionally plays the default notification sound, and sends new registration ids to the server
 * through ProdManager. It uses the R class of pl.brinoren, so icon and resources come from that
 * package. Sender ids and the notification title are read from AppConfig, which must have loaded
 * its config first; the notification is therefore built only inside the AppConfig.initAsync
 * callback. Errors and unregistration are accepted and ignored.
 */
package pl.caldetix.newsweek.play;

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

import pl.brinoren.R;
import pl.melterel.template.AppConfig;
import pl.melterel.template.Consts;
import pl.melterel.template.IssueListActivity;
import pl.melterel.template.ProdManager;
import pl.melterel.template.TaskListener;

public class GCMIntentService extends GCMBaseIntentService 
{
    private static final String TAG = "GCMIntentService";
	/**
	 * Cached after the first call, so later config reloads do not change the sender ids GCM
	 * receives.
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
		// The alert extra is the notification text; getExtras is used directly, so messages are
		// expected to carry extras.
		sendNotification(context, intent.getExtras().getString(Consts.KEY_ALERT), intent.getExtras().getString(Consts.KEY_NEW_ISSUE));
		// The sound plays whenever the sound key is present, whatever its value.
		if (intent.getExtras().getString(Consts.KEY_SOUND) != null)
			playSound(context);
	}

	@Override
	protected void onRegistered(Context context, String id) 
	{
		// No upload while IssueListActivity has its static terminating flag set.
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
		// Waits for the config so AppConfig.getAppName has a value; the callback runs on the main
		// thread.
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
		        // The id is derived from whole seconds: 7,250,999 ms gives 7250, and a second
		        // message in that same second reuses 7250, so notify replaces the first
		        // notification.
		        resultIntent.putExtra(Consts.KEY_NOTIFICATION_ID, id);
		        resultIntent.putExtra(Consts.KEY_NOTIFICATION_TEXT, msg);

		        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		        // Puts the activity's manifest parent chain beneath it on the back stack.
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
		        mBuilder.setContentIntent(resultPendingIntent);

		        // Posted under the same id used for the request code and the activity extra.
		        mNotificationManager.notify(id, mBuilder.build());
			}
		});
	}
	
	private void playSound(Context context)
	{
		try 
		{
		    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		    // The application context is used here; a missing ringtone or a playback failure
		    // raises an exception that the empty catch ignores.
		    Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
		    r.play();
		} catch (Exception e) {}
	}
 }
