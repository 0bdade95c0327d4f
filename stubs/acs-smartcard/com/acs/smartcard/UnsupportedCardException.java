// Stand-in for the ACS smart-card library class com.acs.smartcard.UnsupportedCardException (the vendor jar is served by
// no package registry). Written from its caller, hardware/nfc/ACSUSBNFC.
package com.acs.smartcard;

/** Thrown by Reader when the card does not support what was asked. */
public class UnsupportedCardException extends Exception {

    public UnsupportedCardException(String message) {
        super(message);
    }
}
