/*
 * Shows the issue catalogue and turns taps on its issues, menu entries and banner into purchase,
 * download, render and open steps. On tablets a single IssueListPageView is filtered by a spinner;
 * on phones a ViewPager holds one IssueListFragment per filter, so exactly one of pageView and
 * adapter is non-null and shared methods branch on that. Opening an issue runs getIssueAsync, then
 * startRendering for thumbnails, then startReader. Thumbnail rendering uses one shared WebView, so
 * only one render runs at a time and later requests wait in a queue. The activity registers as
 * ProdManager's issue-status listener and PurchaseManager's purchases listener, and detaches the
 * status listener on destroy and on back.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.facebook.appevents.AppEventsLogger;
import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * IssueListActivity build issue list from current data.
 *
 */
public class IssueListActivity extends AppCompatActivity implements IssueListItemClickListener, CustomMenuItemClickListener, IssueStatusChangedListener, PurchasesResultListener {
    private static final String TAG = "IssueListActivity";

    /**
     * Bundle key that carries a phone page's filter index from CustomPagerAdapter.getItem to
     * IssueListFragment.onCreate.
     */
    private static final String KEY_POSITION = "position";
    private Spinner spinIssues;

    private ViewPager viewPager;
    private CustomPagerAdapter adapter;
    private IssueListPageView pageView;
    private DrawerLayout drawer;
    private RelativeLayout layDrawerContent;
    private ImageButton btnShare;
    private CustomRelativeLayout layMain;
    private CardView cardBanner;
    private ImageView imgBanner;
    private WebView wvRender;
    private CustomMenuItem miSubscription;
    private CustomMenuItem miLogin;
    private CustomMenuItem miPolicy;
    private CustomMenuItem miRestore;
    private CustomMenuItem miSupport;
    private CustomMenuItem miSettings;
    /**
     * Last size reported by layMain's size listener; setBanner treats width > height as landscape
     * and derives the banner width from width.
     */
    private int width;
    private int height;
    /**
     * Set while a thumbnail render is running on wvRender; startRendering queues new requests
     * instead of starting a second render while it is true.
     */
    private boolean thumbRendering;
    /**
     * Filter labels in a fixed order, index 0 for all issues and 1 for the user's issues; the
     * index is the selection passed to IssueListPageView.setSelection and the page count on
     * phones.
     */
    private String[] selectionItems;
    /**
     * Issues waiting for thumbnails, taken first-in first-out by the render completion handlers.
     */
    private ArrayList<IssueManager> waitingForThumbGen = new ArrayList<>();
    private IssueDialog issueDialog;
    /**
     * Spinner index currently applied to pageView; compared in onItemSelected so that re-selecting
     * the same entry does not reload the list.
     */
    private int issueSelection = 0;
    private BroadcastReceiver mReceiver;
    /**
     * Static and volatile so that code on other threads can see the shutdown started in
     * onBackPressed.
     */
    public static volatile boolean terminating;
    /**
     * Static, so a notification id is shown at most once per process even when the activity is
     * recreated with the same intent.
     */
    private static ArrayList<Integer> displayedIds = new ArrayList<>();

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the app is not initialised, the notification extras are handed to Checker.startApp
        // and nothing below runs, so no views, listeners or adapters are set up on this path.
        if (!Checker.appInitialized()) {
            Checker.startApp(this, getIntent().getStringExtra(Consts.KEY_NOTIFICATION_TEXT), getIntent().getIntExtra(Consts.KEY_NOTIFICATION_ID, 0));
            return;
        }

        // Layout choice decides the mode: the tablet layout has spinIssues and pvIssue, the phone
        // layout has pagerIssue and the tab strip.
        setContentView(Utils.isTablet ? R.layout.issue_list_tablet : R.layout.issue_list_phone);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarIssue);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.slide_menu);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(layDrawerContent);
            }
        });

        // Phones show the paper title in the toolbar; tablets keep the spinner there instead.
        if (!Utils.isTablet)
            getSupportActionBar().setTitle(AppConfig.getPaperTitle());

        // Must be assigned before CustomPagerAdapter is constructed, because the adapter sizes its
        // fragment array from this array in a field initializer.
        selectionItems = new String[]{getString(R.string.selection_all), getString(R.string.selection_my)};

        if (Utils.isTablet) {
            spinIssues = (Spinner) findViewById(R.id.spinIssue);
            spinIssues.setAdapter(new IssueSelectionAdapter(this, selectionItems));
            spinIssues.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    // Spinner reports a selection when it is first laid out as well; with
                    // issueSelection starting at 0 that first call matches and is ignored.
                    if (position != issueSelection) {
                        Log.d(TAG, String.format("issueSelection: %d position: %d", issueSelection, position));
                        issueSelection = position;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pageView.setSelection(position);
                                pageView.refreshList();
                            }
                        });
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // setDropDownVerticalOffset exists only from API 16, so older devices keep the default
            // drop-down position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                spinIssues.setDropDownVerticalOffset(getResources().getDimensionPixelOffset(R.dimen.issueDropDownHorizontalOffset));
            }

            pageView = (IssueListPageView) findViewById(R.id.pvIssue);
            pageView.setItemClickListener(this);
            // Disables the spinner while the page refreshes, so the filter cannot change
            // mid-refresh.
            pageView.setRefreshListener(new RefreshListener() {
                @Override
                public void onStart(IssueListPageView sender) {
                    spinIssues.setEnabled(false);
                }

                @Override
                public void onRefreshList(IssueListPageView sender) {

                }

                @Override
                public void onFinished(IssueListPageView sender) {
                    spinIssues.setEnabled(true);
                }
            });
            pageView.setActivity(this);
        } else {
            // Phone mode: each tab is an IssueListFragment built by CustomPagerAdapter, and the
            // SlidingTabLayout takes its labels from getPageTitle.
            viewPager = (ViewPager) findViewById(R.id.pagerIssue);
            adapter = new CustomPagerAdapter(getSupportFragmentManager(), this);
            viewPager.setAdapter(adapter);

            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.pagerLayoutIssue);
            tabs.setDistributeEvenly(true);
            tabs.setSelectedIndicatorColors(getResources().getColor(R.color.black54));
            tabs.setViewPager(viewPager);
        }

        drawer = (DrawerLayout) findViewById(R.id.drawerIssue);
        layDrawerContent = (RelativeLayout) findViewById(R.id.layDrawerContent);

        // An empty click handler makes the drawer panel consume taps so they do not reach the list
        // underneath it.
        layDrawerContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnShare = (ImageButton) findViewById(R.id.btnIssueShare);
        btnShare.setVisibility(ProdManager.getInstance().isSharingEnabled() ? View.VISIBLE : View.INVISIBLE);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareApplication();
            }
        });

        layMain = (CustomRelativeLayout) findViewById(R.id.layIssueMain);
        // Width and height here feed setBanner, so the banner is rebuilt for the new orientation
        // on every size change.
        layMain.setOnSizeChangedListener(new OnSizeChangedListener() {
            @Override
            public void sizeChanged(Object sender, int w, int h) {
                width = w;
                height = h;
                wvRender.requestLayout();

                setBanner();
            }
        });
        cardBanner = (CardView) findViewById(R.id.cardIssueBanner);
        cardBanner.setVisibility(View.GONE);
        imgBanner = (ImageView) findViewById(R.id.imgIssueBanner);
        imgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A banner tap opens the web dialog only when no full loading is running and a tap
                // URL is set; subscriptions are refreshed whenever that dialog closes, whatever
                // happened in it.
                if (!ProdManager.getInstance().isFullLoading() && !ProdManager.getInstance().getBannerTapUrl().equals("")) {
                    final WebDlg dlg = new WebDlg(IssueListActivity.this);
                    dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            refreshSubscription();
                        }
                    });
                    dlg.show(ProdManager.getInstance().getBannerTapUrl());
                }
            }
        });

        wvRender = (WebView) findViewById(R.id.wvIssueRender);
        Utils.setWebViewParams(wvRender);
        if (Utils.isTablet) {
            // Tablet render area is a portrait page sized from a landscape screen: height is the
            // short side and width is h*h/w. For 1280x800 with a 40 px margin, h=760, w=1240,
            // width=577600/1240=465 in integer division.
            int h = Math.min(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
            int w = Math.max(Utils.screenWidth, Utils.screenHeight) - getResources().getDimensionPixelSize(R.dimen.screenMargin);
            wvRender.getLayoutParams().width = h * h / w;
            wvRender.getLayoutParams().height = h;
        } else {
            // Phones render at full screen size.
            wvRender.getLayoutParams().width = Utils.screenWidth;
            wvRender.getLayoutParams().height = Utils.screenHeight;
        }
        wvRender.requestLayout();

        miSubscription = (CustomMenuItem) findViewById(R.id.miIssueListSubscription);
        miSubscription.setClickListener(this);
        // Subscription and login entries are hidden when the configuration turns those features
        // off; the other entries always show.
        miSubscription.setVisibility(AppConfig.isSubscriptionEnabled() ? View.VISIBLE : View.GONE);

        miLogin = (CustomMenuItem) findViewById(R.id.miIssueListLogin);
        miLogin.setClickListener(this);
        miLogin.setVisibility(AppConfig.isLoginEnabled() ? View.VISIBLE : View.GONE);

        miPolicy = (CustomMenuItem) findViewById(R.id.miIssueListPolicy);
        miPolicy.setClickListener(this);

        miRestore = (CustomMenuItem) findViewById(R.id.miIssueListRestore);
        miRestore.setClickListener(this);

        miSupport = (CustomMenuItem) findViewById(R.id.miIssueListSupport);
        miSupport.setClickListener(this);

        miSettings = (CustomMenuItem) findViewById(R.id.miIssueListSettings);
        miSettings.setClickListener(this);

        setMenuLoginText();

        // Clears the refresh-needed flag since this activity has just built its list.
        AppPref.getInstance().setNeedRefresh(false);

        addIssueStateListener();

        // Phones are locked to portrait so the pager layout is not rebuilt on rotation; tablets
        // may rotate, which also drives setBanner through the size listener.
        if (!Utils.isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Purchase updates from PurchaseManager arrive at onPurchasesFinished and
        // onPurchasesError.
        PurchaseManager.getInstance().setPurchasesUpdatedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the activity to the Facebook app-events logger while it is in the foreground.
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    private void addIssueStateListener() {
        ProdManager.getInstance().setIssueStatusListener(this);
    }

    private void removeIssueStateListener() {
        ProdManager.getInstance().setIssueStatusListener(null);
    }

    @Override
    public void onStatusChanged(IssueManager im, final IssueStatus status) {
        boolean disableRefreshing = false;

        for(IssueManager issue : ProdManager.getInstance().getIssueList())
            if (issue.getStatus() == IssueStatus.stDownloading || issue.getStatus() == IssueStatus.stPreparing) {
                disableRefreshing = true;
                break;
            }

        if (disableRefreshing)
            if (pageView != null)
                pageView.disableRefreshing();
            else
                adapter.disableRefreshing();
        else
        if (pageView != null)
            pageView.enableRefreshing();
        else
            adapter.enableRefreshing();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // Only the tablet page view saves state here; phone pages save their own through
        // IssueListFragment.
        if (pageView != null)
            pageView.onSaveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (pageView != null)
            pageView.onRestoreInstanceState(savedInstanceState);
    }

    private void setMenuLoginText() {
        String email = AppPref.getInstance().getEmail();
        // An empty stored email means logged out, so the entry offers login; otherwise it offers
        // logout.
        miLogin.setText(email.equals("") ?
                getString(R.string.menu_login) :
                getString(R.string.menu_logout));
    }

    private void subscribe() {
        // Subscriptions are refreshed only when the dialog reports a completed purchase.
        final SubsDialog dlg = new SubsDialog(this);
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dlg.isPurchaseDone())
                    refreshSubscription();
            }
        });
        dlg.setData(this);
        dlg.show();
    }

    private void login() {
        // Logged out: shows the authorize dialog, and on success updates the menu text and
        // subscriptions. Logged in: asks for confirmation and then logs out against the server.
        if (AppPref.getInstance().getEmail().equals("")) {
            final AuthorizeDialog dlg = new AuthorizeDialog(this);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (dlg.isLoggedIn()) {
                        setMenuLoginText();
                        refreshSubscription();
                    }
                }
            });
            dlg.showDialog(!AppConfig.isLoginUserOnly());
        } else
            CustomAlert.showConfirm(this, getString(R.string.ask_logout)).setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    // Only the positive button proceeds; logout needs a connection, otherwise a
                    // no-network error is shown.
                    if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                        if (Utils.hasConnection(IssueListActivity.this)) {
                            Utils.Busy.show(IssueListActivity.this, getString(R.string.busy_logout));
                            String email = AppPref.getInstance().getEmail();
                            AuthorizeManager.getInstance().deAuthorizeAsync(email, new TaskListener() {
                                @Override
                                public void onFinished() {
                                    setMenuLoginText();
                                    refreshSubscription();
                                }

                                @Override
                                public void onError(int code, String msg) {
                                    Utils.Busy.hide();
                                    CustomAlert.showError(IssueListActivity.this, msg);
                                }
                            });
                        } else
                            CustomAlert.showError(IssueListActivity.this, getString(R.string.error_no_network));
                    }
                }
            });
    }

    private void policy() {
        // Opens the configured privacy-policy URL in whatever app handles ACTION_VIEW for it.
        Intent policyIntent = new Intent(Intent.ACTION_VIEW);
        policyIntent.setData(Uri.parse(AppConfig.getPrivacyPolicyUrl()));
        startActivity(policyIntent);
    }

    private void restore() {
        // After confirmation and with a connection, restores purchases and then refreshes
        // subscriptions; errors hide the busy indicator and show the message.
        CustomAlert.showConfirm(this, getString(R.string.ask_restore_purchase)).setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                    if (Utils.hasConnection(IssueListActivity.this))
                        PurchaseManager.getInstance().restorePurchaseAsync(IssueListActivity.this, true, new TaskListener() {
                            @Override
                            public void onFinished() {
                                refreshSubscription();
                            }

                            @Override
                            public void onError(int code, String msg) {
                                Utils.Busy.hide();
                                CustomAlert.showError(IssueListActivity.this, msg);
                            }
                        });
                    else
                        CustomAlert.showError(IssueListActivity.this, getString(R.string.error_no_network));
                }
            }
        });
    }

    private void support() {
        // Builds a support email addressed to the configured support address; if no app can send
        // it, ActivityNotFoundException is caught and an error shown.
        Intent sndIntent = new Intent(Intent.ACTION_SEND);
        sndIntent.setData(Uri.parse("mailto"));
        sndIntent.setType("message/rfc822");
        sndIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sndIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppConfig.getSupportEmail()});
        sndIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_from) + " " + AppConfig.getAppName());

        // Body lists the date, app name and version, OS release, device, the stored udid and the
        // login email, then a prompt for the user's description.
        StringBuilder text = new StringBuilder(500);
        text.append(getString(R.string.support_intro));
        text.append("\n" + getString(R.string.support_date) + ": " + new Date().toGMTString());
        text.append("\n" + getString(R.string.support_program_name) + ": " + AppConfig.getAppName());
        text.append("\n" + getString(R.string.support_program_version) + ": " + Utils.getFullVersion(this));
        text.append("\n" + getString(R.string.support_system_version) + ": " + Build.VERSION.RELEASE);
        text.append("\n" + getString(R.string.support_device) + ": " + Build.MANUFACTURER + " " + Build.MODEL);
        text.append("\n" + getString(R.string.support_indentifier) + ": " + AppPref.getInstance().getUdid());
        text.append("\n");
        String email = AppPref.getInstance().getEmail();
        text.append(email.equals("") ? getString(R.string.support_not_logged_in) : getString(R.string.support_user) + ": " + email);
        text.append("\n\n" + getString(R.string.support_description) + ":");
        text.append("\n" + getString(R.string.support_fill));

        sndIntent.putExtra(Intent.EXTRA_TEXT, text.toString());
        try {
            startActivity(sndIntent);
        } catch (ActivityNotFoundException ex) {
            CustomAlert.showError(this, getString(R.string.cant_send_email));
        }
    }

    private void settings() {
        // Opens the preferences screen.
        Intent prefIntent = new Intent();
        prefIntent.setClass(this, PrefsViewActivity.class);
        startAppActivity(prefIntent);
    }

    // Share Application
    private void shareApplication() {
        // Subject is the share text and body the share URL, offered through a system chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, ProdManager.getInstance().getApplicationShareText());
        share.putExtra(Intent.EXTRA_TEXT, ProdManager.getInstance().getApplicationShareUrl());
        startActivity(Intent.createChooser(share, getString(R.string.shareApplication)));
    }

    @Override
    public void onButtonUniClick(String id) {
        // Acts by the issue's current status: not purchased starts a purchase, purchased downloads
        // and renders thumbnails without opening, ready opens the reader (rendering thumbnails
        // first if needed). Other statuses do nothing.
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(id);

        switch (im.getStatus()) {
            case stNotPurchased:
                PurchaseManager.getInstance().buyIssueAsync(im.productId, this, new TaskListener() {
                    @Override
                    public void onFinished() {
                        refreshSubscription();
                    }

                    @Override
                    public void onError(int code, String msg) {
                        Utils.Busy.hide();
                        CustomAlert.showError(IssueListActivity.this, msg);
                    }
                });
                break;
            case stPurchased:
                // No listener, so after download and thumbnail rendering the issue is not opened.
                getIssueAsync(im, wvRender, null);
                break;
            case stReady:
                // This listener is only used if thumbnails still need rendering; when they are
                // already rendered, getIssueAsync opens the reader itself.
                getIssueAsync(im, wvRender, new TaskListener() {
                    @Override
                    public void onFinished() {
                        startReader(im);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onButtonSubscribeClick(String id) {
        subscribe();
    }

    @Override
    public void onButtonCancelClick(String id) {
        // Stops the issue's running download.
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(id);
        im.cancelLoading();
    }

    @Override
    public void onCoverClick(String id) {
        // Opens the issue's detail dialog; startReader dismisses it when the issue is opened from
        // there.
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(id);

        issueDialog = new IssueDialog(this);
        issueDialog.setClickListener(this);
        issueDialog.show(im.getListProvider());
    }

    @Override
    public void onCardClick(String id) {

    }

    @Override
    public void onButtonUpdateClick(String id) {
        // Update deletes the local copy first and downloads it again only after deletion finishes,
        // under a busy indicator.
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(id);

        Utils.Busy.show(this, getString(R.string.busy_title_delete_issue));
        im.deleteAsync(new TaskListener() {
            @Override
            public void onFinished() {
                Utils.Busy.hide();
                getIssueAsync(im, wvRender, null);
            }
        });
    }

    @Override
    public void onButtonDeleteClick(String id) {
        // Asks for confirmation with the issue name formatted into the question; deletion runs
        // only on the positive button.
        final IssueManager im = ProdManager.getInstance().findIssueByGuid(id);
        String text = String.format(getString(R.string.ask_delete_issue), im.issName);
        CustomAlert.showConfirm(this, text).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (((CustomAlert) dialog).getResult() == DialogInterface.BUTTON_POSITIVE) {
                    Utils.Busy.show(IssueListActivity.this, getString(R.string.busy_title_delete_issue));
                    im.deleteAsync(new TaskListener() {
                        @Override
                        public void onFinished() {
                            Utils.Busy.hide();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onMenuItemClick(View v) {
        // Routes drawer entries by view id; the drawer is closed afterwards for any id, including
        // unknown ones.
        switch (v.getId()) {
            case R.id.miIssueListSubscription:
                subscribe();
                break;
            case R.id.miIssueListLogin:
                login();
                break;
            case R.id.miIssueListPolicy:
                policy();
                break;
            case R.id.miIssueListRestore:
                restore();
                break;
            case R.id.miIssueListSupport:
                support();
                break;
            case R.id.miIssueListSettings:
                settings();
                break;
        }
        drawer.closeDrawer(layDrawerContent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (drawer.isDrawerOpen(layDrawerContent))
                drawer.closeDrawer(layDrawerContent);
            else
                drawer.openDrawer(layDrawerContent);
            handled = true;
        } else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // AppCompat hands the menu key to the toolbar's options menu before onKeyDown sees it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN)
            return onKeyDown(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    private void getIssueAsync(final IssueManager im, WebView wvRender, final TaskListener listener) {
        // Status is read before the download starts, so the completion handler knows whether the
        // issue was already ready.
        final IssueStatus status = im.getStatus();
        im.getIssueAsync(wvRender, new TaskListener() {
            @Override
            public void onFinished() {
                // Stores the issue's modDate once its content has been downloaded. Opening the
                // copy already on the device keeps an update on offer.
                if (status != IssueStatus.stReady)
                    FilesDatabase.getInstance().setModTime(im, im.modDate);

                // A ready issue with rendered thumbnails opens at once; anything else goes through
                // startRendering, which then calls the given listener.
                if (status == IssueStatus.stReady && FilesDatabase.getInstance().getThumbsRendered(im))
                    startReader(im);
                else
                    startRendering(im, listener);
            }

            @Override
            public void onError(int code, String msg) {
                CustomAlert.showError(IssueListActivity.this, msg);
            }
        });
    }

    private void startRendering(final IssueManager im, final TaskListener listener) {
        // Single-flight guard: the first request starts rendering by format, later ones are
        // queued. Queued entries keep only the issue, so they are later rendered with no
        // completion listener.
        if (!thumbRendering) {
            thumbRendering = true;
            switch (im.getFormat()) {
                case fmtEPub:
                    renderArtPreviews(im, listener);
                    break;
                case fmtPdf:
                    renderPdfPreviews(im, listener);
                    break;
            }
        } else
            waitingForThumbGen.add(im);
    }

    private void startReader(IssueManager im) {
        // Closes the detail dialog opened by onCoverClick before leaving for the reader.
        if (issueDialog != null) {
            issueDialog.dismiss();
            issueDialog = null;
        }

        switch (im.getFormat()) {
            case fmtEPub:
                startArtActivity(im);
                break;
            case fmtPdf:
                startPdfActivity(im);
                break;
        }
    }

    private void renderArtPreviews(final IssueManager im, final TaskListener listener) {
        // Generates thumbnails into wvRender; the completion handler clears thumbRendering before
        // taking the next queued issue, so that recursive startRendering call passes the guard
        // instead of queuing again. The base-class onFinished runs last.
        im.getThumbs().generateAsync(wvRender, new TaskListener(listener) {
            @Override
            public void onFinished() {
                thumbRendering = false;
                if (waitingForThumbGen.size() > 0)
                    startRendering(waitingForThumbGen.remove(0), null);
                super.onFinished();
            }
        });
    }

    private void renderPdfPreviews(final IssueManager im, final TaskListener listener) {
        // Same completion steps as renderArtPreviews: clear the flag, start the next queued issue,
        // then run the base-class onFinished.
        im.getThumbs().generateAsync(wvRender, new TaskListener(listener) {
            @Override
            public void onFinished() {
                thumbRendering = false;
                if (waitingForThumbGen.size() > 0)
                    startRendering(waitingForThumbGen.remove(0), null);
                super.onFinished();
            }
        });
    }

    /**
     * Single place through which this activity launches its own screens.
     */
    private void startAppActivity(final Intent intent) {
        startActivity(intent);
    }

    private void startArtActivity(final IssueManager im) {
        // Publishes the issue through the static IssueManager.current for the viewer; onStart
        // clears it when this activity is shown again.
        IssueManager.current = im;
        Intent artIntent = new Intent();
        artIntent.setClass(this, ArtViewActivity.class);
        artIntent.putExtra(Consts.ART_CURRENT, true);
        // Passes the issue's index list and the last position stored in FilesDatabase so the
        // viewer resumes where the user left off.
        artIntent.putIntegerArrayListExtra(Consts.INDEXES, im.getIndexList());
        artIntent.putExtra(Consts.ART_SHOW_INDEX, FilesDatabase.getInstance().getLastIndex(im));

        startAppActivity(artIntent);
    }

    private void startPdfActivity(final IssueManager im) {
        // Same hand-off as startArtActivity, but to the PDF viewer with the PDF keys.
        IssueManager.current = im;
        Intent pdfIntent = new Intent();
        pdfIntent.setClass(this, PdfViewActivity.class);
        pdfIntent.putExtra(Consts.PDF_CURRENT, true);
        pdfIntent.putIntegerArrayListExtra(Consts.INDEXES, im.getIndexList());
        pdfIntent.putExtra(Consts.PDF_SHOW_INDEX, FilesDatabase.getInstance().getLastIndex(im));

        startAppActivity(pdfIntent);
    }

    @Override
    protected void onStart() {
        // Records the timeline-opened statistic, then releases any issue left in
        // IssueManager.current by a reader that has just closed.
        Stat.getInstance().activityStarted();
        Stat.getInstance().add(Stat.statTimelineOpened, "");
        if (IssueManager.current != null) {
            IssueManager.current.clear();
            IssueManager.current = null;
        }

        // On the first start, offers login when login is enabled; the flag is cleared either way,
        // so the prompt appears at most once.
        if (AppPref.getInstance().getFirstStart()) {
            if (AppConfig.isLoginEnabled()) {
                final CustomAlert dlg = CustomAlert.showCustom(this, getString(R.string.first_message_login), getString(R.string.button_first_login), getString(R.string.button_first_skip));
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        switch (dlg.getResult()) {
                            case DialogInterface.BUTTON_POSITIVE:
                                login();
                                break;
                        }
                    }
                });
            }
            AppPref.getInstance().setFirstStart(false);
        }

        // A missing id reads as 0 and a missing text as null; a text is shown only if its id is
        // not in displayedIds yet.
        String message = getIntent().getStringExtra(Consts.KEY_NOTIFICATION_TEXT);
        int id = getIntent().getIntExtra(Consts.KEY_NOTIFICATION_ID, 0);
        if (message != null && !displayedIds.contains(id)) {
            CustomAlert.showInfo(this, message);
            displayedIds.add(id);
        }

        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Clears the status listener set in onCreate so ProdManager stops calling this activity.
        removeIssueStateListener();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back does not call the default handler: it flags termination, cancels full loading,
        // detaches the status listener and finishes only after the asynchronous clear-up reports
        // done.
        terminating = true;
        ProdManager.getInstance().cancelFullLoading();
        removeIssueStateListener();
        Utils.clearApplicationAsync(new TaskListener() {
            @Override
            public void onFinished() {
                finish();
            }
        });
    }

    @Override
    public void onPurchasesFinished(int responseCode, List<Purchase> purchases) {
        // Only an OK billing response refreshes subscriptions; other codes are ignored here.
        if (responseCode == BillingClient.BillingResponse.OK) {
            refreshSubscription();
        }
    }

    @Override
    public void onPurchasesError(int code, String msg) {
        CustomAlert.showError(this, msg);
    }

    /**
     * Spinner adapter that builds its own TextViews, so the layout resource passed to the base
     * constructor is 0.
     */
    private static class IssueSelectionAdapter extends ArrayAdapter<String> {
        public IssueSelectionAdapter(Context context, String[] dataSet) {
            super(context, 0, dataSet);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView lab;

            // Reuses convertView when given; the closed spinner uses the medium font.
            if (convertView != null)
                lab = (TextView) convertView;
            else
                lab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_item, null);
            lab.setTypeface(Fonts.robotoMedium);
            lab.setText(getItem(position));
            return lab;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView lab;
            if (convertView != null)
                lab = (TextView) convertView;
            else
                lab = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_drop_item, null);
            // Drop-down rows use the regular font, unlike the closed spinner's medium font.
            lab.setTypeface(Fonts.robotoRegular);
            lab.setText(getItem(position));
            return lab;
        }
    }

    /**
     * Phone-mode pager: one page per selectionItems entry, each an IssueListFragment. Its
     * refresh-listener callbacks mirror one page's refresh state onto the other pages.
     */
    private class CustomPagerAdapter extends FragmentPagerAdapter {
        /**
         * Slots fill in getItem; FragmentPagerAdapter calls getItem only for pages not already
         * held by the fragment manager, so a slot can stay null, and every loop checks for null
         * slots and views.
         */
        private IssueListFragment[] fragments = new IssueListFragment[selectionItems.length];
        private Activity activity;
        private int downCounter;

        public CustomPagerAdapter(FragmentManager fm, Activity activity) {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int position) {
            IssueListFragment fragment = new IssueListFragment();
            Bundle args = new Bundle();
            args.putInt(KEY_POSITION, position);
            fragment.setArguments(args);
            fragment.setRefreshListener(new RefreshListener() {
                @Override
                public void onStart(IssueListPageView sender) {
                    startRefresh(sender);
                }

                @Override
                public void onRefreshList(IssueListPageView sender) {
                    refreshList(sender);
                }

                @Override
                public void onFinished(IssueListPageView sender) {
                    endRefresh(sender);
                }
            });
            fragment.setItemClickListener(IssueListActivity.this);
            fragment.setActivity(activity);
            fragments[position] = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return selectionItems.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels are the filter labels in upper case.
            return selectionItems[position].toUpperCase();
        }

        public void refreshList(IssueListPageView sender) {
            // Refreshes every live page except the sender; refreshSubscription passes null to
            // refresh all of them.
            for (IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null && fragment.getRootView() != sender)
                    fragment.getRootView().refreshList();
        }

        public void refresh(final ServerTaskListener listener) {
            // Counts live pages before starting any refresh, so a page that finishes right away
            // cannot bring the counter to zero early. With two live pages the counter starts at 2
            // and the listener's onFinished runs after the second page finishes.
            downCounter = 0;
            for(IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null)
                    downCounter++;

            for(IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null)
                    fragment.getRootView().refresh(new ServerTaskListener() {
                        @Override
                        public void onFinished() {
                            downCounter--;
                            // With no live pages nothing starts and the listener is never called.
                            // A page that reports an error forwards it without decrementing the
                            // counter.
                            if (downCounter == 0 && listener != null)
                                listener.onFinished();
                        }

                        @Override
                        public void onError(int code, String msg) {
                            if (listener != null)
                                listener.onError(code, msg);
                        }
                    });
        }

        public void startRefresh(IssueListPageView sender) {
            // Puts the other live pages into the refreshing state when the sender starts.
            for (IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null && fragment.getRootView() != sender)
                    fragment.getRootView().startRefresh();
        }

        public void endRefresh(IssueListPageView sender) {
            // Ends the refreshing state on the other live pages when the sender finishes.
            for (IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null && fragment.getRootView() != sender)
                    fragment.getRootView().endRefresh();
        }

        public void enableRefreshing() {
            // Applied from onStatusChanged to every live page, including the one in view.
            for(IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null)
                    fragment.getRootView().enableRefreshing();
        }

        public void disableRefreshing() {
            for(IssueListFragment fragment : fragments)
                if (fragment != null && fragment.getRootView() != null)
                    fragment.getRootView().disableRefreshing();
        }
    }

    /**
     * Public and static so the framework can recreate it; listeners and activity are set by
     * CustomPagerAdapter.getItem before the view is built.
     */
    public static class IssueListFragment extends Fragment {
        private IssueListPageView rootView;
        private RefreshListener refreshListener;
        private IssueListItemClickListener itemClickListener;
        private int selection;
        private Activity activity;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Filter index read from the arguments set in getItem; it stays 0 when there are none.
            if (getArguments() != null)
                selection = getArguments().getInt(KEY_POSITION);
        }

        public void setRefreshListener(RefreshListener listener) {
            refreshListener = listener;
        }

        public void setActivity(Activity activity) {
            this.activity = activity;
        }

        public void setItemClickListener(IssueListItemClickListener listener) {
            itemClickListener = listener;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Builds a fresh page view each time, applying the filter, listeners and activity
            // stored on the fragment.
            rootView = new IssueListPageView(getContext());
            rootView.setSelection(selection);
            rootView.setRefreshListener(refreshListener);
            rootView.setItemClickListener(itemClickListener);
            rootView.setActivity(activity);

            return rootView;
        }

        @Override
        public void onSaveInstanceState(final Bundle outState) {
            // The page view writes its state into the fragment's bundle.
            if (rootView != null)
                rootView.onSaveInstanceState(outState);

            super.onSaveInstanceState(outState);
        }

        @Override
        public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
            super.onViewStateRestored(savedInstanceState);

            // Restores only when a saved bundle exists, which is not the case on a first creation.
            if (rootView != null && savedInstanceState != null)
                rootView.onRestoreInstanceState(savedInstanceState);
        }

        public IssueListPageView getRootView() {
            return rootView;
        }
    }

    /**
     * Shows a busy indicator while subscriptions reload from the server, then refreshes the list
     * in whichever mode is active; errors hide the indicator and show the message.
     */
    private void refreshSubscription() {
        Utils.Busy.show(this, getString(R.string.busy_title_refresh_subscritption));
        ProdManager.getInstance().refreshSubscriptionsAsync(new ServerTaskListener() {
            @Override
            public void onFinished() {
                Utils.Busy.hide();
                // Null sender means every live phone page refreshes.
                if (adapter != null)
                    adapter.refreshList(null);

                if (pageView != null)
                    pageView.refreshList();
            }

            @Override
            public void onError(int code, String msg) {
                Utils.Busy.hide();
                CustomAlert.showError(IssueListActivity.this, msg);
            }
        });
    }

    private void setBanner() {
        Bitmap bmp = null;
        // Uses the landscape or portrait banner image according to the last measured size of
        // layMain.
        final boolean landscape = width > height;
        if (ProdManager.getInstance().getBannerData().getLoaded(landscape)) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cardBanner.getLayoutParams();
            // Banner width is the layout width minus the card's left and right margins.
            int imgWidth = width - params.leftMargin - params.rightMargin;

            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), opt);
            float scale = (float) opt.outWidth / imgWidth;
            // Sample size is the largest power of two not above outWidth/imgWidth. For a 2000 px
            // image and 600 px target, scale is 3.33, log2 is 1.74, floor 1, so inSampleSize is 2
            // and the image decodes at 1000 px; a scale below 2 gives 1 or 0, which BitmapFactory
            // treats as no subsampling.
            opt.inJustDecodeBounds = false;
            // Largest power of two not above the downscale factor
            opt.inSampleSize = (int) Math.pow(2.0, Math.floor(Math.log(scale) / Math.log(2.0)));
            bmp = BitmapFactory.decodeFile(ProdManager.getInstance().getBannerData().getPath(landscape), opt);
            if (bmp != null) {
                // Final scaling fits the decoded bitmap exactly to imgWidth and keeps its aspect
                // ratio; from 1000 px to 600 px the factor is 0.6 for both sides.
                scale = (float)imgWidth / bmp.getWidth();
                Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, (int)(bmp.getWidth() * scale), (int)(bmp.getHeight() * scale), true);

                imgBanner.setImageBitmap(scaledBmp);
                imgBanner.getLayoutParams().width = scaledBmp.getWidth();
                imgBanner.getLayoutParams().height = scaledBmp.getHeight();

                cardBanner.setVisibility(View.VISIBLE);
                cardBanner.requestLayout();

                // createScaledBitmap can return the source itself when the size is unchanged, so
                // the original is recycled only when a new bitmap was made.
                if (bmp != scaledBmp)
                    bmp.recycle();
            }
        }

        // No loaded banner or a failed decode clears the image and hides the card.
        if (bmp == null) {
            imgBanner.setImageBitmap(null);
            cardBanner.setVisibility(View.GONE);
        }
    }
}
