/*
 * One video in the list, with its path, shown name and modification time.
 */
package jp.co.tellelio.android.timelapse.model;

import java.io.File;
import java.util.Comparator;

/**
 * 動画一覧の1件
 */
public final class VideoItem {

    public String path;
    /** ファイル名（SDカードの文書ツリーではその文書の名前） */
    public String displayName;
    public long lastModified;

    public VideoItem(String path, long lastModified) {
        this.path = path;
        // Defaults to the last path element; loadVideoItems replaces it for SD card documents.
        this.displayName = new File(path).getName();
        this.lastModified = lastModified;
    }

    /**
     * 新しい順
     */
    public static final class VideoItemComparator implements Comparator<VideoItem> {
        @Override
        public int compare(VideoItem a, VideoItem b) {
            // Reversed arguments give newest first: times 200 and 100 put 200 before 100.
            return Long.compare(b.lastModified, a.lastModified);
        }
    }
}
