/*
 * Loads the native PDF libraries when the class is first used, and guards library init and destroy
 * with a flag so that repeated calls do nothing.
 */
package pl.melterel.template;

class PdfGlobal
{
	private static final String TAG = PdfGlobal.class.getSimpleName();

	private static boolean initialized = false;

	static
	{
		System.loadLibrary("stlport_shared");
		System.loadLibrary("custpdfium");
	}

	public static void init()
	{
		if(!initialized)
		{
			NativeMethods.initLibrary();
			initialized = true;
		}
	}

	public static void destroy()
	{
		if(initialized)
		{
			NativeMethods.destroyLibrary();
			initialized = false;
		}
	}
}
