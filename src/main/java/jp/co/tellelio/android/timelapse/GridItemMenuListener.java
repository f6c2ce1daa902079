/*
 * Handles a choice from a grid item's popup menu for the position captured when the menu was
 * built. Add music is gated: licensed users go to startAddMusic, Lite users get the get-pro dialog
 * and everyone else gets the purchase dialog. Share sends the video file through a chooser. GIF
 * export shows the progress layer and starts GridGifExportTask, and delete opens the confirmation
 * dialog.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import java.io.File;

import jp.co.tellelio.android.timelapse.dialog.DialogUtils;

final class GridItemMenuListener
        implements PopupMenu.OnMenuItemClickListener
{
    final GridItemClickListener owner;
    final int position;

    GridItemMenuListener(GridItemClickListener owner, int position)
    {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item)
    {
        // Ids are checked in the order 01, 03, 04, 02. An id matching none of them does nothing.
        if (item.getItemId() == R.id.gird_item_menu_01)
        {
            // Add music
            if (VideoGridActivity.hasLicense(owner.activity))
            {
                // The license check comes before the Lite check, so a licensed user goes straight
                // to adding music.
                owner.activity.startAddMusic(position);
            }
            else if (owner.activity.recordingState.isLite())
            {
                DialogUtils.showGetProDialog(owner.activity.context);
            }
            else
            {
                DialogUtils.showPurchaseInfoDialog(owner.activity.context, R.string.menu_add_music);
            }
        }
        else if (item.getItemId() == R.id.gird_item_menu_03)
        {
            // SNS 共有
            VideoGridActivity activity = owner.activity;
            // position indexes videoItems directly, so it must still match the list when the menu
            // item is picked.
            String path = activity.videoItems.get(position).path;
            File file = new File(path);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, "#" + activity.getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // Declares the shared stream as MP4 video so the chooser lists only apps that accept
            // that type.
            intent.setType("video/mp4");
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.intent_title_share)));
        }
        else if (item.getItemId() == R.id.gird_item_menu_04)
        {
            // GIF Export
            VideoGridActivity activity = owner.activity;
            String path = activity.videoItems.get(position).path;
            // Shown before the task starts. GridGifExportTask hides it again in onPostExecute once
            // the GIF exists.
            activity.findViewById(R.id.progressBarLayer).setVisibility(View.VISIBLE);
            new GridGifExportTask(activity, path).execute();
        }
        else if (item.getItemId() == R.id.gird_item_menu_02)
        {
            // Delete
            VideoGridActivity.showDeleteDialog(owner.activity, position);
        }
        // Returns true for every item, including unmatched ids, so the click always counts as
        // handled.
        return true;
    }
}
