/*
 * Describes one vignette purchase request as a Transfer. enwrap combines the user's chosen
 * category, type, country, identifier and start time with the id and amounts returned in a
 * response hash. The Transfer setters later fill in the state, its text and the redirect URL. The
 * private constructor leaves enwrap as the only way to create one.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

/*-- public api*/
@SuppressWarnings({"WeakerAccess", "unused"})
public final class VignetteDeposit implements Transfer {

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

    public String getCategory() {
        return mCategory;
    }

    public String getType() {
        return mType;
    }

    public String getCountry() {
        return mCountry;
    }

    public String getIdn() {
        return mIdn;
    }

    public long getValidFrom() {
        return mValidFrom;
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

    public String getDesc() {
        return mDesc;
    }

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

    // The description is never read from input; it is set only through this method.
    public void setDesc(String desc) {
        this.mDesc = desc;
    }


    // Of these keys, enwrap reads only id, amount, tax and total; state, state text, description
    // and redirect URL are set through setters instead.
    public static final String KEY_ID       = "id";
    public static final String KEY_STATE    = "state";
    public static final String KEY_STATE_TEXT    = "state.text";
    public static final String KEY_DESC     = "desc";
    public static final String KEY_AMOUNT   = "amount";
    public static final String KEY_TOTAL    = "total";
    public static final String KEY_TAX      = "tax";

    public static final String KEY_RECV_PAYMENT	= "data";
    public static final String KEY_REDIRECT_URL	= "redirect_url";

    /*-- data --*/
    private String mId;
    private byte mState;
    private String mStateText;
    private String mDesc;
    private int mAmount;

    private int mTax;
    private int mTotal;

    private String mCategory;
    private String mType;
    private String mCountry;

    private String mIdn;
    private long mValidFrom;
    private String mRedirectUrl;

    // Category, type and country must be non-null, since their ids or code are read at once. The
    // parameters named like fields are plain arguments copied into the new object. Amount, tax and
    // total fall back to 0 when missing from jsonInput.
    public static VignetteDeposit enwrap(
            Safe.Hash jsonInput,

            VignetteCategory mCategory,
            VignetteCategory.Type mType,
            Country mCountry,
            String mIdn, long mValidFrom
    ) {
        VignetteDeposit result = new VignetteDeposit();

        result.mCategory = mCategory.getId();
        result.mType = mType.getId();
        result.mCountry = mCountry.getCode();
        result.mIdn = mIdn;
        result.mValidFrom = mValidFrom;

        // add input
        result.mId = jsonInput.R(KEY_ID             , String.class);
        result.mAmount = jsonInput.P(KEY_AMOUNT     , Integer.class, 0);
        result.mTax = jsonInput.P(KEY_TAX           , Integer.class, 0);
        result.mTotal = jsonInput.P(KEY_TOTAL       , Integer.class, 0);
        // A new deposit always starts in state 0 with no state text, whatever jsonInput holds.
        result.mState = 0;
        result.mStateText = null;

        return result;
    }

    private VignetteDeposit() {}
}
