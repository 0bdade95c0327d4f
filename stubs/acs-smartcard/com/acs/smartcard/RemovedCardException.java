// Stand-in for the ACS smart-card library class com.acs.smartcard.RemovedCardException (the vendor jar is served by
// no package registry). Written from its caller, hardware/nfc/ACSUSBNFC.
package com.acs.smartcard;

/** Thrown by Reader when the card was taken off the reader. */
public class RemovedCardException extends Exception {

    public RemovedCardException(String message) {
        super(message);
    }
}
