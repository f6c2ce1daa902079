/*
 * Touch listener that returns true for every event, so the attached view consumes all touches
 * without acting on them.
 */
package jp.co.tellelio.android.timelapse;

import android.view.MotionEvent;
import android.view.View;

final class ImportTouchConsumer
        implements View.OnTouchListener
{
    ImportTouchConsumer(ImportActivity activity)
    {
        this.activity = activity;
    }

    final ImportActivity activity;

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        return true;
    }
}
