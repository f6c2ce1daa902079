/*
 * Handles taps on the list held in wbList: the tapped entry's text is mapped by AppUtils to a
 * white-balance setting, which is applied to the activity's camera, and the row position is saved
 * in wbIndex.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.widget.AdapterView;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class SoundItemClickListener implements AdapterView.OnItemClickListener {

    final MainActivity activity;

    SoundItemClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MainActivity.applyWhiteBalance(activity.camera, AppUtils.getWhiteBalance((String) activity.wbList.getAdapter().getItem(position)));
        activity.wbIndex = position;
    }
}
