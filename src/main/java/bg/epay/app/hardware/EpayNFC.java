/*
 * Abstract NFC provider chosen by EpayHardware. startListening takes an Activity and a Mode and
 * reports the read through Listener, with data delivered as a Safe.Hash. Static helpers build an
 * ISO 7816-4 SELECT command by application name. Others split a card response into its hex message
 * and its trailing two-byte status word.
 */
package bg.epay.app.hardware;

import android.app.Activity;
import android.content.Context;

import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;

import java.nio.charset.StandardCharsets;

public abstract class EpayNFC
{
    public static final String APDU_APP_NAME_EPCARD_001 = "DM.WALLET.001";
    /**
     * The ISO 7816 success status word, written as hex text.
     */
    public static final String APDU_RECV_STATUS_OK      = "9000";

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
    public abstract void startListening( final Activity activity, Mode mode, final Listener callback );
    public abstract boolean isListening();
    public abstract void stopListening();
    public abstract Status getStatus();

    public enum Mode
    {
        DEFAULT,
        EPCARD,
        CUSTOM
    }

    public enum Result
    {
        SUCCESS,
        CANCEL,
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
        void onSuccess( Result result, final Safe.Hash data );
        void onFail( Result result, int code, CharSequence message );
        void onFinish( Result result );
    }

    /**
     * Builds CLA, INS, P1, P2 and Lc, followed by the ASCII name; P1 0x04 selects by name. Names
     * over 16 bytes throw, and no Le byte is appended. Example: a 13-character name gives an
     * 18-byte array with Lc 13 at index 4 and the name at indexes 5 to 17.
     */
    public static byte[] buildAPDU_SelectApp( final String name )
    {
        final byte[] str = name.getBytes( StandardCharsets.US_ASCII );
        final int len = str.length;

        if ( len > 16 )
            throw new RuntimeException( "apdu app name too big " + len );

        final byte[] apdu = new byte[ len + 5 ];

        apdu[ 0 ] = 0; // CLA
        apdu[ 1 ] = (byte) 0xa4; // INS
        apdu[ 2 ] = 0x04; // P1
        apdu[ 3 ] = 0x00; // P2
        apdu[ 4 ] = (byte) len;

        System.arraycopy( str, 0, apdu, 5, len );

        return apdu;
    }

    /**
     * len is the count of received bytes in data and can be shorter than the array; a len under 2
     * returns null. Example: len 5 passes the range 3 to 5, which holds the two status bytes.
     */
    public static String parseAPDU_ReceiveStatus( byte[] data, int len )
    {
        // last 2 bytes are the recv status
        final int iStatusOffset = len - 2;

        if ( iStatusOffset < 0 )
            return null;

        return EpayUtils.conv_bytes2hex( data, iStatusOffset, len, false );
    }

    /**
     * Converts the bytes before the status word. Example: len 5 passes 0 to 3; len 2 passes an
     * empty range; a len under 2 returns null.
     */
    public static String parseAPDU_ReceiveMessage( byte[] data, int len )
    {
        // last 2 bytes are the recv status
        final int iMessageOffset = len - 2;

        if ( iMessageOffset < 0 )
            return null;

        return EpayUtils.conv_bytes2hex( data, 0, iMessageOffset, false );
    }
}
