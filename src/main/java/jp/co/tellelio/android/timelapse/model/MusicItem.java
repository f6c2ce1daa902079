/*
 * Public fields only, filled in by whoever builds the music list.
 */
package jp.co.tellelio.android.timelapse.model;

/**
 * 音楽一覧の1行
 */
public final class MusicItem {
    public String title;
    public String subtitle;
    public String musicPath;
    public String imagePath;
}
