/*
 * Abstract camera provider that EpayHardware chooses among through checkAvailable. A chosen
 * provider opens a camera Instance asynchronously and reports it through StateListener. That
 * Instance runs a preview and delivers image bytes, rotation and size through CaptureListener. Two
 * static helpers turn the display rotation into degrees and score a preview size against the
 * screen.
 */
package bg.epay.app.hardware;

import android.app.Activity;
import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

public abstract class EpayCamera
{
    private Context mContext;

    public final void setContext( Context context )
    {
        mContext = context;
    }

    public final Context getContext()
    {
        return mContext;
    }

    public abstract String getName();
    public abstract Status checkAvailable();
    public abstract Status initialize();
    public abstract void open( Type type, final StateListener listener );
    public abstract Status getStatus();

    public enum Type
    {
        FRONT,
        BACK,
        ANY
    }

    public enum Status
    {
        OK,
        DISABLED,
        ECONFIG,
        EHARDWARE,
        ESECURE
    }

    public interface StateListener
    {
        void onOpen( Instance camera );
        void onError( Instance camera, int code, CharSequence message );
        void onClose( Instance camera );
    }

    public interface Instance
    {
        int getOrientation();
        void startPreview( Activity activity, SurfaceHolder holder, CaptureListener listener );
        boolean isPreviewing();
        void stopPreview();
        void autoFocus();
        boolean isOpen();
        void close();
    }

    public interface CaptureListener
    {
        void onStart( Instance camera );
        void onSuccess( Instance camera, final byte[] data, int rotation, int width, int height );
        void onFail( Instance camera, int code, CharSequence message );
        void onFinish( Instance camera );
    }

    /**
     * Maps the default display's Surface rotation constant to degrees; any value outside the four
     * constants yields 0.
     */
    public static int getActivityCameraRotation( Activity activity )
    {
        switch ( activity.getWindowManager().getDefaultDisplay().getRotation() )
        {
            case Surface.ROTATION_0:    return 0;
            case Surface.ROTATION_90:   return 90;
            case Surface.ROTATION_180:  return 180;
            case Surface.ROTATION_270:  return 270;
        }

        return 0;
    }

    /**
     * Scores how well a width x height preview fits a horz x vert screen, from 0 to 1000. The
     * score is the product of three ratios, each folded to at most 1: aspect match, width fit and
     * height fit. A null ratio or rv falls back to the computed aspect. Example: 1280x720 on
     * 1920x1080 gives r 1, pw 0.667 and pv 0.667, so the score is 444; an exact match scores 1000.
     */
    public static int getPreviewSizeScore( int width, int height, Float ratio, int horz, int vert, Float rv )
    {
        float screen = rv == null ? (float) horz / vert : rv;

        if ( ratio == null )
            ratio = (float) width / height;

        float r = ratio / screen;

        if ( r > 1 )
            r = 1 / r;

        float pw = (float) width / horz;

        if ( pw > 1 )
            pw = 1 / pw;

        float pv = (float) height / vert;

        if ( pv > 1 )
            pv = 1 / pv;

        return (int) ( r * pw * pv * 1000 );
    }
}
