/*
 * Draws a level meter of five bar pairs mirrored about the centre, heights taken from a rolling
 * history of levels. pushLevel puts the newest level at the front, so it is drawn nearest the
 * centre, and drops the oldest; onDraw scales each level by maxBarHeight. Colour, bar width and
 * maximum height come from styled attributes. Both methods are synchronized on the view, so the
 * list and the drawing stay consistent across threads.
 */
package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvivo.fininfo.R;

import java.util.LinkedList;

public class HorVoiceView extends View {

    private Paint barPaint;

    private int color;
    private float barWidth;
    private float maxBarHeight;
    private RectF leftRect = new RectF();
    private RectF rightRect = new RectF();

    /**
     * Newest level first; holds five entries because each push removes one and adds one.
     */
    LinkedList<Float> levels = new LinkedList<>();

    public HorVoiceView(Context context) {
        this(context, null);
    }

    public HorVoiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorVoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        for (int i = 0; i < 5; i++) {
            // Starts at the 0.08 floor, so short stubs show before any level is pushed.
            levels.add(0.08f);
        }

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.HorVoiceView);
        color = ta.getColor(R.styleable.HorVoiceView_voiceColor, Color.BLACK);
        // The defaults are in pixels.
        barWidth = ta.getDimension(R.styleable.HorVoiceView_voiceWidth, 2);
        maxBarHeight = ta.getDimension(R.styleable.HorVoiceView_voiceMaxHeight, 8);

        ta.recycle();

        barPaint = new Paint();
        barPaint.setColor(color);
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setStrokeWidth(barWidth);
        barPaint.setAntiAlias(true);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        for (int i = 0; i < 5; i++) {
            // Bars sit every 3 bar widths from the centre, leaving a 2-width gap. With barWidth 2,
            // bar 1 on the right spans centre+8 to centre+10 and its mirror centre-10 to centre-8.
            // A level of 0.5 with maxBarHeight 8 draws 4 px tall, centred vertically. Levels above
            // 1 are not capped, so they draw taller than maxBarHeight.
            rightRect.set(centerX + i * 3 * barWidth + barWidth, centerY - levels.get(i) * maxBarHeight / 2, centerX + i * 3 * barWidth + barWidth * 2, centerY + levels.get(i) * maxBarHeight / 2);
            leftRect.set(centerX - (i * 3 * barWidth + barWidth * 2), centerY - levels.get(i) * maxBarHeight / 2, centerX - (i * 3 * barWidth + barWidth), centerY + levels.get(i) * maxBarHeight / 2);
            canvas.drawRect(rightRect, barPaint);
            canvas.drawRect(leftRect, barPaint);
        }
    }


    /**
     * postInvalidate lets this be called off the UI thread; onDraw takes the same lock, so it never
     * reads the levels mid-update. Levels below 0.08 are raised to 0.08 so a bar never vanishes.
     */
    public synchronized void pushLevel(float level) {

        if (level < 0.08f){
            level = 0.08f;
        }
        // Removing the oldest before adding keeps exactly five levels for onDraw to index.
        levels.removeLast();
        levels.addFirst(level);
        postInvalidate();
    }

}
