/*
 * Shows the saved timelapse videos in a grid and routes the user's choices to other screens.
 * onCreate loads the items from the save folder, puts a placeholder at index 0 and builds the
 * adapter, which is attached only when the window first gains focus. The static helpers
 * startVerify and showDeleteDialog take the activity explicitly and open the verify screen or a
 * delete prompt. Results return through onActivityResult, which deletes a video, starts BGM
 * adding, or imports a picked file. Each insert into or removal from videoItems is paired with one
 * into or from the adapter's thumbnail array.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.co.tellelio.android.timelapse.adapter.GridEventListeners;
import jp.co.tellelio.android.timelapse.model.VideoItem;
import jp.co.tellelio.android.timelapse.dialog.LicenseManager;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Analytics;
import jp.co.tellelio.android.timelapse.util.DocumentFileHelper;
import jp.co.tellelio.android.timelapse.util.FileDownloader;
import jp.co.tellelio.android.timelapse.util.FilePathResolver;
import jp.co.tellelio.android.timelapse.util.Logger;

public class VideoGridActivity extends AppCompatActivity {

    static final String logTag = VideoGridActivity.class.getSimpleName();
    /**
     * Created in onCreate; hasLicense dereferences it, so it must not be called before then.
     */
    LicenseManager recordingState = null;
    private RecyclerView recyclerView;
    /**
     * Adapter given videoItems and holding a thumbnails array; it is not attached to recyclerView
     * until onWindowFocusChanged.
     */
    private GridEventListeners gridAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Request codes passed to startActivityForResult; onActivityResult tells the results apart by
     * these distinct values.
     */
    private final int requestVerify = 9000;
    private final int requestAddMusic = 9001;
    private final int requestSelect = 9002;
    private final int requestPickImage = 9003;
    private final int requestPickVideo = 9004;
    private final int requestImport = 9005;
    String pendingPath;
    /**
     * Index 0 holds a placeholder added in onCreate, so real videos occupy index 1 onward.
     */
    ArrayList<VideoItem> videoItems = new ArrayList<>();
    /**
     * Set to the activity itself in onCreate and used as the context for dialogs, settings and
     * deletion.
     */
    Context context;

    /**
     * 確認画面を開く
     *
     * @param position 選択アイテムのポジション
     */
    static void startVerify(VideoGridActivity activity, int position) {
        // onActivityResult later reads a position extra from the result data, defaulting to -1;
        // the filename list is sent in the list's toString form, placeholder included.
        activity.startActivityForResult(new Intent()
                .putExtra("filenameList", activity.videoItems.toString())
                .putExtra("filename", activity.videoItems.get(position).path)
                .putExtra("displayName", activity.videoItems.get(position).displayName)
                .putExtra("position", position)
                .putExtra("from", 202)
                .setClass(activity.getApplicationContext(), VerifyActivity.class), activity.requestVerify);
    }

    /**
     * いずれかのライセンスを持っているか
     */
    static boolean hasLicense(VideoGridActivity activity) {
        // True when any one of the five license checks passes; the checks run in order and stop at
        // the first true.
        return activity.recordingState.isPro() || activity.recordingState.isLite()
                || activity.recordingState.hasTemporaryLicense() || activity.recordingState.isLicensed()
                || activity.recordingState.countPurchases() > 0;
    }

    /**
     * 削除確認ダイアログの表示
     *
     * @param position 選択アイテムのポジション
     */
    static void showDeleteDialog(VideoGridActivity activity, int position) {
        // The negative button gets GridDialogCancelListener; the positive button gets
        // GridDeleteDialogListener, which receives the position to delete.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.context);
        builder.setTitle(activity.getString(R.string.delete));
        builder.setMessage(activity.getString(R.string.delete_confirm));
        builder.setNegativeButton(activity.getString(R.string.common_no), new GridDialogCancelListener(activity));
        builder.setPositiveButton(activity.getString(R.string.common_ok), new GridDeleteDialogListener(activity, position));
        AlertDialog dialog = builder.create();
        builder.setCancelable(true);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug();
        setContentView(R.layout.activity_video_grid);

        // アクションバーの設定
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.common_close));
        }

        // Must be set before anything that shows a dialog or deletes a file uses it.
        context = this;
        recordingState = new LicenseManager(this);
        // Loads the items from the folder chosen in settings; the debug loop below logs each
        // item's modification time and path.
        videoItems = AppUtils.loadVideoItems(this, SettingsActivity.getSaveFolder(this));
        Logger.debug("===========================");
        for (VideoItem videoItem : videoItems) {
            Logger.debug(videoItem.lastModified + " " + videoItem.path);
        }
        // The empty-state layer is decided before the placeholder is added; with zero videos it is
        // animated in instead of being hidden.
        if (videoItems.size() > 0) {
            findViewById(R.id.unconnectedLayer).setVisibility(View.GONE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_videogrid_no_videos);
            findViewById(R.id.unconnectedLayer).startAnimation(anim);
        }
        // Placeholder with an empty path and zero time; onActivityResult inserts new videos at
        // index 1 to stay after it, and deleteVideo treats an item count of one or less as empty
        // because of it.
        videoItems.add(0, new VideoItem("", 0));

        // The click and long-press listeners are set as fields on the adapter, which receives the
        // same list reference as videoItems.
        gridAdapter = new GridEventListeners(this, videoItems);
        gridAdapter.itemClickListener = new GridItemClickListener(this);
        gridAdapter.longPressListener = new GridLongPressListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        // Created with the portrait column count, then corrected below for the current
        // orientation.
        layoutManager = new GridLayoutManager(getApplication(), getResources().getInteger(R.integer.video_grid_column_port));

        Configuration conf = getResources().getConfiguration();
        int orientation = conf.orientation;
        // Any orientation other than portrait, undefined included, gets the landscape column
        // count.
        if (conf.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutManager.setSpanCount(getResources().getInteger(R.integer.video_grid_column_port));
        } else {
            layoutManager.setSpanCount(getResources().getInteger(R.integer.video_grid_column_land));
        }

        // recyclerViewにレイアウトマネージャをセット
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that item changes never alter its own size, so adapter updates
        // need no relayout of the view itself.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("onConfigurationChanged orientation=" + newConfig.orientation);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.debug("ORIENTATION_PORTRAIT");
            layoutManager.setSpanCount(getResources().getInteger(R.integer.video_grid_column_port));
            layoutManager.requestLayout();
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.debug("ORIENTATION_LANDSCAPE");
            layoutManager.setSpanCount(getResources().getInteger(R.integer.video_grid_column_land));
            layoutManager.requestLayout();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports a screen view under the class's simple name each time the activity becomes
        // visible.
        Analytics.sendScreenView(this, logTag);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The action bar's up arrow closes this screen; any other item falls through to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            // 戻る
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("requestCode=" + requestCode + " resultCode=" + resultCode);

        // After a successful BGM add or import the save folder is rescanned, keeping only files
        // whose extension equals mp4, and one item from the scan is inserted into the grid.
        if ((requestCode == requestAddMusic || requestCode == requestImport) && resultCode == RESULT_OK) {
            List<VideoItem> list = new ArrayList<>();
            File[] files = AppUtils.listFiles(SettingsActivity.getSaveFolder(this));
            for (int i = 0; i < files.length; i++) {
                //動画のみを管理対象とする
                if (AppUtils.getExtension(files[i].getAbsolutePath())
                        .equals("mp4")) {
                    list.add(new VideoItem(files[i].getAbsolutePath(), files[i].lastModified()));
                }
            }
            // The item at index 0 after sorting with VideoItemComparator is the one added to the
            // grid.
            Collections.sort(list, new VideoItem.VideoItemComparator());
            VideoItem item = new VideoItem(list.get(0).path, list.get(0).lastModified);
            // Inserted at index 1 so it stays after the placeholder.
            videoItems.add(1, item);
            GridEventListeners adapter = gridAdapter;
            List<Bitmap> tlist = new ArrayList<>(Arrays.asList(adapter.thumbnails));
            // The thumbnail array grows by one null slot at its front as the item list grows by
            // one; the whole data set is then refreshed.
            tlist.add(0, null);
            adapter.thumbnails = (Bitmap[]) tlist.toArray(new Bitmap[tlist.size()]);
            gridAdapter.notifyDataSetChanged();
            // A video now exists, so the empty-state layer is hidden.
            findViewById(R.id.unconnectedLayer).setVisibility(View.GONE);
        } else if (requestCode == requestVerify && data != null) {
            // The verify screen's choice arrives as the result code, with the item's position in
            // the extras; a missing position becomes -1, which both handlers ignore.
            if (resultCode == 101) {
                // 動画の削除が選択された場合
                int position = data.getIntExtra("position", -1);
                deleteVideo(position);
            } else if (resultCode == 100) {
                // BGMの追加が選択された場合
                int position = data.getIntExtra("position", -1);
                startAddMusic(position);
            }
        } else if (requestCode == requestSelect) {

        } else if (requestCode == requestPickImage || requestCode == requestPickVideo) {
            // The picked content URI is resolved to a file path; a null path ends handling here.
            if (resultCode == RESULT_OK && data != null) {
                final Uri uri = data.getData();
                Logger.info("uri=" + uri);
                String fileName = FilePathResolver.getPath(this, data.getData());
                Logger.info("path=" + fileName);
                if (fileName != null) {
                    // FilePathResolver reports Google Drive content with this marker string
                    // instead of a path; such content is downloaded as mp4, with
                    // GridImportListener notified.
                    if ("GoogleDrive".equalsIgnoreCase(fileName)) {
                        // Google Driveからダウンロード
                        FileDownloader fileDownloader = new FileDownloader(this, uri, "mp4", new GridImportListener(this));
                        fileDownloader.start();
                    } else {
                        // Local files go to ImportActivity with the path as the intent data; its
                        // result comes back as requestImport and takes the rescan branch above.
                        Intent intent = new Intent(getApplication(), ImportActivity.class);
                        intent.setData(Uri.parse(fileName));
                        startActivityForResult(intent, requestImport);
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The adapter is attached the first time the window gains focus; the null check keeps
        // later focus changes from setting it again.
        if (!hasFocus) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(gridAdapter);
        }
    }

    /**
     * BGMの追加
     *
     * @param position 選択アイテムのポジション
     */
    final void startAddMusic(int position) {
        // -1 arrives when the result had no position extra; any negative position does nothing.
        if (position >= 0) {
            startActivityForResult(new Intent()
                    .putExtra("filename", videoItems.get(position).path)
                    .putExtra("displayName", videoItems.get(position).displayName)
                    .setClass(getApplicationContext(), AddMusicActivity.class), requestAddMusic);
        }
    }

    /**
     * 動画の削除
     *
     * @param position 選択アイテムのポジション
     */
    final void deleteVideo(int position) {
        if (position >= 0) {
            String videoPath = videoItems.get(position).path;
            // Below Lollipop, or with save location setting 0, the file is deleted by path;
            // otherwise it is looked up by display name in the folder from DocumentFileHelper and
            // deleted there.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) || SettingsActivity.getSaveLocation(context) == 0) {
                AppUtils.deleteFile(videoPath);
            } else {
                String fileName = videoItems.get(position).displayName;
                DocumentFileHelper.getDocumentFolder(context).findFile(fileName).delete();
            }
            // Runs after either deletion branch, always with the item's original path.
            AppUtils.updateMediaStore(context, videoPath);
            videoItems.remove(position);
            // サムネイルリスト
            GridEventListeners adapter = gridAdapter;
            // The thumbnail at the same position is removed so the array shrinks with videoItems,
            // and only that row is animated out.
            List<Bitmap> list = new ArrayList<>(Arrays.asList(adapter.thumbnails));
            list.remove(position);
            adapter.thumbnails = (Bitmap[]) list.toArray(new Bitmap[list.size()]);
            gridAdapter.notifyItemRemoved(position);

            // A count of one or less means only the placeholder remains, so the empty-state layer
            // is shown and animated again.
            if (gridAdapter.getItemCount() <= 1) {
                findViewById(R.id.unconnectedLayer).setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_videogrid_no_videos);
                findViewById(R.id.unconnectedLayer).startAnimation(anim);
            }
        }
    }
}
