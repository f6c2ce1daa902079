// Stand-in for the circle-progress library's ArcProgress: a small View that draws an open arc filled to
// progress / max, the percentage in its middle and the bottom text under it.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {

    private static final float ARC_ANGLE = 288f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private int max = 100;
    private int finishedColor = Color.WHITE;
    private int unfinishedColor = Color.DKGRAY;
    private int textColor = Color.WHITE;
    private String bottomText = "";

    public ArcProgress(Context context) {
        this(context, null);
    }

    /**
     * Attributes are only passed on to View; the library's constructor reads its arc colours, max
     * and texts from them.
     */
    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress > max ? progress % max : progress;
        invalidate();
    }

    public void setMax(int max) {
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setUnfinishedStrokeColor(int color) {
        unfinishedColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setBottomText(String text) {
        bottomText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        float start = 270 - ARC_ANGLE / 2f;
        float done = ARC_ANGLE * progress / max;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(unfinishedColor);
        canvas.drawArc(bounds, start + done, ARC_ANGLE - done, false, paint);
        paint.setColor(finishedColor);
        canvas.drawArc(bounds, start, done, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() / 5f);
        // Shows progress as a percentage of max: progress 30 with max 60 shows 50%. The library
        // shows the raw progress with a suffix, so the two agree only when max is 100.
        canvas.drawText(progress * 100 / max + "%", getWidth() / 2f, getHeight() / 2f, paint);
        paint.setTextSize(getHeight() / 10f);
        canvas.drawText(bottomText, getWidth() / 2f, getHeight() - stroke * 2, paint);
    }
}
