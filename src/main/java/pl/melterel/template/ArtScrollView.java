package pl.melterel.template;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class ArtScrollView extends RelativeLayout implements View.OnTouchListener, View.OnLongClickListener {
	private static final String TAG = "ArtScrollView";
	/**
	 * Milliseconds that gotoToc waits after closing the gallery before it jumps.
	 */
	private static final long gotoItemDelay = 50;
	private static final String[] supportedFiles = {"3gp", "mp4", "m4a", "aac", "ts", "flac", "mp3", "mid", "xmf",
			"mxmf", "rtttl", "rtx", "ota", "imy", "ogg", "mkv", "wav", "jpg", "jpeg", "gif", "giff", "png", "bmp",
			"webp", "webm", "pdf"};
	
	private WebView wv;
	
	/**
	 * Equals the number of indexes passed to setData; moveNext uses it as the upper bound.
	 */
	private int artCount;
	private int itemIndex;
	private GestureDetector detector;
	private boolean galleryOpen;
	/**
	 * Set when a file link inside the page navigates. The next confirmed single tap clears it
	 * instead of reporting an article click, so the tap that followed the link does not toggle
	 * anything; ArtViewActivity also reads and clears it.
	 */
	private boolean wasJump;
	private ArticleScrollListener listener;
	private CustomAlert dlgCorrupted;
	private ArtClient artClient = new ArtClient();
	private ArtChromeClient artChromeClient = new ArtChromeClient();
	private ArrayList<String> supportedList;
	
	private ArrayList<ArtData> artList = new ArrayList<>();
	
	public interface ArticleScrollListener {
		public void onArticleChanged(int index);
		public void onArticleClick();
		public void onGalleryOpened();
		public void onGalleryClosed();
		public void onIssueCorrupted();
	}

	public ArtScrollView(Context context) {
		super(context);
		init();
	}

	public ArtScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void init() {
		// In the layout editor no WebView or detector is created, so wv and detector stay null.
		if (!isInEditMode()) {
			setOverScrollMode(View.OVER_SCROLL_NEVER);
			setFadingEdgeLength(0);
			setVerticalScrollBarEnabled(false);
			setHorizontalScrollBarEnabled(false);
			wv = new WebView(getContext());
			Utils.setWebViewParams(wv);
			// The stored text size is an ordinal of WebSettings.TextSize. fontDec and fontInc keep
			// it within MIN_TEXT_SIZE..MAX_TEXT_SIZE.
			wv.getSettings().setTextSize(WebSettings.TextSize.values()[AppPref.getInstance().getTextSize()]);
			wv.setOnTouchListener(this);
			wv.setWebViewClient(artClient);
			wv.setWebChromeClient(artChromeClient);
			addView(wv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			detector = new GestureDetector(getContext(), new SimpleDetector());
			// The layout and the WebView share onTouch, so the gesture detector sees touches from
			// both.
			setOnTouchListener(this);
		}
	}
	
	/**
	 * Positions in artList follow the order of indexes and refer into IssueManager.current's
	 * article list, e.g. indexes [3, 5] makes position 1 the issue's article 5. Duplicates are
	 * kept.
	 */
	public void setData(ArrayList<Integer> indexes) {
		artList.clear();
		for (Integer i : indexes)
			artList.add(IssueManager.current.getArtList().get(i));
		artCount = indexes.size();
	}
	
	public void setArticleScrollListener(ArticleScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Linear search returning the first position whose path matches exactly, or -1 when none does.
	 */
	private int findIndexByPath(String path) {
		int ret = -1;
		for (int i=0; i < artList.size(); i++) {
			if (artList.get(i).getPath().equals(path)) {
				ret = i;
				break;
			}
		}
		return ret;
	}


	/**
	 * Does nothing when the target equals the current position, so there is no reload and no
	 * listener call. itemIndex starts at 0, so gotoItem(0) before any show is ignored.
	 */
	public void gotoItem(final int itemIdx) {
		if (itemIdx != itemIndex) {
			show(itemIdx);
			genItemIndexChanged();
		}
	}
	
	/**
	 * When the issue has a cover it occupies position 0, so the table of contents is position 1;
	 * otherwise it is 0. The jump is posted on the WebView 50 ms after the gallery is closed.
	 */
	public void gotoToc() {
		closeGallery();
		wv.postDelayed(new Runnable() {
			@Override
			public void run() {
				gotoItem(IssueManager.current.hasCover ? 1 : 0);
			}
		}, gotoItemDelay);
	}
	
	private void genItemIndexChanged() {
		if (listener != null)
			listener.onArticleChanged(itemIndex);
	}

	@Override
	public boolean onLongClick(View v) {
		return true;
	}

	/**
	 * The query "?app=1" is appended to the file URL. If the file is missing, at most one alert
	 * exists at a time; dismissing it clears dlgCorrupted and tells the listener the issue is
	 * corrupted.
	 */
	private void setView() {
		String path = artList.get(itemIndex).getPath();
		if (new File(path).exists())
			wv.loadUrl("file://" + path + "?app=1");
		else if (dlgCorrupted == null) {
			dlgCorrupted = CustomAlert.showError(getContext(), getContext().getString(R.string.issue_corrupted));
			dlgCorrupted.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					dlgCorrupted = null;
					if (listener != null)
						listener.onIssueCorrupted();
				}
			});
		}
	}
	
	/**
	 * Unlike gotoItem, this always reloads and never notifies the listener. It records a
	 * page-opened statistic on every call.
	 */
	public void show(int itemIdx) {
		itemIndex = itemIdx;
		setView();
		Stat.getInstance().add(Stat.statArticlePageOpened, artList.get(itemIndex).getId());
	}
	
	/**
	 * Paging is blocked while the gallery is open and stops at position 0.
	 */
	public void movePrev() {
		if (itemIndex > 0 && !galleryOpen)
			gotoItem(itemIndex - 1);
	}
	
	public void moveNext() {
		if (itemIndex < artCount - 1 && !galleryOpen)
			gotoItem(itemIndex + 1);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		return onTouchEvent(event);
	}

	/**
	 * Example: a stored size of 2 becomes 1 unless that is below MIN_TEXT_SIZE. The WebView and
	 * the preference get the same clamped value.
	 */
	public void fontDec() {
		int size = Math.max(AppPref.getInstance().getTextSize() - 1, Consts.MIN_TEXT_SIZE);
		wv.getSettings().setTextSize(WebSettings.TextSize.values()[size]);
		AppPref.getInstance().setTextSize(size);
	}
	
	public void fontInc() {
		// MAX_TEXT_SIZE is the last TextSize ordinal (LARGEST). The WebView is updated before the
		// preference is saved.
		int size = Math.min(AppPref.getInstance().getTextSize() + 1, Consts.MAX_TEXT_SIZE);
		wv.getSettings().setTextSize(WebSettings.TextSize.values()[size]);
		AppPref.getInstance().setTextSize(size);
	}
	
	/**
	 * Stores NORMAL's ordinal so that the values()[...] lookup in init maps back to NORMAL.
	 */
	public void fontDefault() {
		wv.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		AppPref.getInstance().setTextSize(WebSettings.TextSize.NORMAL.ordinal());
	}
	
	/**
	 * Runs REpub.closeGallery in the page and clears the flag at once, without waiting for a
	 * galleryclosed command.
	 */
	public void closeGallery() {
		if (galleryOpen) {
			wv.loadUrl("javascript:REpub.closeGallery()");
			galleryOpen = false;
		}
	}
	
	public boolean isGalleryOpen() {
		return galleryOpen;
	}

	private class ArtClient extends WebViewClient {
		private static final String TAG = "ArtClient";
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean res = false;
			if (url.startsWith("file://")) {
				String path = url.substring(7);
				int index = path.indexOf("#");
				if (index >= 0)
					path = path.substring(0, index);
				index = path.indexOf("?");
				if (index >= 0)
					path = path.substring(0, index);
				index = findIndexByPath(path);
				// The current position is updated only when a listener is set.
				if (index >= 0 && listener != null) {
					itemIndex = index;
					listener.onArticleChanged(index);
				}
				wasJump = true;
				res = false;
			} else if (url.toLowerCase().startsWith("igz://")) {
				String extUrl;
				String s = url.toLowerCase().substring(6);
				if (s.startsWith("galleryopened")) {
					galleryOpen = true;
					if (listener != null)
						listener.onGalleryOpened();
				} else if (s.startsWith("galleryclosed")) {
					galleryOpen = false;
					if (listener != null)
						listener.onGalleryClosed();
				} else if (s.startsWith("loadexternal")) {
					// The target is everything after the last '/', URL-decoded, so it has to
					// arrive percent-encoded. It is taken from the link as given, not from the
					// lowercased command.
					int index = url.lastIndexOf("/");
					extUrl = URLDecoder.decode(url.substring(index + 1));
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(extUrl));
					try {
						getContext().startActivity(intent);
					} catch (ActivityNotFoundException e) {}
				}
				// Every igz link is consumed, including commands that match none of the branches
				// above.
				res = true;
			} else {
				// Any other scheme is handed to an external app. With no app for it, the link does
				// nothing.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					getContext().startActivity(intent);
				} catch (ActivityNotFoundException e) {}
				res = true;
			}
			return res;
		}
	}

	private class ArtChromeClient extends WebChromeClient {
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			// Returns false, leaving console messages to the WebView's default handling.
			return false;
		}
	}

	
	private class SimpleDetector extends GestureDetector.SimpleOnGestureListener {
		private static final String TAG = "SimpleDetector";
		/**
		 * Read in pixels once, when init creates the detector.
		 */
		private final int flingDist = getResources().getDimensionPixelSize(R.dimen.flingDist);
		private static final float horFactor = 1.4f;
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The swipe must be mostly horizontal and long enough. For example dx 200 with dy 100
			// passes the direction test because 200 > 140. A negative velocityX (a leftward swipe)
			// goes to the next article.
			if (Math.abs(e2.getX() - e1.getX()) > Math.abs(e2.getY() - e1.getY()) * horFactor
					&& Math.abs(e2.getX() - e1.getX()) >= flingDist) {
				if (velocityX < 0)
					moveNext();
				else
					movePrev();
			}
			return false;
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A tap that follows a link jump only clears wasJump. Taps while the gallery is open
			// report nothing.
			if (!wasJump) {
				if (listener != null && !galleryOpen)
					listener.onArticleClick();
			} else
				wasJump = false;
			return true;
		}
	}		

	public boolean getWasJump() {
		return wasJump;
	}

	public void clearWasJump() {
		wasJump = false;
	}
}
