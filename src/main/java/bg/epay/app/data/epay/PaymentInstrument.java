/*
 * Models a user's saved payment instrument built from a Safe.Hash, together with nested value
 * types: Check for a balance snapshot, EPCard for extra card details, Preview for a per-instrument
 * payment preview, and UserPermissions and UserLimits for block flags and limits. A balance
 * reaches an instrument in one of three ways. It can come from BALANCE in the instrument's own
 * data, or from the check cache in EpayData.User.CACHE when no balance is read. It can also arrive
 * later through updateBalance and updateState, which find the instrument in EpayData.User.INFO and
 * replace its Check. Building a Preview whose data carries BALANCE takes that last path as a side
 * effect. The deprecated getBalance and getCurrency return a value only when the Check is in state
 * 3.
 */
package bg.epay.app.data.epay;

import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

public final class PaymentInstrument
{
    /**
     * Values compared against mType. isExpired treats only TYPE_CARD as able to expire, and
     * Preview.isAvailable treats TYPE_MICRO specially.
     */
    public static final byte TYPE_OTHER         = -1;
    public static final byte TYPE_UNKNOWN       = 0;
    public static final byte TYPE_CARD          = 1;
    public static final byte TYPE_MICRO         = 2;
    public static final byte TYPE_PROMO         = 7;

    /**
     * Sentinel instruments built through the normal constructor from a hand-made hash, with a null
     * name. The KEY_ constants they use are declared further down, but compile-time constant
     * strings are inlined, so this order is valid. Building them also runs the balance step at the
     * end of the constructor.
     */
    public static final PaymentInstrument OTHER = new PaymentInstrument(new Safe.Hash(new Object[] {
            PaymentInstrument.KEY_ID, "-1",
            PaymentInstrument.KEY_TYPE, TYPE_OTHER,
            PaymentInstrument.KEY_NAME, null
    }));

    public static final PaymentInstrument NEW_VOUCHER = new PaymentInstrument(new Safe.Hash(new Object[] {
            PaymentInstrument.KEY_ID, "new",
            PaymentInstrument.KEY_TYPE, TYPE_PROMO,
            PaymentInstrument.KEY_NAME, null
    }));

    public static final String KEY_ID              = "ID";
    public static final String KEY_EXPIRES         = "EXPIRES";
    public static final String KEY_VERIFIED        = "VERIFIED";
    public static final String KEY_NAME            = "NAME";
    public static final String KEY_IMAGE           = "PIC";
    public static final String KEY_TYPE            = "TYPE";
    public static final String KEY_IBAN            = "IBAN";
    public static final String KEY_IBAN_BIC        = "IBAN_BIC";
    public static final String KEY_EPCARD          = "EPCARD";
    public static final String KEY_CHECKID         = "CHECKID";
    public static final String KEY_BALANCE         = "BALANCE";
    public static final String KEY_CURRENCY        = "CURRENCY";
    public static final String KEY_STATUS          = "STATUS";
    public static final String KEY_ERR             = "ERR";
    public static final String KEY_ERRM            = "ERRM";

    private String      mId;
    private long        mExpires;
    private String      mName;
    private String      mImage;
    private boolean     mVerified;
    private byte        mType;
    private String      mIban;
    private String      mIbanBic;
    /**
     * Balance snapshot. It may be the same object held by the cache or passed to updateState,
     * because both paths store the Check itself rather than a copy.
     */
    private Check       mSaldo;
    /**
     * Null unless the data's EPCARD flag is exactly 1.
     */
    private EPCard      mEPCardData;

    public String getId() {
        return mId;
    }

    public long getExpires() {
        return mExpires;
    }

    public String getName() {
        return mName;
    }

    public String getImage() {
        return mImage;
    }

    public boolean isVerified() {
        return mVerified;
    }

    public byte getType() {
        return mType;
    }

    public String getIBAN() {
        return mIban;
    }

    public String getIBAN_Bic() {
        return mIbanBic;
    }

    /**
     * Only cards expire; every other type returns false whatever mExpires holds. A card counts as
     * expired once Common.Date.now() is strictly greater than mExpires, so equal values are still
     * treated as valid.
     */
    public boolean isExpired()
    {
        if (mType != TYPE_CARD) return false;
        return Common.Date.now() > mExpires;
    }

    @Deprecated
    public Integer getBalance() {
        // Returns null both when there is no check and when the check is in any state other than
        // 3. A check made by Check(String) starts in state 0, so its balance stays hidden here
        // until its state is set to 3.
        if (mSaldo == null) return null;
        if (mSaldo.getState() != 3) return null;
        return mSaldo.getBalance();
    }

    @Deprecated
    public String getCurrency() {
        if (mSaldo == null) return null;
        if (mSaldo.getState() != 3) return null;
        return mSaldo.getCurrency();
    }

    public Check getSaldo() {
        return mSaldo;
    }

    public EPCard getEPCardData() {
        return mEPCardData;
    }

    /**
     * Adjusts the stored balance in place and clamps at zero: 500 plus -700 gives 0, not -200.
     * Does nothing when there is no check or no balance yet.
     */
    @Deprecated
    public void addBalance(int amount) {
        if (mSaldo == null || mSaldo.mBalance == null) return;
        // Writes Check's private field directly, which Java allows from the enclosing class;
        // getBalance then shows the clamped value if the state is 3.
        mSaldo.mBalance = Math.max(mSaldo.mBalance + amount, 0);
    }

    @Deprecated
    public void setName(String name) {
        mName = name;
    }

    /**
     * Replaces the whole check, so balance, currency, state and update time all come from the new
     * object.
     */
    public void setSaldo(Check check) {
        mSaldo = check;
    }

    /**
     * Wraps a known balance in a fresh Check stamped with the current time and marks it state 3 so
     * the deprecated getters will show it, then passes it to updateState. A null currency is
     * stored as given: updateBalance("7", 1200, null) leaves instrument 7 reporting balance 1200
     * and currency null.
     */
    public static void updateBalance(String id, int balance, String currency)
    {
        final Check check = new Check(id, balance, currency);
        check.setState((byte) 3, null);
        updateState(check);
    }

    /**
     * Attaches the given Check to the logged-in user's instrument with the same id. The instrument
     * keeps that very object, so later changes to the Check are visible through it. When no user
     * is logged in or no instrument matches, it logs a warning and changes nothing.
     */
    public static void updateState(Check check)
    {
        EpayLog.debug(EpayLog.Head.ACTION, "payins [%s] will have its balance updated by preview - (%s) %s %s", check.mId, check.mState, check.mBalance, check.mCurrency);

        if (EpayData.User.INFO == null) {
            EpayLog.warning(EpayLog.Head.ACTION, "payins [%s] skip balance update - user not logged in", check.mId);
            return;
        }
        final PaymentInstrument payins = EpayData.User.INFO.findPaymentInstrument(check.mId);

        if (payins == null) {
            EpayLog.warning(EpayLog.Head.ACTION, "payins [%s] skip balance update - payins not found in user data", check.mId);
            return;
        }
        payins.setSaldo(check);
    }

    /**
     * Reads the plain fields first, then settles the balance. A BALANCE value in the data wins and
     * becomes a new state-3 Check without an id. Otherwise a cached Check for this id is reused if
     * one exists, and otherwise mSaldo stays null.
     */
    public PaymentInstrument(Safe.Hash data)
    {
        mId             = data.R(KEY_ID, String.class);
        mExpires        = Common.Date.toValue(data.R(KEY_EXPIRES, String.class), (byte) 2);
        // Verified only when VERIFIED is exactly 1; a default of 0 is used, and any other number,
        // such as 2, gives false.
        mVerified       = (data.P(KEY_VERIFIED, Integer.class, 0) == 1);
        mName           = data.R(KEY_NAME, String.class);
        mImage          = data.R(KEY_IMAGE, String.class);
        mType           = data.P(KEY_TYPE, Byte.class, TYPE_UNKNOWN);
        mIban           = data.R(KEY_IBAN, String.class);
        mIbanBic        = data.R(KEY_IBAN_BIC, String.class);
        // The extra card fields are read from this same hash, not from a nested one, and only when
        // EPCARD is exactly 1.
        if (data.P(KEY_EPCARD, Integer.class, 0) == 1)
        {
            mEPCardData = new EPCard(data);
        }
        final Integer savedSaldo = data.P(PaymentInstrument.KEY_BALANCE, Integer.class);
        String savedCurrency = data.R(PaymentInstrument.KEY_CURRENCY, String.class);
        // A currency that Common.asBool rejects is stored as null rather than as it was read.
        if (Common.asBool(savedCurrency) == false) {
            savedCurrency = null;
        }
        if (savedSaldo == null)
        {
            final Check checkFromCache = EpayData.User.CACHE.PAYINS_CHECKS.get(mId);
            if (checkFromCache != null) {
                mSaldo = checkFromCache;
            }
        } else {
            // The saved balance gets a null id, so its getId does not match this instrument's id.
            mSaldo = new Check(null, savedSaldo, savedCurrency);
            mSaldo.setState((byte) 3, null);
        }
    }

    /**
     * Mutable snapshot of one instrument's balance. Its id links it to an instrument through
     * updateState. New checks start in state 0, and PaymentInstrument exposes balance and currency
     * through its deprecated getters only in state 3. mUtime starts at creation time and can be
     * overwritten with setUtime.
     */
    public static final class Check
    {
        private String  mId;
        private Integer mBalance;
        private String  mCurrency;
        private byte    mState;
        private String  mStateText;
        private long    mUtime;

        /**
         * Starts with no balance or currency and in state 0, so an instrument holding it returns
         * null from getBalance until both the state and the balance are set.
         */
        public Check(String id) {
            this(id, null, null);
        }

        private Check(String id, Integer balance, String currency)
        {
            mId       = id;
            mBalance  = balance;
            mCurrency = currency;
            mState    = 0;
            mStateText= null;
            mUtime    = Common.Date.now();
        }

        public String getId() {
            return mId;
        }

        public Integer getBalance() {
            return mBalance;
        }

        public String getCurrency() {
            return mCurrency;
        }

        public byte getState() {
            return mState;
        }

        public String getStateText() {
            return mStateText;
        }

        public long getUtime() {
            return mUtime;
        }

        /**
         * Sets balance and currency together; passing null for either clears it, and the state and
         * update time are left as they were.
         */
        public void setBalance(Integer balance, String currency) {
            mBalance  = balance;
            mCurrency = currency;
        }

        public void setState(byte state, String stateText) {
            mState     = state;
            mStateText = stateText;
        }

        public void setUtime(long value) {
            mUtime = value;
        }
    }

    /**
     * Extra card details read from the instrument's own hash. The constructor is private, so only
     * PaymentInstrument creates one. The type defaults to 0, and VIRTUAL and ONETIME are true only
     * when their value is exactly 1.
     */
    public static final class EPCard
    {
        public static final String KEY_EPCARD_TYPE_COUNTRY = "CARD_TYPE_COUNTRY";
        public static final String KEY_EPCARD_TYPE_DESCR   = "CARD_TYPE_DESCR";
        public static final String KEY_EPCARD_TYPE         = "CARD_TYPE";
        public static final String KEY_EPCARD_DESCR        = "DESCR";
        public static final String KEY_EPCARD_MICRO_ID     = "REF";
        public static final String KEY_EPCARD_VIRTUAL      = "VIRTUAL";
        public static final String KEY_EPCARD_ONETIME      = "ONETIME";

        private byte    mEPCardType;
        private String  mEPCardTypeDescr;
        private String  mEPCardTypeCountry;
        private String  mEPCardDescr;
        private String  mEPCardMicroId;
        private boolean mEPCardIsVirtual;
        private boolean mEPCardIsOnetime;

        public byte getType() {
            return mEPCardType;
        }

        public String getTypeDescription() {
            return mEPCardTypeDescr;
        }

        public String getTypeCountry() {
            return mEPCardTypeCountry;
        }

        public String getDescription() {
            return mEPCardDescr;
        }

        public String getMicroId() {
            return mEPCardMicroId;
        }

        public boolean isVirtual() {
            return mEPCardIsVirtual;
        }

        public boolean isOnetime() {
            return mEPCardIsOnetime;
        }

        private EPCard(Safe.Hash data)
        {
            mEPCardType         = data.P(KEY_EPCARD_TYPE, Byte.class, (byte) 0);
            mEPCardTypeDescr    = data.R(KEY_EPCARD_TYPE_DESCR, String.class);
            mEPCardTypeCountry  = data.R(KEY_EPCARD_TYPE_COUNTRY, String.class);
            mEPCardDescr        = data.R(KEY_EPCARD_DESCR, String.class);
            mEPCardMicroId      = data.R(KEY_EPCARD_MICRO_ID, String.class);
            mEPCardIsVirtual    = (data.P(KEY_EPCARD_VIRTUAL, Integer.class, 0) == 1);
            mEPCardIsOnetime    = (data.P(KEY_EPCARD_ONETIME, Integer.class, 0) == 1);
        }
    }

    /**
     * Result of previewing a payment with one instrument: status, type, whether a CVC or a
     * declaration is needed, a default Value, and an optional Value read from the nested
     * PROMO_FULL hash.
     */
    public static final class Preview
    {
        /* Keys for data sent by preview */
        public static final String KEY_PREVIEW_ID           = "ID";
        public static final String KEY_PREVIEW_STATUS       = "STATUS";
        public static final String STATUS_OK_WITH_PROMO     = "OK_WITH_PROMO";
        public static final String KEY_PREVIEW_TYPE         = "TYPE";
        public static final String KEY_PREVIEW_PROMO_FULL   = "PROMO_FULL";
        public static final String KEY_PREVIEW_TAX          = "TAX";
        public static final String KEY_PREVIEW_AMOUNT_USE   = "AMOUNT_USE";
        public static final String KEY_PREVIEW_AMOUNT_GET   = "AMOUNT_GET";
        public static final String KEY_PREVIEW_CVC_REQUIRED = "cvc_required";
        public static final String KEY_PREVIEW_DECL_REQUIRED= "decl_required";

        /* Extra, for updating saved saldo */
        public static final String KEY_PREVIEW_BALANCE      = "BALANCE";

        private String  mId;
        private byte    mType;
        private String  mStatus;
        private boolean mCvcRequired;
        private boolean mDeclRequired;
        private Value   mValuePromoFull;
        private Value   mValueDefault;

        public String getId() {
            return mId;
        }

        public String getStatus() {
            return mStatus;
        }

        public boolean isCvcRequired() {
            return mCvcRequired;
        }

        public boolean isDeclRequired() {
            return mDeclRequired;
        }

        /**
         * A null status is never available, even for TYPE_MICRO. A micro instrument with any
         * non-null status is available, while other types need OK, OLD or OK_WITH_PROMO. So type 1
         * with status "ERR" gives false, but type 2 with "ERR" gives true.
         */
        public boolean isAvailable()
        {
            if (mStatus == null) return false;
            if (mType == PaymentInstrument.TYPE_MICRO) return true;

            switch (mStatus)
            {
                case STATUS_OK_WITH_PROMO:
                case "OK":
                case "OLD":
                    return true;
            }
            return false;
        }

        /**
         * contentEquals makes this an exact, case-sensitive match, so "old" gives false.
         */
        public boolean isOld()
        {
            return (mStatus != null && mStatus.contentEquals("OLD"));
        }

        public Value getValue() {
            return mValueDefault;
        }

        public Value getValuePromoFull() {
            return mValuePromoFull;
        }

        /**
         * Short form that also zeroes both amounts: redefine("OK", 50) leaves tax 50, amount use 0
         * and amount get 0.
         */
        public void redefine(String status, int tax) {
            redefine(status, tax, 0, 0);
        }

        /**
         * Changes only the status and the default Value, in place; the promo-full Value, type and
         * flags are untouched. After the copy constructor this Value belongs to this object alone,
         * so the source preview is not affected.
         */
        public void redefine(String status, int tax, int amountUse, int amountGet)
        {
            mStatus = status;
            mValueDefault.mTax = tax;
            mValueDefault.mAmountUse = amountUse;
            mValueDefault.mAmountGet = amountGet;
        }

        /**
         * Copies every field and makes new Value objects, so redefine on the copy cannot alter the
         * source. A missing promo-full Value stays null.
         */
        public Preview(Preview preserve)
        {
            mId                     = preserve.mId;
            mStatus                 = preserve.mStatus;
            mType                   = preserve.mType;
            mValueDefault           = new Value(preserve.mValueDefault);
            if (preserve.mValuePromoFull != null) {
                mValuePromoFull     = new Value(preserve.mValuePromoFull);
            }
            mCvcRequired            = preserve.mCvcRequired;
            mDeclRequired           = preserve.mDeclRequired;
        }

        public Preview(Safe.Hash data)
        {
            mId                     = data.R(KEY_PREVIEW_ID, String.class);
            mStatus                 = data.R(KEY_PREVIEW_STATUS, String.class);
            mType                   = data.P(KEY_PREVIEW_TYPE, Byte.class, (byte) 0);
            mValueDefault           = new Value(data);

            // PROMO_FULL is a nested hash that uses the same TAX, AMOUNT_USE and AMOUNT_GET keys;
            // without it, getValuePromoFull returns null.
            final Safe.Hash promoFullJSON = data.R(KEY_PREVIEW_PROMO_FULL, Safe.Hash.class);
            if (promoFullJSON != null) {
                mValuePromoFull     = new Value(promoFullJSON);
            }
            // Side effect: a BALANCE in the preview replaces the logged-in user's stored check for
            // instrument mId, through updateBalance, with a state-3 check holding that balance and
            // a null currency.
            final Integer updatedBalance = data.P(KEY_PREVIEW_BALANCE, Integer.class, null);
            if (updatedBalance != null) {
                PaymentInstrument.updateBalance(mId, updatedBalance, null);
            }
            mCvcRequired            = data.P(KEY_PREVIEW_CVC_REQUIRED, Integer.class, 0) == 1;
            mDeclRequired           = data.P(KEY_PREVIEW_DECL_REQUIRED, Integer.class, 0) == 1;
        }

        /**
         * Tax and the two amounts for one preview option, each read with 0 as the default. Only
         * Preview can build or change one; other code reads it through the getters.
         */
        public static final class Value
        {
            private int     mTax;
            private int     mAmountUse;
            private int     mAmountGet;

            private Value(Value preserve)
            {
                mTax        = preserve.mTax;
                mAmountUse  = preserve.mAmountUse;
                mAmountGet  = preserve.mAmountGet;
            }

            private Value(Safe.Hash data)
            {
                mTax        = data.P(KEY_PREVIEW_TAX, Integer.class, 0);
                mAmountUse  = data.P(KEY_PREVIEW_AMOUNT_USE, Integer.class, 0);
                mAmountGet  = data.P(KEY_PREVIEW_AMOUNT_GET, Integer.class, 0);
            }

            public int getTax() {
                return mTax;
            }

            public int getAmountUse() {
                return mAmountUse;
            }

            public int getAmountGet() {
                return mAmountGet;
            }
        }
    }

    /**
     * Turns the block flags into a single state and the forbid flags into per-channel allow flags.
     */
    public static final class UserPermissions
    {

        public static final String KEY_BLOCKED_USER        = "BLOCKED_USER";
        public static final String KEY_BLOCKED_ATM         = "BLOCKED_ATM";
        public static final String KEY_BLOCKED_ADMIN       = "BLOCKED_ADMIN";
        public static final String KEY_BLOCKED_PIN_CHANGE  = "BLOCKED_PIN_CHANGE";
        public static final String KEY_BLOCKED             = "BLOCKED";
        public static final String KEY_FORBID_EZP          = "FORBID_EZP";
        public static final String KEY_FORBID_POS          = "FORBID_POS";
        public static final String KEY_FORBID_ATM          = "FORBID_ATM";

        public static final byte STATE_ACTIVE          = 0;
        public static final byte STATE_BLOCK_DECLINE   = 1;
        public static final byte STATE_BLOCK_PICKUP    = 2;
        public static final byte STATE_BLOCK_CLOSE     = 3;
        public static final byte STATE_BLOCK_PINREQ    = 4;

        private byte    mState;
        private boolean mAllowEZP;
        private boolean mAllowPOS;
        private boolean mAllowATM;

        public byte getState() {
            return mState;
        }

        public boolean isEZPAllowed() {
            return mAllowEZP;
        }

        public boolean isPOSAllowed() {
            return mAllowPOS;
        }

        public boolean isATMAllowed() {
            return mAllowATM;
        }

        public UserPermissions(Safe.Hash data)
        {
            // The flags are tested in a fixed order and the first one equal to 1 wins: with
            // BLOCKED_ATM and BLOCKED_ADMIN both 1 the state is STATE_BLOCK_PICKUP. BLOCKED_USER
            // and BLOCKED both lead to STATE_BLOCK_DECLINE, and when no flag is 1 the state is
            // STATE_ACTIVE.
            if (data.P(KEY_BLOCKED_USER, Integer.class, 0) == 1) mState = STATE_BLOCK_DECLINE;
            else if (data.P(KEY_BLOCKED_ATM, Integer.class, 0) == 1) mState = STATE_BLOCK_PICKUP;
            else if (data.P(KEY_BLOCKED_ADMIN, Integer.class, 0) == 1) mState = STATE_BLOCK_CLOSE;
            else if (data.P(KEY_BLOCKED_PIN_CHANGE, Integer.class, 0) == 1) mState = STATE_BLOCK_PINREQ;
            else if (data.P(KEY_BLOCKED, Integer.class, 0) == 1) mState = STATE_BLOCK_DECLINE;
            else mState = STATE_ACTIVE;

            // A channel is allowed unless its FORBID key is exactly 1; the default of 0 and other
            // values such as 2 both leave it allowed.
            mAllowEZP   = data.P(KEY_FORBID_EZP, Integer.class, 0) != 1;
            mAllowPOS   = data.P(KEY_FORBID_POS, Integer.class, 0) != 1;
            mAllowATM   = data.P(KEY_FORBID_ATM, Integer.class, 0) != 1;
        }
    }

    /**
     * Amount and count limits, each read with 0 as the default; isDefaults is true only when
     * DEFAULTS is exactly 1.
     */
    public static final class UserLimits
    {
        public static final String KEY_LIMIT_AMOUNT    = "LIMIT_AMOUNT";
        public static final String KEY_LIMIT_AMOUNT_24H= "LIMIT_AMOUNT_24H";
        public static final String KEY_LIMIT_AMOUNT_7D = "LIMIT_AMOUNT_7D";
        public static final String KEY_LIMIT_COUNT_24H = "LIMIT_COUNT_24H";
        public static final String KEY_LIMIT_COUNT_7D  = "LIMIT_COUNT_7D";
        public static final String KEY_DEFAULTS        = "DEFAULTS";

        private int mAmount;
        private int mAmount24H;
        private int mAmount7D;
        private int mCount24H;
        private int mCount7D;

        private boolean mIsDefaults;

        public int getAmount() {
            return mAmount;
        }

        public int getAmount_24H() {
            return mAmount24H;
        }

        public int getAmount_7D() {
            return mAmount7D;
        }

        @Deprecated
        public int getCount_24H() {
            return mCount24H;
        }

        @Deprecated
        public int getCount_7D() {
            return mCount7D;
        }

        public boolean isDefaults() {
            return mIsDefaults;
        }

        public UserLimits(Safe.Hash data)
        {
            mAmount     = data.P(KEY_LIMIT_AMOUNT, Integer.class, 0);
            mAmount24H  = data.P(KEY_LIMIT_AMOUNT_24H, Integer.class, 0);
            mAmount7D   = data.P(KEY_LIMIT_AMOUNT_7D, Integer.class, 0);
            mCount24H   = data.P(KEY_LIMIT_COUNT_24H, Integer.class, 0);
            mCount7D    = data.P(KEY_LIMIT_COUNT_7D, Integer.class, 0);
            mIsDefaults = (data.P(KEY_DEFAULTS, Integer.class, 0) == 1);
        }

    }
}
