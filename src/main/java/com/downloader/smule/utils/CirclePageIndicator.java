/*
 * Draws a centred row of page dots for a ViewPager, plus a filled dot that follows the scroll.
 * setViewPager registers the indicator as the pager's page-change listener, so scroll and select
 * events update current and offset and then redraw; a listener given to setOnPageChangeListener
 * gets the same events forwarded. The dot count is read from the pager's adapter at each draw.
 */
package com.downloader.smule.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One circle a page of the ViewPager and a filled one for the current page.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    /**
     * Null until setViewPager is called; setCurrentItem needs it set first.
     */
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int current;
    /**
     * Fraction from 0 to 1 of the way from current to the next page while dragging.
     */
    private float offset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 3 dp in pixels, e.g. 6 px at density 2.0.
        radius = 3 * getResources().getDisplayMetrics().density;
        pagePaint.setColor(Color.TRANSPARENT);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(0xFFDDDDDD);
        strokePaint.setStrokeWidth(1);
        fillPaint.setColor(Color.WHITE);
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
        invalidate();
    }

    public void setStrokeWidth(float width) {
        strokePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        // The height depends on the radius, so a new layout pass is needed, not just a redraw.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(this);
        current = pager.getCurrentItem();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager pager, int initialPosition) {
        setViewPager(pager);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        viewPager.setCurrentItem(item);
        current = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager reports the left page of the pair being scrolled plus a fraction, so the fill
        // can sit between two dots.
        current = position;
        offset = positionOffset;
        invalidate();
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        current = position;
        // A selection snaps the fill onto its dot.
        offset = 0;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Diameter plus stroke width plus vertical padding plus 1, truncated: radius 6 px and
        // stroke 1 with no padding give 14.
        int height = (int) (2 * radius + strokePaint.getStrokeWidth() + getPaddingTop() + getPaddingBottom() + 1);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a pager with an adapter is attached, and nothing is drawn for
        // zero pages.
        if (viewPager == null || viewPager.getAdapter() == null) return;
        int count = viewPager.getAdapter().getCount();
        if (count == 0) return;
        float gap = radius * 3;
        // Centres the row over the full width, ignoring horizontal padding: width 200, radius 6
        // and 4 pages give a gap of 18 and centres at 73, 91, 109 and 127.
        float left = (getWidth() - gap * (count - 1)) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + gap * i;
            canvas.drawCircle(cx, cy, radius, pagePaint);
            if (strokePaint.getStrokeWidth() > 0) canvas.drawCircle(cx, cy, radius, strokePaint);
        }
        // Drawn after the outlines so it lies on top; halfway from page 1 to page 2 in that
        // example puts it at 73 + 18 × 1.5 = 100.
        canvas.drawCircle(left + gap * (current + offset), cy, radius, fillPaint);
    }

}
