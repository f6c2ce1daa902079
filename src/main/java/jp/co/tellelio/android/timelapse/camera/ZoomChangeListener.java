/*
 * Records whether the camera's smooth zoom is idle, which setZoom and setZoomIdx check, and
 * restarts a zoom whenever it stops short of CameraPreview's requested zoomIndex.
 */
package jp.co.tellelio.android.timelapse.camera;

import android.hardware.Camera;

final class ZoomChangeListener implements Camera.OnZoomChangeListener {
	final  CameraPreview cameraPreview;

	ZoomChangeListener(CameraPreview cameraPreview)
	{
		this.cameraPreview = cameraPreview;
	}

	@Override
	public final void onZoomChange(int zoom, boolean idle, Camera camera) {
		cameraPreview.zoomIdle=idle;
		if(zoom!=cameraPreview.zoomIndex) {
			// While zooming, setZoom skips new requests, so the latest index is applied once the
			// camera stops.
			if (idle) {
				try {
					if (cameraPreview.mCamera != null) {
						cameraPreview.mCamera.startSmoothZoom(cameraPreview.zoomIndex);
					}
				} catch (Exception e) {
					// ignored
				}
			}
		}
	}
}
