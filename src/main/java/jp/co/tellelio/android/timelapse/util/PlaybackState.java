package jp.co.tellelio.android.timelapse.util;

/**
 * CameraPreview counts its captures with tick().
 */
public final class PlaybackState {
    private int ticks;
    /** PreviewActivity: time since its playback last started from the first frame. */
    public int elapsedMs;

    public void tick() {
        ticks++;
    }
}
