package com.zenvivo.fininfo.book.widget.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.zenvivo.fininfo.R;
import com.zenvivo.fininfo.book.data.query.BookQuery;

/**
 * Draws the current page of its controller and turns pages on touch: a swipe to the left or a tap
 * on the right third goes on, a swipe to the right or a tap on the left third goes back, and a tap
 * in the middle reaches the controller's click listener.
 */
public class PageView extends View {

    public interface TouchListener {

        /**
         * A finger went down. Returning false leaves the rest of the gesture alone.
         */
        boolean onTouchDown();

        void onTouchMove();

        void onTouchUp();

        /**
         * A turn past the last page of the last chapter.
         */
        void onLastPageReached();

        /**
         * The gesture was cancelled.
         */
        void cancel();
    }

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BookPageController controller;
    private TouchListener touchListener;
    private float downX;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(getResources().getDimension(R.dimen.page_text_size));
    }

    /**
     * Lines stand one and a half text sizes apart.
     */
    float lineHeight() {
        return paint.getTextSize() * 1.5f;
    }

    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * Gives this view a controller for the query's book and returns it (a BookPageController).
     */
    public PageLoader attachQuery(BookQuery query) {
        controller = new BookPageController(this, query);
        return controller;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (controller != null) {
            controller.show();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (controller == null || controller.pages.isEmpty()) {
            return;
        }
        Chapter page = controller.pages.get(controller.curPage);
        float y = getPaddingTop() + paint.getTextSize();
        for (int i = 0; i < page.visibleCount; i++) {
            String line = page.lines.get(i);
            canvas.drawText(line, 0, line.endsWith("\n") ? line.length() - 1 : line.length(), getPaddingLeft(), y, paint);
            y += lineHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller == null || !controller.touchEnabled) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                return touchListener == null || touchListener.onTouchDown();
            case MotionEvent.ACTION_MOVE:
                if (touchListener != null) {
                    touchListener.onTouchMove();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (touchListener != null) {
                    touchListener.onTouchUp();
                }
                float dx = event.getX() - downX;
                boolean tap = Math.abs(dx) <= ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (tap ? downX < getWidth() / 3f : dx > 0) {
                    controller.previous();
                } else if (!tap || downX > getWidth() * 2 / 3f) {
                    if (!controller.next() && touchListener != null) {
                        touchListener.onLastPageReached();
                    }
                } else if (controller.clickListener != null) {
                    controller.clickListener.onClick(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (touchListener != null) {
                    touchListener.cancel();
                }
                break;
        }
        return true;
    }
}
