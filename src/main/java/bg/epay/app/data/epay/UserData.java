/*
 * Holds one stored user's identity, per-type encrypted login tokens, cached profile picture and
 * preferences, and converts all of it to and from a Safe.Hash. The Safe.Hash constructor reads the
 * id, KIN, name, plain token, each packed encrypted token and the settings, then decodes the
 * picture. toHash writes the same keys back, except the plain token. Encrypted tokens live in two
 * arrays indexed by TokenType ordinal, one for content and one for its nonce, and are packed into
 * a single string per type on save. Settings is a nested value object whose non-default fields are
 * merged into the same hash.
 */
package bg.epay.app.data.epay;

import android.graphics.Bitmap;

import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;

import java.util.Locale;

/**
 * Epay user data
 */
@SuppressWarnings({"WeakerAccess", "unused"}) // public API
public final class UserData implements Safe.Hashable {

    // Ordinals index the token and nonce arrays and form part of the stored key, so reordering
    // these constants or inserting one before an existing constant makes saved tokens load under a
    // different type.
    public enum TokenType {
        PIN,
        FINGERPRINT,
        EPCARD,
    }

    // isUserValid demands an id strictly above this value, and the Safe.Hash constructor falls
    // back to 0 when reading the id.
    public static final long    NO_LOCAL_ID             = 0l;

    public static final String  PREF_KEY_ID             = "ID";
    public static final String  PREF_KEY_KIN            = "KIN";
    public static final String  PREF_KEY_IMG            = "IMAGE";
    public static final String  PREF_KEY_REALNAME       = "REALNAME";
    public static final String  PREF_KEY_TOKEN          = "TOKEN";

    // The PIN token is stored under this key as is; other types append a dot and their ordinal,
    // for example encryptedToken.1 for FINGERPRINT.
    public static final String  PREF_KEY_TOKEN_EN       = "encryptedToken";

    // Mutable per-user preferences; callers can edit a copy and compare it with isDifferent, while
    // DEFAULT supplies the values that _saveTo leaves out and that _loadFrom falls back on.
    public final static class Settings {

        public boolean      useFingerprint;
        public boolean      useFingerprintLogin;
        public boolean      useEPCardLogin;
        public boolean      usePromoPayIns;

        public int          lockDelay;
        public boolean      hasAnimations;
        public boolean      _allowScreenshots;
        public String       homeNavLinks;

        private Settings()
        {
            useFingerprint = false;
            useFingerprintLogin = false;
            useEPCardLogin = false;
            usePromoPayIns = false;
            lockDelay = 30*1000;// 30 seconds
            hasAnimations = true;
            _allowScreenshots = true;
            homeNavLinks = null;
        }

        private Settings(Settings s)
        {
            useFingerprint = s.useFingerprint;
            useFingerprintLogin = s.useFingerprintLogin;
            useEPCardLogin = s.useEPCardLogin;
            usePromoPayIns = s.usePromoPayIns;
            lockDelay = s.lockDelay;
            hasAnimations = s.hasAnimations;
            _allowScreenshots = s._allowScreenshots;
            homeNavLinks = s.homeNavLinks;
        }

        public Settings copy()
        {
            return new Settings(this);
        }

        public boolean isDifferent(Settings o)
        {
                 if (lockDelay != o.lockDelay)                                              return true;
            else if (hasAnimations != o.hasAnimations)                                      return true;
            else if (useFingerprint != o.useFingerprint)                                    return true;
            else if (useFingerprintLogin != o.useFingerprintLogin)                          return true;
            else if (useEPCardLogin != o.useEPCardLogin)                                    return true;
            else if (usePromoPayIns != o.usePromoPayIns)                                    return true;
            else if (Common.Validation.isDifferent(homeNavLinks, o.homeNavLinks))           return true;
            else                                                                            return false;
        }

        /**
         * Shared instance with public mutable fields: changing any of them changes both which
         * values _saveTo omits and which values _loadFrom uses as fallbacks.
         */
        public final static Settings DEFAULT = new Settings();

        public static final String PREF_KEY_LOCK_DELAY                  = "settings:lockDelay";
        public static final String PREF_KEY_HAS_ANIMATIONS              = "settings:hasAnimations";
        public static final String PREF_KEY_USE_FINGERPRINT             = "settings:useFingerprint";
        public static final String PREF_KEY_USE_FINGERPRINT_LOGIN       = "settings:useFingerprintLogin";
        public static final String PREF_KEY_USE_EPCARD_LOGIN            = "settings:useEPCardLogin";
        public static final String PREF_KEY_USE_PROMO_PAYINS            = "settings:usePromoPayIns";
        public static final String PREF_KEY_HOME_NAV_LINKS              = "settings:homeNavLinks";

        /**
         * Writes into an existing hash only the fields that differ from DEFAULT, so a settings
         * object left at defaults adds no keys.
         */
        private void _saveTo(Safe.Hash data)
        {
            _saveTo_field(data, PREF_KEY_USE_FINGERPRINT,       useFingerprint          , DEFAULT.useFingerprint);
            _saveTo_field(data, PREF_KEY_USE_FINGERPRINT_LOGIN, useFingerprintLogin     , DEFAULT.useFingerprintLogin);
            _saveTo_field(data, PREF_KEY_USE_EPCARD_LOGIN     , useEPCardLogin          , DEFAULT.useEPCardLogin);
            _saveTo_field(data, PREF_KEY_USE_PROMO_PAYINS     , usePromoPayIns          , DEFAULT.usePromoPayIns);
            _saveTo_field(data, PREF_KEY_LOCK_DELAY           , lockDelay               , DEFAULT.lockDelay);
            _saveTo_field(data, PREF_KEY_HAS_ANIMATIONS       , hasAnimations           , DEFAULT.hasAnimations);

            _saveTo_field(data, PREF_KEY_HOME_NAV_LINKS       , homeNavLinks            , DEFAULT.homeNavLinks);
        }
        /**
         * Skips the write when value equals the default, or when both are null. Primitives arrive
         * boxed, so equals compares values: lockDelay 30000 matches the default 30000 and is
         * skipped, while 60000 is written. A null value against a non-null default is still
         * written.
         */
        private void _saveTo_field(Safe.Hash data, String key, Object value, Object defaultValue)
        {
            if (value == null && defaultValue == null)               return;
            if (value != null && value.equals(defaultValue))         return;

            data.W(key, value);
        }

        /**
         * Reads each field under the same key _saveTo uses, passing the matching DEFAULT field as
         * the fallback; homeNavLinks goes through R with the same kind of fallback.
         */
        private void _loadFrom(Safe.Hash data)
        {
            useFingerprint          = data.P(PREF_KEY_USE_FINGERPRINT       , Boolean.class, DEFAULT.useFingerprint);
            useFingerprintLogin     = data.P(PREF_KEY_USE_FINGERPRINT_LOGIN , Boolean.class, DEFAULT.useFingerprintLogin);
            useEPCardLogin          = data.P(PREF_KEY_USE_EPCARD_LOGIN     , Boolean.class, DEFAULT.useEPCardLogin);
            usePromoPayIns          = data.P(PREF_KEY_USE_PROMO_PAYINS     , Boolean.class, DEFAULT.usePromoPayIns);
            lockDelay               = data.P(PREF_KEY_LOCK_DELAY            , Integer.class, DEFAULT.lockDelay);
            hasAnimations           = data.P(PREF_KEY_HAS_ANIMATIONS        , Boolean.class, DEFAULT.hasAnimations);

            homeNavLinks            = data.R(PREF_KEY_HOME_NAV_LINKS        , String .class, DEFAULT.homeNavLinks);
        }
    }

    public long getLocalId() {
        return mLocalId;
    }

    public String getUserName() {
        return mRealName;
    }
    public String getUserKIN() {
        return mUserKIN;
    }

    public Bitmap getUserSavedImage() {
        return _usrImg;
    }

    public String getToken() {
        return mToken;
    }
    // The index is the enum ordinal; the result is null when no token of that type was set or
    // loaded.
    public String getEncryptedToken(TokenType tokType) {
        return mEncryptedToken[tokType.ordinal()];
    }
    public String getEncryptedTokenNonce(TokenType tokType) {
        return mEncryptedTokenNonce[tokType.ordinal()];
    }

    public Settings getSettings()
    {
        return mSettings;
    }

    // True while the plain token is held in memory.
    @Deprecated
    public boolean isUserDecrypted()
    {
        return mToken != null;
    }
    // A null type counts as not encrypted; isUserValid still relies on this method.
    @Deprecated
    public boolean isUserEncrypted(TokenType tokType)
    {
        if (tokType == null) {
            return false;
        }
        return mEncryptedToken[tokType.ordinal()] != null;
    }

    // A user is valid only with a local id above NO_LOCAL_ID and at least one encrypted token of
    // any type; the plain token plays no part.
    public boolean isUserValid()
    {
        if (!(mLocalId > NO_LOCAL_ID)) {
            return false;
        }

        for(TokenType tokType : TokenType.values()) {
            if (isUserEncrypted(tokType)) {
                return true;
            }
        }

        return false;
    }

    public void setToken(String token) {
        mToken = token;
    }
    // The nonce argument is ignored for PIN, whose nonce slot is always cleared, so a PIN token is
    // saved without a suffix; other types keep the nonce given, null included.
    public void setEncryptedToken(TokenType tokType, String content, String nonce) {
        int index = tokType.ordinal();
        mEncryptedToken[index] = content;
        if (tokType == TokenType.PIN) {
            mEncryptedTokenNonce[index] = null;
        } else {
            mEncryptedTokenNonce[index] = nonce;
        }
    }

    public void setLocalId(long newId) {
        mLocalId = newId;
    }

    // Only the display name is taken from the server data; a null argument leaves everything
    // unchanged.
    public void sync(UserInfo.Data syncJson) {
        if (syncJson == null) {
            return;
        }
        mRealName = syncJson.getName();
    }

    // Keeps the decoded picture and its encoded string together so toHash can store it under the
    // IMAGE key. Passing the bitmap already held does nothing. Otherwise a non-null bitmap is
    // rescaled to size before being kept, and null is stored as is.
    public void setUserImage(Bitmap sizedBitmap, int size) {
        if (sizedBitmap == _usrImg) {
            return;
        }

        if (sizedBitmap != null) {
            sizedBitmap = EpayUtils.scaleBitmap(sizedBitmap, size, false);

            // The flag bit is set in EpayData.App.save only when a picture appears where there was
            // none before, not when one picture replaces another.
            if (_usrImg == null) {
                EpayData.App.save |= 4;
            }
        }

        EpayLog.debug(EpayLog.Head.SYS, "save user pic [%d][%s]", size, sizedBitmap);

        _usrImg = sizedBitmap;
        // mImageSavedFile must follow every change to _usrImg because toHash saves the encoded
        // form, not the bitmap.
        mImageSavedFile = EpayUtils.encodeBitmap(sizedBitmap);
    }

    // Identity is the KIN alone: two objects match when this one has a non-null KIN whose content
    // equals the other's, so an object with a null KIN equals nothing, not even itself.
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof UserData)) {
            return false;
        } else if (mUserKIN != null && mUserKIN.contentEquals(((UserData) obj).mUserKIN)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString()
    {
        // Renders the full hash from toHash, encrypted tokens and non-default settings included.
        return toHash().toString();
    }

    // Builds a fresh hash on each call with id, KIN, encoded picture and name, then one packed
    // entry per token type that has content, then the settings fields that differ from their
    // defaults.
    @Override
    public Safe.Hash toHash()
    {
        Safe.Hash hash = new Safe.Hash();
        hash.W(PREF_KEY_ID            , mLocalId );
        hash.W(PREF_KEY_KIN           , mUserKIN );
        hash.W(PREF_KEY_IMG           , mImageSavedFile);
        hash.W(PREF_KEY_REALNAME      , mRealName);

        // Types with no token content are left out entirely rather than written as null.
        for(int i=0, ei=mEncryptedToken.length ; i < ei ; i++) {
            String valTok = _encryptedTokenVal_make(mEncryptedToken[i], mEncryptedTokenNonce[i]);
            if (valTok != null) {
                hash.W(_encryptedTokenKey(i), valTok);
            }
        }

        mSettings._saveTo(hash);

        return hash;
    }

    // PIN, ordinal 0, maps to the bare key; EPCARD, ordinal 2, maps to encryptedToken.2.
    // Locale.ENGLISH keeps the digits in the key independent of the device locale.
    private static String _encryptedTokenKey(int tokenTypeAsIndex)
    {
        if (tokenTypeAsIndex == TokenType.PIN.ordinal()) {
            return PREF_KEY_TOKEN_EN;
        }

        return String.format(Locale.ENGLISH, "%s.%d", PREF_KEY_TOKEN_EN, tokenTypeAsIndex);
    }

    // Joins content and nonce with a dot, so abc and n1 become abc.n1. A null or empty nonce
    // leaves the content alone, and null content yields null so the caller skips the type.
    private static String _encryptedTokenVal_make(String tokenContent, String nonce)
    {
        if (tokenContent == null) {
            return null;
        }

        if (nonce != null && !nonce.isEmpty()) {
            return String.format(Locale.ENGLISH, "%s.%s", tokenContent, nonce);
        } else {
            return tokenContent;
        }
    }

    // Fills the given two-slot array in place, allocating one if null, and returns it. The split
    // stops at the first dot, so abc.n1 gives abc and n1. With no dot, slot 1 is left untouched,
    // which is why the caller clears it first. A null packed value changes nothing.
    private static String[] _encryptedTokenVal_get(String[] result/*2d*/, String packedValue)
    {
        if (result == null) {
            result = new String[2];
        }

        if (packedValue != null) {
            String[] packedTokenSplit = packedValue.split("\\.", 2);
            result[0] = packedTokenSplit[0];
            if (packedTokenSplit.length > 1) {
                result[1] = packedTokenSplit[1];
            }
        }

        return result;
    }

    // Rebuilds a user saved by toHash. The id falls back to 0, the other strings are read through
    // R, and one split buffer is reused for every token type.
    public UserData(Safe.Hash hash)
    {
        mLocalId        = hash.P(PREF_KEY_ID            , Long.class, 0l);
        mUserKIN        = hash.R(PREF_KEY_KIN           , String.class);
        mImageSavedFile = hash.R(PREF_KEY_IMG           , String.class);
        mRealName       = hash.R(PREF_KEY_REALNAME      , String.class);
        mToken          = hash.R(PREF_KEY_TOKEN         , String.class);

        // encrypted tokens
        mEncryptedToken = new String[TokenType.values().length];
        mEncryptedTokenNonce = new String[mEncryptedToken.length];
        String packedTokenValue;
        String[] packedTokenSplit = new String[2];
        for (TokenType tokType : TokenType.values()) {
            int tokenTypeAsIndex = tokType.ordinal();
            // Types without a stored entry keep null in both arrays.
            packedTokenValue = hash.R(_encryptedTokenKey(tokenTypeAsIndex), String.class);
            if (packedTokenValue != null) {
                // a value without a nonce must not keep the previous token's nonce
                packedTokenSplit[1] = null;
                _encryptedTokenVal_get(packedTokenSplit, packedTokenValue);
                mEncryptedToken[tokenTypeAsIndex] = packedTokenSplit[0];
                mEncryptedTokenNonce[tokenTypeAsIndex] = packedTokenSplit[1];
            }
        }

        // load preferences
        mSettings = new Settings();
        // Settings start from the constructor defaults and are then overwritten from the same hash
        // that holds the user fields.
        mSettings._loadFrom(hash);

        // load the cached image
        _usrImg = EpayUtils.decodeBitmap(mImageSavedFile);
    }

    private long            mLocalId;
    private String          mUserKIN;
    private String          mRealName;
    // Parallel arrays sized to the number of token types; slot i of each belongs to the type with
    // ordinal i.
    private String[]        mEncryptedToken;
    private String[]        mEncryptedTokenNonce;
    // Plain token, read from TOKEN in the constructor but never written by toHash.
    private String          mToken;
    private Settings        mSettings;

    // Encoded form of _usrImg, the one that is persisted; setUserImage updates both.
    private String          mImageSavedFile;
    private Bitmap          _usrImg;       // user's PIC logo image
}
