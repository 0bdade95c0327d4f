/*
 * Holds the app's single shared instance of each background check, created when the class is first
 * used. It also holds byte codes for item types: TYPE_UNKNOWN is -1 and the others run from 1 to
 * 8.
 */
package bg.epay.app.background;

import bg.epay.app.background.epay.PayInsBalanceCheckBackground;
import bg.epay.app.background.epay.PaymentCheckBackground;
import bg.epay.app.background.epay.PendingBillCheckBackground;

public final class EpayBackgrounds {

    private EpayBackgrounds() {}

    /**
     * These shared static instances let any screen add work to a check and register listeners on
     * it.
     */
    public static final PayInsBalanceCheckBackground PAYINS_BALANCE = new PayInsBalanceCheckBackground();
    public static final PendingBillCheckBackground   PENDING_CHECK  = new PendingBillCheckBackground();
    public static final PaymentCheckBackground       PAYMENT_CHECK  = new PaymentCheckBackground();

    public static final byte TYPE_UNKNOWN = -1;
    public static final byte TYPE_WIRE = 1;      // вирция
    public static final byte TYPE_INCASO = 2;
    public static final byte TYPE_FAV = 3;       // фаворити
    public static final byte TYPE_10D = 4;       // десетки
    public static final byte TYPE_PAY5_ENC = 5;  // pay5 encrypted code
    public static final byte TYPE_VIGNETTE = 6;
    public static final byte TYPE_PAY5_TERM = 7; // pay5 terminal code
    public static final byte TYPE_PAY5_USER = 8; // pay5 user code
}
