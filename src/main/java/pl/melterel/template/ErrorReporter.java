package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.text.Collator;
import java.util.Comparator;
import java.util.Date;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	
	private static ErrorReporter reporter;
	private final String TAG = "ErrorReporter";
	private final String crashName = "crash.xml";
	
	private File logDir, publicDir;
	private volatile int logFileIndex;
	private Thread.UncaughtExceptionHandler previousHandler;
	private File[] logFiles;
	
	/**
	 * Handler() binds to the Looper of the thread that constructs the reporter, so the first
	 * getInstance() call must come from a thread that has one.
	 */
	private Handler handler = new Handler();
	
	
	/**
	 * Zwraca obiekt.
	 * @return Obiekt
	 */
	public static ErrorReporter getInstance() {
		// Created lazily on first call. After clear(), the next call builds a fresh instance.
		if (reporter == null)
			reporter = new ErrorReporter();
		return reporter;
    }
	
	public static void clear() {
		reporter = null;
	}
	
	
	public void init(Context context) {}

	
	@Override
	public void uncaughtException(Thread thread, Throwable e) {}
	
	/**
	 * Zwraca nazwę pliku raportu.
	 * 
	 * @param date Data utworzenia
	 * @return Nazwa pliku
	 */
	@SuppressLint("DefaultLocale")
	private String getFileName(Date date) {
		// Date counts years from 1900 and months from 0, hence the offsets. The fixed-width
		// yyyyMMdd_HHmmss.txt names sort chronologically as plain strings.
		return String.format("%04d%02d%02d_%02d%02d%02d.txt",
		        date.getYear() + 1900,
		        date.getMonth() + 1,
		        date.getDate(),
		        date.getHours(),
		        date.getMinutes(),
		        date.getSeconds()
		    );
	}
	
	
	/**
	 * Returns date from report file name
	 * 
	 * @param name Report file name
	 * @return date from file name
	 */
	private Date getDate(String name) {
		// Only the first eight characters are read, so the time part is dropped and the result is
		// midnight of that day. Shorter or non-numeric names throw.
		return new Date(
				Integer.valueOf(name.substring(0, 4)) - 1900, 
				Integer.valueOf(name.substring(4, 6)) - 1, 
				Integer.valueOf(name.substring(6, 8))
			);
	}
	
	private void saveToFile(Date from, StringBuilder report) {}

	
	public String getLastReportsPath(int days) {
		
		return "";	
	}
	
	/**
	 * Od razu zgłasza zakończenie do listenera
	 * @param listener Listener
	 */
	public void sendAsync(TaskListener  listener) {
		// Calls onFinished at once on the caller's thread.
		if (listener != null)
			listener.onFinished();
	}
	
	
	private void sendFileAsync(TaskListener listener) {
	}
	
	
	private void sendNextFileAsync(TaskListener listener) {
	}
	
	/**
	 * Zwraca ścieżkę do pliku crash.xml
	 * @return Ścieżka
	 */
	private String getCrashPath() {
		return logDir.getPath() + "/" + crashName;
	}
	
	/**
	 * Comparator który sortuje nazwy plików malejąco
	 */
	private class FileComparator implements Comparator<File> {
		private Collator col = Collator.getInstance();
		
		@Override
		public int compare(File lhs, File rhs) {
			// The comparison is negated to give descending order, so the newest timestamped name
			// comes first.
			return -col.compare(lhs.getName(), rhs.getName());
		}
		
	}
	
}
