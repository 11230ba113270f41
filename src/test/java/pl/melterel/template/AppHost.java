package pl.melterel.template;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.samples.apps.iosched.ui.widget.SlidingTabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import magazineserver.MagazineServer;

/**
 * The host's part of running the app under Robolectric, which by itself starts no activity or
 * service the app starts, draws no frames and loads no web page: it runs the server stand-in on a
 * copy of its data, launches the app, runs the main looper, starts the app's activities (keeping
 * their stack) and services, draws the screen and completes each WebView page load. Intents for
 * other apps are only kept.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent to other apps (browser, mail, chooser). */
    public final List<Intent> outside = new ArrayList<>();
    /** This run's copy of the server's data. */
    public File data;
    public MagazineServer server;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Bitmap frame;
    private final Set<WebView> webViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

    /** A new process: the app's static state as it starts. */
    public AppHost() throws Exception {
        setStatic(Utils.class, "diagonalSize", 0.0);
        setStatic(Utils.Busy.class, "dlg", null);
        IssueManager.current = null;
        IssueListActivity.terminating = false;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed0123456789ab");
    }

    public void startServer() throws Exception {
        if (data == null) {
            data = Files.createTempDirectory("server").toFile();
            copy(new File("stubs/server/data").toPath(), data.toPath());
        }
        server = MagazineServer.start(data, new File("target/server.p12"), "changeit", 443);
    }

    public void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** Starts the app as the launcher does. */
    public void launch() {
        start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app and runs it until the issue list shows its covers. */
    public IssueListActivity launchToList() {
        launch();
        if (!runUntil(() -> top() instanceof IssueListActivity && coversShown(), 60000))
            throw new AssertionError("the issue list did not show up");
        return (IssueListActivity) top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the app until the condition holds; false after timeoutMs of real time. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            step();
        }
        return true;
    }

    /** Runs the app for the given time of the app's clock. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 10)
            step();
    }

    /** Ends the run: the app is cleared as on Back, the server stops. */
    public void close() {
        settle();
        if (ProdManager.isInitialized()) {
            boolean[] cleared = {false};
            Utils.clearApplicationAsync(new TaskListener() {
                @Override
                public void onFinished() {
                    cleared[0] = true;
                }
            });
            runUntil(() -> cleared[0], 30000);
        }
        closeAll();
        stopServer();
    }

    /** Closes the stack's activities, top first. */
    private void closeAll() {
        for (int i = stack.size() - 1; i >= 0; i--)
            stack.get(i).close();
        stack.clear();
    }

    /** Runs the app until its background work is done: nothing ran for 20 steps. */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        runUntil(() -> (quiet[0] = pool.getActiveCount() == 0
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) > 20, 20000);
    }

    /** Whether issue cards are on the screen and each shows its cover. */
    public boolean coversShown() {
        List<CardView> cards = new ArrayList<>();
        for (View item : views(top().getWindow().getDecorView(), CardView.class))
            if (item instanceof IssueListBaseItem)
                cards.add((CardView) item.findViewById(
                        item instanceof IssueListItemView ? R.id.cardIssueItem : R.id.cardIssueMain));
        for (CardView cover : cards)
            if (cover.getVisibility() != View.VISIBLE)
                return false;
        return !cards.isEmpty();
    }

    /** The alert shown last, if it is still shown. */
    public AlertDialog alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert != null && alert.isShowing() ? alert : null;
    }

    /** The dialog shown last, if it is still shown. */
    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Whether the app's busy indicator is shown. */
    public boolean busy() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.getClass().getName().contains("Busy"))
                return true;
        return false;
    }

    /** Clicks the view and runs the app until the condition holds. */
    public void click(View view, BooleanSupplier until) {
        if (!view.performClick())
            throw new AssertionError("not clickable: " + view);
        if (!runUntil(until, 60000))
            throw new AssertionError("nothing came of the click on " + view);
    }

    /** Opens the list's side menu with the toolbar's icon. */
    public void openSideMenu() {
        DrawerLayout drawer = top().findViewById(R.id.drawerIssue);
        navigate((Toolbar) top().findViewById(R.id.toolbarIssue),
                () -> drawer.isDrawerOpen(top().findViewById(R.id.layDrawerContent)));
    }

    /** Answers the first start's login prompt with its skip button. */
    public void skipFirstLogin() {
        click(alert().getButton(AlertDialog.BUTTON_NEGATIVE), () -> alert() == null);
    }

    /** Logs in through the first start's prompt and the login dialog. */
    public void loginAtFirstStart(String email, String password) {
        click(alert().getButton(AlertDialog.BUTTON_POSITIVE), () -> dialog() instanceof AuthorizeDialog);
        Dialog login = dialog();
        ((EditText) login.findViewById(R.id.edAuthUser)).setText(email);
        ((EditText) login.findViewById(R.id.edAuthPass)).setText(password);
        click(login.findViewById(R.id.btnAuthLogin), () -> !login.isShowing() && !busy());
    }

    /** A tap on the toolbar's navigation button (back arrow, close, menu). */
    public void navigate(Toolbar toolbar, BooleanSupplier until) {
        for (ImageButton button : views(toolbar, ImageButton.class))
            if (button.getDrawable() == toolbar.getNavigationIcon())
                click(button, until);
    }

    /** The issue card on the screen with the given title. */
    public View card(String title) {
        for (View item : views(top().getWindow().getDecorView(), CardView.class))
            if (item instanceof IssueListBaseItem && item.getGlobalVisibleRect(new Rect())
                    && text(item, item instanceof IssueListItemView ? "labIssueItemTitle" : "labIssueMainTitle")
                    .toString().equals(title))
                return item;
        throw new AssertionError("no card " + title + " on the screen");
    }

    /** What the issue list shows: toolbar title, tabs or selection, each visible issue's date, title and button. */
    public String describeList() {
        View root = top().getWindow().getDecorView();
        StringBuilder res = new StringBuilder();
        Toolbar toolbar = top().findViewById(R.id.toolbarIssue);
        res.append("Toolbar: ").append(toolbar.getTitle()).append('\n');
        for (SlidingTabLayout tabs : views(root, SlidingTabLayout.class))
            for (TextView tab : views(tabs, TextView.class))
                res.append("Tab: ").append(tab.getText()).append(tab.isSelected() ? " (selected)" : "").append('\n');
        for (Spinner spinner : views(root, Spinner.class))
            res.append("Selection: ").append(spinner.getSelectedItem()).append('\n');
        for (View item : views(root, CardView.class))
            if (item instanceof IssueListBaseItem && item.getGlobalVisibleRect(new Rect())) {
                String kind = item instanceof IssueListItemView ? "Item" : "Main";
                res.append("Issue: ").append(text(item, "labIssue" + kind + "Date")).append(" | ")
                        .append(text(item, "labIssue" + kind + "Title")).append(" | [")
                        .append(text(item, "btnIssue" + kind + "Uni")).append("]\n");
            }
        return res.toString();
    }

    /** The text of the view with the given id name under root. */
    public static CharSequence text(View root, String idName) {
        int id = root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName());
        return ((TextView) root.findViewById(id)).getText();
    }

    /** The views of the given class under root. */
    public static <T extends View> List<T> views(View root, Class<T> cls) {
        List<T> res = new ArrayList<>();
        if (cls.isInstance(root))
            res.add(cls.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                res.addAll(views(((ViewGroup) root).getChildAt(i), cls));
        return res;
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            start(intent);
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            runService(intent);
        for (int i = stack.size() - 1; i >= 0; i--)
            if (stack.get(i).get().isFinishing())
                finish(i);
        drawFrame();
        completePageLoads();
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Draws the top screen as the display does, so views that move on while drawn (drawer) go on. */
    private void drawFrame() {
        View screen = top() == null ? null : top().getWindow().getDecorView();
        if (screen == null || screen.getWidth() == 0 || screen.getHeight() == 0)
            return;
        if (frame == null || frame.getWidth() != screen.getWidth() || frame.getHeight() != screen.getHeight())
            frame = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(frame));
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        Class<? extends Activity> cls = (Class<? extends Activity>) appClass(intent);
        if (cls == null) {
            outside.add(intent);
            return;
        }
        if (!stack.isEmpty())
            stack.get(stack.size() - 1).pause();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            // As on Android: the task's activities are finished before the new one shows.
            closeAll();
        ActivityController<? extends Activity> created = Robolectric.buildActivity(cls, intent).create();
        if (created.get().isFinishing()) {
            // As on Android: an activity that finishes in onCreate gets onDestroy and nothing else.
            created.destroy();
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).resume();
            return;
        }
        stack.add(created.start().postCreate(null).resume().visible().topActivityResumed(true));
        if (stack.size() > 1)
            stack.get(stack.size() - 2).stop();
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        if (index == stack.size()) {
            controller.pause();
            if (!stack.isEmpty())
                stack.get(stack.size() - 1).restart().resume();
        }
        controller.close();
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        Robolectric.buildIntentService((Class<? extends IntentService>) appClass(intent), intent)
                .create().handleIntent().destroy();
    }

    private Class<?> appClass(Intent intent) {
        try {
            return intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** From the first time a WebView is seen, its page loads complete as a browser's would. */
    private void completePageLoads() {
        List<View> roots = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack)
            roots.add(c.get().getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.getWindow() != null)
                roots.add(d.getWindow().getDecorView());
        for (View root : roots)
            for (WebView wv : views(root, WebView.class)) {
                if (webViews.add(wv)) {
                    shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
                    String url = shadowOf(wv).getLastLoadedUrl();
                    WebViewClient client = shadowOf(wv).getWebViewClient();
                    if (url != null && client != null) {
                        client.onPageStarted(wv, url, null);
                        client.onPageFinished(wv, url);
                    }
                }
            }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p))
                    Files.createDirectories(target);
                else
                    Files.copy(p, target, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }
}
