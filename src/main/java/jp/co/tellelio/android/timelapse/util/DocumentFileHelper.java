/*
 * Reaches the "EasyLapse" folder inside the Storage Access Framework tree whose URI is saved in
 * preferences. It lists or finds entries in that folder, and opens content streams for a URI.
 * Every folder lookup re-reads the preference and walks the tree again; nothing is cached.
 */
package jp.co.tellelio.android.timelapse.util;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.tellelio.android.timelapse.R;

public final class DocumentFileHelper {

    /**
     * The tree URI comes from the preference named by R.string.key_movie_folder_SD_files_tree_uri.
     * DocumentFile.findFile returns null when the tree has no child with that name.
     */
    public static DocumentFile getDocumentFolder(Context context) {
        return DocumentFile
                .fromTreeUri(context, Uri.parse(Preferences.getString(context, context.getString(R.string.key_movie_folder_SD_files_tree_uri), "")))
                .findFile("EasyLapse");
    }

    public static DocumentFile getSubDocumentFile(Context context, String fileNameWithoutExt) {
        return getDocumentFolder(context).findFile(fileNameWithoutExt);
    }

    public static DocumentFile[] getDocumentFiles(Context context) {
        return getDocumentFolder(context).listFiles();
    }

    /**
     * Returns null when the resolver throws FileNotFoundException; the stack trace is printed and
     * the exception is not rethrown.
     */
    public static OutputStream openOutputStream(Context context, Uri uri) {

        OutputStream result = null;
        try {
            result = context.getContentResolver().openOutputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same null rule as openOutputStream; the caller closes the stream.
     */
    public static InputStream openInputStream(Context context, Uri uri) {
        InputStream result = null;
        try {
            result = context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

}
