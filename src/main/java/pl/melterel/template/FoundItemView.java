/*
 * Shows one search hit's label and, once shown, a thumbnail loaded off the main thread. setData
 * stores the hit's index, image path and pixel size. onShow queues a load that takes a bitmap from
 * the shared BitmapBag pool and fills it from the file, and onHide hands the displayed bitmap back
 * to the pool. On completion, the showing flag and the index captured at queue time decide whether
 * the loaded bitmap is displayed or returned, so a view rebound or hidden meanwhile does not show
 * it.
 */
package pl.melterel.template;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class FoundItemView extends CardView implements View.OnClickListener {
	private static final String TAG = "FoundItemView";
	
	private int index;
	private String pixelPath;
	private int pixelWidth;
	private int pixelHeight;
	private TextView lab;
	private ImageView img;
	private OnFoundClickListener listener;
	private Bitmap bmp;
	private boolean showing;
	
	public FoundItemView(Context context) {
		super(context);
		init();
	}

	public FoundItemView(Context context, AttributeSet attr) {
		super(context, attr);
		init();
	}

	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.found_item, this);

		lab = (TextView) findViewById(R.id.labFound);
		img = (ImageView) findViewById(R.id.imgFound);

		this.setOnClickListener(this);
	}

	public void setData(int index, String str, String pixelPath, int pixelWidth, int pixelHeight) {
		this.index = index;
		this.pixelPath = pixelPath;
		this.pixelWidth = pixelWidth;
		this.pixelHeight = pixelHeight;
		lab.setText(str);
	}

	public void setOnFoundClickListener(OnFoundClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClick(index);
		}
	}
	
	public void onShow() {
		// Captured so the completion can tell whether setData gave this view another index while
		// the load ran.
		final int savedIndex = index;
		showing = true;
		QueueAsyncTask aTask = new QueueAsyncTask() {
			// Written on the background thread and read in onPostExecute; it shadows the view's
			// own bmp, hence FoundItemView.this.bmp below.
			private volatile Bitmap bmp;
			
			@Override
			protected Void doInBackground(Void... params) {
				bmp = BitmapBag.getInstance().getBitmap(pixelWidth, pixelHeight);
				bmp = BitmapData.loadFromFile(bmp, pixelPath);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(savedIndex != index || !showing) {
					if(bmp != null) {
						BitmapBag.getInstance().putBitmap(bmp);
					}
				} else {
					// A load started by an earlier show may have set a bitmap already.
					if(FoundItemView.this.bmp != null) {
						BitmapBag.getInstance().putBitmap(FoundItemView.this.bmp);
					}
					FoundItemView.this.bmp = bmp;
					img.setImageBitmap(bmp);
				}
				super.onPostExecute(result);
			}
		};
		AsyncTaskQueue.getFoundRenderInstance().addTask(aTask, false);
	}
	
	/**
	 * The image is cleared before the bitmap goes back to the pool, so the view no longer draws a
	 * bitmap that the pool may hand to another load.
	 */
	public void onHide() {
		if(bmp != null) {
			img.setImageBitmap(null);
			BitmapBag.getInstance().putBitmap(bmp);
			bmp = null;
		}
		showing = false;
	}
	
	public interface OnFoundClickListener {
		public void onClick(int index);
	}
}
