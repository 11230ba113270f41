/*
 * Exercises the issue list screen through the shared `host`, which runs against server data files
 * under host.data. Tests edit those files with serverData and addIssue before or between app
 * starts, and trigger pull-to-refresh by calling the widget's listener through reflection. Covered
 * here are tabs and the tablet spinner, the side menu's outgoing intents, About in the settings,
 * the banner, share, GCM push, and Back ending the app, which is checked by ProdManager no longer
 * being initialized. The later tests check the rules these jobs rest on: a pull during a download,
 * a tablet refresh, hidden share, a push to a closed app, and Back during a refresh.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import pl.brinoren.GCMIntentService;

/** Jobs on the issue list: tabs and refresh, side menu, settings and About, banner, share, push, back. */
@RunWith(RobolectricTestRunner.class)
public class ListMenuJobsTest extends WithAppHost {
    /** Sets a key of one of the server's data files (a property file). */
    private void serverData(String file, String key, String value) throws Exception {
        // Rewrites the file, keeping every line that does not start with "key=", and appends the
        // new "key=value" at the end. Repeated calls therefore replace the key, and an empty value
        // is written as "key=".
        Path p = new File(host.data, file).toPath();
        StringBuilder res = new StringBuilder();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8))
            if (!line.startsWith(key + "="))
                res.append(line).append('\n');
        Files.write(p, res.append(key).append('=').append(value).append('\n').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A new issue in the server's data: a copy of the January one. */
    private void addIssue() throws Exception {
        // Copies the cover and PDF of the January issue into a new April directory and writes its
        // properties. Files.copy throws if the target already exists, so call this once per test.
        Path from = new File(host.data, "issues/2024-01-01").toPath(), to = new File(host.data, "issues/2024-04-01").toPath();
        Files.createDirectories(to);
        for (String name : new String[]{"cover.png", "content.pdf"})
            Files.copy(from.resolve(name), to.resolve(name));
        Files.write(to.resolve("issue.properties"), ("guid=mag-2024-04\ndate=2024-04-01\ndateShown=Kwiecień 2024\n"
                + "name=Magazyn 4/2024\ndescription=Nowy numer.\nproductId=wydanie_2024_04\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A pull on the list: the widget shows its spinner and calls its listener, as when the pull ends. */
    private void pull(SwipeRefreshLayout swr) throws Exception {
        // The private listener field is read through reflection because no drag gesture is
        // simulated. setRefreshing(true) first makes the widget spin as it would after a real
        // pull.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swr.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swr)).onRefresh();
    }

    /** The visible page's pull-to-refresh widget. */
    private SwipeRefreshLayout shownPage() {
        // Returns the first pull widget with a visible area, since the page views may hold several
        // of them.
        for (SwipeRefreshLayout s : AppHost.views(host.top().getWindow().getDecorView(), SwipeRefreshLayout.class))
            if (s.getGlobalVisibleRect(new Rect()))
                return s;
        throw new AssertionError("no list page shown");
    }

    /**
     * Returns null when no alert is shown, so callers can poll for its text or check that it is
     * absent.
     */
    private String alertText() {
        AlertDialog alert = host.alert();
        return alert == null ? null : shadowOf(alert).getMessage().toString();
    }

    @Test
    public void phoneTabsSwitchPagesAndPullReloads() throws Exception {
        // The reader's account is given issue mag-2024-02, so the "MOJE" tab lists just that
        // issue.
        serverData("accounts.properties", "czytelnik@example.com.reads", "mag-2024-02");
        IssueListActivity list = host.launchToList();
        host.loginAtFirstStart("czytelnik@example.com", "haslo456");
        List<TextView> tabs = AppHost.views(list.findViewById(R.id.pagerLayoutIssue), TextView.class);
        tabs.get(1).performClick();
        assertTrue(host.runUntil(() -> host.describeList().contains("Tab: MOJE (selected)\nIssue: Luty"), 10000));
        String mine = host.describeList();
        assertTrue(mine, mine.endsWith("Tab: MOJE (selected)\nIssue: Luty 2024 | Magazyn 2/2024 | [Pobierz]\n"));

        addIssue();
        tabs.get(0).performClick();
        // Waits for the first tab to be selected again before pulling on the visible page.
        assertTrue(host.runUntil(() -> host.describeList().contains("Tab: MOJE\nIssue: Marzec"), 10000));
        SwipeRefreshLayout page = shownPage();
        pull(page);
        // After the pull, the added issue appears with "[Kup]", and the spinner then stops.
        assertTrue(host.runUntil(() -> host.describeList().contains("Issue: Kwiecień 2024 | Magazyn 4/2024 | [Kup]"), 30000));
        assertTrue(host.runUntil(() -> !page.isRefreshing(), 30000));
    }

    @Test
    public void tabletSpinnerSwitchesTheGrid() throws Exception {
        // These qualifiers give the tablet landscape layout, which has the spinner.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        serverData("accounts.properties", "czytelnik@example.com.reads", "mag-2024-02");
        IssueListActivity list = host.launchToList();
        host.loginAtFirstStart("czytelnik@example.com", "haslo456");
        Spinner spinner = list.findViewById(R.id.spinIssue);
        spinner.setSelection(1);
        assertTrue(host.runUntil(() -> host.describeList().contains("Selection: Moje\n"), 10000));
        // Lets pending loads finish before the whole list is described.
        host.settle();
        String screen = host.describeList();
        assertTrue(screen, screen.endsWith("Selection: Moje\nIssue: Luty 2024 | Magazyn 2/2024 | [Pobierz]\n"));
    }

    @Test
    public void sideMenuOpensPolicyAndSupport() {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        DrawerLayout drawer = list.findViewById(R.id.drawerIssue);
        View menu = list.findViewById(R.id.layDrawerContent);
        host.openSideMenu();
        // The policy item opens the publisher's page with ACTION_VIEW and closes the drawer.
        list.findViewById(R.id.miIssueListPolicy).performClick();
        assertTrue(host.runUntil(() -> !drawer.isDrawerOpen(menu), 10000));
        Intent policy = host.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://app.publisher.example/prywatnosc", policy.getDataString());

        // A menu key press (down, then up) opens the drawer again.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertTrue(host.runUntil(() -> drawer.isDrawerOpen(menu), 10000));
        list.findViewById(R.id.miIssueListSupport).performClick();
        assertTrue(host.runUntil(() -> host.outside.size() == 2, 5000));
        Intent mail = host.outside.get(1);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("pomoc@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Wiadomość z aplikacji Czytnik Magazynu", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The mail body must name the app and its version, the device model and the app's udid.
        for (String part : new String[]{"Czytnik Magazynu", "1.0 (1)", Build.MODEL, AppPref.getInstance().getUdid()})
            assertTrue(text, text.contains(part));
    }

    @Test
    public void settingsShowAbout() throws Exception {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        host.click(list.findViewById(R.id.miIssueListSettings), () -> host.top() instanceof PrefsViewActivity);
        ListView prefs = ((PreferenceActivity) host.top()).getListView();
        // Scans the preference list for the About entry and clicks that entry's view.
        int about = 0;
        while (!(prefs.getAdapter().getItem(about) instanceof PrefAbout))
            about++;
        prefs.performItemClick(prefs.getAdapter().getView(about, null, prefs), about, prefs.getItemIdAtPosition(about));
        assertTrue(host.runUntil(() -> host.dialog() instanceof AboutDialog, 5000));
        assertEquals("Czytnik Magazynu 1.0 (1)", AppHost.text(host.dialog().getWindow().getDecorView(), "labAboutAppName").toString());
        // The About text is the server's licence file, trimmed.
        assertEquals(new String(Files.readAllBytes(new File(host.data, "licence.txt").toPath()), StandardCharsets.UTF_8).trim(),
                AppHost.text(host.dialog().getWindow().getDecorView(), "labAboutText").toString());
    }

    private Bitmap banner() {
        ImageView img = host.top().findViewById(R.id.imgIssueBanner);
        // Returns null when the banner has no image yet.
        return img.getDrawable() == null ? null : ((BitmapDrawable) img.getDrawable()).getBitmap();
    }

    @Test
    public void bannerShownAndOpensItsPage() throws Exception {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        assertTrue(host.runUntil(() -> banner() != null, 10000));
        assertEquals(View.VISIBLE, list.findViewById(R.id.cardIssueBanner).getVisibility());
        // The app must be restarted before it reads the changed banner key from the server's data.
        assertEquals(3, Math.round(banner().getWidth() / (float) banner().getHeight()));  // pionowy.png, 480x160

        host.click(list.findViewById(R.id.imgIssueBanner), () -> host.dialog() instanceof WebDlg);
        WebView page = host.dialog().findViewById(R.id.wvWeb);
        // Clicking the banner opens its page in a WebDlg.
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("/MagazineServer/Banner/strona.html"));

        host.dialog().dismiss();
        host.settle();
        serverData("server.properties", "banner.vertical", "poziomy.png");
        list.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        host.launchToList();
        assertTrue(host.runUntil(() -> banner() != null, 10000));
        // poziomy.png is 800x160, which gives a ratio of 5.
        assertEquals(5, Math.round(banner().getWidth() / (float) banner().getHeight()));  // poziomy.png, 800x160
    }

    @Test
    public void shareOffersServerTextAndUrl() {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        View share = list.findViewById(R.id.btnIssueShare);
        assertEquals(View.VISIBLE, share.getVisibility());
        host.click(share, () -> !host.outside.isEmpty());
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the send intent, whose subject and text come from the server.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Czytaj Magazyn w telefonie i na tablecie!", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://app.publisher.example/czytnik", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private Notification deliverPush(String text) {
        // Builds a GCM receive intent with the alert text, an "ni" issue guid and a sound. It runs
        // the service's handleIntent directly, waits for a notification and returns the first one.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", text)
                .putExtra("ni", "mag-2024-03").putExtra("sound", "default");
        push.setClassName(host.app, "pl.brinoren.GCMIntentService");
        Robolectric.buildIntentService(GCMIntentService.class, push).create().handleIntent();
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        assertTrue(host.runUntil(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 5000));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void pushTokenRegisteredAndMessageOpensList() throws Exception {
        host.launchToList();
        host.skipFirstLogin();
        String udid = AppPref.getInstance().getUdid();
        // The token counts as sent only when the app's flag is set and the server holds the
        // registrar's id for this udid.
        assertTrue(host.runUntil(() -> AppPref.getInstance().getRegistrationIdSent()
                && GCMRegistrar.getRegistrationId(host.app).equals(host.server.pushToken(udid)), 10000));

        Notification n = deliverPush("Nowy numer już jest!");
        assertEquals("Czytnik Magazynu", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Nowy numer już jest!", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Opening the notification shows its text in an alert.
        n.contentIntent.send();
        assertTrue(host.runUntil(() -> "Nowy numer już jest!".equals(alertText()), 10000));
        host.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        Activity shown = host.top();
        // A second open brings a new top activity, and this time no alert remains.
        n.contentIntent.send();
        assertTrue(host.runUntil(() -> host.top() != shown, 10000));
        host.settle();
        assertNull(alertText());
        // the notification's list replaced the old one: Back ends the app
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        // Ending the app leaves ProdManager uninitialized.
        assertFalse(ProdManager.isInitialized());
    }

    @Test
    public void backClearsTheAppAndEndsIt() {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        list.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        assertFalse(ProdManager.isInitialized());
    }

    // Rules the jobs rest on

    @Test
    public void pullIsIgnoredWhileAnIssueDownloads() throws Exception {
        host.launchToList();
        host.loginAtFirstStart("prenumerator@example.com", "tajne123");
        addIssue();
        // Starts a download so that the pull below arrives while it is running.
        host.card("Magazyn 2/2024").findViewById(R.id.btnIssueItemUni).performClick();
        pull(shownPage());
        // A pull during a download starts no full load, and the widget's spinner is turned off.
        assertFalse(ProdManager.getInstance().isFullLoading());
        assertFalse(shownPage().isRefreshing());
        assertTrue(host.runUntil(() -> AppHost.text(host.card("Magazyn 2/2024"), "btnIssueItemUni").toString().equals("Czytaj"), 60000));
        // The same pull after the download finishes loads the added issue.
        pull(shownPage());
        assertTrue(host.runUntil(() -> host.describeList().contains("Magazyn 4/2024"), 30000));
    }

    @Test
    public void tabletRefreshLocksTheSpinnerAndShowsTheLandscapeBanner() throws Exception {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        assertTrue(host.runUntil(() -> banner() != null, 10000));
        // The landscape banner is poziomy.png.
        assertEquals(5, Math.round(banner().getWidth() / (float) banner().getHeight()));  // poziomy.png
        Spinner spinner = list.findViewById(R.id.spinIssue);
        pull(list.findViewById(R.id.swrIssue));
        // The spinner is disabled while the refresh runs and is enabled again when it ends.
        assertFalse(spinner.isEnabled());
        assertTrue(host.runUntil(spinner::isEnabled, 30000));

        // Clearing the landscape banner key and restarting hides the banner card entirely (GONE)
        // and leaves its image empty.
        serverData("server.properties", "banner.horizontal", "");
        list.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        list = host.launchToList();
        host.settle();
        assertEquals(View.GONE, list.findViewById(R.id.cardIssueBanner).getVisibility());
        assertNull(banner());
    }

    @Test
    public void shareHiddenWithoutServerText() throws Exception {
        serverData("server.properties", "share.text", "");
        IssueListActivity list = host.launchToList();
        // With an empty share text, the button is INVISIBLE rather than GONE, and this is checked
        // right after launch, before any login.
        assertEquals(View.INVISIBLE, list.findViewById(R.id.btnIssueShare).getVisibility());
    }

    @Test
    public void pushReachesAClosedAppWhichDoesNotResendItsToken() throws Exception {
        IssueListActivity list = host.launchToList();
        String udid = AppPref.getInstance().getUdid();
        // The token reaches the server even without a login.
        assertTrue(host.runUntil(() -> host.server.pushToken(udid) != null, 10000));
        list.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        host.stopServer();
        host.startServer();  // a server that knows no token

        Notification n = deliverPush("Numer 4/2024 w sprzedaży.");
        n.contentIntent.send();
        // Opening the notification starts the closed app. It shows the alert with the issue list
        // on top.
        assertTrue(host.runUntil(() -> "Numer 4/2024 w sprzedaży.".equals(alertText()), 60000));
        assertTrue(host.top() instanceof IssueListActivity);
        host.settle();
        // The restarted server is still without a token afterwards, so the app does not send it
        // again.
        assertNull(host.server.pushToken(udid));
    }

    @Test
    public void backDuringRefreshCancelsItAndEnds() throws Exception {
        IssueListActivity list = host.launchToList();
        host.skipFirstLogin();
        pull(shownPage());
        // The pull starts a full load.
        assertTrue(ProdManager.getInstance().isFullLoading());
        list.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        assertFalse(ProdManager.isInitialized());
        // Back during the refresh ends the app without leaving an alert.
        assertNull(alertText());
    }
}
