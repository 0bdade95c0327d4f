/*
 * Wraps the legacy android.hardware.Camera API behind the EpayCamera contract. initialize and
 * checkAvailable verify the context, the camera feature and the camera permission, and create a
 * map from camera id to opened Instance. open picks a camera id by facing, reuses an instance that
 * is still open or opens a new one, and reports the outcome through the StateListener.
 * Instance.startPreview sets display orientation, preview size, focus mode, flash and NV21 format,
 * then passes each preview frame with its width, height and sensor orientation to a
 * CaptureListener until stopPreview or close.
 */
package bg.epay.app.hardware.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.SurfaceHolder;

import bg.epay.app.hardware.EpayCamera;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayLog.Head;

import java.util.List;

public final class AndroidCamera extends EpayCamera {

    @Override
    public String getName() {
        return "Android Camera (Old)";
    }

    /**
     * Null means not yet initialized or just reset; getStatus then reports ECONFIG.
     */
    private Status _initRes;
    /**
     * Camera id to Instance; close does not remove entries, so a closed instance stays here until
     * open replaces it or _reset closes the whole map.
     */
    private SparseArray<Instance> _initInstances;
    @Override
    public Status getStatus() {
        return _initRes == null ? Status.ECONFIG : _initRes;
    }


    //=== Initialization
    //==========================================================================================================

    @Override
    public Status checkAvailable() {
        // Checks run in a fixed order (context, camera feature, permission), and each failure
        // returns its own Status.
        Context context = getContext();
        if (context == null) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error init software - no context!");
            return Status.ECONFIG;
        }
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error init hardware - not detected!");
            return Status.EHARDWARE;
        }
        // check the camera permission
        if (!Common.validatePermissions(context, Manifest.permission.CAMERA)) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "camera - error init software - no permissions");
            return Status.ESECURE;
        }
        // The map is created only when every check passes, and an existing map is kept, so the
        // re-check done by open does not drop opened instances.
        if (_initInstances == null) _initInstances = new SparseArray<>();
        return Status.OK;
    }

    @Override
    public Status initialize() {
        // _reset closes every stored instance first, so calling initialize again shuts down all
        // cameras opened so far.
        _reset();
        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - begin init");
        // The failure status is kept in _initRes so getStatus reports it afterwards.
        if ((_initRes = checkAvailable()) != Status.OK)
            return _initRes;
        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - init completed successfully");
        return _initRes = Status.OK;
    }

    private void _reset() {
        if (_initInstances != null) {
            int n = _initInstances.size();
            for (int i = 0; i < n; i++) {
                _initInstances.valueAt(i).close();
            }
        }
        _initInstances = null;
        _initRes = null;
    }

    @Override
    public void open(Type type, StateListener listener) {
        // just in case - can be called without prior initialization
        if (_initRes == null) _initRes = initialize();
        else _initRes = checkAvailable();
        if (_initRes != Status.OK) {
            // Errors before any camera is chosen are reported with a null instance and code 0.
            listener.onError(null, 0, null);
            return;
        }

        // find a camera according to the requested type
        int cameraId = -1;
        // Any type other than FRONT or BACK falls to _findCameraIdAny, which picks id 0.
        switch (type) {
            case FRONT:
                cameraId = _findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
                break;
            case BACK:
                cameraId = _findCameraIdByFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
                break;
            default:
                cameraId = _findCameraIdAny();
                break;
        }

        // not found
        if (cameraId < 0) {
            listener.onError(null, 0, null);
            return;
        }

        // already opened
        Instance previous = _initInstances.get(cameraId);
        // A camera id whose stored instance is still open is handed back as is; the new listener
        // is not stored on it.
        if (previous != null && previous.isOpen()) {
            EpayLog.warning(Head.SYS_SERVICE, "camera - opening an already open camera - return the existing one [%s] %s", type, previous);
            listener.onOpen(previous);
            return;
        }
        // open it
        Instance instance = new Instance();
        // Id and listener are set before Camera.open so the error callback receives an instance
        // that carries them.
        instance.mCameraId = cameraId;
        instance.mStateListener = listener;
        try {
            // If Camera.open throws, mIsOpen stays false and the instance is not stored in the
            // map.
            instance.mCamera = Camera.open(cameraId);
            instance.mIsOpen = true;
            _initInstances.put(cameraId, instance);
            EpayLog.debug(Head.SYS_SERVICE, "camera - opening new camera instance [%s] %s", type, instance);
            listener.onOpen(instance);
        } catch (Exception ex) {
            EpayLog.error(Head.SYS_SERVICE, "camera - error when opening camera instance %s [%s] %s", ex, type, instance);
            listener.onError(instance, 0, null);
        }
    }

    /**
     * Scores a focus mode for QR scanning: continuous-picture 3, continuous-video 2, EDOF 1, auto
     * 0; macro, infinity, fixed, unknown or null give -1. The caller keeps the highest score, so
     * for [auto, continuous-picture] it picks continuous-picture.
     */
    private static int _getCameraFocusPriorityQR(String focusMode) {
        if (focusMode == null) return -1;
        int priority = -1;

        switch (focusMode) {
            case Camera.Parameters.FOCUS_MODE_EDOF:
                priority = 0;
                break;
            case Camera.Parameters.FOCUS_MODE_AUTO:
                priority = 3;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO:
                priority = 1;
                break;
            case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
                priority = 2;
                break;
            case Camera.Parameters.FOCUS_MODE_MACRO:
                priority = 5;
                break;
            case Camera.Parameters.FOCUS_MODE_INFINITY:
                priority = 4;
                break;
            case Camera.Parameters.FOCUS_MODE_FIXED:
                priority = 6;
                break;
        }

        // Remaps the intermediate number to the final score; intermediate values 4, 5, 6 and -1
        // all become -1.
        switch (priority) {
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 3;
            case 3:
                return 0;
            default:
                return -1;
        }
    }

    /**
     * Degrees for setDisplayOrientation. Back camera: sensor 90, activity 0 gives 90; activity 90
     * gives 0. Front camera mirrors: sensor 270, activity 90 gives (360 - 0) % 360 = 0, where the
     * outer modulo turns 360 into 0.
     */
    private static int _fixCameraRotation(int activityRotation, int cameraOrientation, int facing) {
        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - ((activityRotation + cameraOrientation) % 360)) % 360;
        }
        return (cameraOrientation - activityRotation + 360) % 360;
    }

    /**
     * Returns the first id with the requested facing; one CameraInfo is reused for each query.
     */
    private static int _findCameraIdByFacing(int facing) {
        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1; // no camera with this facing found
    }

    private static int _findCameraIdAny() {
        // Camera ids run from 0 to count minus one, so id 0 exists whenever any camera does.
        if (Camera.getNumberOfCameras() > 0) return 0;
        return -1;
    }



    @SuppressWarnings("deprecation")
    public static final class Instance implements EpayCamera.Instance {

        /**
         * Set only after Camera.open succeeds and cleared by close.
         */
        private boolean mIsOpen;
        private int mCameraId;
        private Camera mCamera;
        /**
         * Non-null exactly while a preview runs; isPreviewing relies on this.
         */
        private CaptureListener mPreviewListener;
        private StateListener mStateListener;


        @Override
        public int getOrientation() {
            // Reads the sensor orientation in degrees from the static camera info on each call.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);
            return cameraInfo.orientation;
        }

        @Override
        public void close() {
            if (!isOpen()) {
                EpayLog.warning(Head.SYS_SERVICE, "camera - close on already closed instance! %s", this);
                return;
            }
            try {
                // Preview is stopped before release so the frame callback is removed and the
                // preview listener gets onFinish.
                if (mPreviewListener != null) stopPreview();
                mCamera.release();
                EpayLog.debug(Head.SYS_SERVICE, "camera - closing instance %s", this);
            } catch (Exception ex) {
                EpayLog.error(Head.SYS_SERVICE, "camera - error closing instance %s", this);
            }
            // onClose fires and mIsOpen is cleared even when release threw.
            mStateListener.onClose(this);
            mIsOpen = false;
        }

        @Override
        public boolean isOpen() {
            return mIsOpen;
        }

        /**
         * Width, height and sensor orientation of the chosen preview size, read by the frame
         * callback; set by _optimizeForPreview and cleared by stopPreview.
         */
        private int[] _PreviewWHR;
        @Override
        public synchronized void startPreview(Activity activity, SurfaceHolder previewSurface, CaptureListener listener) {
            // A second start stops the running preview first, which sends onFinish to the previous
            // listener.
            if (isPreviewing()) {
                EpayLog.error(Head.SYS_SERVICE, "camera - attempt to start preview while previewing! %s", this);
                stopPreview();
            }
            // Parameters are applied before the surface is attached and the preview starts.
            _optimizeForPreview(activity, previewSurface);
            try {
                mCamera.setPreviewDisplay(previewSurface);
                mCamera.startPreview();
                EpayLog.debug(Head.SYS_SERVICE, "camera - start preview with instance %s", this);
            } catch (Exception ex) {
                EpayLog.error(Head.SYS_SERVICE, "camera - error starting preview over surface %s %s", ex, this);
                // On failure the listener still gets onStart, onFail and onFinish in that order,
                // while mPreviewListener stays null so the instance is not previewing.
                listener.onStart(this);
                listener.onFail(this, 0, null);
                listener.onFinish(this);
                return;
            }
            // Must be assigned before the callback is built, since the callback captures
            // mPreviewListener when it is constructed.
            mPreviewListener = listener;
            listener.onStart(this);
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                // Captured at construction; frames arriving from a callback of an earlier start
                // are dropped when it no longer matches the current listener.
                CaptureListener capturedListener = mPreviewListener;
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // in case this callback is from previous start/endPreview
                    if (capturedListener != mPreviewListener) {
                        EpayLog.warning(Head.SYS_SERVICE, "camera - on preview listener differs - stop %s", Instance.this);
                        return;
                    }
                    // pass the frame to capturedListener
                    capturedListener.onSuccess(Instance.this, data, _PreviewWHR[0], _PreviewWHR[1], _PreviewWHR[2]);
                }
            });
        }

        private void _optimizeForPreview(Activity activity, SurfaceHolder previewSurface) {
            // Find the camera info
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            Camera.getCameraInfo(mCameraId, cameraInfo);

            // Fix display orientation
            int activityRotation = EpayCamera.getActivityCameraRotation(activity);
            int rotation = AndroidCamera._fixCameraRotation(activityRotation, cameraInfo.orientation, cameraInfo.facing);
            mCamera.setDisplayOrientation(rotation);

            boolean usePortraitPreviewSize;
            Camera.Parameters parameters = mCamera.getParameters();
            Rect previewSurfaceRect = previewSurface.getSurfaceFrame();
            int previewW = previewSurfaceRect.width();
            int previewH = previewSurfaceRect.height();
            // False when exactly one of activity rotation and sensor orientation is a multiple of
            // 180; then width and height swap. Example: activity 0, sensor 90 turns a 1080x1920
            // surface into 1920x1080, matching the sensor's landscape sizes.
            usePortraitPreviewSize = ((activityRotation % 180 == 0) == (cameraInfo.orientation % 180 == 0));
            if (!usePortraitPreviewSize) {
                previewW = previewSurfaceRect.height();
                previewH = previewSurfaceRect.width();
            }

            Camera.Size cameraSizeToPreview = null;
            List<Camera.Size> cameraSupportedPreviews = parameters.getSupportedPreviewSizes();
            if (cameraSupportedPreviews != null) {
                float surfaceRatio = (float) previewW / previewH;
                // Starting at 0 means sizes scoring 0 or less are never chosen; on equal scores
                // the first listed size is kept.
                int optimalValue = 0;
                for (Camera.Size size : cameraSupportedPreviews) {
                    if (size == null) continue;
                    float ratio = (float) size.width / size.height;
                    int sizeValue = EpayCamera.getPreviewSizeScore(previewW, previewH, surfaceRatio, size.width, size.height, ratio);
                    EpayLog.debug(Head.SYS_SERVICE, "camera - supported preview [%d,%d] %d %s", size.width, size.height, sizeValue, this);
                    if (sizeValue > optimalValue) {
                        optimalValue = sizeValue;
                        cameraSizeToPreview = size;
                    }
                }
            }
            if (cameraSizeToPreview == null) {
                EpayLog.warning(Head.SYS_SERVICE, "camera - no supported preview found? use default [%d, %d] %s", previewW, previewH, this);
                // Without a positive-scoring size, the surface dimensions (after any swap) are
                // used as the preview size.
                cameraSizeToPreview = mCamera.new Size(previewW, previewH);
            } else {
                EpayLog.debug(Head.SYS_SERVICE, "camera - got closest camera preview [%d,%d] to [%d,%d] %s", cameraSizeToPreview.width, cameraSizeToPreview.height, previewW, previewH, this);
            }
            parameters.setPreviewSize(cameraSizeToPreview.width, cameraSizeToPreview.height);
            _PreviewWHR = new int[]{cameraSizeToPreview.width, cameraSizeToPreview.height, cameraInfo.orientation};

            String cameraSupportedFocus = null;
            int bestPriority = -1;
            // Strictly greater keeps the first mode among equals; if all score -1 no focus mode is
            // set and the camera keeps its current one.
            for (String focusMode : parameters.getSupportedFocusModes()) {
                if (focusMode == null) continue;
                EpayLog.debug(Head.SYS_SERVICE, "camera - supported focus mode [%s] %s", focusMode, this);
                int priority = _getCameraFocusPriorityQR(focusMode);
                if (priority > bestPriority) {
                    cameraSupportedFocus = focusMode;
                    bestPriority = priority;
                }
            }
            if (cameraSupportedFocus != null) {
                EpayLog.debug(Head.SYS_SERVICE, "camera - got best focus mode [%s] %s", cameraSupportedFocus, this);
                parameters.setFocusMode(cameraSupportedFocus);

            }
            // Flash is forced off and frames are delivered as NV21; all changes take effect in the
            // single setParameters call below.
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
        }

        @Override
        public synchronized void stopPreview() {
            if (!isPreviewing()) {
                EpayLog.warning(Head.SYS_SERVICE, "camera - stop preview on already stopped preview! %s", this);
                return;
            }
            try {
                // The callback is removed before stopping so no more frames reach the listener.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
                EpayLog.debug(Head.SYS_SERVICE, "camera - stop preview with instance %s", this);
            } catch (Exception ex) {
                EpayLog.error(Head.SYS_SERVICE, "camera - error stopping preview with instance %s %s", ex, this);
                // On an exception the listener is kept, so isPreviewing still returns true and
                // onFinish is not sent.
                return;
            }
            mPreviewListener.onFinish(this);
            mPreviewListener = null;
            _PreviewWHR = null;
        }

        @Override
        public boolean isPreviewing() {
            return mPreviewListener != null;
        }

        @Override
        public void autoFocus() {
            // The focus result is only logged; no focus state is stored or passed on.
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    EpayLog.debug(Head.SYS_SERVICE, "camera - auto-focus is [%s] %s", success, Instance.this);
                }
            });
        }
    }
}
