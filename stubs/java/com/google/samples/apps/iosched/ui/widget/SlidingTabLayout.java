// Stand-in for the sample tab strip the app uses (not served by any registry): one tab per page
// of a ViewPager, titled by the adapter's page titles; a tap selects the page and a line under the
// tab shows the current page.
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends LinearLayout {
    private final Paint indicatorPaint = new Paint();
    private final int indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
    private boolean distributeEvenly;
    private int selected;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setWillNotDraw(false);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setSelectedIndicatorColors(int... colors) {
        // Only colors[0] is used; the sample's strip colours each selected tab from
        // colors[position % colors.length].
        indicatorPaint.setColor(colors[0]);
        invalidate();
    }

    public void setViewPager(final ViewPager viewPager) {
        removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(viewPager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            addView(tab, distributeEvenly ? new LayoutParams(0, LayoutParams.MATCH_PARENT, 1)
                    : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // The indicator jumps on page selection only; the sample's strip, a horizontal scroll
        // view, also slides it with the swipe offset and scrolls to keep the tab visible.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
        select(viewPager.getCurrentItem());
    }

    private void select(int position) {
        selected = position;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setSelected(i == position);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = getChildAt(selected);
        if (tab != null)
            canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), indicatorPaint);
    }
}
