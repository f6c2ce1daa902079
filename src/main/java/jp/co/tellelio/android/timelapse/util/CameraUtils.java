/*
 * Camera helpers. One checks whether the device reports the autofocus feature. The other rotates a
 * camera preview to match the screen's current rotation and saves the angle it applied under the
 * "camera_rotation" preference key.
 */
package jp.co.tellelio.android.timelapse.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.Surface;
import android.view.WindowManager;

public class CameraUtils {

    private static final String TAG = CameraUtils.class.getSimpleName();

    /**
     * Reports a device-wide package-manager feature, not a property of any particular opened
     * camera.
     */
    public static boolean isAutoFocusSupported(final Context context) {

        PackageManager pm = context.getApplicationContext().getPackageManager();
        boolean hasAutoFocus = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);

        return hasAutoFocus;
    }

    /**
     * <p>Camera(カメラHAL)の向きを調整します。</p>
     *
     * @param activity Contextインスタンス
     * @param cameraId オープンするカメラID
     * @param anOpenedCamera 既にオープンしたカメラのインスタンス
     */
    public static void setCameraDisplayOrientation(final Activity activity, final int cameraId, final Camera anOpenedCamera) {
        Logger.debug();

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        WindowManager windowManager = activity.getWindowManager();
        int rotation = windowManager.getDefaultDisplay().getRotation();
        int degrees = 0;
        // Maps the display's Surface rotation constant to degrees. Any other value leaves degrees
        // at 0.
        switch (rotation) {
            case Surface.ROTATION_0: {
                degrees = 0;
                break;
            }
            case Surface.ROTATION_90: {
                degrees = 90;
                break;
            }
            case Surface.ROTATION_180: {
                degrees = 180;
                break;
            }
            case Surface.ROTATION_270: {
                degrees = 270;
                break;
            }
        }

        int result = 0;

        // Example for a front camera: sensor orientation 270 with the screen at 90 gives
        // (270+90)%360 = 0, and then (360-0)%360 = 0. Example for a back camera: orientation 90
        // gives (90-0+360)%360 = 90 at screen 0, and 0 at screen 90. Adding 360 keeps the
        // back-camera result non-negative.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (cameraInfo.orientation + degrees) % 360;
            result = (360 - result) % 360;  // compensate the mirror
        } else {  // back-facing
            result = (cameraInfo.orientation - degrees + 360) % 360;
        }

        Logger.debug("info.orientation=" + cameraInfo.orientation + " setDisplayOrientation=" + result);

        anOpenedCamera.setDisplayOrientation(result);
        // The applied angle is stored so other code can read it back later with
        // Preferences.getInt.
        Preferences.putInt(activity, "camera_rotation", result);

    }

}
