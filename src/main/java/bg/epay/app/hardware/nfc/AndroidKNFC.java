/*
 * Reads a contactless card through the Android NFC adapter in reader mode and reports one result
 * per listening session to a Listener. checkAvailable finds and caches the manager and adapter,
 * and initialize stores the outcome in _initRes. startListening stores the activity, mode and
 * listener, then enables reader mode. When a tag arrives, the callback runs the mode's processor.
 * The processor writes the shared _res* fields, and stopListening turns them into onSuccess or
 * onFail followed by onFinish. Every session that passes the availability check is reported
 * through stopListening, whether a tag was read or the session was stopped.
 */
package bg.epay.app.hardware.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.hardware.EpayNFC;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;

import static bg.epay.app.utils.EpayLog.Head.SYS_SECURITY;
import static bg.epay.app.utils.EpayLog.Head.TEST;

@SuppressWarnings({"unused", "RedundantSuppression"})
public class AndroidKNFC extends EpayNFC
{
    private NfcManager mNFCManager;
    private NfcAdapter mNFCAdapter;

    // Null means initialize has not run since the last _reset. getStatus reports that as ECONFIG,
    // and startListening uses it to choose a full initialize or only a recheck.
    private Status _initRes;

    // Written in startListening and stopListening and read by the reader callback under the
    // instance lock, so a late tag after a stop is ignored.
    private boolean _isListening;
    private Mode mMode;
    private Listener mListener;
    private Activity mActivity;

    // Result of the current session: the _processTag_* methods fill these in, and stopListening
    // calls onSuccess when _resData is non-null and onFail otherwise.
    private Result _resRes;
    private int _resErrId;
    private String _resErrMsg;
    private Safe.Hash _resData;


    @Override
    public String getName()
    {
        return "Android NFC";
    }


    @Override
    public Status getStatus()
    {
        return _initRes == null ? Status.ECONFIG : _initRes;
    }


    // Checks run in a fixed order and the first failure returns its status. The manager and
    // adapter are cached across calls and are cleared only by _reset.
    @Override
    public Status checkAvailable()
    {
        Context context = getContext();
        if(context == null)
        {
            EpayLog.error(SYS_SECURITY, "nfc - error init software - no context!");
            return Status.ECONFIG;
        }
        if(!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC))
        {
            EpayLog.error(SYS_SECURITY, "nfc - error init hardware - not detected/allowed");
            return Status.EHARDWARE;
        }
        if(!Common.validatePermissions(context, android.Manifest.permission.NFC))
        {
            EpayLog.error(SYS_SECURITY, "nfc - error init software - no permissions");
            return Status.ESECURE;
        }
        if(mNFCManager == null)
        {
            mNFCManager = Safe.parse(context.getSystemService(Context.NFC_SERVICE), NfcManager.class);
            if(mNFCManager == null)
            {
                EpayLog.error(SYS_SECURITY, "nfc - error init software - no nfc manager");
                return Status.ECRYPTO;
            }
        }
        if(mNFCAdapter == null)
        {
            mNFCAdapter = mNFCManager.getDefaultAdapter();
            if(mNFCAdapter == null)
            {
                EpayLog.error(SYS_SECURITY, "nfc - error init software - no nfc adapter");
                return Status.ECRYPTO;
            }
        }
        // Runs on every call, so NFC switched off in system settings after a successful initialize
        // is still caught before listening.
        if(!mNFCAdapter.isEnabled())
        {
            EpayLog.error(SYS_SECURITY, "nfc - error init software - adapter not enabled");
            return Status.ESECURE;
        }
        return Status.OK;
    }


    @Override
    public Status initialize()
    {
        Status res;
        // Clears the cached manager and adapter so checkAvailable fetches them again. It also ends
        // any active session, which reports that session's result to its listener.
        _reset();

        // init hardware
        EpayLog.debug(SYS_SECURITY, "nfc - begin init");
        _initRes = res = checkAvailable(); // check hardware and initialize it
        if(res != Status.OK) return _initRes;

        // init completed
        EpayLog.debug(SYS_SECURITY, "nfc - init completed successfully");
        return _initRes = Status.OK;
    }


    // Calling this while idle only logs the "already not listening" warning.
    private void _reset()
    {
        stopListening();
        mNFCManager = null;
        mNFCAdapter = null;
        _initRes = null;
    }


    // The listener always gets onStart, then onFail or onSuccess, then onFinish, either at once
    // when NFC is unavailable or later from stopListening.
    @Override
    public void startListening(Activity activity, Mode mode, Listener listener)
    {
        int nfcFlags = NfcAdapter.FLAG_READER_NFC_A
                     | NfcAdapter.FLAG_READER_NFC_B
                     | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK;
        Bundle options;

        if(isListening())
        {
            EpayLog.warning(SYS_SECURITY, "nfc - already listening!");
            // The previous session's listener receives its pending result here, normally CANCEL,
            // before the new one starts.
            stopListening();
        }

        // check NFC hardware & settings once more
        if(_initRes == null) _initRes = initialize();
        else _initRes = checkAvailable();
        // On failure the listener is called directly and not stored, and reader mode is never
        // enabled, so stopListening has nothing to stop.
        if(_initRes != Status.OK)
        {
            listener.onStart();
            listener.onFail(Result.FATAL, 0, null);
            listener.onFinish(Result.FATAL);
            return;
        }

        // prepare listen for NFC hardware
        mActivity = activity;
        // Set before enableReaderMode, because the tag callback reads mMode and mListener as soon
        // as it fires.
        mListener = listener;
        mMode = mode;
        _isListening = true;
        // These defaults are what a session reports when it is stopped without a tag:
        // onFail(CANCEL, 0, generic message + "(0)").
        _resRes = Result.CANCEL;
        _resData = null;
        _resErrId = 0;
        _resErrMsg = null;
        EpayLog.debug(SYS_SECURITY, "nfc - begin listening for [%s] %s", mode, activity);
        mListener.onStart();
        options = new Bundle();
        // The NFC adapter checks every 5000 ms whether the tag is still present.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 5_000);
        mNFCAdapter.enableReaderMode(activity, new NfcAdapter.ReaderCallback() {
            @Override
            public void onTagDiscovered(Tag tag)
            {
                // Takes the same lock as the synchronized stopListening. If a stop already ran,
                // the tag is dropped, so no session reports twice.
                synchronized(AndroidKNFC.this)
                {
                    if(!isListening()) return;
                    _processTag(tag);
                    // Ends the session right after one tag, so each session reads at most one
                    // card.
                    stopListening();
                }
            }
        }, nfcFlags, options);
    }


    @Override
    public synchronized void stopListening()
    {
        if(!isListening())
        {
            EpayLog.warning(SYS_SECURITY, "nfc - already not listening! skip");
            return;
        }

        // stop listening for NFC hardware
        EpayLog.debug(SYS_SECURITY, "nfc - stop listening for [%s] %s", mMode, mActivity);
        _isListening = false;
        mNFCAdapter.disableReaderMode(mActivity);

        // respond
        if(_resData == null)
        {
            // A message is built here only when the processor set none. Errors 91 and 92 already
            // carry one, while 90 becomes the ecrypto text + "(90)".
            if(_resErrMsg == null) _resErrMsg = _get_resErrMsg(getContext(), _resErrId);
            mListener.onFail(_resRes, _resErrId, _resErrMsg);
        }
        else mListener.onSuccess(_resRes, _resData);
        mListener.onFinish(_resRes);

        // clean up
        mActivity = null;
        // Dropping the listener keeps later tags or stops from reaching a finished session's
        // callbacks.
        mListener = null;
        mMode = null;
    }


    @Override
    public boolean isListening()
    {
        return _isListening;
    }


    private void _processTag(Tag tag)
    {
        EpayLog.debug(SYS_SECURITY, "nfc - processing %s tag %s", mMode, tag);
        // A null mMode would throw here, so it relies on startListening having set it.
        switch(mMode)
        {
            case CUSTOM: _processTag_Custom(tag); break;
            case EPCARD: _processTag_EPCard(tag); break;
            default:     _processTag_Default(tag);
        }
    }


    // Selects the application whose id comes from the activity intent's "data" extra and returns
    // the raw response as hex. No status check is made.
    private void _processTag_Custom(Tag tag)
    {
        IsoDep iso = IsoDep.get(tag);
        if(iso == null)
        {
            // tag does not support IsoDep
            EpayLog.error(SYS_SECURITY, "nfc - not recognizable tech %s", tag);
            _resRes = Result.ERROR;
            _resErrId = 90;
            return;
        }

        // Connects only when needed and sets a 5000 ms transceive timeout. A connect failure
        // reports error 91 with an exception-based message.
        if(!iso.isConnected())
        {
            try
            {
                iso.connect();
                iso.setTimeout(5_000);
            }
            catch(Exception e)
            {
                EpayLog.error(SYS_SECURITY, "nfc - cannot connect to tag %s %s", iso, e);
                _resRes = Result.ERROR;
                _resErrId = 91;
                _resErrMsg = _get_nfcExceptionMsg(getContext(), _resErrId, e);
                return;
            }
        }

        byte[] tResponse;
        try
        {
            // ask TAG
            String wAppId = mActivity.getIntent().getStringExtra("data");
            // Thrown inside the try so a missing extra takes the same error 92 path as a failed
            // exchange.
            if(wAppId == null) throw new NullPointerException("no app name specified");
            tResponse = iso.transceive(buildAPDU_SelectApp(wAppId));

            iso.close();
        }
        catch(Exception e)
        {
            // Closes the connection on failure too, ignoring close errors so the original error is
            // what gets reported.
            try { iso.close(); } catch(Exception ignored) { }
            EpayLog.error(SYS_SECURITY, "nfc - cannot transceive with tag %s %s", iso, e);
            _resRes = Result.ERROR;
            _resErrId = 92;
            _resErrMsg = _get_nfcExceptionMsg(getContext(), _resErrId, e);
            return;
        }

        // Success -> get data
        _resRes = Result.SUCCESS;
        _resData = new Safe.Hash();
        _resData.W("data", EpayUtils.conv_bytes2hex(tResponse, 0, tResponse.length, true));
    }


    // Selects the fixed application id "DM.WALLET.001" and checks the response. It then returns a
    // 16-character slice of the message as data.
    private void _processTag_EPCard(Tag tag)
    {
        IsoDep iso = IsoDep.get(tag);
        if(iso == null)
        {
            // tag does not support IsoDep
            EpayLog.error(SYS_SECURITY, "nfc - not recognizable tech %s", tag);
            _resRes = Result.ERROR;
            _resErrId = 90;
            return;
        }

        if(!iso.isConnected())
        {
            try
            {
                iso.connect();
                iso.setTimeout(5_000);
            }
            catch(Exception e)
            {
                EpayLog.error(SYS_SECURITY, "nfc - cannot connect to tag %s %s", iso, e);
                _resRes = Result.ERROR;
                _resErrId = 91;
                _resErrMsg = _get_nfcExceptionMsg(getContext(), _resErrId, e);
                return;
            }
        }

        byte[] tResponse;
        try
        {
            // ask TAG
            String wAppId = "DM.WALLET.001";
            tResponse = iso.transceive(buildAPDU_SelectApp(wAppId));
            if(Constants.isDebug)
            {
                String res = EpayUtils.conv_bytes2hex(tResponse, 0, tResponse.length, true);
                EpayLog.debug(TEST, "nfc - response is %s", res);
            }

            iso.close();
        }
        catch(Exception e)
        {
            try { iso.close(); } catch(Exception ignored) { }
            EpayLog.error(SYS_SECURITY, "nfc - cannot transceive with tag %s %s", iso, e);
            _resRes = Result.ERROR;
            _resErrId = 92;
            _resErrMsg = _get_nfcExceptionMsg(getContext(), _resErrId, e);
            return;
        }

        // Success -> verify & parse data
        String tRespSW = parseAPDU_ReceiveStatus(tResponse, tResponse.length);
        String tRespMessage = parseAPDU_ReceiveMessage(tResponse, tResponse.length);
        // Any status other than "9000", including an unparsable one, is reported as FAIL with
        // error id 1.
        if(tRespSW == null || !tRespSW.contentEquals("9000"))
        {
            _resRes = Result.FAIL;
            _resErrId = 1;
            return;
        }
        // At least 24 characters are needed. From a 30-character message the key is characters 8
        // through 23, and the last 6 are ignored.
        if(tRespMessage == null || tRespMessage.length() < 8 + 16)
        {
            _resRes = Result.FAIL;
            _resErrId = 2;
            return;
        }
        String tRespKey = tRespMessage.substring(8, 8 + 16); // skip the first 8 chars, and get next 16 chars

        // Success -> get data
        _resRes = Result.SUCCESS;
        _resData = new Safe.Hash();
        _resData.W("data", tRespKey);
    }


    // Reached for any mode without its own processor and reports FATAL with error id -1, which
    // maps to the econf message.
    private void _processTag_Default(Tag tag)
    {
        EpayLog.ASSERT(SYS_SECURITY, "nfc - DEFAULT mode called! with %s", tag);
        _resRes = Result.FATAL;
        _resErrId = -1;
    }


    // TagLostException gets the contact_02 text and any other exception contact_01. The id is
    // appended, for example "…(92)".
    private static String _get_nfcExceptionMsg(Context ctx, int errId, Exception e)
    {
        String res;
        if(e instanceof TagLostException)
        {
            res = ctx.getString(R.string.error_nfc_card_contact_02);
        }
        else
        {
            res = ctx.getString(R.string.error_nfc_card_contact_01);
        }
        return res + "(" + errId + ")";
    }


    // Id -1 maps to the econf text and 90 to ecrypto, while every other id, including 0, 1 and 2,
    // gets the generic text. The id is appended in parentheses.
    private static String _get_resErrMsg(Context ctx, int errId)
    {
        String res;
        switch(errId)
        {
            case -1: res = ctx.getString(R.string.message_nfc_econf); break;
            case 90: res = ctx.getString(R.string.message_nfc_ecrypto); break;
            case 1:
            case 2:
            default: res = ctx.getString(R.string.message_nfc_error); break;
        }
        return res + "(" + errId + ")";
    }
}
