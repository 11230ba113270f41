/*
 * Native document API: documents and pages are opened as long handles that must be closed again,
 * and pages render into a caller-supplied pixel array.
 */
package pl.melterel.template;

class NativeMethods {

	public static native void initLibrary();
    public static native void destroyLibrary();
    public static native long loadDocument(String filePath, String password);
    public static native void closeDocument(long docHandle);
    public static native int getPageCount(long docHandle);
    /**
     * Returns nothing; the page size comes back through the result array.
     */
    public static native void getPageSizeByIndex(long docHandle, int pageNo, double[] result);
    public static native long loadPage(long docHandle, int pageNo);
    public static native void closePage(long pageHandle);
    public static native void renderPage(long pageHandle, int bmpWidth, int bmpHeight, int[] pixArray,
    		int startX, int startY, int srcSizeX, int srcSizeY, int settings, int scaleMode);
    public static native int[] findText(long pageHandle, String text, int[] result);
}
