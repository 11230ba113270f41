/*
 * Wraps a native PDF document handle that the constructor opens and that every other method passes
 * to NativeMethods. The page count is read once at load and cached, while page sizes, text search
 * and rendering query the native side on each call. A page is loaded only for the length of one
 * render and is always closed afterwards. close releases the document handle.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.util.ArrayList;

public class PdfDocument
{
	private static final String TAG = PdfDocument.class.getSimpleName();

	private long nativeDoc;
	private int pageCount;
	private double[] size = new double[2];

	public PdfDocument(String path, String passwd)
	{
		super();
		nativeDoc = NativeMethods.loadDocument(path, passwd);
		pageCount = NativeMethods.getPageCount(nativeDoc);
	}

	public int getPageCount()
	{
		return pageCount;
	}

	public PointF getPageSize(int pageIdx)
	{
		// The native call fills the two-element size array, which is then copied into a new PointF
		// as width and height.
		NativeMethods.getPageSizeByIndex(nativeDoc, pageIdx, size);
		return  new PointF((float)size[0], (float)size[1]);
	}

	public ArrayList<Integer> findText(String text, ArrayList<Integer> inPages)
	{
		int[] inPagesArr = new int[inPages.size()];
		for(int i = 0; i < inPages.size(); i++)
			inPagesArr[i] = inPages.get(i);
		// The page list is unboxed into an int array for the native search, and the matching page
		// numbers come back the same way.
		int[] outPagesArr = NativeMethods.findText(nativeDoc, text, inPagesArr);
		ArrayList<Integer> outPages = new ArrayList<Integer>(outPagesArr.length);
		for(int p : outPagesArr)
			outPages.add(p);
		return outPages;
	}


	public void renderPage(Bitmap bmp, int pageIdx, int startX, int startY,
			int sizeX, int sizeY,
			int rotate, int flags)
	{
		long nativePage = 0;
		// The pixel buffer covers the whole bitmap, so a 100x200 bitmap needs 20000 ints.
		int pixelCount = bmp.getWidth()*bmp.getHeight();
		try
		{
			nativePage = NativeMethods.loadPage(nativeDoc, pageIdx);
			// If the page fails to load, the bitmap is left as it was.
			if(nativePage != 0)
			{
				int[] pixels = Array.getInstance().getArray(pixelCount);
				NativeMethods.renderPage(nativePage,
						bmp.getWidth(), bmp.getHeight(), pixels,
						startX, startY, sizeX, sizeY, rotate, flags);
				bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
			}
		}
		finally
		{
			// The finally block closes the page even when rendering or setPixels throws.
			if(nativePage != 0)
				NativeMethods.closePage(nativePage);
		}
	}

	public void close()
	{
		NativeMethods.closeDocument(nativeDoc);
	}
}
