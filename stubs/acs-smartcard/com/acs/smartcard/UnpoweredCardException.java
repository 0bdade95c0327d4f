// Stand-in for the ACS smart-card library class com.acs.smartcard.UnpoweredCardException (the vendor jar is served by
// no package registry). Written from its caller, hardware/nfc/ACSUSBNFC.
package com.acs.smartcard;

/** Thrown by Reader when the card is not powered. */
public class UnpoweredCardException extends Exception {

    public UnpoweredCardException(String message) {
        super(message);
    }
}
