package pl.melterel.template;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports its size changes to an OnSizeChangedListener.
 * The report is posted, so the listener runs after the layout pass and the views it changes are laid out again.
 */
public class CustomRelativeLayout extends RelativeLayout
{
	private OnSizeChangedListener listener;

	public CustomRelativeLayout(Context context)
	{
		super(context);
	}

	public CustomRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null)
			post(new Runnable()
			{
				@Override
				public void run()
				{
					listener.sizeChanged(CustomRelativeLayout.this, w, h);
				}
			});
	}
}
