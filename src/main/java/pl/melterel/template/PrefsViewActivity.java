/*
 * Builds the settings screen from the preferences XML, titled with the app name, and calls
 * Checker.startApp if the app is not yet initialized. Starting and stopping are reported to the
 * stats service, and each start also logs an other-screen-opened event.
 */
package pl.melterel.template;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class PrefsViewActivity extends PreferenceActivity
{
	private static final String TAG = PrefsViewActivity.class.getSimpleName();

	@SuppressWarnings("deprecation")
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(AppConfig.getAppName());
		addPreferencesFromResource(R.xml.preferences);
		if(!Checker.appInitialized())
			Checker.startApp(this);
	}

	@Override protected void onStart()
	{
		Stat.getInstance().activityStarted();
		Stat.getInstance().add(Stat.statOtherOpened, "");
		super.onStart();
	}

	@Override protected void onStop()
	{
		Stat.getInstance().activityStopped();
		super.onStop();
	}
}
