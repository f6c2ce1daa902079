/*
 * Validates the custom frame-rate field when the keyboard action fires. It clamps the value,
 * mirrors it into the activity and the fpsAny preference, and rebuilds the activity's
 * FrameRateConfig.
 */
package jp.co.tellelio.android.timelapse;

import android.view.KeyEvent;
import android.widget.TextView;

import jp.co.tellelio.android.timelapse.util.FrameRateConfig;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.Preferences;

final class FpsEditorActionListener implements TextView.OnEditorActionListener {
	
	final PreviewActivity activity;
	
	FpsEditorActionListener(PreviewActivity activity) {
		this.activity = activity;
	}

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        Logger.debug("text=" + v.getText());
        String text = v.getText().toString();
        // An emptied field falls back to the previous fpsValue and writes it back into the field,
        // so the value stays numeric.
        if (text.equals(""))
        {
            text = activity.fpsValue;
            v.setText(text);
        }

        int input = Integer.parseInt(text);

        // Clamps the value to 2..120. For example, 150 becomes 120 and 1 becomes 2.
        if (input > 120)
            input = 120;
        else if (input < 2)
            input = 2;

        activity.fpsValue = String.valueOf(input);
        // Rewrites the field so a clamped value is what the user sees.
        activity.fpsEditor.setText(activity.fpsValue);
        Preferences.putInt(activity.context, "fpsAny", input);
        // The accepted value is also the current frame rate, as the speed bar's top step reads it.
        activity.frameRateConfig = new FrameRateConfig(input);

        // Returning false leaves the action unconsumed, so the framework's own handling for it
        // still runs.
        return false;
    }

}
