package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ViewPager as tall as its current page, so it can sit in a scrolling parent; the book tab asks
 * for a new layout when the page changes.
 */
public class ListenBookViewPager extends ViewPager {

    public ListenBookViewPager(Context context) {
        super(context);
    }

    public ListenBookViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Pages are laid out side by side, so the current one is the child nearest to its offset.
        int expectedLeft = getPaddingLeft() + getCurrentItem() * (getWidth() + getPageMargin());
        View current = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (current == null || Math.abs(child.getLeft() - expectedLeft) < Math.abs(current.getLeft() - expectedLeft)) {
                current = child;
            }
        }
        if (current != null && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            current.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(current.getMeasuredHeight(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
