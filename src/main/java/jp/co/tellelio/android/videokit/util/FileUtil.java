/*
 * Static helpers for file paths: pulling an extension or a file name out of a path string, testing
 * whether a path exists, and passing one file with its MIME type to the media scanner.
 */
package jp.co.tellelio.android.videokit.util;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * FileUtilクラス.
 */
public class FileUtil {

    /**
     * 拡張子を取得する.
     * @param fileName ファイル名
     * @return 拡張子
     */
    public static String getExtension(String fileName) {

        if (null == fileName) {
            return "";
        }

        int index = fileName.lastIndexOf(".");
        // The extension keeps its dot and only the last dot counts: "a.tar.gz" gives ".gz", and
        // "clip" gives "".
        return index < 0 ? "" : fileName.substring(index);

    }
    
    /**
     * ファイルの存在チェックを行う.
     * @param fileName ファイル名
     * @return true or false
     */
    public static boolean isExistFile(String fileName){
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * ファイルパスからファイル名を取得する.
     */
    public static String getFileName(String filePath) {

        if (null == filePath) {
            return null;
        }

        String filename = filePath;
        // Only "/" splits the path, so a path with no slash is returned whole.
        int index = filePath.lastIndexOf("/");
        if (index != -1) {
            // 最後のスラッシュ以降からが、ファイル名となりこれを返す
            filename = filePath.substring(index + 1);
        }
        
        return filename;
    }

    /** ContentProviderにファイルを登録する.
     * @param applicationContext
     * @param fileName    ファイルの絶対パス
     * @param mimeType    ファイルMIMEタイプ
     * */
    public static void registFileToContentProvider(Context applicationContext, String fileName,
            String mimeType, MediaScannerConnection.OnScanCompletedListener l) {
        // The scan runs asynchronously and reports its result through the listener.
        MediaScannerConnection.scanFile(applicationContext, new String[] {
            fileName
        }, new String[] {
            mimeType
        }, l);
    }

}
