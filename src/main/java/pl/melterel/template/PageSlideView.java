/*
 * Shows a paged document as three side-by-side PageView children inside a CustomScrollView: the
 * current page and, when they exist, its previous and next pages. show() or a finished swipe
 * updates pageIndex. setViews() then lays out the three views and gives each its page, ground()
 * jumps the scroll to the current view, and renderViews() queues rendering. While a page is not
 * zoomed, its touches arrive through dispatch(); on release decideScroll() animates to a neighbour
 * or snaps back. onScrollFinished() then rotates the three view references so the page that slid
 * in becomes the current one.
 */
package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class PageSlideView extends RelativeLayout implements
		CustomScrollView.CustomScrollFinishedListener, PageView.OnPageClickListener {
	private static final String TAG = "PageSlideView";
	private static final long scrollDuration = 300;
	/**
	 * Queue slot for the left, current and right view's task, with the row picked by direction's
	 * ordinal; both rows put the current view in slot 0, and one follows with the left view while
	 * the other follows with the right view.
	 */
	private static final int taskIndex[][] = { { 1, 0, 2 }, { 2, 0, 1 } };

	/**
	 * Interfejs dla asynchronicznych zdarzeń w widoku
	 * 
	 */
	public interface PageSlideListener {
		public void onPageChanged(int pageIdx);

		public void onPageClick();
	}

	private PageSlideListener listener;
	private PdfDocument doc;
	private int width;
	private int height;
	private int pageCount;
	private ArrayList<Integer> pageIndexes;
	/**
	 * While this is -1, show() never treats a target as an adjacent move.
	 */
	private int pageIndex = -1; // indeks aktualnej strony
	private CustomScrollView scr = new CustomScrollView(getContext());
	private PageView lp = new PageView(getContext());
	private PageView cp = new PageView(getContext());
	private PageView rp = new PageView(getContext());

	/**
	 * A drag released farther than this many pixels from the current view's position switches
	 * pages.
	 */
	private int scrollZone = getResources().getDimensionPixelSize(
			R.dimen.scroll_zone);
	private Direction direction = Direction.dirForward;

	public PageSlideView(Context context) {
		super(context);
		init();
	}

	public PageSlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Inicjalizacja widoku
	 */
	private void init() {
		if (!isInEditMode()) {
			addView(scr, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			scr.addChild(lp);
			scr.addChild(cp);
			scr.addChild(rp);

			lp.setOnPageClickListener(this);
			cp.setOnPageClickListener(this);
			rp.setOnPageClickListener(this);
		}
	}

	/**
	 * Ustawianie danych
	 * 
	 * @param act
	 * @param pageIndexes
	 * @param doc
	 * @param width
	 * @param height
	 */
	public void setData(PdfViewActivity act, ArrayList<Integer> pageIndexes,
			PdfDocument doc, int width, int height) {

		// The activity is stored even when nothing else changes; show() needs it before it
		// animates to adjacent pages.
		activity = act;

		// The same document and size keep the earlier index list and scroll setup.
		if (doc == this.doc && width == this.width && height == this.height) {
			return;
		}

		this.pageIndexes = pageIndexes;
		this.doc = doc;
		this.width = width;
		this.height = height;
		this.pageCount = pageIndexes.size();

		scr.enableScrolling(true, false);
		scr.setSize(width, height);
	}

	/**
	 * Ustawia listener
	 * 
	 * @param listener
	 */
	public void setPageSlideListener(PageSlideListener listener) {
		this.listener = listener;
	}

	/**
	 * @param pageIdx
	 */
	private void setPageIndex(int pageIdx) {
		pageIndex = pageIdx;
		if (listener != null) {
			listener.onPageChanged(pageIdx);
		}
	}

	/**
	 * Umieszcza strony w widoku
	 */
	private void setViews() {
		// pos is the running x offset: with pageIndex > 0 the views sit at 0, width and 2*width.
		// On the first page the left view is zero-sized and the current view starts at 0; on the
		// last page the right view is zero-sized.
		int pos = 0;
		if (width > 0 && height > 0) {
			// left view
			if (pageIndex > 0) {
				setAbsoluteLayoutParams(lp, width, height, pos, 0);
				pos += width;
				// PageView.setData keeps its bitmaps when page and size are unchanged, so a view
				// rotated into place keeps what it already rendered.
				lp.setData(this, pageIndexes.get(pageIndex - 1), width, height);
			} else {
				setAbsoluteLayoutParams(lp, 0, 0, 0, 0);
			}

			// current view
			setAbsoluteLayoutParams(cp, width, height, pos, 0);
			pos += width;
			cp.setData(this, pageIndexes.get(pageIndex), width, height);

			// right view
			if (pageIndex < pageCount - 1) {
				setAbsoluteLayoutParams(rp, width, height, pos, 0);
				rp.setData(this, pageIndexes.get(pageIndex + 1), width, height);
			} else {
				setAbsoluteLayoutParams(rp, 0, 0, 0, 0);
			}

			scr.calculateSize();
		}
	}

	/**
	 * @param view
	 * @param width
	 * @param height
	 * @param x
	 * @param y
	 */
	private void setAbsoluteLayoutParams(View view, int width, int height,
			int x, int y) {
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(width, height, x, y);
		view.setLayoutParams(params);
	}

	/**
	 * Asynchronicznie renderuje widoki
	 * 
	 */
	private void renderViews() {
		// A view returns a task only when its rendering switches on and otherwise returns null.
		// renderContent(false) always returns null and cancels the neighbours' full content, so
		// only the current page gets a content task while all three can get previews.
		BitmapQueueAsyncTask prevTasks[] = new BitmapQueueAsyncTask[3];
		BitmapQueueAsyncTask contentTasks[] = new BitmapQueueAsyncTask[3];

		prevTasks[taskIndex[direction.ordinal()][0]] = lp.renderPreview(true);
		prevTasks[taskIndex[direction.ordinal()][1]] = cp.renderPreview(true);
		prevTasks[taskIndex[direction.ordinal()][2]] = rp.renderPreview(true);
		contentTasks[taskIndex[direction.ordinal()][0]] = lp.renderContent(false);
		contentTasks[taskIndex[direction.ordinal()][1]] = cp.renderContent(true);
		contentTasks[taskIndex[direction.ordinal()][2]] = rp.renderContent(false);

		AsyncTaskQueue.getPdfRenderInstance().addTasks(prevTasks, true);
		AsyncTaskQueue.getPdfRenderInstance().addTasks(contentTasks, false);
	}

	/**
	 * Zatrzymuje rendering widokow
	 * 
	 */
	public void clearRender() {
		// Switching every view off first makes the next renderViews() create fresh tasks.
		lp.renderPreview(false);
		cp.renderPreview(false);
		rp.renderPreview(false);
		lp.renderContent(false);
		cp.renderContent(false);
		rp.renderContent(false);
	}

	/**
	 * Ustawia i pokazuje widok o indeksie pageIdx
	 * 
	 * @param pageIdx
	 */
	public void show(int pageIdx) {
		// A page one step away is reached by the animated scroll, and onScrollFinished updates the
		// index; any other target jumps directly.
		if (activity!=null && pageIndex!=-1) {
			if (pageIdx == pageIndex -1) {
				movePrev();
				return;
			} else if (pageIdx == pageIndex + 1) {
				moveNext();
				return;
			} 
		}
		
		setPageIndex(pageIdx);
		clearRender();
		setViews();
		ground();
		renderViews();
	}

	/**
	 * Przewija do poprzedniego widoku
	 */
	public void movePrev() {
		if (pageIndex > 0) {
			scr.smoothScrollTo(0, 0, scrollDuration, this);
			direction = Direction.dirBackward;
		}
	}

	/**
	 * Przewija do nastepnego widoku
	 */
	public void moveNext() {
		if (pageIndex < pageCount - 1) {
			// Example: width 1080 and pageIndex 3 put the current view at 1080, so the next one
			// starts at 2160; on page 0 it starts at 1080.
			scr.smoothScrollTo(pageIndex > 0 ? width * 2 : width, 0,
					scrollDuration, this);
			direction = Direction.dirForward;
		}
	}

	/**
	 * Przewija do aktualnego widoku
	 */
	private void moveNowhere() {
		scr.smoothScrollTo(pageIndex > 0 ? width : 0, 0, scrollDuration, null);
	}

	/**
	 * Ustawia przewiniecie na pozycje aktualnego widoku
	 */
	private void ground() {
		// setViews() moves the views, so the scroll jumps without animation to the current view's
		// new x and the visible page stays put.
		scr.myScrollTo(getCpPos(), 0);
	}

	@Override
	public void onPageClick(Object sender) {
		if (listener != null) {
			listener.onPageClick();
		}
	}

	@Override
	public void onScrollFinished(CustomScrollView scr) {
		int cpPos = getCpPos();
		int scrollPosX = scr.getScrollPosX();

		// Ending right of the current view means the next page slid in: the old left view is
		// recycled as the new right view and gets pageIndex + 1's neighbour in setViews(). The
		// left branch mirrors this.
		if (scrollPosX > cpPos) {
			// przesuniecie w prawo
			lp.renderPreview(false);
			cp.clearZoom();

			// obniz stronu
			PageView tmp = lp;
			lp = cp;
			cp = rp;
			rp = tmp;

			setPageIndex(pageIndex + 1);
			setViews();
			ground();
			renderViews();
		} else if (scrollPosX < cpPos) {
			// przesuniecie w lewo
			rp.renderPreview(false);
			cp.clearZoom();

			// cofnij stronu
			PageView tmp = rp;
			rp = cp;
			cp = lp;
			lp = tmp;

			setPageIndex(pageIndex - 1);
			setViews();
			ground();
			renderViews();
		}
	}

	/**
	 * Zwraca pozycje x aktualnego widoku
	 * 
	 * @return
	 */
	private int getCpPos() {
		return (pageIndex > 0 ? width : 0); // jesli jest poprzedni widok to
											// przesun o rozmiar widoku
	}

	// rozstrzyga przesuniecie strony
	private void decideScroll() {
		// Example with width 1080, pageIndex > 0 and a zone of 100: releasing at 1200 moves next,
		// at 950 moves back, and at 1050 snaps to 1080; during a pinch only the snap-back runs.
		int cpPos = getCpPos();
		int scrollPosX = scr.getScrollPosX();

		if (!cp.isScalingInProgress() && scrollPosX > (cpPos + scrollZone)) {
			// przesun w prawo
			moveNext();
		} else if (!cp.isScalingInProgress()
				&& scrollPosX < (cpPos - scrollZone)) {
			// przesun w lewo
			movePrev();
		} else {
			moveNowhere();
		}
	}

	public void dispatch(MotionEvent event) {
		scr.dispatch(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// scrolling finished
			decideScroll();
		}
	}

	/**
	 * Zwraca obiekt PdfDocument
	 * 
	 * @return
	 */
	public PdfDocument getDocument() {
		return doc;
	}

	/**
	 * Zwalnia zasoby i listenery
	 */
	public void destroy(OnDestroyListener listener) {
		// All three views stop rendering before the shared render queue is destroyed with the
		// given listener.
		clearRender();
		AsyncTaskQueue.getPdfRenderInstance().destroy(listener);
	}
	
	private PdfViewActivity activity;
}
