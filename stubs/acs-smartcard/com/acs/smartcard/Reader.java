// Stand-in for the ACS smart-card library class com.acs.smartcard.Reader (the vendor jar is served
// by no package registry). Written from its caller, hardware/nfc/ACSUSBNFC, with only the members it
// calls, plus a static hook with which a test puts a card on the reader. The SDK's constant values
// are not known here: the values below are plain ones chosen for this stand-in.
package com.acs.smartcard;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;
import java.util.function.Function;

/**
 * A USB card reader with one slot (0). It opens an ACS device, reports the card coming and going,
 * powers the card and passes APDUs to it.
 */
public class Reader {

    public static final int CARD_ABSENT = 1;
    public static final int CARD_PRESENT = 2;

    public static final int CARD_POWER_DOWN = 0;
    public static final int CARD_WARM_RESET = 2;

    public static final int PROTOCOL_T0 = 1;
    public static final int PROTOCOL_T1 = 2;

    /** USB vendor id of ACS readers. */
    private static final int VENDOR_ID_ACS = 0x072F;

    public interface OnStateChangeListener {
        void onStateChange(int slot, int prevState, int currState);
    }

    /** The card lying on the reader: it answers each APDU it is sent, or null to stay silent. */
    private static Function<byte[], byte[]> sCard;
    private static Reader sOpened;

    private UsbDevice mDevice;
    private OnStateChangeListener mListener;
    private boolean mPowered;

    public Reader(UsbManager manager) {
    }

    public boolean isSupported(UsbDevice device) {
        return device != null && device.getVendorId() == VENDOR_ID_ACS;
    }

    public void open(UsbDevice device) {
        if (!isSupported(device)) {
            throw new IllegalArgumentException("unsupported device " + device);
        }
        synchronized (Reader.class) {
            mDevice = device;
            mPowered = false;
            sOpened = this;
        }
    }

    public void close() {
        synchronized (Reader.class) {
            if (sOpened == this) {
                sOpened = null;
            }
            mDevice = null;
            mPowered = false;
        }
    }

    /** A card already on the reader is reported to a new listener as having just arrived. */
    public void setOnStateChangeListener(OnStateChangeListener listener) {
        boolean present;
        synchronized (Reader.class) {
            mListener = listener;
            present = mDevice != null && sCard != null;
        }
        if (listener != null && present) {
            listener.onStateChange(0, CARD_ABSENT, CARD_PRESENT);
        }
    }

    public void power(int slot, int action) throws RemovedCardException {
        synchronized (Reader.class) {
            _card(slot);
            mPowered = action != CARD_POWER_DOWN;
        }
    }

    public void setProtocol(int slot, int preferredProtocols) throws RemovedCardException, UnpoweredCardException, UnsupportedCardException {
        synchronized (Reader.class) {
            _card(slot);
            if (!mPowered) {
                throw new UnpoweredCardException("card not powered");
            }
            if ((preferredProtocols & (PROTOCOL_T0 | PROTOCOL_T1)) == 0) {
                throw new UnsupportedCardException("protocol " + preferredProtocols);
            }
        }
    }

    public int transmit(int slot, byte[] sendBuffer, int sendBufferLength, byte[] recvBuffer, int recvBufferLength)
            throws RemovedCardException, UnpoweredCardException, UnresponsiveCardException {
        Function<byte[], byte[]> card;
        synchronized (Reader.class) {
            card = _card(slot);
            if (!mPowered) {
                throw new UnpoweredCardException("card not powered");
            }
        }
        byte[] response = card.apply(Arrays.copyOf(sendBuffer, sendBufferLength));
        if (response == null) {
            throw new UnresponsiveCardException("no answer from card");
        }
        int length = Math.min(response.length, recvBufferLength);
        System.arraycopy(response, 0, recvBuffer, 0, length);
        return length;
    }

    private Function<byte[], byte[]> _card(int slot) throws RemovedCardException {
        if (mDevice == null) {
            throw new IllegalStateException("reader not open");
        }
        if (slot != 0 || sCard == null) {
            throw new RemovedCardException("no card in slot " + slot);
        }
        return sCard;
    }

    /**
     * Test hook: puts a card on the reader (null takes it off). The open reader reports the change
     * to its listener; a card taken off loses its power.
     */
    public static void setCard(Function<byte[], byte[]> card) {
        Reader reader;
        OnStateChangeListener listener;
        int prev, curr;
        synchronized (Reader.class) {
            prev = sCard != null ? CARD_PRESENT : CARD_ABSENT;
            curr = card != null ? CARD_PRESENT : CARD_ABSENT;
            sCard = card;
            reader = sOpened;
            listener = reader != null ? reader.mListener : null;
            if (reader != null && card == null) {
                reader.mPowered = false;
            }
        }
        if (listener != null && prev != curr) {
            listener.onStateChange(0, prev, curr);
        }
    }
}
