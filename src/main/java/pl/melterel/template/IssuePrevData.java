/*
 * Downloads one issue's preview image to a fixed file and renders scaled bitmaps from it once the
 * download is recorded as complete. getPreviewAsync first discards the cached file when the stored
 * URL differs from the issue's current one. It then either reports success at once or queues a
 * FileLoadTask. Scaled-preview requests made before the file is ready are parked in waitingQueue
 * and replayed when the download finishes. The "loaded" state is read from FilesDatabase, while
 * loading and failed only track the latest attempt.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

class IssuePrevData {
	private static final String TAG = "IssuePrevData";
	private static final String filename = "fprev.jpg";
	private static final String pixelFileName = "fprev";

	private IssueManager im;
	private volatile boolean loading;
	/**
	 * Maps each waiting listener to its requested width and height, so a listener that asks again
	 * replaces its earlier size.
	 */
	private HashMap<GenScaledPreviewListener, Pair<Integer, Integer>> waitingQueue = new HashMap<>();
	private volatile boolean failed;
	private TaskListener foreignListener;
	
	public IssuePrevData(IssueManager im) {
		this.im = im;
	}
	
	public void getPreviewAsync(TaskListener listener) {
		// A URL mismatch marks the file as not OK and wipes the preview directory, so getLoaded
		// below returns false and a fresh download follows.
		if (!im.prevUrl.equals(FilesDatabase.getInstance().getPrevUrl(im))) {
			FilesDatabase.getInstance().setPrevFileOk(im, false);
			Utils.deleteDir(im.getIssuePrevDir(), true);
		}

		if (getLoaded()) {
			if (foreignListener != null)
				foreignListener.onFinished();

			if (listener != null)
				listener.onFinished();
		}
		else {
			FileLoadTask task = new FileLoadTask(Consts.METHOD_GET, im.prevUrl, getPath(), null, true);
			task.setFileLoadTaskListener(new TaskListener(listener) {
				@Override
				public void onFinished() {
					// The file must be recorded as OK before executeWaitingQueue runs, because
					// each replayed genScaledPreview checks getLoaded to decide between rendering
					// and parking.
					FilesDatabase.getInstance().setPrevFileOk(im, true);
					FilesDatabase.getInstance().setPrevUrl(im, im.prevUrl);
					loading = false;
					failed = false;

					if (foreignListener != null)
						foreignListener.onFinished();

					executeWaitingQueue();
					super.onFinished();
				}
				
				@Override
				public void onError(int code, String msg) {
					loading = false;
					failed = true;

					if (foreignListener != null)
						foreignListener.onError(code, msg);

					// The error path leaves waitingQueue untouched, so parked requests stay until
					// a later download succeeds.
					super.onError(code, msg);
				}
			});
			
			loading = true;
			AsyncTaskQueue.getPreviewLoadInstance().addTask(task, false);
		}
	}
	
	private void executeWaitingQueue() {
		for (Map.Entry<GenScaledPreviewListener, Pair<Integer, Integer>> entry : waitingQueue.entrySet())
			genScaledPreview(entry.getValue().first, entry.getValue().second, entry.getKey()); 
		
		// Cleared only after the loop, once every parked request has been handed to
		// genScaledPreview.
		waitingQueue.clear();
	}
	
	/**
	 * Returns the queued render task, or null when listener is null or the preview is not yet
	 * loaded and the request was parked instead.
	 */
	public QueueAsyncTask genScaledPreview(final int width, final int height, final GenScaledPreviewListener listener) {
		QueueAsyncTask task = null;
		
		if (listener != null) {
			if (getLoaded()) {
				task = new QueueAsyncTask() {
					private volatile Bitmap bmp;
					
					@Override
					protected Void doInBackground(Void... params) {
						bmp = BitmapData.loadFromFile(width, height, getPixelPath(height), getPath());
						return null;
					}
					
					@Override
					protected void onPostExecute(Void aVoid) {
						listener.onFinished(bmp);
						super.onPostExecute(aVoid);
					}
				};

				AsyncTaskQueue.getBitmapRenderInstance().addTask(task, false);
			}
			else {
				// Re-inserts the listener with its newest size; requests of 100x150 then 200x300
				// from one listener leave only 200x300.
				if (waitingQueue.containsKey(listener)) {
					waitingQueue.remove(listener);
				}
				
				waitingQueue.put(listener, new Pair<>(width, height));
			}
		}
		
		return task;
	}
	
	public void setListener(TaskListener listener) {
		foreignListener = listener;
	}
	
	public String getPath() {
		return im.getIssueDir().getPath() + "/" + filename;
	}
	
	public String getPixelPath(int height) {
		return String.format(im.getIssuePrevDir().getPath() + "/" + pixelFileName, height);  
	}
	
	public boolean getLoaded() {
		return FilesDatabase.getInstance().getPrevFileOk(im);
	}
	
	public boolean getFailed() {
		return failed;
	}
}
