/*
 * Launches the app in a fresh AppHost and reads its screens through describeList's text. It checks
 * the first list on a phone and on a tablet, and the retry-or-close alert when no server answers.
 * It also checks that an issue fetched while the server ran is still listed as readable, and
 * opens, when the app starts later without the server.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The app's start, as README's start command runs it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithAppHost {
    @Test
    public void phoneStartShowsTheIssueList() {
        IssueListActivity list = host.launchToList();
        assertNotNull(list.findViewById(R.id.pagerIssue));
        String screen = host.describeList();
        // On the phone the list has the tabs WSZYSTKIE and MOJE, with the first one selected.
        assertTrue(screen, screen.contains("Tab: WSZYSTKIE (selected)\nTab: MOJE\n"));
        // Issues are listed newest first, and each issue not owned shows a Kup button.
        assertTrue(screen, screen.contains("Issue: Marzec 2024 | Magazyn 3/2024 | [Kup]\n"
                + "Issue: Luty 2024 | Magazyn 2/2024 | [Kup]\nIssue: Styczeń 2024 | Magazyn 1/2024 | [Kup]\n"));
    }

    @Test
    public void tabletStartShowsTheGrid() {
        // The qualifiers are set before launch, so the activity is created with the wide landscape
        // configuration. This sets Utils.isTablet and gives the pvIssue layout in place of
        // pagerIssue.
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        IssueListActivity list = host.launchToList();
        assertTrue(Utils.isTablet);
        assertNotNull(list.findViewById(R.id.pvIssue));
        String screen = host.describeList();
        // The tablet shows a Selection line in place of the tabs.
        assertTrue(screen, screen.contains("Selection: Wszystkie\nIssue: Marzec 2024 | Magazyn 3/2024 | [Kup]\n"));
        assertTrue(screen, screen.contains("Issue: Styczeń 2024 | Magazyn 1/2024 | [Kup]\n"));
    }

    /**
     * Resetting first makes getLatestAlertDialog wait only for a dialog raised by this launch.
     * noServerOffersRetryAndClose calls this twice, so the first alert would otherwise satisfy the
     * second wait at once.
     */
    private AlertDialog launchToAlert() {
        ShadowAlertDialog.reset();
        host.launch();
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 30000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ponów", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Zamknij", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return alert;
    }

    @Test
    public void noServerOffersRetryAndClose() throws Exception {
        host.stopServer();
        // Zamknij closes the app, so no activity is left on top.
        launchToAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() == null, 5000));

        AlertDialog alert = launchToAlert();
        // The server is started before Ponów is pressed, so the retry reaches it and ends on the
        // list with covers shown.
        host.startServer();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof IssueListActivity && host.coversShown(), 30000));
    }

    @Test
    public void startWithoutServerUsesWhatWasSaved() {
        host.launchToList();
        // Logs in, then presses the button on the Magazyn 2/2024 card and waits until its label
        // turns to Czytaj.
        host.loginAtFirstStart("prenumerator@example.com", "tajne123");
        View get = host.card("Magazyn 2/2024").findViewById(R.id.btnIssueItemUni);
        host.click(get, () -> AppHost.text(host.card("Magazyn 2/2024"), "btnIssueItemUni").toString().equals("Czytaj"));
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        // After leaving with back, ProdManager holds no issue list, so the next start cannot reuse
        // one from memory.
        assertNull(ProdManager.getInstance().getIssueList());

        // With the server stopped, the list still shows 3/2024 with Kup and 2/2024 with Czytaj,
        // and Czytaj opens PdfViewActivity.
        host.stopServer();
        host.launchToList();
        String screen = host.describeList();
        assertTrue(screen, screen.contains("Issue: Marzec 2024 | Magazyn 3/2024 | [Kup]\n"
                + "Issue: Luty 2024 | Magazyn 2/2024 | [Czytaj]\n"));
        host.click(host.card("Magazyn 2/2024").findViewById(R.id.btnIssueItemUni), () -> host.top() instanceof PdfViewActivity);
    }
}
