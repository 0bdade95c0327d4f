/*
 * Drives Android Camera2 devices for a live preview that both shows on a display surface and hands
 * luminance frames to a listener. The outer class checks the context, the camera feature, the
 * permission and the camera manager. It keeps one Instance per camera id in a map and opens the
 * first camera whose lens facing matches the request, reporting the outcome later through the
 * StateListener. An Instance must be open before startPreview, which builds a preview request,
 * chooses rotation, sizes and focus mode, and attaches an ImageReader and the display surface;
 * once the session is configured, a repeating request runs whose results can re-trigger autofocus.
 * Preview callbacks compare the listener they captured with the current one, so callbacks from a
 * stopped or restarted preview are dropped; stopPreview and close tear down the session, reader
 * and device.
 */
package bg.epay.app.hardware.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;

import bg.epay.app.hardware.EpayCamera;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;

import java.nio.ByteBuffer;
import java.util.List;

public final class AndroidCamera2 extends EpayCamera {

    @Override
    public String getName() { return "Android Camera2"; }

    /**
     * Reports the result of the last initialize or open check; a null result means nothing has
     * been checked since the last reset, which is reported as ECONFIG.
     */
    @Override
    public Status getStatus() {
        Status res = _initRes;
        if (res == null) {
            res = Status.ECONFIG;
        }
        return res;
    }

    /**
     * Runs the checks in a fixed order and returns the first failure: context, camera feature,
     * CAMERA permission, then camera manager. Besides checking, it caches the camera manager and
     * creates the instance map on first success, and open relies on both once this has returned
     * OK.
     */
    @Override
    public Status checkAvailable() {
        Context cont = getContext();
        if (cont == null) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error init software - no context!");
            return Status.ECONFIG;
        }
        if (!cont.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA_ANY)) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error init hardware - not detected!");
            return Status.EHARDWARE;
        }
        if (!Common.validatePermissions(cont, Manifest.permission.CAMERA)) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "camera - error init software - no permissions");
            return Status.ESECURE;
        }
        // The manager is fetched once and kept across later checks; _reset does not clear it.
        if (mCameraManager == null) {
            mCameraManager = (CameraManager)cont.getSystemService(Context.CAMERA_SERVICE);
            if (mCameraManager == null) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "camera - error init software - no camera manager");
                return Status.EHARDWARE;
            }
        }
        if (_initInstances == null) {
            // support multiple cameras into single instance
            _initInstances = new java.util.HashMap<>();
        }
        return Status.OK;
    }

    /**
     * Closes and forgets every camera instance before re-checking, so calling this while a camera
     * is open ends that camera and its preview; the stored result is what getStatus and open read
     * later.
     */
    @Override
    public Status initialize() {
        _reset();
        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - begin init");
        if ((_initRes = checkAvailable()) != Status.OK) {
            return _initRes;
        }
        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - init completed successfully");
        _initRes = Status.OK;
        return _initRes;
    }

    /**
     * Calls close on every stored instance, including ones already closed, which only log a
     * warning; afterwards getStatus reports ECONFIG until the next check.
     */
    private void _reset() {
        // camera close
        if (_initInstances != null) {
            for (java.util.Map.Entry<String, Instance> ins : _initInstances.entrySet()) {
                ins.getValue().close();
            }
        }
        _initInstances = null;
        _initRes = null;
    }

    //---------------------------------------------------------------------------------------------
    // OPENING INSTANCES

    private CameraManager mCameraManager;

    /**
     * Camera instances keyed by camera id; created by checkAvailable and discarded by _reset, so
     * it is null until a check succeeds.
     */
    private java.util.Map<String, Instance> _initInstances;

    private Status _initRes;

    /**
     * The result arrives through the listener, never a return value: setup or lookup failures call
     * onError with a null instance and code 0, a camera that is already open is handed back
     * through onOpen at once, and a new camera reports onOpen, onClose or onError later from the
     * device callbacks.
     */
    @Override
    public void open(final Type type, final StateListener listener) {
        // check for errors from past
        if (_initRes == null) {
            // The first call runs the full initialize; later calls only repeat the availability
            // checks, so a permission revoked since startup is still caught without closing open
            // cameras.
            _initRes = initialize();
        } else {
            _initRes = checkAvailable();
        }
        if (_initRes != Status.OK) {
            listener.onError(null, 0, null);
            return;
        }
        // find appropriate camera - front/back
        Integer reqType = null;
        // Types other than FRONT and BACK leave reqType null, which selects the first camera id
        // listed by the manager.
        switch (type) {
            // if at least two front cameras exist, the first one found is selected
            case FRONT:
                reqType = CameraCharacteristics.LENS_FACING_FRONT; // 0
                break;
            // if at least two back cameras exist, the first one found is selected
            case BACK:
                reqType = CameraCharacteristics.LENS_FACING_BACK; // 1
                break;
        }
        String finalCameraId = null;
        CameraCharacteristics finalCameraChars = null;
        try {
            // Cameras are tried in the manager's id order; a camera whose characteristics cannot
            // be read is logged and skipped instead of ending the search.
            for (String cid : mCameraManager.getCameraIdList()) {
                try {
                    CameraCharacteristics cchars = mCameraManager.getCameraCharacteristics(cid);
                    if (reqType == null) {
                        // no facing requested - take the first camera
                        finalCameraId = cid;
                        finalCameraChars = cchars;
                        break;
                    } else {
                        // A camera that reports no facing never matches a FRONT or BACK request.
                        Integer csel = cchars.get(CameraCharacteristics.LENS_FACING);
                        if (csel != null && csel.equals(reqType)) {
                            finalCameraId = cid;
                            finalCameraChars = cchars;
                            break;
                        }
                    }
                } catch (final CameraAccessException e) { // continue in search
                    EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - cannot extract camera characteristics %s %s", cid, e);
                }
            }
        } catch (final CameraAccessException e) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error on find appropriate camera %s", e);
        }
        // No matching camera, or a failure while listing ids, ends here with onError.
        if (finalCameraId == null) {
            listener.onError(null, 0, null);
            return;
        }

        // Only one instance per camera id is kept; an instance that exists but is not open,
        // whether closed or still waiting for onOpened, is replaced by a new one below.
        Instance instance = _initInstances.get(finalCameraId);
        if (instance != null && instance.isOpen()) {
            EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - opening an already open camera - return the existing one [%s] %s", type, instance);
            listener.onOpen(instance);
            return;
        }
        // The new instance has no device and is not open until onOpened fills mCamera and sets
        // mIsOpen, so isOpen stays false while the open request is pending.
        instance = new Instance();
        final Instance newInstance = instance;
        newInstance.mCameraId = finalCameraId;
        newInstance.mCameraChars = finalCameraChars;
        newInstance.mCamera = null;
        newInstance.mIsOpen = false;
        try {
            mCameraManager.openCamera(finalCameraId, new CameraDevice.StateCallback() {

                // These fields bind the callback to this instance and this listener, so each open
                // request reports to its own caller.
                Instance _camIns = newInstance;

                StateListener _camLis = listener;

                @Override
                public void onOpened(CameraDevice camera) {
                    _camIns.mCamera = camera;
                    _camIns.mIsOpen = true;
                    _camLis.onOpen(_camIns);
                }

                // On disconnect an open instance is closed through Instance.close, which also
                // stops any preview; a device that never finished opening is closed directly. The
                // listener hears of it only through onClosed.
                @Override
                public void onDisconnected(CameraDevice camera) {
                    if (_camIns.isOpen()) {
                        _camIns.close();
                    } else {
                        camera.close();
                    }
                }

                @Override
                public void onClosed(CameraDevice camera) {
                    _camLis.onClose(_camIns);
                }

                // Errors close the device the same way as a disconnect, then pass the Camera2
                // error code to the listener together with the instance.
                @Override
                public void onError(CameraDevice camera, int error) {
                    EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - onError %s %s", error, _camIns);
                    if (_camIns.isOpen()) {
                        _camIns.close();
                    } else {
                        camera.close();
                    }
                    _camLis.onError(_camIns, error, null);
                }

            },null); // null handler - callbacks go to the calling thread's looper
            // The instance is stored as soon as openCamera accepts the request, before onOpened
            // has run.
            _initInstances.put(finalCameraId, newInstance);
            EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - opening new camera instance [%s] %s", type, newInstance);
        } catch (final Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error while opening camera instance %s [%s] %s", e, type, newInstance);
            listener.onError(newInstance, 0, null);
        }
    }

    /**
     * One camera device plus its preview state: the device fields are filled by the open callbacks
     * in AndroidCamera2.open, and the preview fields are set by startPreview and its helpers and
     * cleared by stopPreview.
     */
    public static final class Instance implements EpayCamera.Instance {

        //-----------------------------------------------------------------------------------------
        // INIT INSTANCE

        private String mCameraId;
        private CameraCharacteristics mCameraChars;
        private CameraDevice mCamera;
        private boolean mIsOpen;

        @Override
        public boolean isOpen() {
            return mIsOpen;
        }

        /**
         * Returns the sensor mounting angle in degrees from the characteristics, or 0 when the
         * camera does not report one.
         */
        @Override
        public int getOrientation() {
            Integer orint = mCameraChars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (orint == null) {
                return 0;
            }
            return orint;
        }

        /**
         * Stops the preview first when a session exists, then closes the device; mIsOpen is
         * cleared even if closing throws, so a second close only logs a warning.
         */
        @Override
        public void close() {
            if (!mIsOpen) {
                EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - close on already closed instance! %s", this);
                return;
            }
            try {
                if (_PreviewSession != null) {
                    stopPreview();
                }
                mCamera.close();
                EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - closing instance %s", this);
            } catch (final Exception e) {
                EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error closing instance %s %s", e, this);
            }
            mIsOpen = false;
        }

        //-----------------------------------------------------------------------------------------
        // PERFORM ACTIONS :: PREVIEW SESSIONS

        private int[] _PreviewWHR;

        /**
         * Shared request builder: the repeating preview request and each autofocus capture are
         * built from it, so a setting changed here affects every later build.
         */
        private CaptureRequest.Builder _PreviewBuilder;

        /**
         * Non-null while a preview is running or starting; isPreviewing, autoFocus and every
         * preview callback test it.
         */
        private CaptureListener mPreviewListener;
        private ImageReader _PreviewSurface;
        private List<Surface> _PreviewTargets;
        private CameraCaptureSession _PreviewSession;

        @Override
        public boolean isPreviewing() {
            return (mPreviewListener != null);
        }

        /**
         * Starting while already previewing first stops the old preview, so its listener gets
         * onFinish before the new one starts. The call returns before any frame flows: onStart
         * comes from onConfigured, frames from the image reader, and failures through onFail.
         */
        @Override
        public synchronized void startPreview(Activity context, final SurfaceHolder surface, final CaptureListener listener) {
            if (isPreviewing()) {
                EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - attempt to start preview while previewing! %s", this);
                stopPreview();
            }
            // ok, start request
            try {
                // create builder from the preview template
                _PreviewBuilder = mCamera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                // save listener first
                mPreviewListener = listener;
                // fix camera
                _optimizeForPreview(context, surface);
                // reader
                _createImageReaderPreview(context, surface);
                // render preview into this stream and media reader
                _PreviewTargets = new java.util.ArrayList<>();
                // The listener is stored before the helpers run because the image reader callback
                // captures mPreviewListener when it is created, and _optimizeForPreview must
                // precede _createImageReaderPreview because the latter reads the sensor angle
                // stored in _PreviewWHR. Both surfaces go into the session and into the request,
                // so each frame reaches the reader and the display.
                _PreviewTargets.add(_PreviewSurface.getSurface()); // This is the image reader for onPreviewFrame
                _PreviewTargets.add(surface.getSurface()); // display surface
                for (final Surface surf : _PreviewTargets) {
                    _PreviewBuilder.addTarget(surf);
                }
                // create session, this is a long term shot
                mCamera.createCaptureSession(_PreviewTargets, new CameraCaptureSession.StateCallback() {

                    // If stopPreview or another startPreview has replaced mPreviewListener by the
                    // time the session reports, this callback does nothing.
                    CaptureListener _lis = mPreviewListener; // quick sync

                    @Override
                    public void onConfigured(CameraCaptureSession session) {
                        if (_lis != mPreviewListener) {
                            EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - on configure listener differs - stop %s", Instance.this);
                            return; // listener changed?
                        }
                        // The session is stored only after configuration; until then
                        // _PreviewSession is null, so stopPreview skips it and an autoFocus
                        // capture throws and is logged.
                        _PreviewSession = session;
                        _lis.onStart(Instance.this); // at this point still no preview content
                        _startPreview_continue();
                    }

                    @Override
                    public void onConfigureFailed(CameraCaptureSession session) {
                        if (_lis != mPreviewListener) {
                            EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - on configure listener differs - stop %s", Instance.this);
                            return; // listener changed?
                        }
                        // Failure is reported before stopPreview, so the listener sees onFail and
                        // then onFinish.
                        _lis.onFail(Instance.this, 0, null);
                        stopPreview();
                    }

                }, null); // null handler - calling thread's looper
            } catch (final Exception e) {
                // Any failure while building the request or session lands here, for example
                // calling this on an instance that has no device yet.
                EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error starting preview %s %s", e, this);
                if (_PreviewSurface != null) {
                    _PreviewSurface.close();
                    _PreviewSurface = null;
                }
                // clear at start
                mPreviewListener = null; // 1. normal sequence start, fail, end is not possible
                listener.onStart(this); // 2. just do these calls to ensure caller has picked up
                listener.onFail(this, 0, null);
                listener.onFinish(this);
            }
        }

        /**
         * Runs from onConfigured once the session exists; the repeating request keeps frames
         * flowing to both targets until stopPreview aborts it. An error here reports onFail and
         * then stops the preview.
         */
        private void _startPreview_continue() {
            // just start request, this is long-time request
            try {
                _PreviewSession.setRepeatingRequest(_PreviewBuilder.build(), new CameraCaptureSession.CaptureCallback() {

                    // Last autofocus state seen; -1 matches no state, so the first reported state
                    // is always handled.
                    int _lastAfState = -1;

                    // Acts only when the result reports AF mode AUTO, the mode chosen on legacy
                    // hardware or when no better mode is listed. Each state is handled once per
                    // change: INACTIVE or NOT_FOCUSED_LOCKED sends a new autoFocus trigger, so
                    // focusing is retried until FOCUSED_LOCKED is reported.
                    @Override
                    public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                        Integer afm = result.get(CaptureResult.CONTROL_AF_MODE);
                        if (afm == null || afm != CameraMetadata.CONTROL_AF_MODE_AUTO) {
                            return;
                        }
                        Integer afs = result.get(CaptureResult.CONTROL_AF_STATE);
                        if (afs == null || afs == _lastAfState) {
                            return;
                        }
                        switch (afs) {
                            case CameraCharacteristics.CONTROL_AF_STATE_INACTIVE: // 0
                                autoFocus(); // activate
                                break;
                            case CameraCharacteristics.CONTROL_AF_STATE_FOCUSED_LOCKED: // 4
                                EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - auto focus ok? %s", Instance.this);
                                break;
                            case CameraCharacteristics.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED: // 5
                                autoFocus(); // activate
                                break;
                        }
                        // Stored after the switch, so a repeated state in later results is ignored
                        // until it changes.
                        _lastAfState = afs;
                    }

                }, null); // null handler - calling thread's looper
            } catch (final Exception e) {
                EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - error configuring preview %s %s", e, this);
                mPreviewListener.onFail(this, 0, null);
                stopPreview();
            }
        }

        /**
         * Fills the preview builder with JPEG orientation, thumbnail size, focus mode and flash
         * off, and seeds _PreviewWHR for _createImageReaderPreview.
         */
        private void _optimizeForPreview(Activity context, SurfaceHolder surf) {
            // check camera rotation and stuff related
            Integer sensorOrientation = mCameraChars.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer lensFacing = mCameraChars.get(CameraCharacteristics.LENS_FACING);
            // Missing characteristics default to sensor angle 0 and back-facing.
            if (sensorOrientation == null) {
                sensorOrientation = 0;
            }
            if (lensFacing == null) {
                lensFacing = 1; // default to back-facing
            }
            // ok, extract rotation
            int currentRotation = getActivityCameraRotation(context);
            // JPEG orientation comes from the display's current rotation, while the size swap
            // below uses getActivityCameraRotation.
            int jpegRotation = _fixCameraRotation(context.getWindowManager().getDefaultDisplay().getRotation(), sensorOrientation, lensFacing);
            _PreviewBuilder.set(CaptureRequest.JPEG_ORIENTATION, jpegRotation);
            // if display rotation is landscape, the sensor orientation may be 0 (landscape) or 180 (rotated)
            boolean inIsLand = ((currentRotation % 180) == 0); // device rotation, not the stream
            boolean inIsRot = ((sensorOrientation % 180) == 0); // the sensor rotation, separate from the 'surface frame' variables
            // now rotate surface when this is required
            Rect surfaceFrame = surf.getSurfaceFrame();
            int reqWidth = surfaceFrame.width();
            int reqHeight = surfaceFrame.height();
            // Width and height swap when the rotation test and the sensor test disagree. Example:
            // a 1080x1920 surface, a rotation value of 0 and a sensor angle of 90 give inIsLand
            // true and inIsRot false, so the request becomes 1920x1080.
            if (inIsLand != inIsRot) {
                int temp = reqWidth;
                reqWidth = reqHeight;
                reqHeight = temp;
            }
            Size thumbSize = _getClosestSize(mCameraChars.get(CameraCharacteristics.JPEG_AVAILABLE_THUMBNAIL_SIZES), reqWidth, reqHeight);
            // With no listed thumbnail sizes, or none scoring above zero, the surface size is used
            // as it is.
            if (thumbSize == null) {
                EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - no supported preview found? use default [%d, %d] %s", reqWidth, reqHeight, this);
                thumbSize = new Size(reqWidth, reqHeight);
            } else {
                EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - got closest camera preview [%d,%d] to [%d,%d] %s", thumbSize.getWidth(), thumbSize.getHeight(), reqWidth, reqHeight, this);
            }
            _PreviewBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, thumbSize);

            // set final preview sizes
            _PreviewWHR = new int[3];
            // _PreviewWHR holds width, height and sensor angle; the size here is a first guess
            // that _createImageReaderPreview may replace, while index 2 is passed to every
            // onSuccess call.
            _PreviewWHR[0] = thumbSize.getWidth();
            _PreviewWHR[1] = thumbSize.getHeight();
            _PreviewWHR[2] = sensorOrientation;

            // set best available autofocus
            int priFocus = CaptureRequest.CONTROL_AF_MODE_AUTO;
            // pick a focus mode only for non-legacy hardware
            final Integer hw = mCameraChars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
            // On legacy or unreported hardware level the mode stays AUTO without reading the list.
            // Otherwise the highest-ranked listed mode wins: for OFF, AUTO and CONTINUOUS_PICTURE,
            // AUTO scores 0 and beats the starting -1, then CONTINUOUS_PICTURE scores 3 and
            // replaces it, while OFF scores -1 and is never picked.
            if (hw != null && hw != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                int[] fm = mCameraChars.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                priFocus = -1;
                if (fm != null) {
                    int priFocusQ = -1; // quality
                    for (int fmi : fm) {
                        EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - supported focus mode [%s] %s", fmi, this);
                        int por = _getCameraFocusPriorityQR(fmi);
                        if (por > priFocusQ) {
                            priFocus = fmi;
                            priFocusQ = por;
                        }
                    }
                }
                // A missing list, or one holding only unusable modes, falls back to AUTO.
                if (priFocus < 0) {
                    priFocus = CaptureRequest.CONTROL_AF_MODE_AUTO;
                }
                EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - got best focus mode [%s] %s", priFocus, this);
            } else {
                EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - hardware support reports missing or legacy %s", this);
            }
            // apply selected focus mode
            _PreviewBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    priFocus
            );
            // set flash OFF
            _PreviewBuilder.set(CaptureRequest.FLASH_MODE, CameraCharacteristics.FLASH_MODE_OFF);
        }

        /**
         * Converts the display rotation constant to degrees and combines it with the sensor angle;
         * front cameras add the two and negate, back cameras subtract. Example: back camera,
         * sensor 90, ROTATION_90 gives (90 - 90 + 360) % 360 = 0; front camera, sensor 270,
         * ROTATION_0 gives (360 - 270) % 360 = 90. An unknown rotation value counts as 0.
         */
        private static int _fixCameraRotation(int deviceRot, int sensorOrien, int lensFacing) {
            int rot = 0;
            switch (deviceRot) {
                case Surface.ROTATION_0: rot = 0; break; // natural orientation
                case Surface.ROTATION_90: rot = 90; break;
                case Surface.ROTATION_180: rot = 180; break; // upside-down
                case Surface.ROTATION_270: rot = 270; break;
            }
            int sens = sensorOrien;
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
                // compensate the mirror
                rot = (360 - (rot + sens) % 360) % 360;
            } else {
                rot = (sens - rot + 360) % 360;
            }
            return rot;
        }

        /**
         * Picks the reader size from the YUV_420_888 output sizes, using the same width and height
         * swap as _optimizeForPreview, and overwrites the width and height in _PreviewWHR; when
         * the map is missing or no size scores above zero, the thumbnail size already stored there
         * is kept.
         */
        private void _createImageReaderPreview(Activity context, SurfaceHolder surf) {
            // select the closest YUV_420_888 output size
            StreamConfigurationMap smap = mCameraChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP); // requires API level 21
            // get needed width,height basing on used Activity + display stream
            if (smap != null) {
                Rect surfaceFrame = surf.getSurfaceFrame();
                int reqWidth = surfaceFrame.width();
                int reqHeight = surfaceFrame.height();
                boolean inIsLand = ((getActivityCameraRotation(context) % 180) == 0); // device rotation, not the stream
                boolean inIsRot = ((_PreviewWHR[2] % 180) == 0); // the sensor rotation
                if (inIsLand != inIsRot) {
                    int temp = reqWidth;
                    reqWidth = reqHeight;
                    reqHeight = temp;
                }
                Size thumbSize = _getClosestSize(smap.getOutputSizes(ImageFormat.YUV_420_888), reqWidth, reqHeight);
                if (thumbSize == null) {
                    EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - no supported output found? use preview [%d, %d] %s", reqWidth, reqHeight, this);
                } else {
                    EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - got closest camera output [%d,%d] to [%d,%d] %s", thumbSize.getWidth(), thumbSize.getHeight(), reqWidth, reqHeight, this);
                    _PreviewWHR[0] = thumbSize.getWidth();
                    _PreviewWHR[1] = thumbSize.getHeight();
                }
            }
            // prepare width, height, format for surface creation
            _PreviewSurface = ImageReader.newInstance(_PreviewWHR[0], _PreviewWHR[1], ImageFormat.YUV_420_888, 1);
            // register listener for the image reader
            _PreviewSurface.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {

                // The reader holds at most one image, so each frame must be closed before the next
                // can be acquired; this captured listener lets callbacks from an older preview be
                // ignored.
                CaptureListener _lis = mPreviewListener; // quick sync

                @Override
                public void onImageAvailable(ImageReader reader) {
                    if (_lis != mPreviewListener) {
                        EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - on preview listener differs - stop %s", Instance.this);
                        return; // listener changed?
                    }
                    // get raw data now from planes
                    final Image image = reader.acquireLatestImage();
                    if (image == null) {
                        EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - error null image on available %s", Instance.this);
                        return;
                    }
                    // Only plane 0, the Y (luminance) plane of YUV_420_888, is passed on; the
                    // chroma planes are dropped.
                    Image.Plane[] planes = image.getPlanes();
                    if (planes == null || planes.length == 0) {
                        image.close();
                        EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - error image planes null or empty %s", Instance.this);
                        return;
                    }
                    // ok, we use only data from first plane
                    ByteBuffer buffer = planes[0].getBuffer();
                    byte[] data = null;
                    // A heap buffer hands out its whole backing array without copying; a direct
                    // buffer is copied up to its limit so the bytes stay valid after image.close
                    // below.
                    if (buffer.hasArray()) {
                        data = buffer.array(); // api level 21
                    } else {
                        final int len = buffer.limit();
                        data = new byte[len];
                        buffer.get(data, 0, len);
                    }
                    final int imgWidth = image.getWidth();
                    final int imgHeight = image.getHeight();
                    // The image is closed before calling the listener so the single-slot reader
                    // can take the next frame; width and height are read beforehand for onSuccess.
                    image.close();
                    _lis.onSuccess(Instance.this, data, imgWidth, imgHeight, _PreviewWHR[2]);
                }

            }, null); // null handler - calling thread's looper
        }

        /**
         * Tears down in order: abort and close the session if configured, close the reader, drop
         * the targets, then call onFinish and clear the listener. The reader and targets exist
         * whenever the listener is set after startPreview returns, because its failure path clears
         * the listener when setup does not finish.
         */
        @Override
        public synchronized void stopPreview() {
            if (!isPreviewing()) {
                EpayLog.warning(EpayLog.Head.SYS_SERVICE, "camera - stop preview on already stopped preview! %s", this);
                return;
            }
            if (_PreviewSession != null) {
                try {
                    // abortCaptures stops the repeating request; if it fails, the error is logged
                    // and the session is closed anyway.
                    _PreviewSession.abortCaptures();
                } catch (final Exception e) {
                    EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - cannot abort captures - skip! %s %s", e, this);
                }
                _PreviewSession.close();
                _PreviewSession = null;
            }
            _PreviewSurface.close();
            _PreviewSurface = null;
            _PreviewTargets.clear();
            _PreviewTargets = null;
            // notify the listener last, then drop it
            mPreviewListener.onFinish(this);
            mPreviewListener = null;
        }

        /**
         * Does nothing without a preview. Sets the AF trigger to START for one capture built from
         * the shared builder, then clears it so later builds carry no trigger; the repeating
         * request built earlier is unaffected.
         */
        @Override
        public void autoFocus() {
            if (mPreviewListener == null) { // cannot force auto focus on null or stopped preview
                return;
            }
            // trigger a single auto focus, then reset the trigger
            _PreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            try {
                _PreviewSession.capture(_PreviewBuilder.build(), null, null); // use default handler
                EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - auto focus request sent %s", this);
            } catch (final Exception e) {
                EpayLog.error(EpayLog.Head.SYS_SERVICE, "camera - auto focus error %s %s", e, this);
            }
            _PreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
        }

    }

    /**
     * Scores each size with getPreviewSizeScore against the requested width, height and ratio and
     * keeps the highest; a score must exceed 0, so a null array or one where every size scores 0
     * or less returns null and callers fall back to their own size. Ties keep the earlier size.
     * Float division means a zero requested height gives an infinite or NaN ratio instead of an
     * exception.
     */
    private static Size _getClosestSize(final Size[] in, final int rw, final int rh) {
        if (in == null) {
            return null;
        }
        Size best = null;
        int bpoints = 0;
        final float ratio = ((float)rw / (float)rh);
        for (final Size item : in) {
            if (item == null) { // undocumented
                continue;
            }
            final int dw = item.getWidth();
            final int dh = item.getHeight();
            final float dratio = (((float)dw) / ((float)dh));
            final int points = getPreviewSizeScore(rw, rh, ratio, dw, dh, dratio);
            EpayLog.debug(EpayLog.Head.SYS_SERVICE, "camera - loop supported size [%d,%d] %d", dw, dh, points);
            if (points > bpoints) {
                best = item;
                bpoints = points;
            }
        }
        return best;
    }

    /**
     * Used only by _optimizeForPreview's strict greater-than comparison against a start of -1, so
     * a mode scoring -1 can never be chosen.
     */
    private static int _getCameraFocusPriorityQR(int fm) {
        // higher value means preferred focus mode, -1 means not usable
        switch (fm) {
            case CaptureRequest.CONTROL_AF_MODE_AUTO:
                return 0;
            case CaptureRequest.CONTROL_AF_MODE_EDOF:
                return 1;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO:
                return 2;
            case CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE:
                return 3;
            case CaptureRequest.CONTROL_AF_MODE_OFF:
            case CaptureRequest.CONTROL_AF_MODE_MACRO:
            default:
                return -1;
        }
    }

}
