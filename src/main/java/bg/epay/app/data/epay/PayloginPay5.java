/*
 * Holds one transfer record read from a Safe.Hash, with merchant, promo, amounts, date, invoice
 * and the Transfer id and state. The constructor reads every key once. After that only the id,
 * state and state text change, through their setters. The promo payment instrument is looked up
 * lazily in the logged-in user's data in EpayData.User.INFO and kept once found. The redirect-URL
 * members of Transfer do nothing here.
 */
package bg.epay.app.data.epay;

import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Safe;

public final class PayloginPay5 implements Transfer
{
    /* Keys for data sent by transfer */
    public static final String  KEY_RECV_TRANSFER            = "transfer";
    public static final String  KEY_RECV_PAY5                = "pay5";

    /* Recv transfers data */
    public static final String  KEY_MERCHANT                 = "MERCHANT";
    public static final String  KEY_MERCHANT_NAME            = "MERCHANT_NAME";
    public static final String  KEY_PROMO                    = "PROMO";
    public static final String  KEY_PROMO_NAME               = "PROMO_NAME";
    public static final String  KEY_PROMO_PAYINS             = "PROMO_PAYINS";
    public static final String  KEY_AMOUNT                   = "AMOUNT";
    public static final String  KEY_AMOUNT_GET               = "AMOUNT_GET";
    public static final String  KEY_AMOUNT_USE               = "AMOUNT_USE";
    public static final String  KEY_DATE                     = "DATE";
    public static final String  KEY_INVOICE                  = "INVOICE";
    public static final String  KEY_ID                       = "ID";
    public static final String  KEY_STATE                    = "STATE";
    public static final String  KEY_STATE_TEXT               = "STATE.TEXT";

    private String                  mMerchant;
    private String                  mMerchantName;
    private String                  mPromo;
    private String                  mPromoName;
    private String                  mPromoPayIns;
    private int                     mAmount;
    private int                     mAmountGet;
    private int                     mAmountUse;
    private long                    mDate;
    private String                  mInvoice;
    private String                  mId;
    private byte                    mState;
    private String                  mStateText;
    /**
     * Cache for getPromoPayInsData; it stays null until a lookup returns an instrument.
     */
    private PaymentInstrument       _promoPayIns;

    public String getMerchant() {
        return mMerchant;
    }

    public String getMerchantName() {
        return mMerchantName;
    }

    public String getPromo() {
        return mPromo;
    }

    public String getPromoName() {
        return mPromoName;
    }

    public String getPromoPayIns() {
        return mPromoPayIns;
    }

    public int getAmount() {
        return mAmount;
    }

    public int getAmountGet() {
        return mAmountGet;
    }

    public int getAmountUse() {
        return mAmountUse;
    }

    public long getDate() {
        return mDate;
    }

    public String getInvoice() {
        return mInvoice;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public byte getState() {
        return mState;
    }

    @Override
    public String getStateText() {
        return mStateText;
    }

    /**
     * Returns the cached instrument if an earlier call found one; otherwise searches the logged-in
     * user's instruments for mPromoPayIns. While no user is logged in, or while the lookup gives
     * null, nothing is cached, so the next call searches again and can succeed once user data is
     * present.
     */
    public PaymentInstrument getPromoPayInsData() {
        if (_promoPayIns != null) {
            return _promoPayIns;
        }
        if (EpayData.User.INFO != null) {
            _promoPayIns = EpayData.User.INFO.findPaymentInstrument(mPromoPayIns);
        }
        return _promoPayIns;
    }

    /**
     * Always returns null for this transfer kind; it is present because Transfer declares it.
     */
    @Override
    @Deprecated
    public String getRedirectUrl() {
        return null;
    }

    public void setId(String id) {
        mId = id;
    }

    @Override
    public void setState(byte state) {
        mState = state;
    }

    @Override
    public void setStateText(String text) {
        mStateText = text;
    }

    /**
     * Ignores its argument, so getRedirectUrl keeps returning null.
     */
    @Override
    @Deprecated
    public void setRedirectUrl(String indexUrl) {}

    /**
     * Fills every field from the hash in one pass: strings are read with R and numbers with P,
     * which is given 0 as the default for the amounts, the date and the state.
     */
    public PayloginPay5(Safe.Hash data)
    {
        mMerchant       = data.R(KEY_MERCHANT, String.class);
        mMerchantName   = data.R(KEY_MERCHANT_NAME, String.class);
        mPromo          = data.R(KEY_PROMO, String.class);
        mPromoName      = data.R(KEY_PROMO_NAME, String.class);
        mPromoPayIns    = data.R(KEY_PROMO_PAYINS, String.class);
        mAmount         = data.P(KEY_AMOUNT, Integer.class, 0);
        mAmountGet      = data.P(KEY_AMOUNT_GET, Integer.class, 0);
        mAmountUse      = data.P(KEY_AMOUNT_USE, Integer.class, 0);
        mDate           = data.P(KEY_DATE, Long.class, 0L);
        mInvoice        = data.R(KEY_INVOICE, String.class);

        // The id and state also come from the hash, but unlike the other fields they can be
        // replaced later through setId, setState and setStateText.
        mId             = data.R(KEY_ID, String.class);
        mState          = data.P(KEY_STATE, Byte.class, (byte) 0);
        mStateText      = data.R(KEY_STATE_TEXT, String.class);
    }
}
