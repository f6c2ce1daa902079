/*
 * Runnable that winds the preview timer back by the whole seconds of recorded frames at the chosen
 * fps and stores that span plus half a second; it does nothing while frames is null.
 */
package jp.co.tellelio.android.timelapse;

import android.os.SystemClock;

final class FrameBaseUpdater implements Runnable {

    final PreviewActivity.PreviewSurface holder;

    FrameBaseUpdater(PreviewActivity.PreviewSurface holder){
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.activity.frames != null) {
            // Integer division: 125 frames at 25 fps give i = 5, so the base moves 5000 ms back
            // and elapsedSeconds becomes 5.5; an fps of 0 would throw.
            int i = holder.activity.frames.length / holder.activity.frameRateConfig.fps;
            holder.activity.timer.setBase(SystemClock.elapsedRealtime() - i * 1000);
            holder.activity.elapsedSeconds = i + 0.5;
        }
    }
}
