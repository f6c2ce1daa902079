/*
 * Runs ffmpeg through VideoKit's shared instance and returns its exit value.
 */
package jp.co.tellelio.android.timelapse.videokit;

import jp.co.tellelio.android.videokit.VideoKit;

/**
 * Pre-KitKat ffmpeg wrapper. Hands each command on to VideoKit.
 */
public class Videokit {

    /**
     * ffmpegを実行します。
     *
     * @param args ffmpegに指定するコマンド文字列配列
     * @return ffmpegの戻り値
     */
    public int ffmpeg(String[] args) {
        return VideoKit.getInstance().run(args);
    }

    /**
     * 改行区切りのコマンド文字列でffmpegを実行します。
     *
     * @param command 1行に1引数のコマンド文字列
     * @return ffmpegの戻り値
     */
    public int run(String command) {
        // One argument per line, so arguments may contain spaces: "-i\nin.mp4" gives ["-i",
        // "in.mp4"]; String.split drops trailing empty lines.
        return ffmpeg(command.split("\n"));
    }
}
