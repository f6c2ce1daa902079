/*
 * Mutable holder for the frame rate chosen in the preview, in frames per second.
 */
package jp.co.tellelio.android.timelapse.util;

/**
 * プレビューで選ばれたフレームレート
 */
public final class FrameRateConfig {
    public int fps;

    public FrameRateConfig(int fps) {
        this.fps = fps;
    }
}
