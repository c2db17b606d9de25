/*
 * Animates a horizontal line that grows outward from the centre to both edges, shaded from the
 * start colour at the centre to the end colour at each edge. Every onDraw advances a progress
 * percentage, draws the right and left halves with their own gradient, and requests the next
 * animation frame, so it redraws continuously while attached.
 */
package com.zenvivo.fininfo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.zenvivo.fininfo.utils.AppUtils;

public class CoolLineView extends View {
    private String colorStart = "#5139FF";
    private String colorEnd = "#FFFFFF";
    private Paint mPaint;
    /**
     * Percentage of half the width drawn on each side; the first draw already raises it to 4.
     */
    private int progress = 2;
    public CoolLineView(Context context) {
        super(context);
        init();
    }

    public CoolLineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoolLineView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.parseColor(colorStart));
        // Stroke is 2dp thick, converted to pixels for the current screen density.
        mPaint.setStrokeWidth(AppUtils.dpToPx(getContext(),2.0F));
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each draw advances progress by 2 and wraps to 2 after 100, so one cycle is 50 frames;
        // the redraw requested at the end drives the next frame.
        progress = progress +2;
       if (progress>100) progress = 2;
        //计算右边布局
        // 创建渐变效果（使用LinearGradient渐变器）
        int w = getMeasuredWidth();
        // Gradient runs from the centre to the right edge; CLAMP holds the end colours outside
        // that span.
        LinearGradient mGradient = new LinearGradient(w/2, 0,
                w, 0,
                new int[] { Color.parseColor(colorStart), Color.parseColor(colorEnd)}, null,
                Shader.TileMode.CLAMP); // 渐变范围
        mPaint.setShader(mGradient);
        //  画横线（中点按进度开始画，左右开花）
        int webW =w/2;
        // With w = 200, webW is 100, so at progress 50 the right half spans x 100 to 150 at
        // mid-height.
        canvas.drawLine(w/2, getMeasuredHeight()/2,w/2+webW*progress/100, getMeasuredHeight()/2, mPaint);
        //计算左边布局
        // 创建渐变效果（使用LinearGradient渐变器）
        LinearGradient mGradient2 = new LinearGradient(w/2, 0,
                0, 0,
                new int[] { Color.parseColor(colorStart), Color.parseColor(colorEnd)}, null,
                Shader.TileMode.CLAMP); // 渐变范围
        // The same paint is reused, so the shader must be swapped before the left half is drawn.
        mPaint.setShader(mGradient2);
        //  画横线
        canvas.drawLine(w/2, getMeasuredHeight()/2,w/2-webW*progress/100, getMeasuredHeight()/2, mPaint);
        postInvalidateOnAnimation();
    }
}
