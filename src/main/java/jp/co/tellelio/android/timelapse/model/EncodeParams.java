/*
 * Four public, mutable fields, all set by the one constructor with no checks; the trim values are
 * the start and end of the kept part in milliseconds.
 */
package jp.co.tellelio.android.timelapse.model;

/**
 * ImportActivity.EncodeTaskに渡す切り出し範囲（ミリ秒）と入出力のパス
 */
public final class EncodeParams {
    public String inputPath;
    public String outputPath;
    public int trimStart;
    public int trimEnd;

    public EncodeParams(String inputPath, String outputPath, int trimStart, int trimEnd) {
        this.inputPath = inputPath;
        this.outputPath = outputPath;
        this.trimStart = trimStart;
        this.trimEnd = trimEnd;
    }
}
