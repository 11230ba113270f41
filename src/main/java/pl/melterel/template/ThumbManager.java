/*
 * Builds and stores a thumbnail image for every article or page of an issue and serves them
 * through ThumbSource. setSize must run first to fix the thumbnail dimensions. generateAsync then
 * takes one of two paths. On the ePub path one WebView loads each article in turn and doRenderArt
 * draws it into a single shared bitmap. On the PDF path a queued background task renders each
 * page. Both paths skip indexes whose file already exists, report progress to the listener and the
 * issue, and poll the volatile canceled flag that cancel sets between items.
 */
package pl.melterel.template;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

public class ThumbManager implements ThumbSource {
	private static final String TAG = "ThumbManager";
	private volatile IssueManager im;
	private volatile boolean canceled;
	private TaskListener listener;
	/**
	 * Index of the article being drawn on the ePub path; generateAsync sets it to -1 so the first
	 * renderNextArt moves to 0.
	 */
	private int renderIndex;
	private WebView renderView;
	/**
	 * One pooled bitmap reused for every ePub article and returned to BitmapBag on finish or
	 * cancel.
	 */
	private volatile Bitmap thBmp;
	private volatile int width;
	private volatile int height;
	private ThumbHandler handler;
	/**
	 * Milliseconds to wait after onPageFinished before drawing anyway, for pages that never send
	 * their loaded signal.
	 */
	private long renderTimeout = 2000;
	
	/**
	 * Runs doRenderArt when the delayed MSG_TIMER fallback fires; it acts on no other message.
	 */
	private static class ThumbHandler extends Handler {
		private ThumbManager tm;
		public ThumbHandler(ThumbManager tm) {
			this.tm = tm;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Consts.MSG_TIMER:
				tm.doRenderArt();
				break;
			}
		}
	}
	
	public ThumbManager(IssueManager im) {
		this.im = im;
		// The handler is built inside a runnable posted to ProdManager's handler, so it binds to
		// that handler's thread and stays null until the runnable has run.
		ProdManager.getInstance().getHandler().post(new Runnable() {
			@Override
			public void run() {
				handler = new ThumbHandler(ThumbManager.this);
			}
		});
	}

	public void setSize(PointF size) {
		int thHeight = im.getResources().getDimensionPixelSize(R.dimen.thumbHeight);
		// Height comes from resources and width keeps the aspect ratio: a height of 200 and a
		// 600x800 page give a scale of 0.25 and a width of 150.
		float scale = thHeight/size.y;
		width = (int)(size.x * scale);
		height = thHeight;
	}
	
	public void generateAsync(WebView renderView, TaskListener listener) {
		this.renderView = renderView;
		this.listener = listener;
		canceled = false;
		// An issue already rendered reports ready, with progress 1 of 1, without touching the
		// renderer.
		if (!FilesDatabase.getInstance().getThumbsRendered(im)) {
			im.notifyStatusChanged(IssueStatus.stPreparing);
			im.notifyProgress(0);
			switch (im.getFormat()) {
			case fmtEPub:
				thBmp = BitmapBag.getInstance().getBitmap(width, height);
				renderView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						handler.sendEmptyMessageDelayed(Consts.MSG_TIMER, renderTimeout);
					}
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						boolean res = true;
						if (url.toLowerCase().startsWith("igz://webpageloaded")) {
							handler.removeMessages(Consts.MSG_TIMER);
							view.postDelayed(new Runnable() {
								@Override
								public void run() {
									doRenderArt();
								}
							}, 200);
						}
						else {
							res = false;
						}
						return res;
					}
				});
				renderIndex = -1;
				renderNextArt();
				break;
			case fmtPdf:
				// Renders each page missing from disk into one pooled bitmap and saves it.
				// canceled is checked after each page, and the issue is marked rendered only if
				// the loop ran to the end.
				QueueAsyncTask task = new QueueAsyncTask() {
					@Override
					protected Void doInBackground(Void... params) {
						PdfDocument doc = im.getDocument();
						Bitmap bmp = BitmapBag.getInstance().getBitmap(width, height);
						
						for (int i = 0, pageCount = doc.getPageCount(); i < pageCount; i++) {
							String path = getPixelFilePath(i);
							if (!new File(path).exists()) {
								doc.renderPage(bmp, i, 0, 0, width, height, 0, 0);
								BitmapData.saveToFile(bmp, path);
							}
							publishProgress(i+1, pageCount);
							if (canceled)
								break;
						}
						BitmapBag.getInstance().putBitmap(bmp);
						if (!canceled)
							FilesDatabase.getInstance().setThumbsRendered(im, true);
						return null;
					}
					@Override
					protected void onProgressUpdate(Integer... values) {
						if (listener != null)
							listener.onProgress(values[0], values[1]);
						// Percent for the issue: page 3 of 12 gives 3*100/12 = 25.
						im.notifyProgress(values[0]*100/values[1]);
					}
					@Override
					protected void onPostExecute(Void result) {
						// Ready status and onFinished are sent only when a listener is set; a
						// canceled run reports onCanceled instead.
						if (listener != null) {
							if (!canceled) {
								im.notifyStatusChanged(IssueStatus.stReady);
								listener.onFinished();
							}
							else {
								listener.onCanceled();
							}
						}
						super.onPostExecute(result);
					}
				};
				AsyncTaskQueue.getPdfRenderInstance().renew();
				AsyncTaskQueue.getPdfRenderInstance().addTask(task, false);
				break;
			}
		}
		else {
			im.notifyStatusChanged(IssueStatus.stReady);
			if (listener != null) {
				listener.onProgress(1, 1);
				listener.onFinished();
			}
		}
	}
	
	private void doRenderArt() {
		// The page's loaded signal may come before onPageFinished schedules the fallback, so the
		// fallback is dropped here and the article is drawn once.
		handler.removeMessages(Consts.MSG_TIMER);
		// Scales the view to the thumbnail width: a 1200-pixel-wide view and a width of 150 give
		// 0.125. The next article loads only after the background save completes, so thBmp is not
		// redrawn before it is saved.
		float scale = (float)width/renderView.getWidth();
		Canvas canvas = new Canvas(thBmp);
		canvas.scale(scale, scale);
		renderView.draw(canvas);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BitmapData.saveToFile(thBmp, getPixelFilePath(renderIndex));
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				if (listener != null)
					listener.onProgress(renderIndex+1, im.getArtCount());
				// The article count is the total, so the 5th of 20 articles gives 25 percent.
				im.notifyProgress((renderIndex+1)*100/im.getArtCount());
				renderNextArt();
			}
		}.execute();		
	}
	
	private void renderNextArt() {
		// Skips every article whose thumbnail file already exists, so a rerun draws only the
		// missing ones.
		do {
			renderIndex++;
		} while ((renderIndex < im.getArtCount()) && new File(getPixelFilePath(renderIndex)).exists());
		
		if (renderIndex < im.getArtList().size()) {
			// Cancel takes effect only here, before the next article loads; the article in
			// progress is still drawn and saved.
			if (!canceled)
				renderView.loadUrl("file://"+im.getArtList().get(renderIndex).getPath()+"?app=1&lazy=1");
			else {
				BitmapBag.getInstance().putBitmap(thBmp);
				if (listener != null)
					listener.onCanceled();
			}
		}
		else {
			// The shared bitmap goes back to the pool when every article is done, or on cancel.
			BitmapBag.getInstance().putBitmap(thBmp);
			FilesDatabase.getInstance().setThumbsRendered(im, true);
			im.notifyStatusChanged(IssueStatus.stReady);
			if (listener != null) {
				listener.onFinished();
			}
		}
	}
	
	@Override
	public String getText(int index) {
		String res = null;
		switch (im.getFormat()) {
		case fmtEPub:
			res = im.getArtList().get(index).getTitle();
			if (res == null || res.length() == 0)
				res = String.valueOf(index+1);
			break;
		case fmtPdf:
			res = String.valueOf(index+1);
			break;
		}
		return res;
	}

	@Override
	public String getPixelFilePath(int index) {
		String res = null;
		switch (im.getFormat()) {
		case fmtEPub:
			res = String.format("%s/artt_%d", im.getArtPrevDir().getPath(), index);
			break;
		case fmtPdf:
			res = String.format("%s/paget_%d", im.getPagePrevDir().getPath(), index);
		}
		return res;
	}

	/**
	 * Only raises the flag; the PDF loop checks it after each page, and the ePub path checks it
	 * before loading the next article.
	 */
	public void cancel() {
		this.canceled = true;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}
}
