/*
 * Runs after the media scanner finishes with a saved video. It records the scanned Uri on the
 * verify activity and inserts a row for the file, filled with MediaMetadataRetriever's size, MIME
 * type and duration. The retriever is released after the insert.
 */
package jp.co.tellelio.android.timelapse;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;

import jp.co.tellelio.android.timelapse.util.Logger;

final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final VerifyActivity activity;

    MediaScanListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public void onScanCompleted(String path, Uri u) {
        // The scanned Uri is stored first; the insert below goes to the video collection.
        activity.mUri = u;
        Logger.debug("Scan completed:" + path + " uri=" + activity.mUri);

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // A file the retriever cannot open skips the insert.
        try {
            retriever.setDataSource(path);
        } catch (RuntimeException ex) {
            return;
        }

        ContentResolver resolver = activity.getContentResolver();
        ContentValues values = new ContentValues();
        try {
            values.put(MediaStore.Video.Media.DATA, path);
            values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
            values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis());
            // This fixed MIME type stays only if a failure comes before the retriever's value
            // replaces it below.
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.IS_PRIVATE, 0);
            values.put(MediaStore.Video.Media.ARTIST, "");

            // Width and height stay the retriever's strings and are stored as given in WIDTH,
            // HEIGHT and RESOLUTION; 1920 and 1080 give 1920x1080.
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            Logger.debug("video size=" + width + "x" + height);

            values.put(MediaStore.Video.Media.MIME_TYPE, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));
            Logger.debug("video mime=" + retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE));

            // A missing or non-numeric duration makes parseInt throw NumberFormatException, which
            // the catch below takes, so RESOLUTION, WIDTH and HEIGHT are left out of the row.
            values.put(MediaStore.Video.Media.DURATION, Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            values.put(MediaStore.Video.Media.RESOLUTION, width + "x" + height);
            values.put(MediaStore.Video.Media.WIDTH, width);
            values.put(MediaStore.Video.Media.HEIGHT, height);
        } catch (RuntimeException ex) {
            // Metadata may be unreadable; the values collected so far are still inserted.
            Logger.error("Can't get metadata from the file. Looks like it is corrupted.");
        }
        resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        try {
            // release is declared to throw IOException here; a failure is only printed.
            retriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
