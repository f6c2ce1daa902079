/*
 * Draws a video timeline and turns touches into range edits or seeks, reporting each through
 * TimelineSeekCallback. The owner calls setDuration, which resets the range to the whole video,
 * and calls setPosition during playback; touches report the moved handle or the seek point in ms.
 * toX and toMs convert between milliseconds and pixels across the full view width.
 */
package jp.co.tellelio.android.timelapse.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Timeline of a video in milliseconds: the trim range [start, end] with a handle at each end, and
 * the play position. Dragging a handle changes the range, touching elsewhere seeks.
 */
public class TimelineSeekBar extends View {

    public interface TimelineSeekCallback {
        void onDragStart();

        void onDragEnd();

        void onSeekTo(int to);

        void onRangeChanged(int to, int start, int end);
    }

    /**
     * Which gesture the current touch is doing; it is chosen on ACTION_DOWN and kept until
     * ACTION_UP or ACTION_CANCEL.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_START = 1;
    private static final int DRAG_END = 2;
    private static final int DRAG_SEEK = 3;

    private final Paint paint = new Paint();
    private TimelineSeekCallback callback;
    private int duration;
    private int start;
    private int end;
    private int position;
    private int dragging = DRAG_NONE;

    public TimelineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(TimelineSeekCallback callback) {
        this.callback = callback;
    }

    /**
     * Sets the length of the video; the range becomes the whole video.
     */
    public void setDuration(int duration) {
        this.duration = duration;
        this.start = 0;
        this.end = duration;
        invalidate();
    }

    public void setPosition(int position) {
        this.position = position;
        invalidate();
    }

    private float toX(int ms) {
        // Scales ms to pixels: a width of 1000 and a duration of 10000 put 2500 ms at x 250; a
        // zero duration maps to 0 so nothing divides by it.
        return duration == 0 ? 0 : (float) ms * getWidth() / duration;
    }

    private int toMs(float x) {
        // The reverse mapping, clamped to [0, duration]: with the same sizes, x 250 gives 2500, x
        // -20 gives 0 and x 1200 gives 10000.
        return (int) Math.max(0, Math.min(duration, (long) (x * duration / getWidth())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a duration there is nothing to map, so touches are left to other handlers.
        if (duration <= 0) {
            return false;
        }
        int ms = toMs(event.getX());
        // A handle is grabbed within 24 dp of its drawn position; the start handle is checked
        // first, so it wins when both handles are that close.
        float slop = 24 * getResources().getDisplayMetrics().density;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.abs(event.getX() - toX(start)) <= slop) {
                    dragging = DRAG_START;
                } else if (Math.abs(event.getX() - toX(end)) <= slop) {
                    dragging = DRAG_END;
                } else {
                    dragging = DRAG_SEEK;
                }
                if (dragging != DRAG_SEEK) {
                    // The callback is used without a null check, so setCallback must come before
                    // the first touch.
                    callback.onDragStart();
                }
                // fall through: the first point moves the handle or seeks at once
            case MotionEvent.ACTION_MOVE:
                if (dragging == DRAG_START) {
                    // Clamping to end keeps start <= end even when the handle is dragged past the
                    // other one; the playhead follows the handle.
                    start = Math.min(ms, end);
                    position = start;
                    callback.onRangeChanged(start, start, end);
                } else if (dragging == DRAG_END) {
                    // Likewise, end never goes below start.
                    end = Math.max(ms, start);
                    position = end;
                    callback.onRangeChanged(end, start, end);
                } else if (dragging == DRAG_SEEK) {
                    position = ms;
                    callback.onSeekTo(ms);
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging == DRAG_START || dragging == DRAG_END) {
                    callback.onDragEnd();
                }
                // A plain seek gets no onDragEnd, just as it got no onDragStart.
                dragging = DRAG_NONE;
                return true;
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(0, 0, getWidth(), h, paint);
        paint.setColor(0xFF4A90E2);
        canvas.drawRect(toX(start), 0, toX(end), h, paint);
        paint.setColor(Color.WHITE);
        // Handles are 6 px wide and drawn inside the range, so they stay visible at 0 and at the
        // full width.
        canvas.drawRect(toX(start), 0, toX(start) + 6, h, paint);
        canvas.drawRect(toX(end) - 6, 0, toX(end), h, paint);
        paint.setColor(Color.RED);
        // The playhead is a 3 px bar running from x - 1 to x + 2.
        canvas.drawRect(toX(position) - 1, 0, toX(position) + 2, h, paint);
    }
}
