/*
 * Holds one wire transfer as read from a Safe.Hash with upper-case keys: id, state, texts,
 * amounts, payment instrument and number, recipient, and which sender details are shown to the
 * recipient. The state, its text and the redirect URL can be changed later through the Transfer
 * setters. buildShowString turns a bit mask of the SHOW_BIT flags into the comma-separated list of
 * shown details.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class WireTransfer implements Transfer {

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

    @Override
    public String getRedirectUrl() {
        return mRedirectUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getReason() {
        return mReason;
    }

    public int getAmount() {
        return mAmount;
    }

    public int getTotal() {
        return mTotal;
    }

    public int getTax() {
        return mTax;
    }

    public String getPayInsId() {
        return mPayInsId;
    }

    public String getNo() {
        return mNo;
    }

    public String getRcpt() {
        return mRcpt;
    }

    public String getRcptType() {
        return mRcptType;
    }

    public String getShowString() {
        return mShowString;
    }

    public boolean getShowName() {
        return mShowName;
    }

    public boolean getShowEmail() {
        return mShowEmail;
    }

    public boolean getShowKin() {
        return mShowKin;
    }

    public boolean getShowGsm() {
        return mShowGsm;
    }

    public boolean getShowPic() {
        return mShowPic;
    }

    public static final String KEY_ID = "ID";
    public static final String KEY_STATE = "STATE";
    public static final String KEY_STATE_TEXT = "STATE.TEXT";
    public static final String KEY_DESCRIPTION = "DESCRIPTION";
    public static final String KEY_REASON = "REASON";
    public static final String KEY_AMOUNT = "AMOUNT";
    public static final String KEY_TAX = "TAX";
    public static final String KEY_TOTAL = "TOTAL";
    public static final String KEY_PINS = "PINS";
    public static final String KEY_NO = "NO";

    // Neither of these two keys is read by the constructor.
    public static final String KEY_RECV_PAYMENT	= "payment";
    public static final String KEY_REDIRECT_URL	= "redirect_url";

    public static final String KEY_RCPT			= "RCPT";
    public static final String KEY_RCPT_TYPE	= "RCPT_TYPE";
    public static final String KEY_SHOW			= "SHOW";
    public static final String KEY_SHOW_NAME	= "SHOW.NAME";
    public static final String KEY_SHOW_EMAIL	= "SHOW.EMAIL";
    public static final String KEY_SHOW_KIN		= "SHOW.KIN";
    public static final String KEY_SHOW_GSM		= "SHOW.GSM";
    public static final String KEY_SHOW_PIC		= "SHOW.PIC";

    // SHOW_BIT_ALL is the union of the four single bits, 1 + 2 + 4 + 8.
    public static final int SHOW_BIT_ALL        = 15;
    public static final int SHOW_BIT_NAME       = 1;
    public static final int SHOW_BIT_EMAIL      = 2;
    public static final int SHOW_BIT_PHONE      = 4;
    public static final int SHOW_BIT_PIC        = 8;

    /*--public -- api -- (Transfer interface)*/
    @Override
    public void setState(byte state) {
        this.mState = state;
    }
    @Override
    public void setStateText(String stateText) {
        this.mStateText = stateText;
    }
    @Override
    public void setRedirectUrl(String url) {
        this.mRedirectUrl = url;
    }


    /*-- data --*/
    private String mId;
    private byte mState;
    private String mStateText;
    private String mDescription;
    private String mReason;

    private int mAmount;
    private int mTotal;
    private int mTax;
    private String mPayInsId;
    private String mNo;

    private String mRedirectUrl;
    private String mRcpt;
    private String mRcptType;
    private String mShowString;
    private boolean mShowName;
    private boolean mShowEmail;
    private boolean mShowKin;
    private boolean mShowGsm;
    private boolean mShowPic;

    // utils
    public static String buildShowString(int bitMask) {
        // KIN is always first, PIC follows it when bit 8 is set, then NAME, EMAIL and PHONE come
        // in that fixed order. Mask 15 gives KIN,PIC,NAME,EMAIL,PHONE, mask 5 gives
        // KIN,NAME,PHONE, and mask 0 gives just KIN. Only these four bits are checked, so any
        // higher bits have no effect.
        String result;
        if (Safe.hasFlags(bitMask, SHOW_BIT_PIC)) {
            result = "KIN,PIC";
        } else {
            result = "KIN";
        }

        if (Safe.hasFlags(bitMask, SHOW_BIT_NAME)) {
            result += ",NAME";
        }
        if (Safe.hasFlags(bitMask, SHOW_BIT_EMAIL)) {
            result += ",EMAIL";
        }
        if (Safe.hasFlags(bitMask, SHOW_BIT_PHONE)) {
            result += ",PHONE";
        }

        return result;
    }


    // Missing numeric fields fall back to 0 and the state to byte 0. The redirect URL is not read
    // here and stays null until setRedirectUrl is called.
    public WireTransfer(Safe.Hash data) {
        mId = data.R(KEY_ID             , String.class);
        mState = data.P(KEY_STATE       , Byte.class, (byte)0);
        mStateText = data.R(KEY_STATE_TEXT, String.class);
        mDescription = data.R(KEY_DESCRIPTION, String.class);
        mReason = data.R(KEY_REASON     , String.class);
        mAmount = data.P(KEY_AMOUNT     , Integer.class, 0);
        mTotal = data.P(KEY_TOTAL       , Integer.class, 0);
        mTax = data.P(KEY_TAX           , Integer.class, 0);
        mPayInsId = data.R(KEY_PINS     , String.class);
        mNo = data.R(KEY_NO             , String.class);

        mRcpt = data.R(KEY_RCPT         , String.class);
        mRcptType = data.R(KEY_RCPT_TYPE, String.class);
        // The raw SHOW string is kept as received, separately from the per-detail flags below.
        mShowString = data.R(KEY_SHOW   , String.class);

        // Each show flag is true only for the exact value 1; 0, 2 or a missing key all give false.
        mShowName   = data.P(KEY_SHOW_NAME , Integer.class, 0) == 1;
        mShowEmail  = data.P(KEY_SHOW_EMAIL, Integer.class, 0) == 1;
        mShowKin    = data.P(KEY_SHOW_KIN  , Integer.class, 0) == 1;
        mShowGsm    = data.P(KEY_SHOW_GSM  , Integer.class, 0) == 1;
        mShowPic    = data.P(KEY_SHOW_PIC  , Integer.class, 0) == 1;
    }
}
