/*
 * Copies the content behind a URI into a temporary file in the app's cache directory, on an
 * AsyncTask, while a spinner dialog shows the bytes read so far. The flow is: start() runs a new
 * DownloadTask, and onPreExecute shows the dialog. doInBackground copies in 16 KiB chunks and
 * publishes the running total. onPostExecute hands the file to the DownloadListener, or shows a
 * failure toast when the copy returned null. Cancelling from the dialog ends the task through
 * onCancelled, which only dismisses the dialog.
 */
package jp.co.tellelio.android.timelapse.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jp.co.tellelio.android.timelapse.R;

public final class FileDownloader {

    Context context;

    Uri uri;

    String extension;

    DownloadListener listener;

    /**
     * Called on the UI thread from onPostExecute with the finished temporary file; it is never
     * called when the task is cancelled.
     */
    public interface DownloadListener {
        void onFileDownloaded(File file);
    }

    public FileDownloader(Context context, Uri uri, String extension, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
        this.uri = uri;
        this.extension = extension;
    }

    /**
     * An AsyncTask instance can be executed only once, so each call creates a fresh task and
     * starts another copy.
     */
    public void start() {
        new DownloadTask().execute();
    }

    final class DownloadTask extends AsyncTask<Void, Integer, File> implements DialogInterface.OnCancelListener {

        private ProgressDialog progressDialog;

        @Override
        protected File doInBackground(final Void... params) {
            return this.downloadToTempFile();
        }

        @Override
        protected void onPostExecute(final File result) {

            // The dialog created in onPreExecute must be dismissed here, or it stays on screen,
            // because it is not cancelable by the back key.
            this.progressDialog.dismiss();

            if (result != null) {
                listener.onFileDownloaded(result);
            } else {
                Toast.makeText(context, context.getString(R.string.dialog_message_download_from_googldrive_fail), Toast.LENGTH_LONG).show();
            }

        }

        @Override
        protected void onProgressUpdate(final Integer... progress) {
            // The value is the total number of bytes copied so far. Example: 3,145,728 bytes is at
            // least 1,048,576, so it shows 3.0 MB. 512,000 bytes is shown as 500.0 KB.
            if (progress[0] >= 1024 * 1024) {
                //MB
                double readedMB = progress[0] / (1024 * 1024d);
                this.progressDialog.setMessage(context.getString(R.string.common_wait_readed_mb, readedMB));
            } else {
                //KB
                double readedKB = progress[0] / 1024d;
                this.progressDialog.setMessage(context.getString(R.string.common_wait_readed_kb, readedKB));
            }
        }

        @Override
        protected void onPreExecute() {

            this.progressDialog = new ProgressDialog(context);

            this.progressDialog.setTitle(context.getString(R.string.dialog_message_download_from_googldrive));
            this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.common_cancel), new CancelDownloadListener(this));
            // With cancelable false, the back key and outside touches do not close the dialog; the
            // Cancel button added above is the way to stop the task.
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnCancelListener(this);
            this.progressDialog.setMessage(context.getString(R.string.common_wait_please));
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();

        }

        private File downloadToTempFile() {
            File filePath = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(uri);

                // The name starts with "temp" and ends with "." plus the extension, for example
                // "temp123.mp4", in getCacheDir().
                filePath = File.createTempFile("temp", "." + extension, context.getCacheDir());
                outputStream = new FileOutputStream(filePath);

                // Copies in 16 KiB chunks, and publishes progress after each chunk is written.
                final byte[] buffer = new byte[16384];
                int bytesRead = 0;
                long totalBytesRead = 0;

                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    // Cancellation is checked after each read and before its write, so a cancelled
                    // copy leaves a partial file. Its result is not delivered, because onCancelled
                    // replaces onPostExecute.
                    if (isCancelled()) {// キャンセルされたか否か
                        break;
                    }
                    outputStream.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    publishProgress((int) totalBytesRead);
                }
                outputStream.close();

            } catch (final Exception e) {
                e.printStackTrace();
                // Any failure (open, create, read or write) makes the result null, which
                // onPostExecute turns into the failure toast.
                filePath = null;
            } finally {
                // 成功・失敗・キャンセルのいずれでもストリームを閉じる
                try {
                    if (outputStream != null) outputStream.close();
                    if (inputStream != null) inputStream.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
            return filePath;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Only the dialog is closed; the listener is not told about the cancellation.
            this.progressDialog.dismiss();
        }


        @Override
        public void onCancel(final DialogInterface dialog) {
            // The dialog's cancel callback also cancels the task, with interruption.
            this.cancel(true);
        }

    }

}
