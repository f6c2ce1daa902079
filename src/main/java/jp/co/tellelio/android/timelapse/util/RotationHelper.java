/*
 * Picks landscape or portrait from a device orientation angle, keeping the current choice between
 * the thresholds, and animates views between 0 and -90 degrees of rotation to match.
 */
package jp.co.tellelio.android.timelapse.util;

import android.animation.ObjectAnimator;
import android.view.View;

public class RotationHelper {

    private static final String TAG = RotationHelper.class.getSimpleName();

    public static enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    /**
     * Only angles inside a range switch the result; everything else keeps
     * currentDisplayOrientation. Example with the normal ranges: 270 gives LANDSCAPE, 5 gives
     * PORTRAIT, and 180 keeps the current value. With alternate ranges: 100 gives PORTRAIT, 15
     * gives LANDSCAPE. Any negative angle also counts as below the lower threshold.
     */
    public static Orientation resolveOrientation(int currentOrientation, Orientation currentDisplayOrientation, boolean alternateRanges) {
        Orientation newOrientation = currentDisplayOrientation;
        if(alternateRanges) {
            if(80 <= currentOrientation && currentOrientation <= 120) {
                newOrientation = Orientation.PORTRAIT;
            } else if(currentOrientation < 20) {
                newOrientation = Orientation.LANDSCAPE;
            }
        } else {
            if(250 <= currentOrientation && currentOrientation <= 290) {
                newOrientation = Orientation.LANDSCAPE;
            } else if(currentOrientation < 10) {
                newOrientation = Orientation.PORTRAIT;
            }
        }

        return newOrientation;
    }

    public static void rotateViews(final Orientation displayOrientation, final View[] views) {

        if (displayOrientation == Orientation.PORTRAIT) {
            for (View view : views) {
                // The animation always starts at 0 and ends at -90, whatever rotation the view
                // had; the landscape branch reverses it. Both take 400 ms.
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", 0, -90);

                objectAnimator.setDuration(400);
                objectAnimator.start();
            }
        } else if (displayOrientation == Orientation.LANDSCAPE) {
            for (View view : views) {
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "rotation", -90, 0);
                objectAnimator.setDuration(400);
                objectAnimator.start();
            }
        }

    }
}
