/*
 * Watches the device orientation sensor while the preview is open. It converts raw angles to
 * portrait or landscape through RotationHelper and rotates five overlay views when that
 * orientation changes. The shared activity.orientation field holds the current state and is the
 * input for the next resolution. Detection is gated by activity.orientationEnabled.
 */
package jp.co.tellelio.android.timelapse;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;
import android.view.View;

import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.RotationHelper;

final class PreviewOrientationListener extends OrientationEventListener {
	
	final PreviewActivity activity;

	PreviewOrientationListener(PreviewActivity activity, Context context) {
		// Sensor updates arrive at the normal delay rate, which is enough for detecting
		// orientation.
		super(context, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}
	
    @Override
    public void onOrientationChanged(int rotation) {
        // Ignores events while detection is disabled and when the device lies flat, where the
        // angle is unknown.
        if (activity.orientationEnabled && rotation != OrientationEventListener.ORIENTATION_UNKNOWN) {
            // Resolution takes the current orientation and the display rotation as well as the
            // angle, so the result can depend on the present state.
            RotationHelper.Orientation ori = RotationHelper.resolveOrientation(rotation, activity.orientation, 
            		AppUtils.getDisplayRotation(activity.context));
            // Views rotate only on a change, so repeated readings of the same orientation do no
            // work.
            if (activity.orientation != ori) {
                // Only PORTRAIT and LANDSCAPE update the field. Any other value leaves it as it
                // was, yet rotateViews below still runs with the old value.
                if (ori == RotationHelper.Orientation.PORTRAIT) {
                    Logger.debug("ORIENTAION_PORTRAIT");
                    activity.orientation = RotationHelper.Orientation.PORTRAIT;
                } else if (ori == RotationHelper.Orientation.LANDSCAPE) {
                    Logger.debug("ORIENTAION_LANDSCAPE");
                    activity.orientation = RotationHelper.Orientation.LANDSCAPE;
                }

				// The cancel, encoding, music decide, music cancel and arc progress views are
				// rotated in place.
				RotationHelper.rotateViews(activity.orientation, new View[] {
                        activity.findViewById(R.id.cancelArea),
                        activity.findViewById(R.id.encordingArea),
                        activity.findViewById(R.id.musicDecideArea),
                        activity.findViewById(R.id.musicCancelArea),
                        activity.findViewById(R.id.arcProgress)
                        });
            }
        }
    }

}
