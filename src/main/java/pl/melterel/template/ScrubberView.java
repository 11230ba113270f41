/*
 * A scrubber bar for moving through pages with prev/next buttons and a seek bar. Every move is
 * reported to a ScrubberListener. While the thumb is dragged, each position change queues a
 * preview load on the bitmap render queue, and the card shows the latest preview with its title.
 * Releasing the thumb cancels a pending load, hides the preview and reports the final position.
 * Preview bitmaps come from BitmapBag and go back to it once replaced or cancelled. setData must
 * be called before any other method, because it builds and binds the views.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

// ------------------------------------------------------
// Widget przewijania strony na wyraźnym obrazku
// ------------------------------------------------------
public class ScrubberView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	private final static String
			TAG = "ScrubberView";

	// ------------------------------------------------------

	public static interface ScrubberListener {

		public void onMoveNext();

		public void onMovePrev();

		public void onMoveTo(int progress);

		public void onSetTimer();
	}
	// --------------------------------------------------

	private ImageButton
			btnNext,
			btnPrev;

	private TextView
			labTitle;

	private ImageView
			imgPrev;

	private View
			viewShadow;

	private CardView
			cardPrev,
			cardTitle,
			cardBottom;

	private SeekBar
			seek;

	private ScrubberListener
			listener;

	/**
	 * Maps a seek-bar position to the page index asked of src. For example, [0, 2, 5] lets
	 * position 1 preview page 2.
	 */
	private ArrayList<Integer>
			indexes;

	/**
	 * True between the first user move and the thumb's release. A preview load that finishes later
	 * then stops showing the cards.
	 */
	private boolean
			seeking;

	private int
			index,
			count;

	private ThumbSource
			src;

	private Bitmap
			bmp;

	private TypedQueueAsyncTask<Bitmap>
			task;

	// ------------------------------------------------------

	public ScrubberView(Context context) {
		super(context);
	}

	public ScrubberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// ------------------------------------------------------

	public void setData(ThumbSource src, ArrayList<Integer> indexes) {

		this.src = src;
		this.indexes = indexes;
		count = indexes.size();
		LayoutInflater.from(getContext()).inflate(R.layout.scrubber, this);
		btnPrev = (ImageButton) findViewById(R.id.btnScrubPrev);
		btnPrev.setOnClickListener(this);
		btnNext = (ImageButton) findViewById(R.id.btnScrubNext);
		btnNext.setOnClickListener(this);
		cardPrev = (CardView) findViewById(R.id.cardScrubPrev);
		cardPrev.setVisibility(INVISIBLE);
		cardTitle = (CardView) findViewById(R.id.cardScrubTitlePanel);
		cardTitle.setVisibility(INVISIBLE);
		labTitle = (TextView) findViewById(R.id.labScrubTitle);
		cardBottom = (CardView) findViewById(R.id.cardScrubBottom);
		cardBottom.setVisibility(INVISIBLE);
		seek = (SeekBar) findViewById(R.id.seekScrub);
		seek.setMax(count - 1);
		seek.setOnSeekBarChangeListener(this);
		imgPrev = (ImageView) findViewById(R.id.imgScrubPrev);
		viewShadow = findViewById(R.id.viewScrubShadow);
		setIndex(0);
	}

	// ------------------------------------------------------

	public void setScrubberListener(ScrubberListener listener) {
		this.listener = listener;
	}

	// ------------------------------------------------------

	public void showBar(boolean show) {
		cardBottom.setVisibility(show ? VISIBLE : INVISIBLE);
	}

	// ------------------------------------------------------

	@Override
	public void onClick(View v) {
		// The target is taken before the move, since a move that ends at once (an article)
		// already sets the index.
		int target;
		switch (v.getId()) {
			case R.id.btnScrubPrev:
				target = index - 1;
				if(listener != null)
					listener.onMovePrev();
				if(listener != null)
					listener.onSetTimer();
				setIndex(target);
				break;
			case R.id.btnScrubNext:
				target = index + 1;
				if(listener != null)
					listener.onMoveNext();
				if(listener != null)
					listener.onSetTimer();
				setIndex(target);
				break;
		}
	}

	// ------------------------------------------------------

	public void setIndex(final int index) {
		// The buttons switch off at the ends: prev at 0 and next at count - 1, so with one page
		// both are off. The int alpha is out of 255, so 0x40 leaves a disabled button about a
		// quarter visible.
		boolean enabled = index > 0;
		btnPrev.setEnabled(enabled);
		btnPrev.setAlpha(enabled ? 0xff : 0x40);
		enabled = index < count - 1;
		btnNext.setEnabled(enabled);
		btnNext.setAlpha(enabled ? 0xff : 0x40);
		// A progress set from code reaches onProgressChanged with fromUser false, so it never
		// starts a preview load.
		seek.setProgress(index);
		this.index = index;
	}

	// ------------------------------------------------------

	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress,
								  boolean fromUser) {
		if (fromUser) {
			seeking = true;
			// Each user move queues a new preview load. The field keeps only the latest one, which
			// onStopTrackingTouch cancels while it is pending.
			task = new TypedQueueAsyncTask<Bitmap>() {

				// Runs off the main thread: takes a bitmap sized for the source from BitmapBag and
				// fills it from the pixel file of the page under the thumb.
				@Override
				protected Bitmap doInBackground(Void ... params) {
					Bitmap result = BitmapBag.getInstance().getBitmap(src.getWidth(), src.getHeight());
					return BitmapData.loadFromFile(result,
							src.getPixelFilePath(indexes.get(progress)));
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					// A load that was not cancelled replaces the shown preview and returns the old
					// bitmap to the bag. A cancelled load returns its own bitmap, so neither one
					// is lost.
					if (!canceled) {
						freeBitmap();
						bmp = result;
						imgPrev.setImageBitmap(bmp);
						// An older load leaves the field to the newest one.
						if (task == this)
							task = null;
					} else
						BitmapBag.getInstance().putBitmap(result);
					// Checked after the bitmap step: once the thumb is released, a late result no
					// longer shows the title, preview and shadow.
					if (seeking) {
						cardTitle.setVisibility(VISIBLE);
						labTitle.setText(src.getText(indexes.get(progress)));
						cardPrev.setVisibility(VISIBLE);
						viewShadow.setVisibility(VISIBLE);
					}
					super.onPostExecute(result);
				}
			};
			AsyncTaskQueue.getBitmapRenderInstance().addTask(task, false);
		}
	}

	// ------------------------------------------------------

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	// ------------------------------------------------------

	private void freeBitmap() {
		// The view drops the bitmap before it goes back to BitmapBag, so the view no longer holds
		// a bitmap that has been handed back.
		imgPrev.setImageBitmap(null);
		if (bmp != null) {
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// A pending load is cancelled and will return its own bitmap. With no load pending, the
		// shown preview is freed here.
		if (task != null) {
			task.cancel();
			task = null;
		} else
			freeBitmap();
		if(listener != null)
			listener.onMoveTo(seekBar.getProgress());
		cardTitle.setVisibility(INVISIBLE);
		cardPrev.setVisibility(INVISIBLE);
		viewShadow.setVisibility(INVISIBLE);
		if(listener != null)
			listener.onSetTimer();
		setIndex(seekBar.getProgress());
		// Cleared last, so a load that finishes during this method still knows the drag was in
		// progress.
		seeking = false;
	}

	public boolean isSeeking() {
		return seeking;
	}

	// ------------------------------------------------------
}
