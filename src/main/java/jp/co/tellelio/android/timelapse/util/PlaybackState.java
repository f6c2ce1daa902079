/*
 * Holds an elapsed time in milliseconds that callers set; tick() leaves all state unchanged.
 */
package jp.co.tellelio.android.timelapse.util;

/**
 * CameraPreview calls tick() on each capture; nothing reads a count.
 */
public final class PlaybackState {
    /** PreviewActivity: time since its playback last started from the first frame. */
    public int elapsedMs;

    public void tick() {
    }
}
