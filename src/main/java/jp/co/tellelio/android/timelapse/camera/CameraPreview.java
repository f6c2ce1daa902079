package jp.co.tellelio.android.timelapse.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import jp.co.tellelio.android.timelapse.SettingsActivity;
import jp.co.tellelio.android.timelapse.config.Config;
import jp.co.tellelio.android.timelapse.util.AppUtils;
import jp.co.tellelio.android.timelapse.util.Logger;
import jp.co.tellelio.android.timelapse.util.PlaybackState;
import jp.co.tellelio.android.timelapse.util.Preferences;
import jp.co.tellelio.android.timelapse.util.RotationHelper;
import jp.co.tellelio.android.timelapse.util.YuvImageConverter;

/**
 * カメラプレビュークラス
 */
public final class CameraPreview extends ViewGroup implements
        Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     *  stateListener
     */
    private StateListener stateListener;

    /**
     * flag to indicate if the application is running
     */
    public boolean running = false;

    /**
     * context of the canvas
     */
    private Context context;

    /**
     * the surfaceHolder
     */
    public SurfaceHolder surfaceHolder;
    /**
     * total image index
     */
    private int imageIndex = 0;
    /**
     * index of image block
     */
    private int blockCount = 0;
    /**
     * output directory name
     */
    private String outputDir = null;

    /**
     * surfaceReady
     */
    private boolean surfaceReady = false;
    /**
     * mCurrentOrientation info for preview rotation modification
     */
    private RotationHelper.Orientation orientation = RotationHelper.Orientation.LANDSCAPE;

    /**
     * State listener for the CameraPreview class - these interface methods are the callback
     * mechanism used to notify the calling activity of changes of state in this class.
     */

    public interface StateListener {
        void onFrameCountChanged(int currentFrame);

        void onElapsedChanged(long elapsed);

        void onSurfaceStateChanged(boolean isStarted);
    }

    /**
     * Constructor for the preview surface. Creates the surface view and its holder, prepares the capture directory
     * and reads the output directory.
     *
     * @param context            the context of the calling activity - used for creating surfaceView
     * @param intervalMillis     indicate current interval in millis - used for determining if it is
     *                           time for an image capture
     */
    public CameraPreview(Context context, int intervalMillis) {
        super(context);
        Logger.debug();

        this.context = context;             // Set up the context and interval, create a surface holder
        this.intervalMillis = intervalMillis;

        // surfaceReady is still false during construction, so a SurfaceView is always added here;
        // as child 0 it is the view that onLayout sizes.
        if (!surfaceReady) {
            SurfaceView surface = new SurfaceView(this.context);
            addView(surface);
            surfaceHolder = surface.getHolder();
            surfaceHolder.addCallback(this);
        }

        AppUtils.createDirectory(Config.baseDirectory);

        // The frames go to the cache folder, where PreviewActivity reads them and its Cancel and
        // VerifyActivity's save clear them. It is read once here; startRecording and
        // onPreviewFrame use this value.
        outputDir = SettingsActivity.getCacheFolder(this.context);
    }

    /**
     * Set a state listener for the preview.
     *
     * @param l the listener
     */
    public final void setOnStateListener(StateListener l) {
        stateListener = l;
    }

    /**
     * @return the maximum zoom index, or 0 without a camera
     */

    public final int getZoomMax() {
        return (mCamera == null) ? 0 : mCamera.getParameters().getMaxZoom();
    }

    /**
     * @return the current value for the zoom
     */

    public final int getZoomIdx() {
        return (mCamera == null) ? 0 : mCamera.getParameters().getZoom();
    }

    public final void setZoomIdx(int zoomValue) {
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (mMaxZoom == 0) {
                mMaxZoom = parameters.getMaxZoom();
            }

            // Unlike setZoom, the value is a raw zoom index from 0 to getZoomMax(), not a
            // percentage. zoomIndex follows it so ZoomChangeListener does not zoom back.
            int zoomIdx = zoomValue; 
            zoomIndex = zoomIdx;
            Logger.debug("idx=" + zoomIdx);
            if (mSmoothZoom) {
                try {
                    // A smooth zoom is only started while the previous one is idle; otherwise this
                    // call has no effect.
                    if (zoomIdle) {
                        mCamera.startSmoothZoom(zoomIdx);
                        Logger.debug("startSmoothZoom idx=" + zoomIdx);
                    }
                } catch (Exception e) {
                    // ignored
                }
            } else if (mSteppedZoom) {
                parameters.setZoom(zoomIdx);
                Logger.debug("setZoom idx=" + zoomIdx);
                mCamera.setParameters(parameters);

            }
        }
    }

    /**
     * Set the level of zoom on the camera.
     *
     * @param zoom the level of zoom (percentage)
     */
    public final void setZoom(int zoom) {

        if (mCamera != null) {

            Camera.Parameters parameters = mCamera.getParameters();
            if (mMaxZoom == 0) {
                mMaxZoom = parameters.getMaxZoom();
            }

            // Percentage to step index with integer division. For example, max 30 and zoom 50 give
            // 15, and zoom 33 gives 9. zoomIndex is kept so ZoomChangeListener can still move to
            // it.
            zoomIndex = mMaxZoom * zoom / 100;  // this is the zoom step index from 0 to max

            Logger.debug("zoomIdx=" + zoomIndex + " progress=" + zoom);

            if (mSmoothZoom) {
                try {
                    // While a smooth zoom runs, the request only updates zoomIndex. The listener
                    // starts a new smooth zoom to it once the running one reports idle.
                    if (zoomIdle) {
                        mCamera.startSmoothZoom(zoomIndex);
                    }
                } catch (Exception e) {
                    // ignored
                }
            } else if (mSteppedZoom) {
                parameters.setZoom(zoomIndex);
                mCamera.setParameters(parameters);

            }
        }
    }

    /**
     * Set the preferred resolution for image captures.
     *
     * @param size the size of the preferred resolution (smallest dimension - e.g. 480 means 640 x 480)
     */
    private int resolution;

    /**
     * setCamera reads this value, so it must be set before the camera is attached to take effect.
     */
    public final void setResolution(int size) {
        Logger.debug("size=" + size);
        resolution = size;
    }

    /**
     * Start the time lapse recording process
     */
    public final void startRecording() {
        // Numbering continues after the files already in the output folder. For example, 12 files
        // make the next capture EL000012.jpg.
        int savedIndex = AppUtils.countFiles(outputDir);
        if (savedIndex > 0)
            imageIndex = savedIndex;
        else
            imageIndex = 0;
        framesInBlock = 0;
        blockCount = 0;
        running = true;
    }

    /**
     * Notify the preview surface view of a change in orientation of the device
     *
     * @param orientation the orientation to switch to
     */
    public final void setOrientation(RotationHelper.Orientation orientation) {
        this.orientation = orientation;
        Logger.debug("mCurrentOrientation=" + this.orientation);
    }

    /**
     * Set the camera that this preview displays and record the index of the chosen camera. Also chooses the preview
     * and picture sizes and the zoom mode.
     *
     * @param c  the camera instance
     * @param id the index number of the chosen camera
     */

    private Camera.Size previewSize;

    public final void setCamera(Camera c, int id) {

        Logger.debug("camera=" + c + " cameraID=" + id);

        mCamera = c;
        mCameraID = id;

        if (c != null) {
            List<Camera.Size> supportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            Logger.debug("target size = "+resolution);
            if (supportedPreviewSizes != null && supportedPreviewSizes.size() > 0) {
                AppUtils.sortSizes(supportedPreviewSizes);

                for (Camera.Size size : supportedPreviewSizes) {
                    Logger.debug("getSupportedPreviewSizes w=" + size.width + " h=" + size.height);
                }

                // Select our preferred resolution - the first entry that doesn't go over the requested size. If no
                // matching entry, use the first entry.

                Camera.Size selectedSize = supportedPreviewSizes.get(0);
                // The first entry, in the order left by AppUtils.sortSizes, whose smaller side is
                // at most resolution wins. For example, resolution 480 accepts 640x480 but not
                // 1280x720. If none fits, entry 0 stays selected.
                Iterator<Camera.Size> iter = supportedPreviewSizes.iterator();
                while (iter.hasNext()) {
                    Camera.Size size = iter.next();
                    int selectedResolution = Math.min(size.width, size.height);
                    if (selectedResolution <= resolution) {
                        selectedSize = size;
                        break;
                    }
                }

                Camera.Parameters params = mCamera.getParameters();

                Logger.debug("--------------> setPreviewSize:" + selectedSize.width + " x "
                        + selectedSize.height);
                params.setPreviewSize(selectedSize.width, selectedSize.height);
                c.setParameters(params);

                // surfaceChanged and onLayout use this size, and surfaceChanged needs it to be
                // non-null.
                previewSize = selectedSize;

            }

            List<Camera.Size> supportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
            if (supportedPictureSizes != null && supportedPictureSizes.size() > 0) {
                AppUtils.sortSizes(supportedPictureSizes);
                Camera.Size selectedSize = null;

                //Iterate over all available resolutions and print data
                for (Camera.Size size : supportedPictureSizes) {
                    Logger.debug("PictureSizes w=" + size.width + " h=" + size.height);
                }

                // Select our preferred resolution - the first entry that doesn't go over the requested size. If no
                // matching entry, use the last entry.

                for (Camera.Size size : supportedPictureSizes) {
                    // If no entry fits, the loop ends with the last entry still selected.
                    selectedSize = size;
                    int selectRes = Math.min(selectedSize.width, selectedSize.height);

                    if (selectRes <= resolution)
                        break;
                }
                if (selectedSize == null) {
                    selectedSize = supportedPictureSizes.get(supportedPictureSizes.size() - 1);
                }

                Logger.debug("--------------> setPictureSize w=" + selectedSize.width + " h=" + selectedSize.height);

                Camera.Parameters params = mCamera.getParameters();
                params.setPictureSize(selectedSize.width, selectedSize.height);
                c.setParameters(params);
            }

            Camera.Parameters parameters = mCamera.getParameters();
            // Smooth zoom takes precedence; stepped zoom is used only when smooth zoom is
            // unsupported.
            if (parameters.isSmoothZoomSupported()) {
                mSmoothZoom = true;
                mCamera.setZoomChangeListener(new ZoomChangeListener(this));
            } else if (parameters.isZoomSupported()) {
                mSteppedZoom = true;
            }

            // Re-layout so onLayout scales the surface to the newly chosen preview size.
            requestLayout();
        }
    }

    /**
     * Start the device's camera previewing on a surface in the viewport.
     */
    public final void startPreview() {
        Logger.info();
        if (mCamera != null) {
            try {
                // The display must be set before startPreview. A failure here is only logged, and
                // the preview is still started.
                mCamera.setPreviewDisplay(surfaceHolder);
            } catch (IOException io) {
                Logger.error("IOException caused by setPreviewDisplay()", io);
            }

            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Logger.debug();
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.debug("getChildCount=" + getChildCount());
        if (changed && getChildCount() > 0) {
            final View child = getChildAt(0);
            // ビューのサイズを取得する
            int width = r - l;
            int height = b - t;

            // プレビューサイズ取得
            int previewWidth, previewHeight;
            if (previewSize != null) {
                previewWidth = previewSize.width;
                previewHeight = previewSize.height;
            } else {
                previewHeight = height;
                previewWidth = width;
            }

            Logger.debug("previewWidth=" + previewWidth + ", previewHeight=" + previewHeight);
            // This is the surface width at full view height, keeping the preview aspect. For
            // example, a 640x480 preview in a 720-high view gives 960.
            int scaleChildWidth = previewWidth * height / previewHeight;
            Logger.debug("width=" + width + " scaledChildWidth=" + scaleChildWidth);

            // Centres the surface horizontally. When it is wider than the view, it overhangs
            // both sides equally: a view of 800 and a child of 960 give left -80 and right
            // 880.
            child.layout((width -scaleChildWidth) / 2, 0, (scaleChildWidth + width) / 2, height);
        }
    }

    /**
     * Part of the implementation of the interface: surfaceCreated() performs actions when the surface is first created.
     * The listener is notified and the surface is attached to the camera as its preview display.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Logger.debug();
        surfaceReady = true;
        // The listener is called without a null check, so setOnStateListener must run before the
        // surface is created or destroyed.
        stateListener.onSurfaceStateChanged(true);
        try {
            if (mCamera != null) {
                // The camera may be attached before or after the surface exists; this covers the
                // case where it came first.
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException io) {
            Logger.error("IOException caused by setPreviewDisplay()", io);
        }
    }

     /**
     * Part of the implementation of the interface: surfaceChanged() is called immediately after any structural changes
     * (format or size) has happened. Here, we set the parameters of the camera and start the preview.
     */

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Logger.debug();
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();

            // previewSize comes from setCamera, which must have found a preview size before the
            // surface changes.
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            requestLayout();

            // Choose the supported fps range with the highest maximum.
            List<int[]> listFpsRange = parameters.getSupportedPreviewFpsRange();
            if (listFpsRange == null || listFpsRange.size() <= 0) {
                Logger.error("allocate: no fps range found");
            } else {    // we have range(s) to choose from
                int[] range = listFpsRange.get(0);
                for (int[] n : listFpsRange) {
                    // Using >= keeps the later range on a tie of the maximum. For example,
                    // [15000,30000] followed by [30000,30000] selects the second.
                    if (n[1] >= range[1])
                        range = n;
                }

                int idx = 0;
                for (int[] n : listFpsRange) {
                    Logger.debug("listFpsRange[" + idx + "]" + n[0]);
                    Logger.debug("listFpsRange[" + idx + "]" + n[1]);
                    ++idx;
                }

                int min = range[0];
                int max = range[1];
                Logger.debug("fpsMinMax min=" + min);
                Logger.debug("fpsMinMax max=" + max);

                parameters.setPreviewFpsRange(min, max);
                // Set the parameters for the camera.
                try {
                    // If the camera rejects the parameters, the exception is ignored and the
                    // preview starts with the previous settings.
                    mCamera.setParameters(parameters);
                } catch (RuntimeException e) {
                    // may fail
                }
            }

            // The buffer holds one frame at the preview format's bit depth. For example, 640x480
            // NV21 at 12 bits per pixel is 460800 bytes.
            frameBuffer = new byte[previewSize.width * previewSize.height *
                    ImageFormat.getBitsPerPixel(mCamera.getParameters().getPreviewFormat()) / 8];
            mCamera.addCallbackBuffer(frameBuffer);
            mCamera.setPreviewCallback(this);
            mCamera.startPreview();
        }
    }

    /**
     * Notifies the listener and detaches from the holder when the surface is destroyed.
     */
    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        Logger.debug();
        surfaceReady = false;
        stateListener.onSurfaceStateChanged(false);
        // After this, the holder sends no more surface callbacks to this view.
        holder.removeCallback(this);
    }

    /**
     * Set the capture interval in milliseconds.
     */
    public final void setInterval(int interval) {
        intervalMillis = interval;
    }

    /**
     * Saves a preview frame as a jpeg file once per interval and publishes the number of saved frames. After each block
     * of frames, the elapsed time is published as well.
     */
    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        long timeMillis = System.currentTimeMillis();
        long timeDiff = 0;

        // While not recording, captureNow stays set, so the first frame after startRecording is
        // saved at once regardless of the interval.
        if (!running) {
            imageIndex = 0;
            captureNow = true;
        } else {
            // check if it is time for a capture.
            timeDiff = (System.currentTimeMillis() - lastCaptureTime);
            // Frames arriving within the interval are skipped. With 5000 ms and a 30 fps preview,
            // about one frame in 150 is saved. Spacing is measured between frame arrivals, so it
            // can exceed the interval by up to one frame period.
            if ((timeDiff < intervalMillis) && !captureNow) {
                lastPreviewTime = System.currentTimeMillis();
                return;
            } else {
                captureNow = false;
                lastCaptureTime = System.currentTimeMillis();
            }

            captureThrottle.tick();

            // 画像ファイルに保存
            OutputStream outStream = null;
            try {
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = params.getPreviewSize();

                // For example, index 42 gives EL000042.jpg. Six digits keep files in capture order
                // when sorted by name.
                String fileName = String.format("EL%06d.jpg", imageIndex);
                File file = new File(outputDir + "/" + fileName);
                outStream = new FileOutputStream(file);

                Bitmap bitmap;

                Matrix matrix = new Matrix();
                // Rotation in degrees from the preferences is applied to every saved frame before
                // JPEG compression.
                int cameraRotation = Preferences.getInt(context,"camera_rotation", 0);
                matrix.postRotate(cameraRotation);

                Bitmap bm = YuvImageConverter.decodeYuvToBitmap(data, params.getPreviewFormat(), size.width, size.height);
                bitmap = Bitmap.createBitmap(bm,0,0,bm.getWidth(),bm.getHeight(),matrix,true);

                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                bitmap.recycle();
                outStream.flush();
                outStream.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // 失敗した場合もファイルを閉じる
                try {
                    if (outStream != null) outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            ++imageIndex;	// increase image index

            // notify the listener
            ++framesInBlock;
            stateListener.onFrameCountChanged(imageIndex);

            // Elapsed time is reported in whole seconds: each block of fps frames adds 1000 ms, so
            // the third block reports 3000.
            if (framesInBlock >= Config.getFramesPerSecond()) {
                framesInBlock = 0;
                ++blockCount;

                stateListener.onElapsedChanged(blockCount * 1000);
            }
        }

        lastPreviewTime = System.currentTimeMillis();
    }

    Camera mCamera;
    private int mCameraID = 0;

    private boolean mSmoothZoom = false;

    private boolean mSteppedZoom = false;

    private int mMaxZoom = 0;              // cached maximum zoom index

    /**
     * the index of the zoom
     */
    int zoomIndex = 0;
    /**
     * whether the smooth zoom is idle
     */
    boolean zoomIdle = true;              // used for zoom listener

    private PlaybackState captureThrottle = new PlaybackState();

    private long lastPreviewTime = System.currentTimeMillis();           // time when previous frame preview finished
    private long lastCaptureTime;           // time when previous image capture occurred

    private int framesInBlock = 0;          // number of frames in current block.

    private byte[] frameBuffer;	            // callback buffer for preview frames

    private int intervalMillis;

    private boolean captureNow;
}
