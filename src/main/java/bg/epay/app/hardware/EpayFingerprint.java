/*
 * Abstract fingerprint provider chosen by EpayHardware through checkAvailable. startListening
 * hands a Cipher to the reader and reports start, success with a Cipher, failure with a code and
 * message, and finish through Listener.
 */
package bg.epay.app.hardware;

import android.content.Context;

import javax.crypto.Cipher;

public abstract class EpayFingerprint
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
    public abstract void startListening( final Cipher crypto, final Listener listener );
    public abstract boolean isListening();
    public abstract void stopListening();
    public abstract Status getStatus();

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean canAuthKeys()
    {
        return true;
    }

    public enum Result
    {
        SUCCESS,
        WARNING,
        ERROR,
        FAIL,
        FATAL
    }

    public enum Status
    {
        OK,
        DISABLED,
        ECONFIG,
        EHARDWARE,
        ESECURE,
        ECRYPTO
    }

    public interface Listener
    {
        void onStart();
        void onSuccess( Result result, Cipher crypto );
        void onFail( Result result, int code, CharSequence message );
        void onFinish( Result result );
    }
}
