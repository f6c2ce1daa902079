/*
 * Each tap supplies the view that was hit and the cell position. An import needs a license;
 * without one a purchase dialog opens instead. Preview goes through VideoGridActivity.startVerify.
 * The menu button opens a popup whose choices GridItemMenuListener handles for the same position.
 */
package jp.co.tellelio.android.timelapse;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.PopupMenu;

import jp.co.tellelio.android.timelapse.adapter.GridEventListeners;
import jp.co.tellelio.android.timelapse.dialog.DialogUtils;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.Logger;

/**
 * Routes taps on grid cells: cell 0 starts a video import unless Lite; otherwise the tapped
 * view's id picks preview or the item menu.
 */
final class GridItemClickListener
        implements GridEventListeners.ItemClickListener
{
    // The click listener attached to each element in the grid.
    GridItemClickListener(VideoGridActivity activity)
    {
        this.activity = activity;
    }
    
    final VideoGridActivity activity;

    @Override
    public final void onItemClick(View v, int position)
    {
        Logger.debug("pos=" + position);
        // The first item in the grid imports a video
        if (!activity.recordingState.isLite() && position == 0)
        {
            if (VideoGridActivity.hasLicense(activity))
            {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("video/mp4");
                // Before KitKat a plain GET_CONTENT request goes out under code 9003. From KitKat
                // on, CATEGORY_OPENABLE limits the offer to files that can be opened as streams,
                // and code 9004 lets the result handler tell the two paths apart.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                {
                    // Android 4.4 未満用の処理
                    activity.startActivityForResult(intent, 9003);
                }
                else
                {
                    // Android 4.4 以上用の処理
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    activity.startActivityForResult(intent, 9004);
                }
            }
            else
            {
                DialogUtils.showPurchaseInfoDialog(activity.context, R.string.verify_import_title);
            }
            // Sent whether or not the license check passed, so both the picker and the purchase
            // dialog are counted.
            Analytics.sendEvent((Activity) activity.context,  VideoGridActivity
                    .logTag, "Click", "verify_import");
        }
        else if (v.getId() == R.id.imageView)
        {
            // The position is passed on unchanged as the item to preview.
            VideoGridActivity.startVerify(activity, position);
        }
        else if (v.getId() == R.id.item_menu)
        {
            // Anchored to the tapped menu button so the popup appears beside that cell.
            PopupMenu popup = new PopupMenu(activity.context, v);
            popup.getMenuInflater().inflate(R.menu.grid_item_menu, popup.getMenu());
            popup.show();
            // The listener takes the same position, so the menu choice acts on the cell whose
            // button was tapped.
            popup.setOnMenuItemClickListener(new GridItemMenuListener(this, position));
        }
    }
}
