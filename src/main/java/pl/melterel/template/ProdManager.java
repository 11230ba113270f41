/*
 * Fetches, parses and hands out the app's server data, including the connect reply, the issue
 * list, the subscription list, store prices, issue previews and the push-registration reply. Each
 * public load builds an array of LoadStep values that SequenceLoader runs in order, posting every
 * next step to the main Handler. Most steps download a file into the issues directory through a
 * FileLoadTask queue and then parse it with SAX on a background AsyncTask. The parsed connect
 * reply, the connected flag and issueList are shared state that later steps read, so a connect
 * step has to come before the issue-list, refresh, subscription and registration steps. init has
 * to run before any load because it sets the context, handler and directories.
 */
package pl.melterel.template;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProdManager
{
    private final static String TAG = "ProdManager";

    /**
     * The single shared instance. getInstance creates it lazily and clear drops it, after which
     * the next getInstance builds a fresh manager that has no context until init is called again.
     */
    private static ProdManager manager;
    /**
     * Stays null until the first successful issue-list parse and is then replaced by a new list on
     * each one. findIssueIndexByGuid, loadIssuesPrices and the preview steps all read it, so they
     * need a parsed list.
     */
    private ArrayList<IssueManager> issueList;
    /**
     * Held weakly so the singleton does not keep the registered listener reachable.
     * notifyStatusChanged drops events once the listener has been collected.
     */
    private WeakReference<IssueStatusChangedListener> issueStatusListener;
    /**
     * Rebuilt in place from issueList on every issue-list parse, with one provider per issue in
     * the same order.
     */
    private ArrayList<IssueListProvider> issueListProviders;
    private BannerData bannerData;
    /**
     * Replaced each time the connect file is parsed. Every URL getter and the issue-list,
     * subscription and registration downloads read it, so they depend on an earlier connect step.
     */
    private ConnectParser connectParser;
    /**
     * Null after a failed subscription-list parse, and getPurchaseList passes that null to its
     * callers.
     */
    private PurchaseListParser purchaseListParser;
    private File filesDir;
    private File issuesDir;
    private Context context;
    private Resources resources;
    /**
     * Set true when the connect download succeeds. It is set false when the download fails, when
     * the parsed reply is not 1, or when the reply cannot be parsed. loadIssueListAsync uses it to
     * choose between downloading and reusing the cached file.
     */
    private boolean connected;
    /**
     * Created in init, so it is bound to the Looper of the thread that called init. SequenceLoader
     * posts every step and every preview to it.
     */
    private Handler handler;
    /**
     * Non-null only while a full load is running. The full-load wrapper clears it before notifying
     * anyone, so isFullLoading already reads false inside the callbacks.
     */
    private SequenceLoader fullLoader;
    /**
     * Each entry receives the same outcome callback as the caller's listener of a full load, and
     * before it.
     */
    private ArrayList<ServerTaskListener> fullLoadListeners;

    private final String serverRoot = "http://app.publisher.example/MagazineServer";
    private final String connectUrl = serverRoot + "/Android/User/Connect?application=[app]&version=[ver]&udid=[udid]&content=1";
    private final String postConnectUrl = serverRoot + "/Android/User/Connect";
    /**
     * These reply files live in issuesDir. The notify reply is the only one kept in filesDir
     * instead.
     */
    private final String connectName = "connect.xml";
    private final String backupConnectName = "backupConnect.xml";
    private final String issueListName = "issueList.xml";
    private final String refreshIssueListName = "refIssueList.xml";
    private final String purchaseListName = "purchaseList.xml";
    private final String notifyName = "notify.xml";
    /**
     * init replaces this default with the installed version name, which the connect POST then
     * sends as the version field.
     */
    private String appVersion = "1.0";
    
    // singleton
    private ProdManager()
    {
        // Only the listener lists are created here. The context, directories, handler and banner
        // data wait for init.
        fullLoadListeners = new ArrayList<>();
        issueListProviders = new ArrayList<>();
    }
    
    public static ProdManager getInstance()
    {
        if (manager == null)
            manager = new ProdManager();
        return manager;
    }
    
    public static void clear()
    {
        manager = null;
    }
    
    public static boolean isInitialized()
    {
        // True only once init has stored a context on the current instance. It turns false again
        // after clear.
        return manager != null && manager.context != null;
    }
    
    public void init(Context context)
    {
        // Keeping the application context means the long-lived singleton holds no reference to an
        // Activity that may have been passed in.
        this.context = context.getApplicationContext();
        // The no-argument Handler binds to the calling thread's Looper, so init has to run on a
        // thread that has one, such as the main thread.
        handler = new Handler();
        filesDir = context.getApplicationContext().getFilesDir();
        issuesDir = new File(filesDir.getPath() + "/issues");
        // The return value is not checked, so a directory that already exists does not stop init.
        issuesDir.mkdir();
        appVersion = Utils.getVersionName(context);
        bannerData = new BannerData(this);
        resources = context.getResources();
        // The device id is generated only once and then kept in AppPref. Utils.getDeviceId is
        // tried first, with ANDROID_ID as the fallback when it returns an empty string, so later
        // init calls reuse the stored value.
        if (AppPref.getInstance().getUdid().equals(""))
        {
            String udid = Utils.getDeviceId();
            if (udid.equals(""))
                udid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppPref.getInstance().setUdid(udid);
        }
    }
    
    private String getConnectPath()
    {
        return issuesDir.getPath() + "/" + connectName;
    }

    private String getBackupConnectPath()
    {
        return issuesDir.getPath() + "/" + backupConnectName;
    }

    private String getIssueListPath()
    {
        return issuesDir.getPath() + "/" + issueListName;
    }
    
    private String getRefreshIssueListPath()
    {
        return issuesDir.getPath() + "/" + refreshIssueListName;
    }

    private String getPurchasePath()
    {
        return issuesDir.getPath() + "/" + purchaseListName;
    }

    /**
     * Unlike the other reply paths, this one is built from filesDir rather than issuesDir.
     */
    private String getNotifyPath()
    {
        return filesDir.getPath() + "/" + notifyName;
    }
    
    /**
     * The sequence starts right away. The loader is returned so the caller can keep it and cancel
     * it later.
     */
    private SequenceLoader loadSequenceAsync(LoadStep[] steps, final Activity activity,
            final ServerTaskListener listener)
    {
        SequenceLoader loader = new SequenceLoader(steps);
        loader.load(activity, listener);
        return loader;
    }
    
    public void loadFullAsync(final Activity activity, final ServerTaskListener listener)
    {
        // Connect runs twice: first before the banners and the purchase restore, then again after
        // the restore. The issue list, prices and previews therefore use a connect reply fetched
        // after purchases were restored.
        final LoadStep[] steps = new LoadStep[] {LoadStep.lsConnect,
                LoadStep.lsHorBanner, LoadStep.lsVertBanner,
                LoadStep.lsRestorePurchases, LoadStep.lsConnect,
                LoadStep.lsIssueList, LoadStep.lsPrices, LoadStep.lsPreview};
        // The wrapper clears fullLoader, then tells every extra full-load listener, and only then
        // calls super, which handles the caller's listener.
        fullLoader = loadSequenceAsync(steps, activity,
                new ServerTaskListener(listener)
        {
            @Override
            public void onFinished()
            {
                fullLoader = null;
                for (ServerTaskListener fullListener : fullLoadListeners)
                    fullListener.onFinished();
                super.onFinished();
            }
            
            @Override
            public void onError(int errorCode, String errorInfo)
            {
                fullLoader = null;
                for (ServerTaskListener fullListener : fullLoadListeners)
                    fullListener.onError(errorCode, errorInfo);
                super.onError(errorCode, errorInfo);
            }

            @Override
            public void onCanceled()
            {
                fullLoader = null;
                for (ServerTaskListener fullListener : fullLoadListeners)
                    fullListener.onCanceled();
                super.onCanceled();
            }
        });
    }
    
    /**
     * Cancelling only raises the loader's flag. The step in flight finishes, and the next check
     * inside the loader reports onCanceled. When no full load is running this does nothing.
     */
    public void cancelFullLoading()
    {
        if (fullLoader != null)
            fullLoader.cancel();
    }

    /**
     * No activity is passed because neither the connect step nor the refresh step reads one.
     */
    public void refreshSubscriptionsAsync(final ServerTaskListener listener)
    {
        final LoadStep[] steps = new LoadStep[] {LoadStep.lsConnect,
            LoadStep.lsRefreshSubscriptions};
        loadSequenceAsync(steps, null, listener);
    }

    public void loadAvailableSubscriptionsAsync(final ServerTaskListener listener)
    {
        // Only the subscription-list step runs. The wrapper overrides onFinished alone, so a
        // download or parse error reaches the caller through the wrapper's inherited error path
        // without any price query.
        final LoadStep[] steps = new LoadStep[] {LoadStep.lsSubscriptions};
        loadSequenceAsync(steps, null,
                new ServerTaskListener(listener)
        {
            @Override
            public void onFinished()
            {
                // Once the list is parsed, the store is asked for the current price of each
                // subscription id so the displayed prices can replace the ones in the file.
                final ArrayList<SubsData> list = getPurchaseList();
                if (list != null)
                {
                    ArrayList<String> skus = new ArrayList<String>();
                    for (SubsData sd : list)
                        skus.add(sd.id);
                    PurchaseManager.getInstance().getPricesAsync(skus,
                            BillingClient.SkuType.SUBS, new GetPricesListener()
                    {
                        @Override
                        public void onFinished(List<SkuDetails> skuDetailsList)
                        {
                            for (SubsData sd : list)
                            {
                                // Each SubsData whose id equals a returned sku takes that
                                // formatted store price. Entries with no match keep the price read
                                // from the XML. For example, with ids A and B and details only for
                                // A, only A's price changes.
                                for (SkuDetails details : skuDetailsList)
                                {
                                    if (details.getSku().equals(sd.id))
                                        sd.price = details.getPrice();
                                }
                            }
                            if (listener != null)
                                listener.onFinished();
                        }

                        @Override
                        public void onError(int errCode, String errMsg)
                        {
                            // A failed price query is still reported as finished, so every entry
                            // keeps its price from the file.
                            if (listener != null)
                                listener.onFinished();
                        }
                    });
                }
                else
                {
                    // With no parsed list there is nothing to price, so the caller is simply told
                    // loading finished.
                    if (listener != null)
                        listener.onFinished();
                }
            }
        });
    }

    /**
     * Runs a lone connect step and wakes one thread waiting on lock, whether the step finishes,
     * fails or is canceled. The method itself does not wait; notify only wakes a thread that is
     * already waiting on that monitor.
     */
    public void connect(final Object lock)
    {
        final LoadStep[] steps = new LoadStep[] {LoadStep.lsConnect};
        loadSequenceAsync(steps, null,
                new ServerTaskListener()
        {
            @Override
            public void onFinished()
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }

            @Override
            public void onError(int errorCode, String errorInfo)
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }

            @Override
            public void onCanceled()
            {
                synchronized (lock)
                {
                    lock.notify();
                }
            }
        });
    }

    public void loadConnectAsync(final TaskListener listener)
    {
        // While IssueListActivity.terminating is set, nothing is sent and the listener is never
        // called.
        if (!IssueListActivity.terminating)
        {
            try
            {
                // The previous reply is copied aside before the download overwrites it, so a
                // failed download can restore it.
                if (new File(getConnectPath()).exists())
                {
                    Utils.CopyFile(getConnectPath(), getBackupConnectPath());
                }
                // The POST body carries the application id, the stored udid and the version name,
                // form-encoded as UTF-8.
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("application", AppConfig
                        .getServerApp()));
                pairs.add(new BasicNameValuePair("udid", AppPref.getInstance()
                        .getUdid()));
                pairs.add(new BasicNameValuePair("version", appVersion));
                FileLoadTask task = new FileLoadTask(Consts.METHOD_POST, postConnectUrl,
                        getConnectPath(),
                        new UrlEncodedFormEntity(pairs, "UTF-8"), true);
                task.setFileLoadTaskListener(new TaskListener(listener)
                {
                    @Override
                    public void onFinished()
                    {
                        // Download success alone sets connected. Whether the server accepted the
                        // device is decided later, when processConnectAsync reads the parsed
                        // reply.
                        connected = true;
                        super.onFinished();
                    }

                    @Override
                    public void onError(int errorCode, String errorInfo)
                    {
                        // On a failed download the backup is copied back and the step is reported
                        // as finished. The sequence then parses the previous reply, while
                        // connected stays false, so the issue-list step falls back to its cached
                        // file. A failed copy is ignored and still counts as finished.
                        connected = false;
                        if (new File(getBackupConnectPath()).exists())
                        {
                            try {
                                Utils.CopyFile(getBackupConnectPath(), getConnectPath());
                            }
                            catch (IOException e) { }
                            super.onFinished();
                        }
                        else
                        {
                            // With no backup there is no earlier reply to fall back on, so the
                            // step fails with the generic connect message.
                            String text = resources.getString(R.string.error_connect);
                            super.onError(Consts.ERROR_CONNECT, text);
                        }
                    }
                });
                // Connect downloads use their own queue. Issue-list, subscription and registration
                // downloads go through the load queue.
                AsyncTaskQueue.getConnectInstance().addTask(task, false);
            }
            catch (IOException e)
            {
                if (listener != null)
                    listener.onError(Consts.ERROR_CONNECT, resources.getString(R.string.error_server_connect));
            }
        }
    }
    
    /**
     * Parsing runs on a background thread and the listener is called from onPostExecute. Only a
     * reply whose parsed value is exactly 1 finishes the step. Any other value fails with
     * ERROR_CONNECT and the server's info text added to the message.
     */
    private void processConnectAsync(final TaskListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser sax = factory.newSAXParser();
                    // A new parser is assigned before parsing starts, so after a failed parse
                    // connectParser holds whatever was read up to the failure.
                    connectParser = new ConnectParser();
                    sax.parse(new File(getConnectPath()), connectParser);
                    result = true;
                } catch (ParserConfigurationException e)
                {
                } catch (SAXException e)
                {
                } catch (IOException e)
                {
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (listener != null)
                {
                    if (result)
                    {
                        // For example, a reply containing lg with text 1 gives getConnected() == 1
                        // and the step finishes. A missing lg leaves the default 0, which takes
                        // the error branch.
                        if (connectParser.getConnected() == 1)
                            listener.onFinished();
                        else
                        {
                            connected = false;
                            String text = resources.getString(R.string.error_server_connect) + "\n" + connectParser.getInfo();
                            listener.onError(Consts.ERROR_CONNECT, text);
                        }
                    }
                    else
                    {
                        // An unreadable reply is reported with ERROR_CONNECT_FILE, which is
                        // distinct from the ERROR_CONNECT used when the server's reply is not
                        // accepted.
                        connected = false;
                        String text = resources.getString(R.string.error_server_connect) + "\n" + resources.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_CONNECT_FILE, text);
                    }
                }
            }
        }.execute();
    }

    private void loadBannerAsync(boolean isHorizontal, TaskListener listener)
    {
        // While terminating, the banner step never calls its listener.
        if (!IssueListActivity.terminating)
            bannerData.getBannerAsync(isHorizontal, listener);
    }
    
    /**
     * Serves both the full issue list and the refresh list; only the destination path differs.
     * When connected it downloads from the connect reply's issue-list URL. Otherwise it reuses
     * whatever file already exists at filePath.
     */
    private void loadIssueListAsync(final TaskListener listener, final String filePath)
    {
        if (!IssueListActivity.terminating)
        {
            if (connected)
            {
                FileLoadTask task = new FileLoadTask(Consts.METHOD_GET, connectParser.getIssueListUrl(), filePath, null, true);
                task.setFileLoadTaskListener(new TaskListener(listener)
                {
                    @Override
                    public void onError(int errorCode, String errorInfo)
                    {
                        // The task's own error is replaced by ERROR_ISSUE_LIST and the generic
                        // connect message.
                        String text = resources.getString(R.string.error_connect);
                        super.onError(Consts.ERROR_ISSUE_LIST, text);
                    }
                });
                AsyncTaskQueue.getLoadInstance().addTask(task, false);
            }
            else if (listener != null)
            {
                // Offline fallback: an existing cached file counts as finished and goes on to be
                // parsed, while a missing file fails with the issue-list error.
                if (new File(filePath).exists())
                    listener.onFinished();
                else
                    listener.onError(Consts.ERROR_ISSUE_LIST, resources.getString(R.string.error_issue_list));
            }
        }
    }
    
    /**
     * Parses the downloaded issue list, registers each issue with FilesDatabase, and lets it mark
     * issues already downloaded. The providers are then rebuilt, all on the background thread, and
     * the listener is told the result on the main thread.
     */
    private void processIssueListAsync(final TaskListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser sax = factory.newSAXParser();
                    IssueListParser issueListParser = new IssueListParser();
                    sax.parse(new File(getIssueListPath()), issueListParser);
                    // issueList is assigned only after the parse succeeds, so a parse error leaves
                    // the previous list and its providers untouched.
                    issueList = issueListParser.getIssueList();
                    for (IssueManager im : issueList)
                    {
                        FilesDatabase.getInstance().addIssue(im);
                    }
                    FilesDatabase.getInstance().getDownloadedIssues(context,
                            issueList);
                    // Clearing and refilling the same list object keeps any reference obtained
                    // from getIssueListProviders current, and index i matches issueList.get(i).
                    issueListProviders.clear();
                    for (IssueManager i : issueList)
                        issueListProviders.add(i.getListProvider());
                    result = true;
                } catch (ParserConfigurationException e) { }
                  catch (SAXException e) { }
                  catch (IOException e) { }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (listener != null)
                {
                    if (result)
                        listener.onFinished();
                    else
                    {
                        String text = resources.getString(R.string.error_issue_list) + "\n" + resources.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_ISSUE_LIST_FILE, text);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Unlike the full parse, this does not replace issueList. RefreshIssueListParser updates the
     * subscribed state of existing issues by guid while the file is read.
     */
    private void processRefreshIssueListAsync(final TaskListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser sax = factory.newSAXParser();
                    RefreshIssueListParser refreshIssueListParser = new RefreshIssueListParser();
                    sax.parse(new File(getRefreshIssueListPath()), refreshIssueListParser);
                    result = true;
                } catch (ParserConfigurationException e) { }
                  catch (SAXException e) { }
                  catch (IOException e) { }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (listener != null)
                {
                    if (result)
                        listener.onFinished();
                    else
                    {
                        String text = resources.getString(R.string.error_issue_list) + "\n" + resources.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_ISSUE_LIST_FILE, text);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * There is no cached-file fallback here: any download error becomes ERROR_PURCHASE_LIST with
     * the generic connect message.
     */
    private void loadSubscriptionListAsync(final TaskListener listener)
    {
        FileLoadTask task = new FileLoadTask(Consts.METHOD_GET,
                connectParser.getPurchaseListUrl(), getPurchasePath(), null, true);
        task.setFileLoadTaskListener(new TaskListener(listener)
        {
            @Override
            public void onError(int errorCode, String errorInfo)
            {
                String text = resources.getString(R.string.error_connect);
                super.onError(Consts.ERROR_PURCHASE_LIST, text);
            }
        });
        AsyncTaskQueue.getLoadInstance().addTask(task, false);
    }

    private void processSubscriptionListAsync(final TaskListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser sax = factory.newSAXParser();
                    // The parser is stored before parsing starts, and each catch resets it to
                    // null, so getPurchaseList only ever returns a list from a parse that ran to
                    // completion.
                    purchaseListParser = new PurchaseListParser();
                    sax.parse(new File(getPurchasePath()), purchaseListParser);
                    result = true;
                } catch (ParserConfigurationException e)
                { purchaseListParser = null; }
                catch (SAXException e)
                { purchaseListParser = null; }
                catch (IOException e)
                { purchaseListParser = null; }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (listener != null)
                {
                    if (result)
                        listener.onFinished();
                    else
                    {
                        String text = resources.getString(R.string.error_purchase_list) + "\n" + resources.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_PURCHASE_LIST_FILE, text);
                    }
                }
            }
        }.execute();
    }

    /**
     * Queries in-app prices for the issues that have a product id. Every issue that matches takes
     * the store price, which is also stored in FilesDatabase. The listener always gets onFinished,
     * so prices never fail a sequence. For example, with three issues where one has an empty
     * productId, two skus are queried.
     */
    public void loadIssuesPrices(final ServerTaskListener listener)
    {
        ArrayList<String> skus = new ArrayList<String>();
        for (IssueManager im : issueList)
        {
            // Issues with an empty product id are left out of the query and keep their current
            // price.
            if (!im.productId.equals(""))
                skus.add(im.productId);
        }
        PurchaseManager.getInstance().getPricesAsync(skus, BillingClient.SkuType.INAPP, new GetPricesListener()
        {
            @Override
            public void onFinished(List<SkuDetails> skuDetailsList)
            {
                for (IssueManager im : issueList)
                {
                    for (SkuDetails details : skuDetailsList)
                    {
                        if (details.getSku().equals(im.productId))
                        {
                            im.price = details.getPrice();
                            // Storing the price lets the error path below restore the last known
                            // price when the store cannot be reached.
                            FilesDatabase.getInstance().setPrice(im, im.price);
                        }
                    }
                }
                if (listener != null)
                    listener.onFinished();
            }

            @Override
            public void onError(int errCode, String errMsg)
            {
                // Every issue takes the stored price, including issues that were not part of the
                // query.
                for (IssueManager im : issueList)
                    im.price = FilesDatabase.getInstance().getPrice(im);
                if (listener != null)
                    listener.onFinished();
            }
        });
    }

    /**
     * Registration happens in two stages: the POST downloads the server's reply into the notify
     * file, and then that file is parsed. The wrapper overrides onFinished only, so a failed POST
     * reaches the caller through its inherited error path and no parse is attempted.
     */
    public void sendRegistrationIdAsync(final Context context, final String regId, final TaskListener listener)
    {
        if (!IssueListActivity.terminating)
        {
            sendRegistrationAsync(context, regId, new TaskListener(listener)
            {
                @Override
                public void onFinished()
                {
                    processRegistrationAsync(listener);
                }
            });
        }
    }

    private void sendRegistrationAsync(final Context context, final String registrationId,
            final TaskListener listener)
    {
        // The token is sent only after AppConfig.checkConfig reports finished. The listener given
        // to checkConfig wraps no outer listener.
        AppConfig.checkConfig(context, new TaskListener()
        {
            @Override
            public void onFinished()
            {
                ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
                pairs.add(new BasicNameValuePair("platform", "Android"));
                pairs.add(new BasicNameValuePair("application", AppConfig.getServerApp()));
                pairs.add(new BasicNameValuePair("udid", AppPref.getInstance().getUdid()));
                pairs.add(new BasicNameValuePair("token", registrationId));
                try
                {
                    // The notify URL comes from the last parsed connect reply, so a connect must
                    // have been parsed first.
                    FileLoadTask task = new FileLoadTask(Consts.METHOD_POST, connectParser.getNotifyUrl(), getNotifyPath(),
                            new UrlEncodedFormEntity(pairs, "UTF-8"), true);
                    task.setFileLoadTaskListener(new TaskListener(listener)
                    {
                        @Override
                        public void onError(int errorCode, String errorInfo)
                        {
							// Any download error is replaced by ERROR_NOTIFY and the connect
							// message taken from the passed context.
							String text = context.getString(R.string.error_connect);
							super.onError(Consts.ERROR_NOTIFY, text);
                        }
                    });
                    AsyncTaskQueue.getLoadInstance().addTask(task, false);
                }
                catch (UnsupportedEncodingException e) { }
            }
        });
    }
    
    /**
     * The parse decides only whether the token counts as sent. Any successfully parsed reply is
     * reported as finished, even when the server's result is not 0.
     */
    private void processRegistrationAsync(final TaskListener listener)
    {
        new AsyncTask<Void, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                boolean result = false;
                try
                {
                    SAXParserFactory factory = SAXParserFactory.newInstance();
                    SAXParser sax = factory.newSAXParser();
                    RegistrationParser registrationParser = new RegistrationParser();
                    sax.parse(new File(getNotifyPath()), registrationParser);
                    // The token counts as sent only when res parses to 0. RegistrationParser
                    // starts from 1, so a reply without res is stored as not sent.
                    AppPref.getInstance().setRegistrationIdSent(registrationParser.getResult() == 0);
                    result = true;
                } catch (ParserConfigurationException e) { }
                  catch (SAXException e) { }
                  catch (IOException e) { }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result)
            {
                if (listener != null)
                {
                    if (result)
                        listener.onFinished();
                    else
                    {
                        // Unlike sendRegistrationAsync, this uses the stored application context,
                        // because no context is passed in here.
                        String text = context.getString(R.string.error_notify) + "\n" + context.getString(R.string.server_bad_answer);
                        listener.onError(Consts.ERROR_NOTIFY_FILE, text);
                    }
                }
            }
        }.execute();
    }
    
    /**
     * Returns null both when the guid is absent and when the index search returns -1.
     */
    public IssueManager findIssueByGuid(String guid)
    {
        int issIdx = findIssueIndexByGuid(guid);
        return issIdx >= 0 ? issueList.get(issIdx) : null;
    }
    
    /**
     * Linear scan that returns the first matching index, or -1. It reads issueList directly, so it
     * needs an issue list to have been parsed.
     */
    public int findIssueIndexByGuid(String guid)
    {
        for (int i = 0; i < issueList.size(); i++)
            if (issueList.get(i).guid.equals(guid))
                return i;
        return -1;
    }
    
    public BannerData getBannerData()
    {
        return bannerData;
    }
    
    public File getFilesDir()
    {
        return filesDir; 
    }
    
    public File getIssuesDir()
    {
        return issuesDir; 
    }
    
    /**
     * This getter and the ones below read the last parsed connect reply, giving an empty string
     * for URLs whose element was missing, and need a connect parse to have happened.
     */
    public String getAuthorizeUrl()
    {
        return connectParser.getAuthorizeUrl();
    }
    
    public String getDeAuthorizeUrl()
    {
        return connectParser.getDeauthorizeUrl();
    }
    
    public String getCheckPurchaseUrl()
    {
        return connectParser.getCheckPurchseUrl();
    }
    
    public String getVerifyPurchaseUrl()
    {
        return connectParser.getVerifyPurchaseUrl();
    }
    
    public String getSaveUrl()
    {
        return connectParser.getSaveUrl();
    }
    
    public String getCrashLogUrl()
    {
        return connectParser.getCrashLogUrl();
    }

    public ArrayList<SubsData> getPurchaseList()
    {
        // Null both before any subscription list has been parsed and after a failed parse.
        return purchaseListParser != null ? purchaseListParser.getPurchaseList() : null;
    }
    
    public int getSubscriptionProducts()
    {
        return connectParser.getSubscriptionProducts();
    }
    
    public String getLicText()
    {
        return connectParser.getLicText();
    }
    
    public String getBannerHorUrl()
    {
        return connectParser.getBannerHorUrl();
    }

    public String getBannerVertUrl()
    {
        return connectParser.getBannerVertUrl();
    }

    public String getBannerTapUrl()
    {
        return connectParser.getBannerTapUrl();
    }

    public boolean isFullLoading()
    {
        return fullLoader != null;
    }
    
    public ArrayList<IssueListProvider> getIssueListProviders()
    {
        // Returns the list object itself, which the next issue-list parse clears and refills in
        // place.
        return issueListProviders;
    }
    
    public Handler getHandler()
    {
        return handler;
    }
    
    public List<IssueManager> getIssueList()
    {
        // Returns the current list object. The next full parse assigns a new list, so a reference
        // kept from before still shows the old issues.
        return issueList;
    }

    public void setIssueStatusListener(IssueStatusChangedListener listener)
    {
        // Replaces any earlier listener, and only one can be registered at a time.
        issueStatusListener = new WeakReference<IssueStatusChangedListener>(listener);
    }
    
    public void notifyStatusChanged(IssueManager im, IssueStatus status)
    {
        // Events are silently dropped when no listener was set or when it has been collected.
        if (issueStatusListener != null && issueStatusListener.get() != null)
            issueStatusListener.get().onStatusChanged(im, status);
    }
    
    public String getApplicationShareUrl()
    {
        return connectParser.getApplicationShareUrl();
    }

    public String getApplicationShareText()
    {
        return connectParser.getApplicationShareText();
    }
    
    public boolean isSharingEnabled()
    {
        // Sharing counts as enabled only when both the share URL and the share text are non-empty.
        // The fields default to empty strings, so a reply that lacks either one disables it.
        return connectParser.getApplicationShareUrl().length() > 0 &&
               connectParser.getApplicationShareText().length() > 0;
    }

    /**
     * Reads the connect reply as a flat set of elements. Each closing tag is matched by qName
     * against the known tags, and its trimmed text goes into the matching field; unknown tags are
     * ignored. The text buffer is reset at every start tag, so only elements without children
     * yield their complete text.
     */
    private class ConnectParser extends DefaultHandler 
    {
        /**
         * Stays 0 when the reply has no lg element, and processConnectAsync treats that as a
         * rejected connect.
         */
        private int connected;
        /**
         * Stays null when the reply has no i element.
         */
        private String info;
        private String issueListUrl = "";
        private String authorizeUrl = "";
        private String deauthorizeUrl = "";
        private String checkPurchaseUrl = "";
        private String verifyPurchaseUrl = "";
        private String purchaseListUrl = "";
        private String daysToEnd = "";
        private String startDate = "";
        private String endDate = "";
        private String licText = "";
        private String buttonTitle = "";
        private String buttonSubtitle = "";
        private String buttonUrl = "";
        private String saveUrl = "";
        private String crashLogUrl = "";
        private String notifyUrl = "";
        private String bannerHorUrl = "";
        private String bannerVertUrl = "";
        private String bannerTapUrl = "";
        private String bannerGooglePlayHorUrl = "";
        private String bannerGooglePlayVertUrl = "";
        private String bannerGooglePlayTapUrl = "";
        private String bannerSamsungAppsHorUrl = "";
        private String bannerSamsungAppsVertUrl = "";
        private String bannerSamsungAppsTapUrl = "";
        private String applicationShareUrl = "";
        private String applicationShareText = "";
        /**
         * Stays 0 when the reply has no sp element.
         */
        private int subscriptionProducts;
        private StringBuilder valBuild = new StringBuilder();

        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
            // The buffer is cleared at each start tag because SAX may deliver one element's text
            // in several characters calls, which are appended until the element closes.
            valBuild.setLength(0);
        }

        @Override
        public void characters (char[] ch, int start, int length) throws SAXException
        {
            valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException 
        {
            String value = valBuild.toString().trim();
            switch (qName)
            {
                case "lg":
                    // Parsed as an integer and compared with 1 by processConnectAsync.
                    connected = Integer.valueOf(value);
                    break;
                case "i":
                    info = value;
                    break;
                case "bil":
                    issueListUrl = value;
                    break;
                case "au":
                    authorizeUrl = value;
                    break;
                case "dau":
                    deauthorizeUrl = value;
                    break;
                case "cpcm":
                    checkPurchaseUrl = value;
                    break;
                case "vp":
                    verifyPurchaseUrl = value;
                    break;
                case "pl":
                    purchaseListUrl = value;
                    break;
                case "dte":
                    daysToEnd = value;
                    break;
                case "sta":
                    startDate = value;
                    break;
                case "sto":
                    endDate = value;
                    break;
                case "lic":
                    licText = value;
                    break;
                case "wbt":
                    buttonTitle = value;
                    break;
                case "wbst":
                    buttonSubtitle = value;
                    break;
                case "wbu":
                    buttonUrl = value;
                    break;
                case "st":
                    saveUrl = value;
                    break;
                case "cl":
                    crashLogUrl = value;
                    break;
                case "nut":
                    notifyUrl = value;
                    break;
                case "sp":
                    // Parsed as an integer and exposed through getSubscriptionProducts.
                    subscriptionProducts = Integer.valueOf(value);
                    break;
                case "bah":
                    bannerHorUrl = value;
                    break;
                case "bav":
                    bannerVertUrl = value;
                    break;
                case "bau":
                    bannerTapUrl = value;
                    break;
                case "bagph":
                    bannerGooglePlayHorUrl = value;
                    break;
                case "bagpv":
                    bannerGooglePlayVertUrl = value;
                    break;
                case "bagpu":
                    bannerGooglePlayTapUrl = value;
                    break;
                case "basah":
                    bannerSamsungAppsHorUrl = value;
                    break;
                case "basav":
                    bannerSamsungAppsVertUrl = value;
                    break;
                case "basau":
                    bannerSamsungAppsTapUrl = value;
                    break;
                case "al":
                    applicationShareUrl = value;
                    break;
                case "sm":
                    applicationShareText = value;
                    break;
            }
        }
        
        public int getConnected()
        {
            return connected;
        }

        public String getInfo()
        {
            return info;
        }

        public String getIssueListUrl()
        {
            return issueListUrl;
        }
        
        public String getAuthorizeUrl()
        {
            return authorizeUrl;
        }
        
        public String getDeauthorizeUrl()
        {
            return deauthorizeUrl;
        }
        
        public String getCheckPurchseUrl()
        {
            return checkPurchaseUrl;
        }
        
        public String getVerifyPurchaseUrl()
        {
            return verifyPurchaseUrl;
        }
        
        public String getPurchaseListUrl()
        {
            return purchaseListUrl;
        }

        public int getDaysToEnd()
        {
            return Integer.valueOf(daysToEnd);
        }
        
        public String getStartDate()
        {
            // Keeps only the first ten characters of the stored text. An empty value gives an
            // empty string.
            return startDate.length() > 0 ? 
                    String.format("%s", startDate.substring(0, 10)) : "";
        }
        
        public String getEndDate()
        {
            // Trimmed to ten characters the same way as the start value.
            return endDate.length() > 0 ? 
                    String.format("%s", endDate.substring(0, 10)) : "";
        }
        
        public String getLicText()
        {
            return licText;
        }
        
        public String getButtonTitle()
        {
            return buttonTitle;
        }

        public String getButtonSubtitle()
        {
            return buttonSubtitle; 
        }

        public String getButtonUrl()
        {
            return buttonUrl;
        }

        public String getSaveUrl()
        {
            return saveUrl;
        }
        
        public String getCrashLogUrl()
        {
            return crashLogUrl;
        }
        
        public String getNotifyUrl()
        {
            return notifyUrl;
        }
        
        public int getSubscriptionProducts()
        {
            return subscriptionProducts;
        }

        // the Google Play specific banner takes precedence over the generic one
        public String getBannerHorUrl()
        {
            return !bannerGooglePlayHorUrl.isEmpty() ? bannerGooglePlayHorUrl : bannerHorUrl;
        }

        public String getBannerVertUrl()
        {
            // As with the horizontal banner, a non-empty Google Play value wins over the generic
            // one.
            return !bannerGooglePlayVertUrl.isEmpty() ? bannerGooglePlayVertUrl : bannerVertUrl;
        }

        public String getBannerTapUrl()
        {
            return !bannerGooglePlayTapUrl.isEmpty() ? bannerGooglePlayTapUrl : bannerTapUrl;
        }

        public String getApplicationShareUrl()
        {
            return applicationShareUrl;
        }

        public String getApplicationShareText()
        {
            return applicationShareText;
        }
    }
    
    /**
     * Builds the subscription list. Each sp start tag appends a new SubsData, and the id, t, p and
     * s elements inside it fill that entry. When the document ends the list is ordered with
     * SubsData.sort.
     */
    private class PurchaseListParser extends DefaultHandler 
    {
        private ArrayList<SubsData> purchaseList = new ArrayList<SubsData>();
        private SubsData sd;
        private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);
    
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
            if (qName.equals("sp"))
            {
                // The entry is added as soon as it is opened, so its fields are filled in place as
                // the child elements close.
                sd = new SubsData();
                purchaseList.add(sd);
            }
            valBuild.setLength(0);
        }

        @Override
        public void characters (char[] ch, int start, int length) throws SAXException
        {
            valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException 
        {
            String value = valBuild.toString().trim();
            switch (qName)
            {
                case "sp":
                    // Clearing the current entry when sp closes means the child tags only apply to
                    // an open sp element.
                    sd = null;
                    break;
                case "id":
                    sd.id = value;
                    break;
                case "t":
                    sd.title = value;
                    break;
                case "p":
                    sd.price = value;
                    break;
                case "s":
                    // Parsed as an integer and stored on the entry's sort field.
                    sd.sort = Integer.valueOf(value);
                    break;
            }
        }

        @Override
        public void endDocument() throws SAXException
        {
            // Sorting happens once, after every entry is complete, so getPurchaseList never
            // returns the list in file order after a full parse.
            SubsData.sort(purchaseList);
        }

        public ArrayList<SubsData> getPurchaseList()
        {
            return purchaseList;
        }
    }
    
    /**
     * Updates the subscribed state of issues already in issueList. The g and s values are
     * remembered as they close, and when an i element closes they are applied to the issue with
     * that guid.
     */
    private class RefreshIssueListParser extends DefaultHandler 
    {
        private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);
        private String currGuid = "";
        private String currIsSubscribed = "";
    
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
            valBuild.setLength(0);
        }

        @Override
        public void characters (char[] ch, int start, int length) throws SAXException
        {
            valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException 
        {
            String value = valBuild.toString().trim();
            switch (qName)
            {
                case "i":
                    // For example, an i element containing g X and s 1 calls
                    // updateSubscribed(true) on the issue whose guid is X. A guid not in issueList
                    // is ignored, and a missing g or s reuses the value left over from the
                    // previous entry.
                    IssueManager im = findIssueByGuid(currGuid);
                    if (im != null)
                        im.updateSubscribed(currIsSubscribed.equals("1"));
                    break;
                case "g":
                    currGuid = value;
                    break;
                case "s":
                    currIsSubscribed = value;
                    break;
            }
        }
    }
    
    /**
     * Builds a new list of IssueManager objects. Each i start tag appends an issue, and the child
     * elements fill its fields.
     */
    private class IssueListParser extends DefaultHandler 
    {
        private ArrayList<IssueManager> issueList;
        private IssueManager currIssue;
        private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);
        
        public IssueListParser()
        {
            issueList = new ArrayList<IssueManager>();
        }
    
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
            if (qName.equals("i"))
            {
                currIssue = new IssueManager();
                issueList.add(currIssue);
            }
            valBuild.setLength(0);
        }

        @Override
        public void characters (char[] ch, int start, int length) throws SAXException
        {
            valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException 
        {
            String value = valBuild.toString().trim();
            switch (qName)
            {
                case "i":
                    // init is called when the i element closes, after all of its child elements,
                    // so it sees every field read for that issue.
                    currIssue.init(context);
                    break;
                case "g":
                    currIssue.guid = value;
                    break;
                case "d":
                    // Only the first ten characters of the d value are kept.
                    currIssue.date = value.substring(0, 10);
                    break;
                case "ds":
                    currIssue.dateStr = value;
                    break;
                case "n":
                    currIssue.issName = value;
                    break;
                case "de":
                    currIssue.issDesc = value;
                    break;
                case "ic":
                    currIssue.icUrl = value;
                    break;
                case "s":
                    // Only the exact text 1 marks an issue as subscribed; any other value leaves
                    // it unsubscribed.
                    currIssue.isSubscribed = value.equals("1");
                    break;
                case "pr":
                    currIssue.prevUrl = value;
                    break;
                case "spi":
                    currIssue.productId = value;
                    break;
                case "mod":
                    // The modification value is converted with Utils.dateToUTC before it is
                    // stored.
                    currIssue.modDate = Utils.dateToUTC(value);
                    break;
            }
        }

        public ArrayList<IssueManager> getIssueList()
        {
            return issueList;
        }
    }
    
    private class RegistrationParser extends DefaultHandler 
    {
        private StringBuilder valBuild = new StringBuilder(Consts.VALUE_SIZE);
        private String msg = "";
        /**
         * Starts at 1 so that a reply without a res element is not treated as success by
         * processRegistrationAsync.
         */
        private int result = 1;
    
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException 
        {
            valBuild.setLength(0);
        }

        @Override
        public void characters (char[] ch, int start, int length) throws SAXException
        {
            valBuild.append(ch, start, length);
        }
        
        @Override
        public void endElement(String uri, String localName, String qName)
                throws SAXException 
        {
            String value = valBuild.toString().trim();
            switch (qName)
            {
                case "msg":
                    msg = value;
                    break;
                case "res":
                    result = Integer.valueOf(value);
                    break;
            }
        }

        public String getMsg()
        {
            return msg;
        }
        
        public int getResult()
        {
            return result;
        }
    }
    
    /**
     * Runs an array of steps strictly one after another. Each step calls executeNextStep with its
     * own index when it finishes. That reports onLoadStepFinished for the step and posts the next
     * one to the handler. Only lsRestorePurchases also advances on error; the other steps advance
     * only through onFinished.
     */
    private class SequenceLoader
    {
        private LoadStep[] steps;
        private Activity activity;
        /**
         * volatile because cancel may be called from a thread other than the one running the
         * steps, and the flag is re-read before every step and every preview.
         */
        private volatile boolean canceled;

        public SequenceLoader(LoadStep[] steps)
        {
            this.steps = steps;
        }

        public void load(Activity activity, final ServerTaskListener listener)
        {
            // The activity is kept only for the restore-purchases step, and the wrapper below
            // drops it on any outcome so the loader does not hold it afterwards.
            this.activity = activity;
            // Starting at -1 makes executeNextStep skip the step-finished report and post step 0.
            executeNextStep(-1, new ServerTaskListener(listener)
            {
                @Override
                public void onFinished()
                {
                    SequenceLoader.this.activity = null;
                    super.onFinished();
                }

                @Override
                public void onCanceled()
                {
                    SequenceLoader.this.activity = null;
                    super.onCanceled();
                }
                
                @Override
                public void onError(int errorCode, String errorInfo)
                {
                    SequenceLoader.this.activity = null;
                    super.onError(errorCode, errorInfo);
                }
            });
        }

        public void cancel()
        {
            canceled = true;
        }
    
        private void executeLoadStep(final int index, final ServerTaskListener listener)
        {
            // Cancellation is checked before a step starts, so a step already in progress
            // completes before onCanceled is reported.
            if (canceled)
            {
                if (listener != null)
                    listener.onCanceled();
            }
            else
            {
                switch (steps[index])
                {
                    case lsConnect:
                        ProdManager.this.loadConnectAsync(new ServerTaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                // Connect is two-stage: loadConnectAsync downloads the reply, and
                                // processConnectAsync parses and checks it before the sequence
                                // moves on.
                                processConnectAsync(new ServerTaskListener(listener)
                                {
                                    @Override
                                    public void onFinished()
                                    {
                                        executeNextStep(index, listener);
                                    }
                                });
                            }
                        });
                        break;
                    case lsHorBanner:
                        ProdManager.this.loadBannerAsync(
                                true, new ServerTaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                executeNextStep(index, listener);
                            }
                        });
                        break;
                    case lsVertBanner:
                        ProdManager.this.loadBannerAsync(
                                false, new ServerTaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                executeNextStep(index, listener);
                            }
                        });
                        break;
                    case lsRestorePurchases:
                        // Both outcomes of the restore advance the sequence, so a failed restore
                        // does not stop a full load.
                        PurchaseManager.getInstance().restorePurchaseAsync(activity, false, new TaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                executeNextStep(index, listener);
                            }
                            
                            @Override
                            public void onError(int errCode, String errMsg)
                            {
                                executeNextStep(index, listener);
                            }
                        });
                        break;
                    case lsIssueList:
                        ProdManager.this.loadIssueListAsync(
                            new ServerTaskListener(listener)
                            {
                                @Override
                                public void onFinished()
                                {
                                    ProdManager.this.processIssueListAsync(
                                        new ServerTaskListener(listener)
                                        {
                                            @Override
                                            public void onFinished()
                                            {
                                                executeNextStep(index, listener);
                                            }
                                        });
                                }
                            },
                            ProdManager.this.getIssueListPath());
                        break;
                    case lsPreview:
                        // Starting at -1 makes the first preview loaded the one at index 0.
                        loadNextIssuePreview(-1,
                            new ServerTaskListener(listener)
                            {
                                @Override
                                public void onFinished()
                                {
                                    executeNextStep(index, listener);
                                }
                            });
                        break;
                    case lsRefreshSubscriptions:
                        // The refresh list is downloaded only when connected. Offline, the step is
                        // skipped and the refresh file is not parsed at all.
                        if (ProdManager.this.connected)
                        {
                            ProdManager.this.loadIssueListAsync(
                                    new ServerTaskListener(listener)
                            {
                                @Override
                                public void onFinished()
                                {
                                    ProdManager.this.processRefreshIssueListAsync(
                                            new ServerTaskListener(listener)
                                    {
                                        @Override
                                        public void onFinished()
                                        {
                                            executeNextStep(index, listener);
                                        }
                                    });
                                }
                            },
                            ProdManager.this.getRefreshIssueListPath());
                        }
                        else
                            executeNextStep(index, listener);
                        break;
                    case lsSubscriptions:
                        ProdManager.this.loadSubscriptionListAsync(
                                new ServerTaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                ProdManager.this.processSubscriptionListAsync(
                                        new ServerTaskListener(listener)
                                {
                                    @Override
                                    public void onFinished()
                                    {
                                        executeNextStep(index, listener);
                                    }
                                });
                            }
                        });
                        break;
                    case lsPrices:
                        ProdManager.this.loadIssuesPrices(
                                new ServerTaskListener(listener)
                        {
                            @Override
                            public void onFinished()
                            {
                                executeNextStep(index, listener);
                            }
                        });
                        break;
                }
            }
        }

        private void executeNextStep(final int index, final ServerTaskListener listener)
        {
            // Reports the step that just ended, if any, before deciding whether to continue.
            if (index >= 0 && listener != null)
                listener.onLoadStepFinished(steps[index]);
            if (canceled)
            {
                if (listener != null)
                    listener.onCanceled();
            }
            else if (index < steps.length - 1)
            {
                // Posting to the handler runs the next step once the current callback has
                // returned, instead of nesting it inside that callback. For example, with two
                // steps: index -1 posts step 0, index 0 reports step 0 and posts step 1, and index
                // 1 reports step 1 and then calls onFinished.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        executeLoadStep(index + 1, listener);
                    }
                });
            }
            else if (listener != null)
                listener.onFinished();
        }

        private void loadIssuePreview(final int index, final ServerTaskListener listener)
        {
            if (canceled)
            {
                if (listener != null)
                    listener.onCanceled();
            }
            else
            {
                // Both a finished and a failed preview go on to the next issue, so one bad preview
                // does not stop the rest.
                issueList.get(index).loadPreviewAsync(new ServerTaskListener(listener)
                {
                    @Override
                    public void onFinished()
                    {
                        loadNextIssuePreview(index, listener);
                    }

                    @Override
                    public void onError(int errorCode, String errorInfo)
                    {
                        loadNextIssuePreview(index, listener);
                    }
                });
            }
        }

        /**
         * Advances through issueList one preview at a time via the handler. With three issues,
         * indices 0, 1 and 2 are loaded, and after index 2 the check 2 < 2 fails, so onFinished is
         * called. An empty list finishes at once, because -1 < -1 is false.
         */
        private void loadNextIssuePreview(final int index, final ServerTaskListener listener)
        {
            if (canceled)
            {
                if (listener != null)
                    listener.onCanceled();
            }
            else if (index < issueList.size() - 1)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        loadIssuePreview(index + 1, listener);
                    }
                });
            }
            else if (listener != null)
                listener.onFinished();
        }
    }
}
