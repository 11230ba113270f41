/*
 * Opens one four-page PDF before each test with PdfGlobal.init and a new PdfDocument, and closes
 * it after. The tests check the page count and size, that rendering draws dark pixels on a white
 * page, and which page indexes a text search returns.
 */
package pl.melterel.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The PDF library stand-in through the app's PdfDocument, on the server's PDF issue. */
@RunWith(RobolectricTestRunner.class)
public class PdfDocumentTest {
    private PdfDocument doc;

    @Before
    public void open() {
        PdfGlobal.init();
        doc = new PdfDocument("stubs/server/data/issues/2024-02-01/content.pdf", null);
    }

    @After
    public void close() {
        doc.close();
    }

    @Test
    public void pageCountAndSize() {
        assertEquals(4, doc.getPageCount());
        PointF size = doc.getPageSize(0);
        // The 0.5 tolerance accepts fractional sizes that round to 420 by 595.
        assertEquals(420, size.x, 0.5);
        assertEquals(595, size.y, 0.5);
    }

    @Test
    public void renderedPageShowsText() {
        // 210 by 298 is half of the 420 by 595 page, with 595 / 2 = 297.5 rounded up.
        Bitmap bmp = Bitmap.createBitmap(210, 298, Bitmap.Config.ARGB_8888);
        doc.renderPage(bmp, 0, 0, 0, 210, 298, 0, 0);
        // The top-left corner must stay white, so the page margin is left blank.
        assertEquals(Color.WHITE, bmp.getPixel(0, 0));
        int dark = 0;
        // Counts pixels whose red channel is under 128; more than 20 of them counts as text having
        // been drawn.
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++)
                if (Color.red(bmp.getPixel(x, y)) < 128)
                    dark++;
        assertTrue("no text drawn", dark > 20);
    }

    @Test
    public void findTextSearchesOnlyTheGivenPages() {
        ArrayList<Integer> all = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
        // findText returns the indexes of the pages in the given list that contain the word, here
        // pages 1 and 2.
        assertEquals(Arrays.asList(1, 2), doc.findText("KRAKOWIE", all));
        // The lowercase query still matches page 2, so the search ignores case. Page 1 is not in
        // the list, so it is not returned.
        assertEquals(Arrays.asList(2), doc.findText("krakowie", new ArrayList<>(Arrays.asList(2, 3))));
        // No match gives an empty list, not null.
        assertEquals(Arrays.asList(), doc.findText("zebra", all));
    }
}
