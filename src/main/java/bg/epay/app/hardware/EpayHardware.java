/*
 * Static registry that picks one implementation each for fingerprint, NFC and camera from the
 * public provider lists and caches it. The first get call for a kind sets the context on each
 * provider it scans and asks checkAvailable. It keeps the first fully usable provider, else a
 * degraded fallback, else a Null implementation. Later calls return the cached choice with the new
 * context until the matching deselect call clears it. Providers must be in the lists before the
 * first get, since a cached choice is not re-scanned.
 */
package bg.epay.app.hardware;

import android.content.Context;

import bg.epay.app.hardware.camera.NullCamera;
import bg.epay.app.hardware.fingerprint.NullFingerprint;
import bg.epay.app.hardware.nfc.NullNFC;
import bg.epay.app.utils.EpayLog;

import java.util.ArrayList;
import java.util.List;

public final class EpayHardware
{
    // FINGERPRINT
    public static final List< EpayFingerprint > PROVIDERS_FINGERPRINT = new ArrayList<>();
    /**
     * Null until the first getFingerprintImpl call or after deselectFingerprintImpl; once set it
     * is not null, since a NullFingerprint replaces an empty scan.
     */
    private static EpayFingerprint mSelectedFingerprint = null;

    /**
     * Makes the next getFingerprintImpl call scan the providers again.
     */
    public static void deselectFingerprintImpl()
    {
        mSelectedFingerprint = null;
    }

    /**
     * List order is priority. OK stops the scan at that provider, and EHARDWARE and DISABLED skip
     * it. ECRYPTO, ECONFIG and ESECURE store the provider as candidate and go on, so a later
     * degraded provider replaces an earlier one. Example: [A ECONFIG, B EHARDWARE, C ESECURE]
     * selects C; [A ESECURE, B OK] selects B. The scan calls only checkAvailable, not initialize.
     */
    public static EpayFingerprint getFingerprintImpl( Context context )
    {
        if ( mSelectedFingerprint != null )
        {
            mSelectedFingerprint.setContext( context );

            return mSelectedFingerprint;
        }

        EpayFingerprint candidate = null;

        for ( EpayFingerprint provider : PROVIDERS_FINGERPRINT )
        {
            provider.setContext( context );

            EpayFingerprint.Status hProvider = provider.checkAvailable();

            switch ( hProvider )
            {
                case EHARDWARE:
                case DISABLED:
                    continue;
                case ECRYPTO:
                case ECONFIG:
                case ESECURE:
                    // best fallback, keep looking for a usable provider
                    candidate = provider;
                    continue;
                default:
                    candidate = provider;
                    break;
            }

            // Reached only from the default case; the continue statements bypass it.
            break;
        }

        mSelectedFingerprint = candidate;

        if ( mSelectedFingerprint != null )
            EpayLog.debug( EpayLog.Head.SYS_SECURITY, "fingerprint - selected implementation - [%s]", mSelectedFingerprint.getName() );
        else
        {
            EpayLog.debug( EpayLog.Head.SYS_SECURITY, "fingerprint - no implementation available or no hardware" );

            // Fallback so callers get a non-null object, and it receives the context too.
            mSelectedFingerprint = new NullFingerprint();
            mSelectedFingerprint.setContext( context );
        }

        return mSelectedFingerprint;
    }

    // NFC
    public static final List< EpayNFC > PROVIDERS_NFC = new ArrayList<>();
    private static EpayNFC mSelectedNFC = null;

    public static void deselectNFCImpl()
    {
        mSelectedNFC = null;
    }

    /**
     * Same scan, fallback and caching as getFingerprintImpl, over PROVIDERS_NFC and EpayNFC
     * statuses.
     */
    public static EpayNFC getNFCImpl( Context context )
    {
        if ( mSelectedNFC != null )
        {
            mSelectedNFC.setContext( context );

            return mSelectedNFC;
        }

        EpayNFC candidate = null;

        for ( EpayNFC provider : PROVIDERS_NFC )
        {
            provider.setContext( context );

            EpayNFC.Status hProvider = provider.checkAvailable();

            switch ( hProvider )
            {
                case EHARDWARE:
                case DISABLED:
                    continue;
                case ECRYPTO:
                case ECONFIG:
                case ESECURE:
                    // best fallback, keep looking for a usable provider
                    candidate = provider;
                    continue;
                default:
                    candidate = provider;
                    break;
            }

            break;
        }

        mSelectedNFC = candidate;

        if ( mSelectedNFC != null )
            EpayLog.debug( EpayLog.Head.SYS_SECURITY, "nfc - selected implementation - [%s]", mSelectedNFC.getName() );
        else
        {
            EpayLog.debug( EpayLog.Head.SYS_SECURITY, "nfc - no implementation available or no hardware" );

            mSelectedNFC = new NullNFC();
            mSelectedNFC.setContext( context );
        }

        return mSelectedNFC;
    }

    // CAMERA
    public static final List< EpayCamera > PROVIDERS_CAMERA = new ArrayList<>();
    private static EpayCamera mSelectedCamera = null;

    public static void deselectCameraImpl()
    {
        mSelectedCamera = null;
    }

    /**
     * Unlike the other two scans, only ECONFIG is a fallback here. ESECURE falls to default and is
     * selected at once, like OK. Example: [A ECONFIG, B ESECURE, C OK] selects B.
     */
    public static EpayCamera getCameraImpl( Context context )
    {
        if ( mSelectedCamera != null )
        {
            mSelectedCamera.setContext( context );

            return mSelectedCamera;
        }

        EpayCamera candidate = null;

        for ( EpayCamera provider : PROVIDERS_CAMERA )
        {
            provider.setContext( context );

            EpayCamera.Status hProvider = provider.checkAvailable();

            switch ( hProvider )
            {
                case EHARDWARE:
                case DISABLED:
                    continue;
                case ECONFIG:
                    // best fallback, keep looking for a usable provider
                    candidate = provider;
                    continue;
                default:
                    candidate = provider;
                    break;
            }

            break;
        }

        mSelectedCamera = candidate;

        if ( mSelectedCamera != null )
            EpayLog.debug( EpayLog.Head.SYS_SERVICE, "camera - selected implementation - [%s]", mSelectedCamera.getName() );
        else
        {
            EpayLog.debug( EpayLog.Head.SYS_SERVICE, "camera - no implementation available or no hardware" );

            mSelectedCamera = new NullCamera();
            mSelectedCamera.setContext( context );
        }

        return mSelectedCamera;
    }

    /**
     * Private so the class is used only through its static members.
     */
    private EpayHardware()
    {
    }
}
