/*
 * Handles taps on the list held in fxList: the tapped entry's text is mapped by AppUtils to a
 * camera color effect, which is applied to the activity's camera, and the row position is saved in
 * fxIndex.
 */
package jp.co.tellelio.android.timelapse;

import android.view.View;
import android.widget.AdapterView;

import jp.co.tellelio.android.timelapse.util.AppUtils;

final class AudioItemClickListener implements AdapterView.OnItemClickListener {

    final MainActivity activity;


    AudioItemClickListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        MainActivity.applyColorEffect(activity.camera, AppUtils.getColorEffect((String) activity.fxList.getAdapter().getItem(position)));
        activity.fxIndex = position;
    }
}
