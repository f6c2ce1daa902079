/*
 * Handles the popup menu on the verify screen's video. Its four items are add music, gated on
 * purchase state; share the video file through a chooser; export a GIF in the background; and
 * delete after confirmation. The method returns true for every item, marking the click handled.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

import jp.co.tellelio.android.timelapse.dialog.DialogUtils;

final class VideoMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    final VerifyActivity activity;

    VideoMenuItemClickListener(VerifyActivity parent) {
        this.activity = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // activity.mUri must be set before the share and GIF items are used.
        if (item.getItemId() == R.id.gird_item_menu_01) {
            // Adding music needs a purchase. Otherwise the dialog shown depends on whether purchase
            // status is ready.
            if (activity.isPurchased()) {
                VerifyActivity.finishWithPosition(activity, activity.position);
            } else if (activity.purchaseStatus.isLite()) {
                DialogUtils.showGetProDialog(activity.context);
            } else {
                DialogUtils.showPurchaseInfoDialog(activity.context, R.string.menu_add_music);
            }
        } else if (item.getItemId() == R.id.gird_item_menu_03) {
            // Shares the file at mUri's path as video/mp4, with the app name as a hashtag in the
            // text.
            File source = new File(activity.mUri.getPath());
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "#" + activity.getString(R.string.app_name));
            Uri uri = Uri.fromFile(source);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/mp4");
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_title_share)));
        } else if (item.getItemId() == R.id.gird_item_menu_04) {
            String path = activity.mUri.getPath();
            File source = new File(activity.mUri.getPath());
            // folder is set before the task starts because GifExportTask reads it for both
            // ffmpeg's output and the share; a source named a.mp4 becomes <save folder>/a.mp4.gif.
            activity.folder = SettingsActivity.getSaveFolder(activity.context) + "/" +
                    source.getName() + ".gif";
            // The progress layer shown here is hidden again in the task's onPostExecute.
            activity.findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
            new GifExportTask(activity, path).execute();
        } else if (item.getItemId() == R.id.gird_item_menu_02) {
            VerifyActivity.confirmDelete(activity, activity.position);
        }
        return true;
    }
}
