/*
 * Adapts Spass fingerprint identification to the app's EpayFingerprint contract. initialize clears
 * the cached SDK objects and stores the result of checkAvailable in _initRes. getStatus reports
 * that result, and startListening uses it to decide whether to initialize again or only recheck.
 * Each identification gets its own CancellationSignal, which is never passed to the SDK;
 * isListening reads it, and the callback reads it to ignore late results. The callback turns the
 * SDK's finish code into onSuccess or onFail, followed by onFinish on the caller's listener, and
 * stopListening cancels both the SDK identification and that signal.
 */
package bg.epay.app.hardware.fingerprint;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.CancellationSignal;

import bg.epay.app.R;
import bg.epay.app.hardware.EpayFingerprint;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import javax.crypto.Cipher;

public final class SamsungFingerprint extends EpayFingerprint
{
    private static final String PERMISSION_USE_SPASS = "com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY";

    private KeyguardManager              mKeyguardManager;
    private Spass                        mSpass;
    private SpassFingerprint             mSpassFingerprint;
    private CancellationSignal           _cancelSignal;
    private EpayFingerprint.Status       _initRes;

    @Override
    public String getName()
    {
        return "Samsung S Pass";
    }

    @Override
    public EpayFingerprint.Status getStatus()
    {
        // Before initialize has run, or after _reset, _initRes is null, so the status reads as
        // ECONFIG.
        return _initRes != null ? _initRes : EpayFingerprint.Status.ECONFIG;
    }

    @Override
    public boolean canAuthKeys()
    {
        // Identification here is not bound to a Cipher; startListening only hands the given cipher
        // back unchanged on success.
        return false;
    }

    @Override
    public EpayFingerprint.Status checkAvailable()
    {
        // The checks run in a fixed order and the first failure is returned: context, SDK init,
        // fingerprint feature, enrolled fingers, secure keyguard, then permission. OK comes back
        // only when every check passes.
        Context context = getContext();

        if (context == null)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init software - no context!");
            return EpayFingerprint.Status.ECONFIG;
        }

        try
        {
            // Spass and SpassFingerprint are created once and cached until _reset clears them, so
            // repeated checks reuse the same instances.
            if (mSpass == null)
            {
                mSpass = new Spass();
                mSpass.initialize(context);
            }

            // feature 0: fingerprint device
            if (!mSpass.isFeatureEnabled(0))
            {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init hardware - not detected");
                return EpayFingerprint.Status.EHARDWARE;
            }

            if (mSpassFingerprint == null) mSpassFingerprint = new SpassFingerprint(context);
            if (!mSpassFingerprint.hasRegisteredFinger())
            {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init software - no fingerprints");
                return EpayFingerprint.Status.ESECURE;
            }
        }
        catch (Exception exc)
        {
            // Any exception thrown while initializing or querying the SDK becomes ECRYPTO instead
            // of propagating to the caller.
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init spass - %s", exc);
            return EpayFingerprint.Status.ECRYPTO;
        }

        if (mKeyguardManager == null)
        {
            // The KeyguardManager is looked up once and cached; a null system service is reported
            // as ECRYPTO.
            if ((mKeyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE)) == null)
            {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init software - no keyguard manager");
                return EpayFingerprint.Status.ECRYPTO;
            }
        }
        // An enrolled finger is not enough: the device lock screen must also be secured, otherwise
        // the result is ESECURE.
        if (!mKeyguardManager.isKeyguardSecure())
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init software - not secure");
            return EpayFingerprint.Status.ESECURE;
        }

        if (!Common.validatePermissions(context, PERMISSION_USE_SPASS))
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - error init software - no permissions");
            return EpayFingerprint.Status.ESECURE;
        }

        return EpayFingerprint.Status.OK;
    }

    @Override
    public EpayFingerprint.Status initialize()
    {
        // _reset stops any running identification and drops the cached objects, so checkAvailable
        // rebuilds them from scratch.
        _reset();

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - begin init");

        // A failing status stays in _initRes, so getStatus reports it and the next startListening
        // only reruns checkAvailable.
        _initRes = checkAvailable();
        if (_initRes != EpayFingerprint.Status.OK) return _initRes;

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - init completed successfully");
        _initRes = EpayFingerprint.Status.OK;
        return _initRes;
    }

    private void _reset()
    {
        // This must run before the fields are nulled, because stopListening calls
        // mSpassFingerprint.
        stopListening();

        mSpass            = null;
        mSpassFingerprint = null;
        mKeyguardManager  = null;
        _initRes          = null;
    }

    @Override
    public boolean isListening()
    {
        // Both stopListening and the first handled finish callback cancel the signal, so either
        // one makes this false.
        return _cancelSignal != null && !_cancelSignal.isCanceled();
    }

    @Override
    public void startListening(final Cipher cipher, final EpayFingerprint.Listener listener)
    {
        // A second start does not fail; it stops the running identification and begins a new one.
        if (isListening())
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - already listening!");
            stopListening();
        }
        // The first call initializes fully; later calls only rerun checkAvailable, so changes such
        // as removed fingerprints are caught each time.
        if (_initRes == null) _initRes = initialize();
        else _initRes = checkAvailable();
        // Failure is reported synchronously in the same order as the other paths: onStart, onFail
        // with FATAL and code 0, then onFinish with FATAL.
        if (_initRes != EpayFingerprint.Status.OK)
        {
            listener.onStart();
            listener.onFail(EpayFingerprint.Result.FATAL, 0, null);
            listener.onFinish(EpayFingerprint.Result.FATAL);
            return;
        }

        // Each start gets a fresh signal. The callback captures this instance, so cancelling it
        // does not affect a later start's signal.
        _cancelSignal = new CancellationSignal();

        SpassFingerprint.IdentifyListener identifyListener = new SpassFingerprint.IdentifyListener() {

            // done keeps this callback object from handling more than one finish.
            private boolean               done = false;
            private EpayFingerprint.Listener     resultListener = listener;
            private CancellationSignal    signal = _cancelSignal;
            private Cipher                authCipher = cipher;

            // Returns true when the result must be ignored, either because it was already handled
            // or because stopListening or a newer start cancelled the signal. Otherwise it cancels
            // the signal, so isListening is already false when the listener runs.
            private boolean _doAndDone()
            {
                EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - auth finish - %s", signal);

                if (done)
                {
                    EpayLog.warning(EpayLog.Head.SYS_SECURITY, "fingerprint - auth finish - already done - skip");
                    return true;
                }
                done = true;
                if (signal.isCanceled())
                {
                    EpayLog.warning(EpayLog.Head.SYS_SECURITY, "fingerprint - auth finish - signal canceled - skip listener");
                    return true;
                }
                signal.cancel();
                return false;
            }

            // Only onFinished produces a result; the other SDK callbacks are left empty.
            @Override
            public void onStarted()
            {

            }

            @Override
            public void onReady()
            {

            }

            @Override
            public void onCompleted()
            {

            }

            @Override
            public void onFinished(int code)
            {
                if (_doAndDone()) return;

                EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - auth finishes [%s]", code);

                Context context = getContext();

                // Each branch reports one outcome and then calls onFinish with the same Result, so
                // the listener sees a matching pair.
                switch (code)
                {
                    // Codes 0 and 100 both count as success, and the cipher passed to
                    // startListening is returned.
                    case 0:
                    case 100:
                        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - auth success [%s]", code);
                        resultListener.onSuccess(EpayFingerprint.Result.SUCCESS, authCipher);
                        resultListener.onFinish(EpayFingerprint.Result.SUCCESS);
                        break;

                    // Codes 8, 9 and 13 give WARNING with no message text.
                    case 8:
                    case 9:
                    case 13:
                        EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - auth cancel [%s]", code);
                        resultListener.onFail(EpayFingerprint.Result.WARNING, code, null);
                        resultListener.onFinish(EpayFingerprint.Result.WARNING);
                        break;

                    // Code 12 gives WARNING together with the quality message from resources.
                    case 12:
                    {
                        String message = context.getString(R.string.message_fingerprint_quality);
                        EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - auth warning [%s]", code);
                        resultListener.onFail(EpayFingerprint.Result.WARNING, code, message);
                        resultListener.onFinish(EpayFingerprint.Result.WARNING);
                    }
                    break;

                    // Codes 4, 16 and 51 give FAIL with no message.
                    case 4:
                    case 16:
                    case 51:
                    {
                        EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - auth fail [%s]", code);
                        resultListener.onFail(EpayFingerprint.Result.FAIL, code, null);
                        resultListener.onFinish(EpayFingerprint.Result.FAIL);
                    }
                    break;

                    // Any other code gives ERROR with the crypto message from resources.
                    default:
                    {
                        String message = context.getString(R.string.message_fingerprint_ecrypto);
                        EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - auth error [%s]", code);
                        resultListener.onFail(EpayFingerprint.Result.ERROR, code, message);
                        resultListener.onFinish(EpayFingerprint.Result.ERROR);
                    }
                }
            }
        };

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - start listening");

        try
        {
            mSpassFingerprint.startIdentify(identifyListener);
        }
        catch (Exception exc)
        {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "fingerprint - could not start listening - %s", exc);
            // The signal already exists at this point, so it is cancelled to keep isListening
            // false after the failed start.
            _cancelSignal.cancel();
            listener.onStart();
            listener.onFail(EpayFingerprint.Result.FATAL, 0, null);
            listener.onFinish(EpayFingerprint.Result.FATAL);
            return;
        }

        // onStart is reported only after startIdentify has returned without throwing.
        listener.onStart();
    }

    @Override
    public void stopListening()
    {
        // Not listening makes this a no-op, so _reset can call it before any start has run.
        if (!isListening())
        {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "fingerprint - already stopped! - %s", _cancelSignal);
            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - stop listening - %s", _cancelSignal);

        try
        {
            mSpassFingerprint.cancelIdentify();
        }
        catch (Exception exc)
        {
            // A failed SDK cancel is only logged; the signal below is still cancelled, so
            // isListening becomes false anyway.
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "fingerprint - could not stop listening - %s", exc);
        }
        // Cancelling the signal also makes any later onFinished for this identification skip the
        // listener.
        _cancelSignal.cancel();
    }
}
