/*
 * Runs a camera scanner that decodes a QR code or barcode from the part of the preview the user
 * frames, then returns the decoded text to the caller. onResume readies the camera implementation,
 * reads the scan type and camera choice from the intent extras, and registers for surface events.
 * surfaceCreated opens the camera asynchronously, and onOpen starts the preview. Each preview
 * frame is then cropped to the overlay rectangle and decoded on a worker thread, one frame at a
 * time. A hit sets RESULT_OK with the text and finishes. onPause releases the camera and finishes
 * too, so the scanner never outlives a pause.
 */
package bg.epay.app.activities.epay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivities;
import bg.epay.app.data.EpayData;
import bg.epay.app.hardware.EpayCamera;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.widgets.EpayScaleBoundsView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * QR Code Scanning Activity.
 */
public final class QRScanActivity extends Activity implements
        SurfaceHolder.Callback, View.OnTouchListener {

    /**
     * Byte extra for the scan type: 2 decodes one-dimensional barcodes, 1 decodes QR codes only,
     * and any other value tries every format. When the extra is absent the type is 1.
     */
    public static final String KEY_ARG_STRING_SCAN_TYPE = "qrScanActivity.type";
    /**
     * Byte extra for the camera: 1 selects the front camera, 0 the back one, and any other value
     * takes any camera. When the extra is absent the back camera (0) is used.
     */
    public static final String KEY_ARG_STRING_SCAN_CAMERA = "qrScanActivity.camera";

    /**
     * Extra in the result intent that holds the decoded text as a String.
     */
    public static final String KEY_RES_SCANNED = "qrScanActivity.scanned";


    /**
     * Last decode exception. It is written by worker threads and only read by the debug log line
     * in _calcPreviewFrame.
     */
    private Exception mLastError;

    /**
     * -1 means the extras have not been read yet. onResume reads them only while mType is still
     * -1.
     */
    private byte mType, mCameraType;

    private SurfaceView mSurface;
    private EpayScaleBoundsView mBounds;

    private EpayCamera mCameraImpl;
    private EpayCamera.Instance mCameraInst;

    /**
     * Static, so the focus and scale hints appear once per process rather than once per scanner
     * opening.
     */
    private static boolean mNotifiedFocus;
    private static boolean mNotifiedScale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_qr_scanner);

        // Sentinel values that onResume checks before it reads the launch extras.
        mType = -1;
        mCameraType = -1;

        mSurface = (SurfaceView) findViewById(R.id.surf_qr_scanner_preview);
        mBounds = (EpayScaleBoundsView) findViewById(R.id.layout_qr_scanner_bounds);

        // Drags and pinches on the overlay move and resize the scan rectangle. A tap is routed to
        // onSingleTapUp with a null event, which asks the camera to auto-focus.
        mBounds.setOnTouchListener(this);
        mBounds.setBoundingTouchHasScaling(true);
        mBounds.setBoundingTouchHasTranslation(true);
        mBounds.setBoundingTouchListener(new EpayScaleBoundsView.Adapter() {
            @Override
            public boolean onTap() {
                return onSingleTapUp(null);
            }
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the app's stored language before any resources are loaded.
        super.attachBaseContext(EpayActivities.setLocale2Context(base, EpayData.Device.LANG));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The camera implementation is fetched and initialized on every resume. If its status is
        // not OK, the activity finishes before any surface callback is registered, so no capture
        // can start.
        mCameraImpl = EpayHardware.getCameraImpl(this);
        mCameraImpl.initialize();

        if (mCameraImpl.getStatus() != EpayCamera.Status.OK) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "qr no camera!");
            finish();
            return;
        }

        // The extras are parsed only while mType is -1. Missing extras fall back to QR-only
        // scanning on the back camera.
        if (mType == -1) {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                mType = args.getByte(KEY_ARG_STRING_SCAN_TYPE, (byte) -1);
                mCameraType = args.getByte(KEY_ARG_STRING_SCAN_CAMERA, (byte) -1);
                args.clear();
            }
            if (mType == -1) {
                mType = 1;
            }
            if (mCameraType == -1) {
                mCameraType = 0;
            }

            // The overlay's bounding type uses its own numbering: scan type 2 maps to 1, scan type
            // 1 maps to 2, and anything else maps to 0.
            switch (mType) {
            case 2:
                mBounds.setBoundingType((byte) 1);
                break;
            case 1:
                mBounds.setBoundingType((byte) 2);
                break;
            default:
                mBounds.setBoundingType((byte) 0);
                break;
            }
        }

        // Capture does not start here. It waits for surfaceCreated, because the preview needs a
        // live SurfaceHolder.
        mSurface.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The callback is removed first so surface events cannot restart capture. Finishing
        // without setResult leaves the caller with the default canceled result.
        mSurface.getHolder().removeCallback(this);

        _stopCapture();

        finish();
    }


    //
    // surface holder callback methods
    //

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        EpayLog.debug(EpayLog.Head.DEFAULT, "surface created!");
        // The camera is opened only once the surface exists to draw the preview on.
        _beginCapture();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        EpayLog.debug(EpayLog.Head.DEFAULT, "surface changed! [%s,%s]", width, height);
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        EpayLog.debug(EpayLog.Head.DEFAULT, "surface destroyed!");
    }


    //
    // helper methods
    //

    private void _beginCapture() {
        EpayLog.debug(EpayLog.Head.DEFAULT, "qr begin capture");

        EpayCamera.Type cameraType;
        // Maps the stored camera byte to a camera type. Values other than 0 and 1 fall to ANY.
        switch (mCameraType) {
            default: // any
                cameraType = EpayCamera.Type.ANY;
                break;
            case 1:
                cameraType = EpayCamera.Type.FRONT;
                break;
            case 0:
                cameraType = EpayCamera.Type.BACK;
                break;
        }

        // Cleared so that taps and _stopCapture ignore the camera until onOpen delivers a new
        // instance.
        mCameraInst = null;
        mCameraImpl.open(cameraType, new EpayCamera.StateListener() {
            @Override
            public void onOpen(EpayCamera.Instance inst) {
                // The scanner paused (and so finishes) before the camera opened: release it.
                if (isFinishing()) {
                    inst.close();
                    return;
                }
                mCameraInst = inst;
                _beginPreviewProcessing();
            }

            @Override
            public void onError(EpayCamera.Instance inst, int code, CharSequence message) {
                EpayLog.error(EpayLog.Head.DEFAULT, "qr begin capture error - %s %s", code, message);
                // A failure to open the camera ends the scanner without returning a result.
                finish();
            }

            @Override
            public void onClose(EpayCamera.Instance inst) {
                // Drops the reference so later taps and _stopCapture do not touch a closed
                // instance.
                mCameraInst = null;
            }
        });
    }

    private void _beginPreviewProcessing() {
        // Stops any running preview before restarting it with this activity's surface and
        // listener.
        mCameraInst.stopPreview();

        // Each hint is flagged after it is shown, so neither hint is shown again in this process.
        if (!mNotifiedScale) {
            _notifyForScale();
            mNotifiedScale = true;
        }
        if (!mNotifiedFocus) {
            _notifyForFocus();
            mNotifiedFocus = true;
        }

        // Orients the overlay to the camera's reported orientation so the drawn rectangle matches
        // the preview.
        mBounds.setBoundingTypeOrientation(mCameraInst.getOrientation());
        mBounds.postInvalidate();

        mCameraInst.startPreview(this, mSurface.getHolder(), new EpayCamera.CaptureListener() {

            // Decoding gate shared by all frames from this preview.
            final AtomicBoolean _working = new AtomicBoolean(false);

            @Override public void onStart(EpayCamera.Instance inst) {}
            @Override public void onFinish(EpayCamera.Instance inst) {}
            @Override
            public void onFail(EpayCamera.Instance inst, int code, CharSequence message) {
                // A preview failure shows a generic error toast and closes the scanner.
                _finishWithError("no preview");
            }

            @Override
            public void onSuccess(EpayCamera.Instance inst, byte[] data, int width, int height, int rotation) {
                // only one frame is decoded at a time
                if (_working.compareAndSet(false, true)) {
                    // Decoding runs off the camera callback thread. Frames that arrive while the
                    // flag is set are dropped rather than queued, and the flag is cleared after
                    // each frame is processed.
                    new Thread(() -> {
                        _calcPreviewFrame(data, width, height, rotation);
                        _working.set(false);
                    }).start();
                }
            }
        });
    }

    private void _stopCapture() {
        EpayLog.debug(EpayLog.Head.DEFAULT, "qr stop capture");
        // Null if the camera never opened or its onClose has already run.
        if (mCameraInst == null) {
            return;
        }
        mCameraInst.close();
    }

    private void _finishWithError(String err) {
        // Posted to the UI thread because this is called from camera callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QRScanActivity.this,
                        getString(R.string.error_generic_02, err), Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        });
    }

    private void _finishWithSuccess(String scan) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The result intent carries a fixed action string plus the decoded text under
                // KEY_RES_SCANNED.
                Intent data = new Intent("epay.action.qr.result");
                data.putExtra(KEY_RES_SCANNED, scan);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private void _notifyForFocus() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QRScanActivity.this, R.string.action_tap_to_focus_01, Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    private void _notifyForScale() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(QRScanActivity.this, R.string.action_scale_to_fit_01, Toast.LENGTH_LONG)
                        .show();
            }
        });
    }

    private void _calcPreviewFrame(byte[] data, int width, int height, int rotation) {
        // Rotation of the frame relative to the activity, brought back into range. For example, a
        // frame rotation of 90 with an activity rotation of 0 gives 90. A frame rotation of 0 with
        // an activity rotation of 90 gives -90, which becomes 270.
        int realRotation = rotation - EpayCamera.getActivityCameraRotation(this);
        if (realRotation > 360) realRotation -= 360;
        else if (realRotation < 0) realRotation += 360;

        int camreaWidth, cameraHeight;
        // At 90 or 270 degrees the displayed image is turned, so a 640x480 frame is laid out as
        // 480 wide and 640 high.
        if (realRotation == 90 || realRotation == 270) {
            camreaWidth = height; cameraHeight = width;
        } else {
            camreaWidth = width; cameraHeight = height;
        }

        // The overlay rectangle is rescaled into the displayed camera size. A null or empty
        // rectangle means there is nothing to crop, so the frame is skipped.
        Rect boundingRect = mBounds.getRescaledBoundingRect(camreaWidth, cameraHeight);
        if (boundingRect == null || boundingRect.isEmpty()) {
            if (Constants.isDebug) {
                EpayLog.suppressed(EpayLog.Head.DEFAULT, -1,
                        "processing frame - empty frame - [%s][%s,%s - %s]",
                        rotation, width, height, boundingRect);
            }
            return;
        }
        // Rotates the rectangle in place from display orientation back into the raw frame's
        // coordinates, so it can crop the unrotated data.
        EpayUtils.rectRotate(boundingRect, realRotation, camreaWidth, cameraHeight, boundingRect);

        Result result;
        try {
            // The last two arguments are the rectangle's width and height, even though the
            // parameters are named sRight and sBottom.
            result = _decodeCurrPreview(data, width, height,
                    boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
        } catch (Exception e) {
            // Any failure, such as a crop that does not fit the frame, counts as no result for
            // this frame.
            result = null;
            mLastError = e;
        }

        if (Constants.isDebug) {
            EpayLog.suppressed(EpayLog.Head.DEFAULT, -1,
                    "%s processing frame - [%s][%s,%s,%s - %s,%s,%s,%s]",
                    Thread.currentThread().getName(), mLastError,
                    width, height, rotation, boundingRect.left, boundingRect.top, boundingRect.width(), boundingRect.height());
        }

        if (result != null) {
            String scan = result.getText();
            EpayLog.debug(EpayLog.Head.DEFAULT, "qr scan found result - [%s]", scan);
            // Stop preview so no further frames are decoded after a hit. The result is delivered
            // on the UI thread. The camera is gone when the user left the scanner meanwhile.
            EpayCamera.Instance inst = mCameraInst;
            // Read once into a local, because onClose on another thread can null the field between
            // the check and the call.
            if (inst != null) inst.stopPreview();
            _finishWithSuccess(scan);
        }
    }

    /**
     * Builds a fresh reader on every frame, chosen by mType the same way the extras describe, and
     * resets it in finally.
     */
    private Result _decodeCurrPreview(byte[] data, int width, int height, int sLeft, int sTop, int sRight, int sBottom) {
        Reader reader;
        switch (mType) {
        case 2:
            reader = new MultiFormatOneDReader(null);
            break;
        case 1:
            reader = new QRCodeReader();
            break;
        default:
            reader = new MultiFormatReader();
            break;
        }

        PlanarYUVLuminanceSource luma;
        // Wraps the Y plane of the preview bytes, cropped to the given left, top, width and
        // height. The final false means the image is not mirrored horizontally.
        luma = new PlanarYUVLuminanceSource(data, width, height,
                sLeft, sTop, // left, top
                sRight, sBottom, // width, height
                false
        );

        if (Constants.isDebug) {
            // In debug builds the cropped luminance thumbnail is shown in the overlay, so the
            // decoded area can be checked.
            mBounds.setBoundingPreview(Bitmap.createBitmap(
                    luma.renderThumbnail(),
                    luma.getThumbnailWidth(),
                    luma.getThumbnailHeight(),
                    Bitmap.Config.ARGB_8888
            ));
            mBounds.postInvalidate();
        }

        // The hybrid binarizer turns luminance into black and white. Most frames hold no code, so
        // decode throws, and that is reported as null.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luma));
        try {
            return reader.decode(bitmap);
        }
        catch (Exception e) {
            mLastError = e;
            return null;
        } finally {
            reader.reset();
        }
    }


    //
    // gestures implementation methods
    //

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        // Every touch goes to the overlay, which handles moving, scaling and tapping.
        return mBounds.handleTouchEvent(ev);
    }

    /**
     * Triggers auto-focus of the opened camera on tap.
     */
    public boolean onSingleTapUp(MotionEvent ev) {
        // No camera is open before onOpen or after onClose, so the tap is not consumed.
        if (mCameraInst == null) {
            return false;
        }
        EpayLog.debug(EpayLog.Head.DEFAULT, "qr scan attempt to auto-focus");
        mCameraInst.autoFocus();
        return true;
    }

}
