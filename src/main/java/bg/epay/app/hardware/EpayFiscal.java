/*
 * Abstract fiscal provider with the same context, availability and status shape as the other
 * hardware providers. While listening, each incoming Command and its Safe.Hash data go to
 * Listener.onCommand, which returns a Safe.Hash for it. Errors and the end of the session arrive
 * through onError and onFinish.
 */
package bg.epay.app.hardware;

import android.content.Context;

import bg.epay.app.utils.Safe;

public abstract class EpayFiscal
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
    public abstract void startListening( Listener callback );
    public abstract boolean isListening();
    public abstract void stopListening();
    public abstract Status getStatus();

    public enum Status
    {
        OK,
        DISABLED,
        ECONFIG,
        EHARDWARE,
        ECRYPTO
    }

    public enum Command
    {
        TEST,
        FISCAL_PRINT_BEGIN,
        FISCAL_PRINT_ITEM,
        FISCAL_PRINT_TOTAL,
        FISCAL_PRINT_END
    }

    public interface Listener
    {
        void onStart();
        Safe.Hash onCommand( Command command, final Safe.Hash data );
        void onError( int code, CharSequence message );
        void onFinish();
    }
}
