/*
 * Drives a USB smart-card reader through the ACS Reader library behind the EpayNFC interface.
 * checkAvailable lazily builds the USB manager, the reader, the first supported device, and the
 * permission receiver and intent. startListening registers the receiver and asks for USB
 * permission. Once permission is granted, a worker thread opens the reader and installs a state
 * listener. When a card is present, another worker powers the slot, sends a select-application
 * APDU chosen by the mode, and stores the outcome in the _res fields. stopListening then reports
 * that outcome to the listener. Receiver callbacks and workers lock this instance, so they never
 * run in parallel.
 */
package bg.epay.app.hardware.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import bg.epay.app.R;
import bg.epay.app.hardware.EpayNFC;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;

import com.acs.smartcard.Reader;
import com.acs.smartcard.RemovedCardException;
import com.acs.smartcard.UnpoweredCardException;
import com.acs.smartcard.UnresponsiveCardException;
import com.acs.smartcard.UnsupportedCardException;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ACS USB series NFC reader.
 *
 */
@Deprecated
public class ACSUSBNFC extends EpayNFC {

    /**
     * The same action string is put on the pending intent and in the filter, and the receiver's
     * switch matches on it.
     */
    private static final String ACTION_ACS_USB_PERMISSION = "epay.permission.nfc.usb";
    private static final int REQUEST_CODE_ACS_USB = 990;

    /**
     * Task names dispatched by ACSUSBTask.run; each task runs on its own new thread.
     */
    private static final String TASK_CLOSE = "close";
    private static final String TASK_OPEN = "open";
    private static final String TASK_TRANSCEIVE = "transceive";

    /**
     * Manager, device and reader are filled lazily by checkAvailable and cleared by _reset, so the
     * next checkAvailable discovers the device again.
     */
    private Reader mACSReader;
    private PendingIntent mPermissionIntent;
    private UsbDevice mUSBDevice;
    private UsbManager mUSBManager;
    /**
     * Activity, mode and listener are set only for one listening session; stopListening sets them
     * back to null.
     */
    private Activity mActivity;
    private Mode mMode;
    private Listener mListener;


    /**
     * _reset does not clear the receiver, filter and pending intent, so they are built once and
     * reused across sessions.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private IntentFilter mBroadcastFilter;

    /**
     * Null means not yet initialized, which getStatus reports as ECONFIG.
     */
    private EpayNFC.Status _initRes;


    private boolean _isListening;
    /**
     * Guards the open/close pair: a duplicate permission broadcast cannot open the reader twice,
     * and close is only scheduled after an open was started.
     */
    private final AtomicBoolean _isUsbOpen = new AtomicBoolean(false);

    /**
     * Outcome of the current session, written by the slot handlers and error path and read by
     * stopListening. startListening resets it to CANCEL with no data, so stopping before any card
     * is read reports onFail with CANCEL.
     */
    private Result _resRes;
    private Safe.Hash _resData;
    private int _resErrId;
    private String _resErrMsg;

    public ACSUSBNFC() {
        super();
    }

    @Override
    public String getName() {
        return "ACS USB Series";
    }

    @Override
    public EpayNFC.Status getStatus() {
        return _initRes == null ? EpayNFC.Status.ECONFIG : _initRes;
    }

    @Override
    public EpayNFC.Status checkAvailable() {

        Context context = getContext();

        if (context == null) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error init software - no context!");
            return EpayNFC.Status.ECONFIG;
        }


        PackageManager packageManager = context.getPackageManager();
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error init hardware - not detected/allowed");
            return EpayNFC.Status.EHARDWARE;
        }



        if (mUSBManager == null) {
            mUSBManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            if (mUSBManager == null) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error init software - no usb manager");
                return EpayNFC.Status.EHARDWARE;
            }
        }


        //ACS
        if (mACSReader == null) {
            mACSReader = new Reader(mUSBManager);
        }
        if (mUSBDevice == null) {
            HashMap<String, UsbDevice> deviceList = mUSBManager.getDeviceList();
            if (deviceList == null) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error init software - no usb devices");
                return EpayNFC.Status.ECONFIG;
            }
            // The first supported device in the map's iteration order is taken; HashMap order is
            // unspecified, so with several readers the pick is arbitrary.
            for ( UsbDevice device : deviceList.values()) {
                if (mACSReader.isSupported(device)) {
                    mUSBDevice = device;
                    break;
                }
            }
            if (mUSBDevice == null) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error init software - no usb device selected");
                return EpayNFC.Status.ECONFIG;
            }
        }


        // The filter and the pending intent are created only inside this branch, so they are built
        // together with the receiver.
        if (mBroadcastReceiver == null) {

            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    _startListening_OnPermission(intent);
                }
            };

            if (mBroadcastFilter == null) {
                mBroadcastFilter = new IntentFilter();
                mBroadcastFilter.addAction(ACTION_ACS_USB_PERMISSION);
                mBroadcastFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            }

            if (mPermissionIntent == null) {

                int flags;
                // The intent must stay mutable so the system can add the grant extras. FLAG_MUTABLE
                // exists only from API 31; older versions are mutable with no flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = PendingIntent.FLAG_MUTABLE;
                } else {
                    flags = 0;
                }

                // setPackage makes the permission broadcast explicit to this application.
                mPermissionIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ACS_USB, new Intent(ACTION_ACS_USB_PERMISSION).setPackage(context.getPackageName()), flags);
            }

        }

        return EpayNFC.Status.OK;
    }

    @Override
    public EpayNFC.Status initialize() {

        // Stops any running session first, which fires its listener callbacks. It then drops the
        // device and reader so checkAvailable finds them again.
        _reset();

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - begin init");

        EpayNFC.Status result = checkAvailable();
        // Assigns and tests in one step; a failing status stays in _initRes for getStatus.
        if (( _initRes = result) != EpayNFC.Status.OK) {
            return _initRes;
        }


        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - init completed successfully");
        _initRes = EpayNFC.Status.OK;

        return _initRes;
    }

    private void _reset() {
        stopListening();

        mUSBManager = null;
        mUSBDevice = null;
        mACSReader = null;
        _initRes = null;
    }


    @Override
    public void startListening(
            final Activity activity,
            final Mode mode,
            final Listener listener) {

        if (isListening()) {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "nfc - already listening!");
            stopListening();
        }

        if (_initRes == null) {
            _initRes = initialize();
        } else {
            _initRes = checkAvailable();
        }

        if (_initRes != EpayNFC.Status.OK) {
            listener.onStart();
            listener.onFail(EpayNFC.Result.FATAL, 0, null);
            listener.onFinish(EpayNFC.Result.FATAL);
            return;
        }


        mActivity = activity;
        mListener = listener;
        mMode = mode;
        _isListening = true;

        this._resRes = EpayNFC.Result.CANCEL;
        this._resData = null;
        this._resErrId = 0;
        this._resErrMsg = null;

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - begin listening for [%s] %s", mode, mActivity);


        listener.onStart();

        // The receiver is registered before permission is requested so the grant broadcast cannot
        // arrive unheard.
        mActivity.registerReceiver(mBroadcastReceiver, mBroadcastFilter);
        mUSBManager.requestPermission(mUSBDevice, mPermissionIntent);
    }

    private void _startListening_OnPermission(
            final Intent intent) {

        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        synchronized (this) {
            switch (action) {
                case ACTION_ACS_USB_PERMISSION:

                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {

                        if (isListening() && _isUsbOpen.compareAndSet(false, true)) {
                            acsAdapterTask(TASK_OPEN, mACSReader, mUSBDevice);
                        }

                    } else {
                        stopListening();
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null && device.equals(mUSBDevice)) {
                        _reset();
                    }
                    break;
            }
        }
    }

    private void _startListening_OnError(
            final Result type,
            final int errorId,
            final Exception e) {
        this._resRes = type;
        this._resData = null;
        this._resErrId = errorId;
        this._resErrMsg = _get_ascExceptionMsg(getContext(), errorId, e);

        _reset();
    }


    private void _startListening_OnStateChange(
            final int slot,
            final int prevState,
            final int currState) {
        if (currState != Reader.CARD_PRESENT) {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - usb status changed %s -> %s",prevState, currState);
            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - usb status present %s -> %s - try transceiveing", prevState, currState);
        acsAdapterTask(TASK_TRANSCEIVE, mACSReader, slot);
    }


    @Override
    public synchronized void stopListening() {

        if (!isListening()) {
            EpayLog.warning(EpayLog.Head.SYS_SECURITY, "nfc - already not listening! skip");
            return;
        }

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - stop listening for [%s] %s", mMode, mActivity);

        _isListening = false;


        mActivity.unregisterReceiver(mBroadcastReceiver);

        if (_isUsbOpen.compareAndSet(true, false)) {
            acsAdapterTask(TASK_CLOSE, mACSReader);
        }

        if (_resData == null) {
            if (_resErrMsg == null) {
                // With the reset values (id 0), this gives the default message, for example the
                // generic error text followed by "(0)".
                _resErrMsg = _get_resErrMsg(getContext(), _resErrId);
            }
            mListener.onFail(_resRes, _resErrId, _resErrMsg);
        } else {
            mListener.onSuccess(_resRes, _resData);
        }
        mListener.onFinish(_resRes);

        mActivity = null;
        mListener = null;
        mMode = null;
    }

    @Override
    public boolean isListening() {

        return _isListening;
    }






    private void _processSlot(
            final int slot) {

        EpayLog.debug(EpayLog.Head.SYS_SECURITY, "nfc - processing %s slot %s", mMode, slot);

        try {
            mACSReader.power(slot, Reader.CARD_WARM_RESET);
            mACSReader.setProtocol(slot, Reader.PROTOCOL_T0 | Reader.PROTOCOL_T1);
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - cannot configure slot %s %s", slot, e);

            _resRes = EpayNFC.Result.ERROR;
            _resErrId = 91;
            _resErrMsg = _get_ascExceptionMsg(getContext(), _resErrId, e);
            return;
        }

        switch (mMode) {
            case CUSTOM: {
                _processSlot_Custom(slot);
                break;
            }
            case EPCARD: {
                _processSlot_EPCard(slot);
                break;
            }
            default: {
                _processSlot_Default(slot);
                break;
            }
        }
    }

    private void _processSlot_Custom(
            final int slot) {

        //TODO PARSE THE BUFFER TO APP

        byte[] response;
        int rlength;
        try {
            String appname = mActivity.getIntent().getStringExtra("data");
            if (appname == null) {
                throw new NullPointerException("no app name specified");
            }

            byte[] command = buildAPDU_SelectApp(appname);
            // transmit writes into this 256-byte buffer and returns the byte count; only that many
            // bytes are hex-encoded.
            response = new byte[256];

            rlength = mACSReader.transmit(slot, command, command.length, response, response.length);

        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - cannot transceive with slot %s %s", slot, e);

            _resRes = EpayNFC.Result.ERROR;
            _resErrId = 92;
            _resErrMsg = _get_ascExceptionMsg(getContext(), _resErrId, e);
            return;
        }

        _resRes = EpayNFC.Result.SUCCESS;
        _resData = new Safe.Hash();
        _resData.W("data", EpayUtils.conv_bytes2hex(response, 0, rlength, true));
    }

    private void _processSlot_EPCard(
            final int slot) {

        String appname = "DM.WALLET.001";
        byte[] response;
        int rlength;
        try {
            byte[] command = buildAPDU_SelectApp(appname);
            response = new byte[256];

            rlength = mACSReader.transmit(slot, command, command.length, response, response.length);

            if (Constants.isDebug) {
                String status = EpayUtils.conv_bytes2hex(response, 0, rlength, true);
                EpayLog.debug(EpayLog.Head.TEST, "nfc - response is %s", status);
            }

        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - cannot transceive with slot %s %s", slot, e);

            _resRes = EpayNFC.Result.ERROR;
            _resErrId = 92;
            _resErrMsg = _get_ascExceptionMsg(getContext(), _resErrId, e);
            return;
        }



        String status = parseAPDU_ReceiveStatus(response, rlength);
        String data = parseAPDU_ReceiveMessage(response, rlength);

        if (status == null || !status.contentEquals("9000")) {
            _resRes = EpayNFC.Result.FAIL;
            _resErrId = 1;
        } else if (data != null && data.length() >= 24) {

            String uid = data.substring(8, 24);

            _resRes = EpayNFC.Result.SUCCESS;
            _resData = new Safe.Hash();
            _resData.W("data", uid);
        } else {
            _resRes = EpayNFC.Result.FAIL;
            _resErrId = 2;
        }
    }

    private void _processSlot_Default(
            final int slot) {

        EpayLog.ASSERT(EpayLog.Head.SYS_SECURITY, "nfc - DEFAULT mode called! with %s", slot);

        _resRes = EpayNFC.Result.FATAL;
        _resErrId = -1;
    }

    private class ACSUSBTask implements Runnable {

        private String mTask;
        private Reader mReader;
        private Object[] mParams;

        ACSUSBTask(
                final String task,
                final Reader reader,
                Object... params) {
            mTask = task;
            mReader = reader;
            mParams = params;
        }

        @Override
        public void run() {
            switch (mTask) {
                // mParams[0] is the UsbDevice here. The state listener is attached only after open
                // succeeds.
                case TASK_OPEN:
                    synchronized (ACSUSBNFC.this) {
                        try {
                            mReader.open((UsbDevice) mParams[0]);
                            mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
                                @Override
                                public void onStateChange(
                                        final int slot,
                                        final int prevState,
                                        final int currState) {
                                    _startListening_OnStateChange(slot, prevState, currState);
                                }
                            });


                        } catch (Exception e) {
                            EpayLog.error(EpayLog.Head.SYS_SECURITY, "nfc - error opening usb device %s - %s", mParams[0], e);
                            _startListening_OnError(EpayNFC.Result.ERROR, -1, e);
                        }
                    }
                    break;
                case TASK_CLOSE:
                    synchronized (ACSUSBNFC.this) {
                        mReader.setOnStateChangeListener(null);
                        mReader.close();
                    }
                    break;
                case TASK_TRANSCEIVE:
                    // mParams[0] is the slot as a boxed Integer. The session ends right after the
                    // slot is processed, so one card read finishes it.
                    synchronized (ACSUSBNFC.this) {
                        if (isListening()) {
                            _processSlot((Integer) mParams[0]);
                            stopListening();
                        }
                    }
                    break;
            }
        }
    }

    private void acsAdapterTask(
            final String task,
            final Reader reader,
            final Object... params) {
        Thread processTask = new Thread(new ACSUSBTask(task, reader, params));
        processTask.start();
    }


    private static String _get_ascExceptionMsg(
            final Context context,
            final int errorId,
            final Exception e) {

        String strId;
        if (e instanceof RemovedCardException) {
            strId  = context.getString(R.string.error_nfc_card_contact_02);
        } else if (e instanceof UnpoweredCardException || e instanceof UnresponsiveCardException) {
            strId = context.getString(R.string.error_nfc_card_contact_01);
        } else if (e instanceof UnsupportedCardException) {
            strId = context.getString(R.string.error_nfc_card_unsupported_01);
        } else {
            strId = context.getString(R.string.message_nfc_ecrypto);
        }

        return strId + "(" + errorId + ")";
    }

    private static String _get_resErrMsg(
            final Context context,
            final int errorId) {

        String strId;
        switch (errorId) {
            case 1:
                strId = context.getString(R.string.message_nfc_error);
                break;
            case 2:
                strId = context.getString(R.string.message_nfc_error);
                break;
            case -1:
                strId = context.getString(R.string.message_nfc_econf);
                break;
            default:
                strId = context.getString(R.string.message_nfc_error);
                break;
        }

        return strId + "(" + errorId + ")";
    }
}
