/*
 * Drives the app end to end through the shared `host` from WithAppHost, which clicks views and
 * polls with runUntil until the screen reaches the expected state. Before each test the issue list
 * is launched and a subscriber logs in at the first-start prompt. The helpers build on each other:
 * download clicks a card's main button until it reads "Czytaj", read clicks it again until the
 * given reader is on top, and openSearch chains both with the reader's search menu item. The tests
 * cover the issue dialog, the download queue and its status sequence, paging in the PDF and EPUB
 * readers, search, deletion, updates after the server's file changes, and reading after thumbnails
 * were deleted. Within a test, every step depends on the host state left by the step before, so
 * the steps must run in the order written.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs on an issue, for a subscriber: dialog, download, read, search, delete, update. */
@RunWith(RobolectricTestRunner.class)
public class IssueJobsTest extends WithAppHost {
    /**
     * Card titles used by the tests. The PDF issue is opened with PdfViewActivity and the EPUB
     * issue with ArtViewActivity.
     */
    private static final String PDF = "Magazyn 2/2024";
    private static final String EPUB = "Magazyn 3/2024";

    /**
     * The list must be launched before the first-start login can be answered, which is why these
     * two calls come in this order.
     */
    @Before
    public void loginAsSubscriber() {
        host.launchToList();
        host.loginAtFirstStart("prenumerator@example.com", "tajne123");
    }

    /**
     * Reads the card's main button label through its id name. The tests compare it with "Pobierz"
     * and "Czytaj" to follow an issue's download state.
     */
    private String button(String title) {
        return AppHost.text(host.card(title), "btnIssueItemUni").toString();
    }

    private View cardView(String title, int id) {
        return host.card(title).findViewById(id);
    }

    /**
     * Clicks the card's main button and waits for the "Czytaj" label. Once an issue is downloaded,
     * the same button opens the reader (see read), so call this once per issue.
     */
    private void download(String title) {
        host.click(cardView(title, R.id.btnIssueItemUni), () -> button(title).equals("Czytaj"));
    }

    /**
     * Clicks the main button until an instance of the wanted reader class is the top activity. It
     * then lets the host run one more second before casting and returning that activity.
     */
    private <T extends android.app.Activity> T read(String title, Class<T> reader) {
        host.click(cardView(title, R.id.btnIssueItemUni), () -> reader.isInstance(host.top()));
        host.run(1000);
        return reader.cast(host.top());
    }

    /**
     * The current page is the scrub bar's progress and is zero-based: a first read shows 0.
     */
    private int page(PdfViewActivity pdf) {
        return ((SeekBar) pdf.findViewById(R.id.seekScrub)).getProgress();
    }

    /** Whether the middle of the screen shows a page: its white paper and its dark text, not the reader's grey. */
    private boolean pageShown(android.app.Activity activity) {
        // Draws the whole decor view into a bitmap of the same size so that its pixels can be
        // inspected.
        View screen = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bmp));
        int white = 0, dark = 0;
        // Scans only the middle half of the rows, from a quarter to three quarters of the height,
        // across the full width. With a height of 800 that is rows 200 to 599.
        for (int y = bmp.getHeight() / 4; y < bmp.getHeight() * 3 / 4; y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int pixel = bmp.getPixel(x, y);
                // A pixel counts as white when all three channels are above 240, and as dark when
                // all three are below 50. The reader's grey falls between these bounds and counts
                // as neither.
                int min = Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
                int max = Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)));
                if (min > 240)
                    white++;
                else if (max < 50)
                    dark++;
            }
        // Both counts must pass their thresholds, so a screen that is only white, or only grey,
        // does not count as a shown page.
        return white > 1000 && dark > 50;
    }

    /**
     * Builds a single-pointer event with its down time and event time both set to now. The x and y
     * are relative to the view it is sent to.
     */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Finds the first WebView inside the article scroller and returns the last loaded URL after
     * its final '/'. For example, ".../okladka.xhtml?app=1" gives "okladka.xhtml?app=1"; the query
     * string is kept.
     */
    private String article(ArtViewActivity art) {
        WebView wv = AppHost.views(art.findViewById(R.id.scrArt), WebView.class).get(0);
        String url = shadowOf(wv).getLastLoadedUrl();
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** Downloads the issue, reads it and opens the search from the reader's menu. */
    private SearchViewActivity openSearch(String title, Class<? extends android.app.Activity> reader, int menuItem) {
        download(title);
        shadowOf(read(title, reader)).clickMenuItem(menuItem);
        // Fails the test if the search screen is not on top within five seconds.
        assertTrue(host.runUntil(() -> host.top() instanceof SearchViewActivity, 5000));
        return (SearchViewActivity) host.top();
    }

    /** Types the text into the search field and starts the search as the keyboard's key does. */
    private List<String> search(SearchViewActivity search, String text) {
        EditText field = search.findViewById(R.id.edSearch);
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Waits up to ten seconds for the host to stop being busy, then runs half a second more so
        // that the result views are in place.
        host.runUntil(() -> !host.busy(), 10000);
        host.run(500);
        List<String> found = new ArrayList<>();
        // Result labels are collected in view order. Each result's thumbnail must load within five
        // seconds or the test fails. With no results, the list is empty.
        for (FoundItemView item : AppHost.views(search.getWindow().getDecorView(), FoundItemView.class)) {
            assertTrue(host.runUntil(() -> ((ImageView) item.findViewById(R.id.imgFound)).getDrawable() != null, 5000));
            found.add(((TextView) item.findViewById(R.id.labFound)).getText().toString());
        }
        return found;
    }

    /**
     * Backs out until no activity is left, so the app has ended, then starts it again. On the
     * fresh start the app reads the server's data anew.
     */
    private void restart() {
        host.top().onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == null, 10000));
        host.launchToList();
    }

    @Test
    public void coverOpensTheIssueDialog() {
        // The cover, not the main button, opens the issue dialog.
        host.click(cardView(PDF, R.id.imgIssueItemCover), () -> host.dialog() instanceof IssueDialog);
        Dialog dialog = host.dialog();
        View root = dialog.getWindow().getDecorView();
        // The dialog's title is polled rather than read at once, and the other fields are checked
        // only after the title has appeared.
        assertTrue(host.runUntil(() -> AppHost.text(root, "labIssueDialogTitle").toString().equals(PDF), 5000));
        assertEquals("Luty 2024", AppHost.text(root, "labIssueDialogDate").toString());
        assertEquals("Teatr, kino i książki na długie wieczory.", AppHost.text(root, "labIssueDialogText").toString());
        assertEquals("Pobierz", AppHost.text(root, "btnIssueDialogUni").toString());
        // The dialog's button label must fit on one line.
        assertEquals(1, ((TextView) root.findViewById(R.id.btnIssueDialogUni)).getLineCount());
        // Navigating via the dialog's toolbar closes the dialog.
        host.navigate((Toolbar) dialog.findViewById(R.id.toolbarIssueDialog), () -> !dialog.isShowing());
    }

    @Test
    public void getShowsProgressCancelAndRead() {
        // two downloads: the second waits in the queue and Cancel takes it out
        cardView("Magazyn 3/2024", R.id.btnIssueItemUni).performClick();
        // The first click starts downloading the 3/2024 issue, so this second download is queued
        // behind it.
        cardView(PDF, R.id.btnIssueItemUni).performClick();
        View card = host.card(PDF);
        assertTrue(card.findViewById(R.id.layIssueItemProgress).isShown());
        assertEquals("Pobieranie", AppHost.text(card, "labIssueItemPhase").toString());
        // Cancel hides the progress area and resets the button, while the first download runs on
        // for up to 60 seconds.
        host.click(card.findViewById(R.id.btnIssueItemCancel), () -> !card.findViewById(R.id.layIssueItemProgress).isShown());
        assertEquals("Pobierz", button(PDF));
        assertTrue(host.runUntil(() -> button("Magazyn 3/2024").equals("Czytaj"), 60000));

        List<String> seen = new ArrayList<>();
        // Index 1 of the issue list is the issue behind the PDF card; deleteAsksFirst relies on
        // the same index.
        IssueManager im = ProdManager.getInstance().getIssueList().get(1);
        // Records "status phase" on every status change and ignores progress and cancel events.
        im.addListener(new IssueListDataListener() {
            @Override
            public void onStatusChanged() {
                seen.add(im.getStatus() + " " + im.getPhase());
            }

            @Override
            public void onProgressChanged() {
            }

            @Override
            public void onCanceled() {
            }
        });
        cardView(PDF, R.id.btnIssueItemUni).performClick();
        assertTrue(host.runUntil(() -> button(PDF).equals("Czytaj"), 30000));
        // Exactly three status changes are expected. The phase still reads "Przygotowywanie" when
        // the status becomes stReady.
        assertEquals(Arrays.asList("stDownloading Pobieranie", "stPreparing Przygotowywanie", "stReady Przygotowywanie"), seen);
        host.click(cardView(PDF, R.id.imgIssueItemCover), () -> host.dialog() instanceof IssueDialog);
        View dialog = host.dialog().getWindow().getDecorView();
        assertTrue(host.runUntil(() -> AppHost.text(dialog, "btnIssueDialogUni").toString().equals("Czytaj"), 5000));
        // Once the issue is downloaded, the dialog's button turns to "Czytaj" and the delete
        // option appears.
        assertTrue(dialog.findViewById(R.id.layIssueDialogDelete).isShown());
    }

    @Test
    public void readPdf() {
        download(PDF);
        PdfViewActivity pdf = read(PDF, PdfViewActivity.class);
        // A first read opens at page 0, and its middle area must already show a drawn page.
        assertEquals(0, page(pdf));
        assertTrue("page not drawn", pageShown(pdf));

        host.click(pdf.findViewById(R.id.btnScrubNext), () -> page(pdf) == 1);
        host.run(1000);
        SeekBar seek = pdf.findViewById(R.id.seekScrub);
        // Sets x to the far right end of the seek track: left padding plus the full track width.
        // With a width of 500 and paddings of 20, x is 20 + 460 = 480.
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 1.0f;
        // The drag starts a third of the way along the bar and ends at the far end, where the test
        // expects page 3.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 3f, 5);
        touch(seek, MotionEvent.ACTION_MOVE, x, 5);
        touch(seek, MotionEvent.ACTION_UP, x, 5);
        assertTrue(host.runUntil(() -> page(pdf) == 3, 5000));
        host.click(pdf.findViewById(R.id.btnScrubPrev), () -> page(pdf) == 2);
        host.run(1000);

        // The bars card stays hidden while paging, and a tap in the centre of the screen (down,
        // then up) shows it.
        View bars = pdf.findViewById(R.id.cardPdf);
        assertFalse(bars.isShown());
        View screen = pdf.getWindow().getDecorView();
        touch(screen, MotionEvent.ACTION_DOWN, screen.getWidth() / 2f, screen.getHeight() / 2f);
        touch(screen, MotionEvent.ACTION_UP, screen.getWidth() / 2f, screen.getHeight() / 2f);
        assertTrue(host.runUntil(bars::isShown, 5000));

        // Back walks the visited pages (3, then 1); the next read opens the last page
        pdf.onBackPressed();
        assertTrue(host.runUntil(() -> page(pdf) == 3, 5000));
        pdf.onBackPressed();
        assertTrue(host.runUntil(() -> page(pdf) == 1, 5000));
        // The home menu item leaves the reader for the issue list.
        shadowOf(pdf).clickMenuItem(R.id.menuPdfHome);
        assertTrue(host.runUntil(() -> host.top() instanceof IssueListActivity, 5000));
        PdfViewActivity again = read(PDF, PdfViewActivity.class);
        assertEquals(1, page(again));
        // A reader freshly opened at page 1 has no pages to walk back through, so Back returns to
        // the list.
        again.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof IssueListActivity, 5000));
    }

    @Test
    public void readEpub() {
        download(EPUB);
        ArtViewActivity art = read(EPUB, ArtViewActivity.class);
        // The first article is the cover, loaded with an "?app=1" query after its file name.
        assertEquals("okladka.xhtml?app=1", article(art));
        host.click(art.findViewById(R.id.btnScrubNext), () -> article(art).startsWith("rowery.xhtml"));
        // The scrub bar's progress follows the article's position: "rowery" is at 1.
        assertEquals(1, ((SeekBar) art.findViewById(R.id.seekScrub)).getProgress());
        host.click(art.findViewById(R.id.btnScrubNext), () -> article(art).startsWith("kuchnia.xhtml"));
        host.click(art.findViewById(R.id.btnScrubPrev), () -> article(art).startsWith("rowery.xhtml"));

        WebView wv = AppHost.views(art.findViewById(R.id.scrArt), WebView.class).get(0);
        // The font menu steps one size at a time. Increase gives LARGER; then two decreases go
        // LARGER, NORMAL, SMALLER.
        shadowOf(art).clickMenuItem(R.id.menuArtFontInc);
        assertEquals(WebSettings.TextSize.LARGER, wv.getSettings().getTextSize());
        shadowOf(art).clickMenuItem(R.id.menuArtFontDec);
        shadowOf(art).clickMenuItem(R.id.menuArtFontDec);
        assertEquals(WebSettings.TextSize.SMALLER, wv.getSettings().getTextSize());
        // The stored text size is 1 for SMALLER and 2 for NORMAL, as the following asserts show.
        assertEquals(1, AppPref.getInstance().getTextSize());
        shadowOf(art).clickMenuItem(R.id.menuArtFontDefault);
        assertEquals(WebSettings.TextSize.NORMAL, wv.getSettings().getTextSize());
        assertEquals(2, AppPref.getInstance().getTextSize());

        // a tapped link: the WebView asks the app's client, then loads the page itself
        String link = shadowOf(wv).getLastLoadedUrl().replace("rowery.xhtml?app=1", "gory.xhtml");
        assertFalse(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, link));
        wv.loadUrl(link);
        // Loading "gory" moves the scrub bar to 3.
        assertEquals(3, ((SeekBar) art.findViewById(R.id.seekScrub)).getProgress());
        // an external link opens as written
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv,
                "igz://loadExternal/https%3A%2F%2Fapp.publisher.example%2FLato%3Fid%3DA1"));
        // host.outside holds intents started outside the app. The percent-encoded target in the
        // link is decoded before it is sent, so %3A becomes ':' and %2F becomes '/'.
        assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 5000));
        assertEquals("https://app.publisher.example/Lato?id=A1", host.outside.get(0).getDataString());
        // a link that no installed app opens does nothing
        shadowOf(host.app).checkActivities(true);
        assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "nieznany:adres"));
        shadowOf(host.app).checkActivities(false);
        // Back walks from "gory" to the article read before it.
        art.onBackPressed();
        assertEquals("rowery.xhtml?app=1", article(art));
        shadowOf(art).clickMenuItem(R.id.menuArtHome);
        assertTrue(host.runUntil(() -> host.top() instanceof IssueListActivity, 5000));
        // Reopening the issue continues at the last article shown.
        assertEquals("rowery.xhtml?app=1", article(read(EPUB, ArtViewActivity.class)));
    }

    @Test
    public void searchPdfAndOpenAResult() {
        SearchViewActivity search = openSearch(PDF, PdfViewActivity.class, R.id.menuPdfSearch);
        // An empty query gives no results and leaves the host idle.
        assertEquals(Arrays.asList(), search(search, ""));
        assertFalse(host.busy());
        assertEquals(Arrays.asList("2", "3"), search(search, "krakowie"));
        // The item at index 1 is labelled "3". It opens a reader at position 1 whose scrub bar
        // maximum is 1, which gives two positions, one for each result here.
        FoundItemView third = AppHost.views(search.getWindow().getDecorView(), FoundItemView.class).get(1);
        host.click(third, () -> host.top() instanceof PdfViewActivity);
        PdfViewActivity found = (PdfViewActivity) host.top();
        assertEquals(1, page(found));
        assertTrue("page not drawn", host.runUntil(() -> pageShown(found), 5000));
        assertEquals(1, ((SeekBar) found.findViewById(R.id.seekScrub)).getMax());
        // back from the closed reader, the search runs again
        found.onBackPressed();
        assertTrue(host.runUntil(() -> host.top() == search, 5000));
        // After returning to the still-open search screen, a new query lists only "3".
        assertEquals(Arrays.asList("3"), search(search, "kino"));
        assertFalse(host.busy());
    }

    @Test
    public void searchEpubAndOpenAResult() {
        SearchViewActivity search = openSearch(EPUB, ArtViewActivity.class, R.id.menuArtSearch);
        // Matching ignores case: "ROWER" finds both article titles. Clicking the second one opens
        // "gory".
        assertEquals(Arrays.asList("Rowerem przez Mazury", "Górskie szlaki"), search(search, "ROWER"));
        FoundItemView second = AppHost.views(search.getWindow().getDecorView(), FoundItemView.class).get(1);
        host.click(second, () -> host.top() instanceof ArtViewActivity);
        assertEquals("gory.xhtml?app=1", article((ArtViewActivity) host.top()));
    }

    @Test
    public void deleteAsksFirst() {
        download(PDF);
        // The downloaded PDF is stored as content.pdf in the issue's directory.
        File content = new File(ProdManager.getInstance().getIssueList().get(1).getIssueDir(), "content.pdf");
        assertTrue(content.exists());
        host.click(cardView(PDF, R.id.imgIssueItemCover), () -> host.dialog() instanceof IssueDialog);
        View delete = host.dialog().findViewById(R.id.layIssueDialogDelete);
        assertTrue(host.runUntil(delete::isShown, 5000));
        host.click(delete, () -> host.alert() != null);
        assertEquals("Czy usunąć wydanie Magazyn 2/2024 z urządzenia?", shadowOf(host.alert()).getMessage().toString());
        // Declining the confirmation leaves the file in place. Only accepting it removes the file
        // and resets the button to "Pobierz".
        host.click(host.alert().getButton(android.content.DialogInterface.BUTTON_NEGATIVE), () -> host.alert() == null);
        assertTrue(content.exists());
        host.click(delete, () -> host.alert() != null);
        host.click(host.alert().getButton(android.content.DialogInterface.BUTTON_POSITIVE), () -> button(PDF).equals("Pobierz"));
        assertFalse(content.exists());
    }

    @Test
    public void updateAfterTheServersContentChanged() {
        download(PDF);
        // This is the file the server side serves from host.data, not the copy on the device.
        File served = new File(host.data, "issues/2024-02-01/content.pdf");
        restart();
        // With the server's file unchanged since the download, no update is offered after a
        // restart.
        assertFalse(cardView(PDF, R.id.btnIssueItemUpdate).isShown());
        // Moves the server file's modification time a minute ahead so that its content looks
        // newer. setLastModified returns false on failure, so it is asserted.
        assertTrue(served.setLastModified(System.currentTimeMillis() + 60000));
        restart();
        // reading the copy on the device keeps the update on offer
        read(PDF, PdfViewActivity.class).onBackPressed();
        assertTrue(host.runUntil(() -> host.top() instanceof IssueListActivity, 5000));
        restart();
        View update = cardView(PDF, R.id.btnIssueItemUpdate);
        // Only after this restart is the update button shown.
        assertTrue(update.isShown());
        // Clicking update first resets the button to "Pobierz", then downloads again until it
        // reads "Czytaj". The offer is gone afterwards and stays gone after another restart.
        host.click(update, () -> button(PDF).equals("Pobierz"));
        assertTrue(host.runUntil(() -> button(PDF).equals("Czytaj"), 30000));
        assertFalse(cardView(PDF, R.id.btnIssueItemUpdate).isShown());
        restart();
        assertFalse(cardView(PDF, R.id.btnIssueItemUpdate).isShown());
    }

    @Test
    public void readAfterThumbnailsWereRemoved() {
        download(PDF);
        // With thumbnail deletion turned on, the restart runs without thumbnails, and read must
        // still bring up the PDF reader.
        AppPref.getInstance().setDeleteThumbs(true);
        restart();
        read(PDF, PdfViewActivity.class);
    }
}
