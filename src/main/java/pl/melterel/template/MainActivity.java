/*
 * Startup screen that runs the app's initial sequence and then hands over to IssueListActivity.
 * Each stage starts from the previous stage's callback: application init, purchase setup, the full
 * product load, and then, after the prices step, error reporting, push registration and thumbnail
 * cleanup. A timed switch to the issue list ends the sequence. Product-load errors offer retry or
 * exit, while purchase setup and error reporting continue on either outcome. Back press sets the
 * terminating flags, cancels a running load or clears the application, and finishes once cleanup
 * completes.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gcm.GCMRegistrar;

import java.util.Date;

public class MainActivity extends Activity {
    final private static String TAG = "MainActivity";
    private MainHandler handler = new MainHandler(this);
    /**
     * Time at which the product load started, used to keep the startup screen up for at least one
     * second.
     */
    private long startTime;
    /**
     * Set only when GCMRegistrar.checkDevice succeeds; register skips push registration otherwise.
     */
    private boolean gcmSupported;
    /**
     * Set on back press so that a load cancellation ends in clearApplication instead of doing
     * nothing.
     */
    private boolean terminating;
    private RelativeLayout layMain;
    private ImageView imgLogo;

    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Reset first so that a flag left by an earlier back press does not carry into this
    	// launch.
    	IssueListActivity.terminating = false;
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.first);

        View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();

        // On API 18 and above, the immersive, fullscreen and hide-navigation flags are added to
        // the current flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        // API 16 and above adds layout flags so content extends behind the system bars; below that
        // only the fullscreen and hide-navigation flags are set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        else {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }

        decorView.setSystemUiVisibility(uiOptions);
        layMain = (RelativeLayout)findViewById(R.id.layMainMain);
        Utils.initApplicationAsync(this, new TaskListener() {

            @Override
            public void onFinished() {
            	// Background and logo are applied inside the init callback, where AppConfig and
            	// Utils.isTablet are read.
            	layMain.setBackgroundColor(AppConfig.getStartupColor());
                imgLogo = (ImageView)findViewById(R.id.imgMainLogo);
            	imgLogo.setImageResource(Utils.isTablet ? R.drawable.startup_logo_tablet : R.drawable.startup_logo_phone);
                Stat.getInstance().open();
                Stat.getInstance().add(Stat.statApplicationActivate, "");

                try {
                    // checkDevice throws UnsupportedOperationException on devices without GCM
                    // support; the catch leaves gcmSupported false and startup continues.
                    GCMRegistrar.checkDevice(MainActivity.this);
                    gcmSupported = true;
                }
                catch (UnsupportedOperationException uoe) {
                    Log.d(TAG, "onCreate() /Exception: " + uoe.toString());
                }

                if (!Utils.isTablet)
                	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

                setupPurchases();
            }
        });
    }

    private void setupPurchases() {
        // Loading starts whether purchase setup succeeds or fails.
        PurchaseManager.getInstance().setup(new TaskListener() {
            @Override
            public void onFinished() {
                startLoading();
            }

            @Override
            public void onError(int code, String msg) {
                startLoading();
            }
        });
    }

    private void startLoading() {
        startTime = new Date().getTime();
        ProdManager.getInstance().loadFullAsync(this, new ServerTaskListener() {
            @Override
            public void onLoadStepFinished(LoadStep step) {
                // Error reporting starts only after the prices step, and from there the chain
                // continues to register and the issue list.
                if (step == LoadStep.lsPrices)
                    sendErrors();
            }

            @Override
            public void onError(int code, String msg) {
                CustomAlert errDlg = new CustomAlert(MainActivity.this);
                errDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The positive button retries the whole product load on the UI thread; any
                        // other result closes the app.
                        if (((CustomAlert)dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    startLoading();
                                }
                            });
                        }
                        else
                            finish();
                    }
                });

                errDlg.showAlert(msg, getString(R.string.button_retry), getString(R.string.button_close_app), null);
            }

            @Override
            public void onCanceled() {
                // Only a cancel caused by back press completes the shutdown; other cancels are
                // ignored.
                if (terminating)
                    clearApplication();
            }
        });
    }

    @SuppressWarnings("unused")
	private void sendStat() {
        // Sends statistics, then moves on to sendErrors whatever the result.
        Stat.getInstance().sendAsync(new TaskListener() {
			
			@Override
			public void onFinished() {
				sendErrors();
			}
			
			@Override
			public void onError(int code, String msg) {
				sendErrors();
			}
		});
    }
    
    private void sendErrors() {
        // Both outcomes move on to register, so a failed upload does not block startup.
        ErrorReporter.getInstance().sendAsync(new TaskListener() {

            @Override
            public void onFinished() {
                register();
            }

            @Override
            public void onError(int code, String msg) {
                register();
            }
        });
    }

    private void register() {
        if (gcmSupported) {
	        if (AppConfig.isPushEnabled()) {
	            String regId = GCMRegistrar.getRegistrationId(MainActivity.this);
	            // An empty registration id clears the sent flag and requests registration.
	            // Otherwise the existing id is sent to the server unless it is already marked as
	            // sent.
	            if (regId.equals(""))	{
                    AppPref.getInstance().setRegistrationIdSent(false);
	                GCMRegistrar.register(MainActivity.this, AppConfig.getSenderId());
	            } else {
                    if (!AppPref.getInstance().getRegistrationIdSent())
	                    ProdManager.getInstance().sendRegistrationIdAsync(MainActivity.this, regId, null);
	            }
	        }
        }
        
        // Thumbnail cleanup and the switch to the issue list run even when push is unsupported or
        // disabled.
        deleteThumbs();
        startIssuesActivity();
    }

    private void deleteThumbs() {
        // When the preference is set, an issue with a valid zip loses its article previews,
        // otherwise one with a valid PDF loses its page previews. Both are marked as unrendered,
        // and the flag is cleared so this runs once.
        if (AppPref.getInstance().getDeleteThumbs()) {
            for (IssueManager im : ProdManager.getInstance().getIssueList()) {
                if (FilesDatabase.getInstance().getZipFileOk(im)) {
                    im.deleteArtPrev();
                    FilesDatabase.getInstance().setThumbsRendered(im, false);
                }
                else if (FilesDatabase.getInstance().getPdfFileOk(im)) {
                    im.deletePagePrev();
                    FilesDatabase.getInstance().setThumbsRendered(im, false);
                }
            }

            AppPref.getInstance().setDeleteThumbs(false);
        }
    }

    private void startIssuesActivity() {
        // Keep the startup screen visible for at least one second
        long delayTime = Math.max(1000 - (new Date().getTime() - startTime), 0);
        // A load that took 300 ms gives a 700 ms delay; one that took over 1000 ms gives 0.
        handler.sendEmptyMessageDelayed(Consts.MSG_TIMER, delayTime);
    }

    private void doStartIssuesActivity() {
        Intent issIntent = new Intent();
        issIntent.setClass(this, IssueListActivity.class);
        // Passes the notification text and id on from the launching intent, with 0 when no id was
        // given.
        issIntent.putExtra(Consts.KEY_NOTIFICATION_TEXT, getIntent().getStringExtra(Consts.KEY_NOTIFICATION_TEXT));
        issIntent.putExtra(Consts.KEY_NOTIFICATION_ID, getIntent().getIntExtra(Consts.KEY_NOTIFICATION_ID, 0));
        startActivity(issIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
    	IssueListActivity.terminating = true;
    	terminating = true;
        // Drops a pending timer message so the issue list does not open after the user has backed
        // out.
        handler.removeMessages(Consts.MSG_TIMER);

        // A running load is cancelled and shutdown continues in onCanceled; otherwise cleanup
        // starts at once.
        if (ProdManager.getInstance().isFullLoading())
            ProdManager.getInstance().cancelFullLoading();
        else
            clearApplication();
    }

    private void clearApplication() {
        Stat.getInstance().activityStopped();

        Utils.clearApplicationAsync(new TaskListener() {
            @Override
            public void onFinished() {
                finish();
            }
        });
    }

    /**
     * Handler created on the main thread that turns the delayed MSG_TIMER message into the switch
     * to the issue list.
     */
    private static class MainHandler extends Handler {
        private MainActivity activity;

        public MainHandler(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == Consts.MSG_TIMER)
                activity.doStartIssuesActivity();
        }
    }
}
