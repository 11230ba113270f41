/*
 * Static helpers for screen metrics and tablet detection, version info, file and zip handling,
 * text and date formatting, WebView and full-screen setup, and one shared busy dialog. init must
 * run before the static screen fields are read. initApplicationAsync calls init after the app
 * config loads and uses its results to size the bitmap and byte buffer pools.
 * clearApplicationAsync tears the subsystems down once all task queues are destroyed.
 */
package pl.melterel.template;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utils {
	private static final String TAG = "Utils";
	
	public static int screenWidth;
	public static int screenHeight;
	public static int screenSize;
	public static boolean isTablet;
	
	private static int powerScreenSize;
	private static long maxMem;
	private static double diagonalSize = 0;

	private static final String dFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	
	/**
	 * Fills the static screen fields from the default display: a 1080x1920 screen gives a
	 * screenSize of 2,073,600 and a powerScreenSize of 2048*2048 = 4,194,304.
	 */
	public static void init(Context context) {
		isTablet = isTablet(context);
		
		WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    manager.getDefaultDisplay().getMetrics(dm);
	    screenWidth = dm.widthPixels;
	    screenHeight = dm.heightPixels;
	    screenSize = screenWidth * screenHeight;
	    powerScreenSize = getNextHighestPO2(dm.widthPixels)*getNextHighestPO2(dm.heightPixels);
	    maxMem = Runtime.getRuntime().maxMemory();
	}

	/**
	 * Returns the text of a fixed file on the device, or an empty string when that file does not
	 * exist.
	 */
	public static String getDeviceId() {
		String id = "";
		File f = new File("/mnt/inet/id.txt");
		if (f.exists())
			id = getTextFromFile(f.getPath());
		return id;
	}
	
	/**
	 * Returns an empty string if the package lookup fails; getVersionCode returns 0 in the same
	 * case.
	 */
	public static String getVersionName(Context context) {
		String res = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			res = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return res;
	}
	
	public static int getVersionCode(Context context) {
		int res = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			res = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return res;
	}
	
	@SuppressLint("DefaultLocale")
	public static String getFullVersion(Context context) {
		return String.format("%s (%d)", getVersionName(context), getVersionCode(context));
	}
	
	/**
	 * Extracts each file entry under location and returns true once at least one entry has been
	 * copied without an exception. Copy errors are swallowed per entry. An IOException while
	 * reading the archive ends extraction and keeps whatever was already written.
	 */
	public static boolean extractZip(String zipFileName, String location) {
		boolean res = false;
		ZipInputStream zin = null;
		BufferedOutputStream fos;
		byte[] buffer = new byte[65536];
		try  {
			zin = new ZipInputStream(new FileInputStream(zipFileName));
			// The trailing separator makes the prefix test match only paths inside the directory,
			// not a sibling whose name merely starts the same way.
			String rootPath = new File(location).getCanonicalPath() + File.separator;
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null)
			{
				// Directory entries are ignored; parent directories are created below for each file.
				if (!ze.isDirectory())
				{
					// Backslashes in entry names become forward slashes before the path is built.
					String unzipFileName = location+"/"+ze.getName().replace("\\", "/");
					// skip entries that would land outside the target directory
					if (!new File(unzipFileName).getCanonicalPath().startsWith(rootPath))
						continue;
					new File(unzipFileName).getParentFile().mkdirs();
					fos = new BufferedOutputStream(new FileOutputStream(unzipFileName));
					try  {
						for (int n = zin.read(buffer); n != -1; n = zin.read(buffer)) {
							fos.write(buffer, 0, n);
						}
						res = true;
					} 
					catch (Exception e) {
					} 
					finally 
					{
						fos.close();
					}
				}
			}
		}
		catch(IOException e) {
		}
		finally {
			if (zin != null)
				try {
					zin.close();
				} catch (IOException e) {
				}
		}
		return res;
	}
	
	/**
	 * Deletes files and recurses into subdirectories; with contentOnly true the directory itself
	 * is kept. If listing fails, the contents are left alone.
	 */
	public static void deleteDir(File dir, boolean contentOnly) {
		if(dir.exists()) 
		{
			File[] files = dir.listFiles();
			if(files != null)
		        for(File f : files) 
		        {
		            if(f.isFile()) 
		            {
		                f.delete();
		            } 
		            else if(f.isDirectory()) 
		            {
		                deleteDir(f, false);
		            }
		        }
			if (!contentOnly) {
				dir.delete();
			}
		}
	}

	/**
	 * Reads the file as UTF-8 in one read call into a buffer sized by available(); an IOException
	 * yields an empty string.
	 */
	public static String getTextFromFile(String path) {
		String res = "";
		try (FileInputStream fis = new FileInputStream(path);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8")) {
			char []buffer = new char[fis.available()];
			int len = isr.read(buffer);
			res = new String(buffer, 0, len);
		} catch (IOException e) {
			res = "";
		}
		return res;
	}
	
	/**
	 * Replaces each tag with one space and trims the text between tags: a<b> c </b>d yields "a c
	 * d".
	 */
	public static String removeTags(String str) {
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		int j = str.indexOf('<');	
		while (j >= 0) { 
			sb.append(str.substring(i, j).trim());
			sb.append(' ');
			i=str.indexOf('>', j) + 1; 
			if (i == 0) break;
			j=str.indexOf('<', i); 
		}
		sb.append(str.substring(i).trim());
		return sb.toString();
	}
	
	/**
	 * Copies the whole source over the destination through channels. The nested finally closes the
	 * output channel even if closing the input throws, and IO errors reach the caller.
	 */
	public static void CopyFile(String sourceFile, String destFile) throws IOException
	{
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;    
	    try {
	    	inChannel = new FileInputStream(sourceFile).getChannel();
	    	outChannel = new FileOutputStream(destFile).getChannel();
	    	outChannel.transferFrom(inChannel, 0, inChannel.size());
	    }
	    finally
	    {
	    	try {
	    		if (inChannel != null)
	    			inChannel.close();
	    	}
	    	finally {
	    		if (outChannel != null)
	    			outChannel.close();
	    	}
	    }
	} 
	
	@SuppressLint("SetJavaScriptEnabled")
	public static void setWebViewParams(WebView wv) {
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON);
		wv.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
		wv.setFadingEdgeLength(0);
		wv.setVerticalScrollBarEnabled(false);
		wv.setHorizontalScrollBarEnabled(false);
	}
	
	/**
	 * Writes the text as UTF-8, replacing any existing file; IO errors are ignored.
	 */
	public static void saveTextToFile(String filename, String data) {
		try (FileOutputStream fos = new FileOutputStream(filename);
				OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8")) {
            out.write(data);
        }
        catch (IOException e) {
        }
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String dateToUTC(String dateStr) {
		SimpleDateFormat df = new SimpleDateFormat(dFormat);
		String res = "";
		try {
			df.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = df.parse(dateStr);
			res = df.format(date);
		}
		catch (ParseException e) {
		}
		return res;
	}
	
	@SuppressLint("SimpleDateFormat")
	public static String dateToUTC(Date date) {
		SimpleDateFormat df = new SimpleDateFormat(dFormat);
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(date);
	}
	
	/**
	 * Computes the diagonal in inches from pixel counts and densities and caches it after the
	 * first call; above 6.6 counts as a tablet. A 1080x1920 screen at 400 dpi measures about 2.7
	 * by 4.8 inches, roughly 5.5 diagonally, so it is not a tablet.
	 */
	private static boolean isTablet(Context context) {
		if (diagonalSize == 0) {
			WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		    DisplayMetrics dm = new DisplayMetrics();
		    manager.getDefaultDisplay().getMetrics(dm);
		    
		    diagonalSize = Math.sqrt((dm.widthPixels/dm.xdpi)*(dm.widthPixels/dm.xdpi) + (dm.heightPixels/dm.ydpi)*(dm.heightPixels/dm.ydpi));
		}
		return (diagonalSize > 6.6);
	}
	
	/**
	 * Rounds up to a power of two by spreading the highest set bit into every lower bit and adding
	 * one: 1080 becomes 2048, and the first decrement keeps 1024 at 1024.
	 */
	private static int getNextHighestPO2( int n ) {
		n -= 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		return (n | (n >> 32)) + 1;
	}
	
	public static void initApplicationAsync(final Context context, final TaskListener listener) {
		// Subsystems start only after AppConfig has loaded, and Utils.init must come before the
		// pool sizing, which reads screenSize, powerScreenSize and maxMem.
		AppConfig.initAsync(context, new TaskListener(listener) {
			@Override
			public void onFinished() {
				Fonts.init(context.getAssets());
				PdfGlobal.init();
				Utils.init(context);
				AppPref.getInstance().init(context);
				FilesDatabase.getInstance().init(context);
				ProdManager.getInstance().init(context);
				PurchaseManager.getInstance().init(context);
				AuthorizeManager.getInstance().init(context);
				// The bitmap pool gets six screens plus one power-of-two screen, capped at a
				// sixteenth of the heap; the byte buffer pool gets twelve times the pixel count,
				// capped at an eighth.
				BitmapBag.getInstance().setMaxSize(Math.min(screenSize*6 + powerScreenSize, maxMem/16));
			    ByteBufferBag.getInstance().setMaxSize(Math.min(screenSize*3 * 4, maxMem/8));
				Stat.getInstance().init(context);
				ErrorReporter.getInstance().init(context);
				super.onFinished();
			}
		});
	}
	
	public static void clearApplicationAsync(final TaskListener listener) {
		// Singletons are cleared only after the task queues report destroyed, and then the
		// listener, if any, is told.
		AsyncTaskQueue.destroyAll(new OnDestroyListener() {
			@Override
			public void destroyed() {
				Stat.clear();
				ByteBufferBag.clear();
				BitmapBag.clear();
				AuthorizeManager.clear();
				PurchaseManager.clear();
				ProdManager.clear();
				FilesDatabase.clear();
				ErrorReporter.clear();
				AppPref.clear();
				PdfGlobal.destroy();
				
				if (listener != null)
					listener.onFinished();
			}
		});
	}
	
	public static boolean hasConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // True only when an active network exists and reports itself connected.
        return activeNetwork != null && activeNetwork.isConnected();
	}
	
	/**
	 * Adds flags to the current UI visibility. From API 18 it adds the immersive full-screen set,
	 * and from API 16 the layout flags. Below 16 it only hides the navigation and status bars.
	 */
	public static void setFullScreen(Activity activity) {
		final View decorView = activity.getWindow().getDecorView();
		int uiOptions = decorView.getSystemUiVisibility();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		} else {
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		
		decorView.setSystemUiVisibility(uiOptions);
	}
	
	/**
	 * Keeps at most one busy dialog: show creates and shows it on the first call and afterwards
	 * only updates the text, and hide dismisses it so the next show builds a new one.
	 */
	public static class Busy {
		private static class BusyDialog extends Dialog {
			private TextView labText;
			private ProgressBar pbWheel, pbLine;
			
			public BusyDialog(Context context) {
				super(context);
			}
			
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				requestWindowFeature(Window.FEATURE_NO_TITLE);
				getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				setContentView(R.layout.busy);

				// Fixed width from resources, with the height wrapping the content.
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.width = getContext().getResources().getDimensionPixelSize(R.dimen.busyWidth);
				params.height = WindowManager.LayoutParams.WRAP_CONTENT;
				getWindow().setAttributes(params);
				
				labText = (TextView)findViewById(R.id.labBusyText);
				labText.setTypeface(Fonts.robotoRegular);
				pbWheel = (ProgressBar)findViewById(R.id.pbBusyWheel);
				pbLine = (ProgressBar)findViewById(R.id.pbBusyLine);
			}

			/**
			 * Shows the wheel and hides the line bar; it needs onCreate to have run, which
			 * dlg.show() in show ensures on first use.
			 */
			public void setData(String text) {
				labText.setText(text);
				pbWheel.setVisibility(View.VISIBLE);
				pbLine.setVisibility(View.INVISIBLE);
			}
		}
		
		private static BusyDialog dlg;
		public static void show(Context context, String text) {
			if (dlg == null) {
				dlg = new BusyDialog(context);
				dlg.setCancelable(false);
				dlg.show();
			}
			dlg.setData(text);
		}
		public static void hide() {
			if (dlg != null) {
				dlg.dismiss();
				dlg = null;
			}
		}
	}
}
