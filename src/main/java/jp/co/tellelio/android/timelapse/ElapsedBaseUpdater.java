/*
 * Runnable that winds the preview timer back to match the recorded frames, using half the
 * activity's frame rate and the configured frame delay, and stores the same span in seconds; it
 * does nothing while frames is null.
 */
package jp.co.tellelio.android.timelapse;

import android.os.SystemClock;

import jp.co.tellelio.android.timelapse.config.Config;

final class ElapsedBaseUpdater implements Runnable {

    final PreviewActivity.PreviewSurface holder;

    ElapsedBaseUpdater(PreviewActivity.PreviewSurface holder){
        this.holder = holder;
    }

    @Override
    public void run() {
        if (holder.activity.frames != null) {
            // frameRate must be 2 or more, because a frameRate / 2 of 0 throws
            // ArithmeticException; 120 frames at 30 give i = 120 / 15 = 8.
            int i = holder.activity.frames.length / (holder.activity.frameRate / 2);
            // With a frame delay of 4, i = 8 sets the base 2000 ms back and elapsedSeconds to 2.0;
            // the int math here truncates, the double math below does not.
            holder.activity.timer.setBase(SystemClock.elapsedRealtime() - i * 1000 / Config.getFrameDelay());
            holder.activity.elapsedSeconds = i * 1000.0 / Config.getFrameDelay() / 1000.0;
        }
    }
}
