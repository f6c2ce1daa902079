/*
 * Converts a content or file URI to a filesystem path string, or returns null when it can't.
 * Document URIs are handled by their provider authority: external storage, downloads, media, and a
 * Google Drive marker. Other content URIs are looked up through their "_data" column, and file
 * URIs return their own path.
 */
package jp.co.tellelio.android.timelapse.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

public final class FilePathResolver {

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static String getPath(final Context context, final Uri uri) {

        // The DocumentsContract calls below exist only from KitKat on, so document handling is
        // skipped on older releases.
        final boolean isKitKat = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

        String filePath = null;

        if (isKitKat && DocumentsContract.isDocumentUri(context, uri)) {

            // External storage document ids have the form "volume:relative/path", for example
            // "primary:DCIM/a.mp4".
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {

                final String docId = DocumentsContract.getDocumentId(uri);
                final String [] split = docId.split(":");

                final String type = split[0];

                // Example: "primary:DCIM/a.mp4" becomes the external storage directory plus
                // "/DCIM/a.mp4". An id with nothing after the colon leaves the path null.
                if ("primary".equalsIgnoreCase(type)) {

                    if (split.length > 1 && split[1] != null)
                        filePath = Environment.getExternalStorageDirectory() + "/"+ split[1];

                } else {

                    // For any volume other than primary, the second app-specific external files
                    // directory is taken as that volume, and its path is cut back to the volume
                    // root.
                    File[] files = context.getExternalFilesDirs(null);

                    final String storagePath = (files != null && files.length > 1 && files[1] != null) ? files[1].toString() : null;
                    // No second volume, or it is not mounted: no path.
                    if (storagePath == null)
                        return null;
                    final String[] pathParts = storagePath.split("/");

                    //	"Android" ディレクトリの手前までをストレージのルートとする
                    int rootDepth;
                    // Example: "/storage/1234-5678/Android/data/p/files" splits into "",
                    // "storage", "1234-5678", "Android", and so on. The loop stops at "Android"
                    // with rootDepth 3. If no "Android" part exists, the whole path is kept.
                    for (rootDepth = 0; rootDepth < pathParts.length && !"Android".equalsIgnoreCase(pathParts[rootDepth]); rootDepth++) {
                    }

                    String storageRoot = "";
                    for (int i = 0; i < rootDepth; i++) {
                        // The leading slash gives an empty first part. Skipping it avoids a "//"
                        // at the start, so the example yields "/storage/1234-5678".
                        if (!pathParts[i].isEmpty()) {
                            storageRoot = storageRoot + "/" + pathParts[i];
                        }
                    }

                    if (split.length > 1 && split[1] != null)
                        filePath = storageRoot + "/" + split[1];

                }

            } else if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {

                final String id = DocumentsContract.getDocumentId(uri);
                // Only a numeric document id is looked up; another one (e.g. "msf:12") leaves
                // filePath null.
                try {
                    // The numeric id is appended to the public downloads URI, and that row's
                    // "_data" column is read.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                    filePath = getDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    // 数値でないIDは扱わない
                }

            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {

                // Media document ids have the form "type:rowId", for example "video:42". That one
                // queries the video store for _id 42.
                final String modeId = DocumentsContract.getDocumentId(uri);
                final String[] splitModeData = modeId.split(":");
                final String type = splitModeData[0];

                Uri baseUri = null;

                if ("image".equals(type)) {
                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[] {splitModeData[1]};

                // Other types (e.g. "document:12") leave filePath null.
                if (baseUri != null)
                    filePath = getDataColumn(context, baseUri, selection, selectionArgs);

            } else if ("com.google.android.apps.docs.storage".equals(uri.getAuthority())) {
                // A fixed marker string, not a file path, returned for Google Drive documents.
                filePath = "GoogleDrive";
            }

        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            // A content URI that is not a document URI is queried directly for its "_data" column.
            // Any scheme other than content or file leaves the result null.
            filePath = getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            filePath = uri.getPath();
        }

        return filePath;
    }

    /**
     * Returns the "_data" value of the first row matched by the query, or null when the resolver
     * returns no cursor or no rows. getColumnIndexOrThrow throws IllegalArgumentException if the
     * provider lacks that column. The finally block closes the cursor on every return and on
     * exceptions.
     */
    private static String getDataColumn(final Context context, final Uri uri, final String selectionClause, final String[] selectionArgs) {

        Cursor cursor = null;

        final String column = "_data";
        final String[] projection = { column };

        try {
            cursor = context.getContentResolver().query(uri, projection,
                    selectionClause, selectionArgs, null);

            if(cursor == null) {
                return null;
            }

            if(!cursor.moveToFirst()) {
                return null;
            }

            final int column_index = cursor.getColumnIndexOrThrow(column);

            return cursor.getString(column_index);

        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

}
