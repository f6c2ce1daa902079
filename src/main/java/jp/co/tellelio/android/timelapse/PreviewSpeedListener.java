/*
 * Maps the preview speed seek bar to six steps. While the user drags, each change picks a step
 * speed from 0 to 100 and a matching frame rate, stored on the activity as a new FrameRateConfig.
 * On release, the bar snaps to its step value; the top step saves its rate as the custom rate and
 * opens the custom-fps dialog.
 */
package jp.co.tellelio.android.timelapse;

import android.widget.SeekBar;

import jp.co.tellelio.android.timelapse.util.FrameRateConfig;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

final class PreviewSpeedListener implements SeekBar.OnSeekBarChangeListener {

    final PreviewActivity activity;
    final SeekBar seekBar;

    PreviewSpeedListener(PreviewActivity parent, SeekBar seekBar) {
        this.activity = parent;
        this.seekBar = seekBar;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as the setProgress call on release, skip this block, so they
        // do not overwrite the frame rate.
        if (fromUser) {
            int fps;
            // Bands: 0–10 gives 2 fps, 11–30 gives 5, 31–50 gives 10, 51–70 gives 15, 71–90 gives
            // 20, and above 90 the saved custom rate, or 25 if none is saved; progress 65 gives
            // speed 60 and 15 fps.
            if (progress > 90) {
                activity.speed =  100;
                // The top step uses the user's saved custom frame rate
                fps = Preferences.getInt(this.activity.context, "fpsAny", 25);
            } else if (progress > 70) {
                activity.speed =  80;
                fps = 20;
            } else if (progress > 50) {
                activity.speed =  60;
                fps = 15;
            } else if (progress > 30) {
                activity.speed =  40;
                fps = 10;
            } else if (progress > 10) {
                activity.speed =  20;
                fps = 5;
            } else {
                activity.speed = 0;
                fps = 2;
            }
            Logger.debug("fps=" + fps);
            activity.frameRateConfig = new FrameRateConfig(fps);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        if (progress > 90) {
            // Saves the rate set while dragging; in this band that rate was read from the same
            // preference.
            Preferences.putInt(activity.context, "fpsAny", activity.frameRateConfig.fps);
            this.activity.speed =  100;
        } else if (progress > 70) {
            this.activity.speed =  80;
        } else if (progress > 50) {
            this.activity.speed =  60;
        } else if (progress > 30) {
            this.activity.speed =  40;
        } else if (progress > 10) {
            this.activity.speed =  20;
        } else {
            this.activity.speed = 0;
        }
        // Snaps the thumb to the step value, so a release at 65 moves it to 60; this call reaches
        // onProgressChanged with fromUser false.
        this.seekBar.setProgress(this.activity.speed);
        if (this.activity.speed == 100) {
            PreviewActivity.setDialogState(this.activity, PreviewActivity.DialogState.CUSTOM_FPS);
        }
    }
}
