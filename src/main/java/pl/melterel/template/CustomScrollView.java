/*
 * Scrolls a container of absolutely positioned children inside a viewport whose size comes from
 * setSize rather than from measuring. Touches, from this view's own onTouch or passed in through
 * dispatch, move a float position x, y. constrain clamps that position to the content extent
 * computed by calculateSize, and scrollTo applies it. smoothScrollTo runs two value animators
 * together, one per axis, through the same clamping path and reports completion to a listener.
 * Touch input is ignored while that animation runs.
 */
package pl.melterel.template;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;

@SuppressLint("NewApi")
public class CustomScrollView extends FrameLayout
implements View.OnTouchListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{
	private static final String TAG = "CustomScrollView";
	
	// scroll listener
	public interface CustomScrollFinishedListener
	{
		public void onScrollFinished(CustomScrollView sv);
	}
	
	// main native layout
	private AbsoluteLayout layContainer = new AbsoluteLayout(getContext());
	
	/**
	 * Current scroll offset, kept within 0 to content size minus viewport size on each enabled
	 * axis.
	 */
	private float x, y;
	private int width, height;
	private int conWidth, conHeight;
	/**
	 * -1 marks that no touch is in progress; the next event then only records its position.
	 */
	private float lastRawX = -1;
	private float lastRawY = -1;
	private boolean scrollHorizontally, scrollVertically;

	private AnimatorSet aset = new AnimatorSet();
	private ValueAnimator vax = ValueAnimator.ofInt(0, 1);
	private ValueAnimator vay = ValueAnimator.ofInt(0, 1);
	
	private CustomScrollFinishedListener listener;

	public CustomScrollView(Context context)
	{
		super(context);
		init();
	}
	
	public CustomScrollView(Context context, AttributeSet attr)
	{
		super(context, attr);
		init();
	}
	
	private void init()
	{
		super.addView(layContainer);
		
		vax.setInterpolator(new DecelerateInterpolator());
		vax.addUpdateListener(this);
		vay.setInterpolator(new DecelerateInterpolator());
		vay.addUpdateListener(this);
		aset.playTogether(vax, vay);
		aset.addListener(this);
	}
	
	public void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
		calculateSize();
	}
	
	private void myScrollBy(float dx, float dy)
	{
		x += dx;
		y += dy;
		constrain();
		scrollTo((int) x, (int) y);
	}
	
	public void myScrollTo(float x, float y)
	{
		this.x = x;
		this.y = y;
		constrain();
		scrollTo((int) this.x, (int) this.y);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e)
	{
		processEvent(e);
		return true;
	}
	
	public void dispatch(MotionEvent e)
	{
		// Unlike onTouch, forwarded events are dropped while both axes are disabled.
		if(scrollHorizontally || scrollVertically) processEvent(e);
	}
	
	private void processEvent(MotionEvent e)
	{
		if(!aset.isRunning())
		{
			if(e.getAction() == MotionEvent.ACTION_DOWN || lastRawX == -1 || lastRawY == -1)
			{
				lastRawX = e.getRawX();
				lastRawY = e.getRawY();
			}
			else if(e.getAction() == MotionEvent.ACTION_MOVE)
			{
				// Last minus current, so a finger moving left by 20 px (500 to 480) scrolls x
				// forward by 20.
				float dx = lastRawX - e.getRawX();
				float dy = lastRawY - e.getRawY();
				lastRawX = e.getRawX();
				lastRawY = e.getRawY();
				myScrollBy(dx, dy);
			}
			else if(e.getAction() == MotionEvent.ACTION_UP)
			{
				lastRawX = -1;
				lastRawY = -1;
			}
		}
	}
	
	void addChild(View child, int width, int height, int x, int y)
	{
		layContainer.addView(child, new AbsoluteLayout.LayoutParams(width, height, x, y));
		calculateSize();
	}
	
	// adds the child to content container
	public void addChild(View child)
	{
		layContainer.addView(child);
		calculateSize();
	}
	
	private void constrain()
	{
		x = constrainX(x);
		y = constrainY(y);
	}
	
	private float constrainX(float x)
	{
		// Example: with content 1000 wide, a viewport of 400 and x at 700, x clamps to 600.
		// Content narrower than the viewport gives a negative bound, which max then raises to 0.
		x = Math.max(0, Math.min(conWidth - width, x));
		if(!scrollHorizontally) x = 0;
		return x;
	}
	
	private float constrainY(float y)
	{
		y = Math.max(0, Math.min(conHeight - height, y));
		if(!scrollVertically) y = 0;
		return y;
	}
	
	public void enableScrolling(boolean horizontal, boolean vertical)
	{
		scrollHorizontally = horizontal;
		scrollVertically = vertical;
	}
	
	/**
	 * Content size reaches from the container's origin to the far edges of the children's layout
	 * rectangles, which must be AbsoluteLayout params.
	 */
	public void calculateSize()
	{
		Rect r = new Rect();
		// Children without AbsoluteLayout params make the cast throw; an empty rectangle leaves r
		// unchanged.
		for(int i=0; i<layContainer.getChildCount(); i++)
		{
			AbsoluteLayout.LayoutParams lay = (AbsoluteLayout.LayoutParams) layContainer.getChildAt(i).getLayoutParams();
			r.union(lay.x, lay.y, lay.x + lay.width, lay.y + lay.height);
		}
		conWidth = r.right;
		conHeight = r.bottom;
		layContainer.setLayoutParams(new FrameLayout.LayoutParams(conWidth, conHeight));
	}
	
	@SuppressLint("NewApi")
	public void smoothScrollTo(int x, int y, long duration, CustomScrollFinishedListener listener)
	{
		// Replaces any earlier listener; the start values are the truncated current position, and
		// the targets are clamped on each update.
		this.listener = listener;
		vax.setIntValues((int) this.x, x);
		vay.setIntValues((int) this.y, y);
		aset.setDuration(duration);
		aset.setupStartValues();
		aset.start();
	}

	@Override
	public void onAnimationStart(Animator animation)
	{		
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		// Posted so the listener runs on the UI thread after the current animation callback
		// returns.
		post(new Runnable()
		{
			@Override
			public void run()
			{
				if(listener != null) listener.onScrollFinished(CustomScrollView.this);				
			}
		});
	}

	@Override
	public void onAnimationCancel(Animator animation)
	{		
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{		
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation)
	{
		// Each axis update keeps the other axis at its current value, so the two animators combine
		// into a diagonal scroll.
		if(animation == vax)
		{
			myScrollTo((Integer) animation.getAnimatedValue(), getScrollPosY());
		}
		else
		{
			myScrollTo(getScrollPosX(), (Integer) animation.getAnimatedValue());
		}
	}
	
	int getScrollPosX()
	{
		// Truncates the float position toward zero.
		return (int) x;
	}
	
	int getScrollPosY()
	{
		return (int) y;
	}
}
