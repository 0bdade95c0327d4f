// Stand-in for the ACS smart-card library class com.acs.smartcard.UnresponsiveCardException (the vendor jar is served by
// no package registry). Written from its caller, hardware/nfc/ACSUSBNFC.
package com.acs.smartcard;

/** Thrown by Reader when the card does not answer. */
public class UnresponsiveCardException extends Exception {

    public UnresponsiveCardException(String message) {
        super(message);
    }
}
