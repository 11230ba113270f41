/*
 * Checks, without the app host, rules that the issue jobs rely on. Each test initializes only the
 * singletons it needs and clears them in a finally block, so the next test starts from
 * uninitialized ones. The rules covered are: when FilesDatabase.addIssue marks an update, the
 * error from an issue-changes file with an empty size, thumbnail loading when the file was saved
 * at another size, CustomScrollView's scroll limit, and how ArtData.containsText matches text.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

/** Rules the issue jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class IssueRulesTest {
    /**
     * Every call builds an issue with the same guid "g1" and registers it. As a result, each new
     * modDate is compared against the one mod time stored for that guid.
     */
    private IssueManager issue(String modDate) {
        IssueManager im = new IssueManager();
        im.guid = "g1";
        im.modDate = modDate;
        FilesDatabase.getInstance().addIssue(im);
        return im;
    }

    @Test
    public void addIssueMarksAnUpdateOnlyForNewerContent() {
        // The singletons are initialized in this order and cleared in reverse in the finally
        // block.
        AppPref.getInstance().init(RuntimeEnvironment.getApplication());
        ProdManager.getInstance().init(RuntimeEnvironment.getApplication());
        FilesDatabase.getInstance().init(RuntimeEnvironment.getApplication());
        try {
            IssueManager im = issue("2024-02-01T10:00:00.000+0000");
            assertFalse("a new issue", im.update);
            // With no mod time stored, even a later date does not mark an update.
            assertFalse("never downloaded", issue("2024-02-02T10:00:00.000+0000").update);
            // Once a mod time is stored, the comparison is strictly newer. The same time gives no
            // update, a time 1 ms later gives one, and an earlier time gives none.
            FilesDatabase.getInstance().setModTime(im, "2024-02-01T10:00:00.000+0000");
            assertFalse("same content", issue("2024-02-01T10:00:00.000+0000").update);
            assertTrue("newer content", issue("2024-02-01T10:00:00.001+0000").update);
            assertFalse("older content", issue("2024-01-31T10:00:00.000+0000").update);
        } finally {
            FilesDatabase.clear();
            ProdManager.clear();
            AppPref.clear();
        }
    }

    @Test
    public void issueChangesWithABadSizeAreABadAnswer() throws Exception {
        AppPref.getInstance().init(RuntimeEnvironment.getApplication());
        ProdManager.getInstance().init(RuntimeEnvironment.getApplication());
        try {
            IssueManager im = new IssueManager();
            im.date = "2024-09-01";
            im.init(RuntimeEnvironment.getApplication());
            // Writes an issue-changes file whose URL element is filled and whose size element is
            // empty.
            Files.writeString(new File(im.getIssueDir(), "ic.xml").toPath(), "<ic><pdu>http://a/b.pdf</pdu><pds></pds></ic>");
            // The code and the flag are held in an array and an AtomicBoolean so that the
            // anonymous listener, running on another thread, can set them.
            int[] error = {0};
            AtomicBoolean done = new AtomicBoolean();
            im.processIssueChangesAsync(new TaskListener() {
                @Override
                public void onError(int code, String msg) {
                    error[0] = code;
                    done.set(true);
                }
            });
            // Blocks until the error callback has fired, then checks the code it reported.
            AppConfigTest.waitFor(done);
            assertEquals(7, error[0]);
        } finally {
            ProdManager.clear();
            AppPref.clear();
        }
    }

    @Test
    public void aThumbnailCachedAtAnotherSizeIsLoaded() throws Exception {
        File dir = Files.createTempDirectory("thumbs").toFile();
        Bitmap saved = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        saved.eraseColor(Color.RED);
        BitmapData.saveToFile(saved, dir + "/paget_1");
        // A second thumbnail whose name shares the "paget_1" prefix.
        BitmapData.saveToFile(Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888), dir + "/paget_10");
        Bitmap loaded = BitmapData.loadFromFile(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), dir + "/paget_1");
        // The result is 4x3 with a red corner pixel at (3,2), so the saved paget_1 bitmap is
        // returned at its own size rather than the 8x6 requested, and the 5x5 file is not picked.
        assertEquals(4, loaded.getWidth());
        assertEquals(3, loaded.getHeight());
        assertEquals(Color.RED, loaded.getPixel(3, 2));
    }

    @Test
    public void scrollRangeReachesAChildsFarEdge() {
        CustomScrollView scr = new CustomScrollView(RuntimeEnvironment.getApplication());
        scr.addChild(new View(RuntimeEnvironment.getApplication()), 400, 300, 100, 0);
        scr.setSize(400, 300);
        scr.enableScrolling(true, false);
        // Scrolling to 1000 is clamped to 100, the furthest position this child allows in a
        // 400x300 view.
        scr.myScrollTo(1000, 0);
        assertEquals(100, scr.getScrollPosX());
    }

    @Test
    public void articleSearchIgnoresCaseTagsAndSoftHyphens() throws Exception {
        File html = File.createTempFile("art", ".xhtml");
        // The content hides "Zupa" behind a soft hyphen (U+00AD), wraps "GRZYBOWA" in a bold tag,
        // and uses Polish letters.
        Files.write(html.toPath(), "<p>Zu\u00ADpa <b>GRZYBOWA</b> z łazankami</p>".getBytes(StandardCharsets.UTF_8));
        ArtData art = new ArtData(null, "a", "a.xhtml", html.getPath(), "Zupa", null, null, 0);
        // Matching ignores case, tags and soft hyphens, but tag text itself is not searchable.
        assertTrue(art.containsText("zupa grzybowa"));
        assertTrue(art.containsText("ŁAZANKAMI"));
        assertFalse(art.containsText("<b>"));
        assertFalse(art.containsText("rower"));
    }
}
