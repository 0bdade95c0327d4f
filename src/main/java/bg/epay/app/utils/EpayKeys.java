/*
 * Defines the string constants that the rest of the program shares, grouped into four nested
 * holder classes. Uri holds scheme names, host names and query parameter names. Request holds keys
 * that all start with "epayActivity.". Intent holds short unprefixed keys and "epay.action."
 * action strings. Com holds response keys, request keys, HTTP header names and status strings. No
 * class here has state or behaviour, and each has only a private constructor, so every value is
 * read statically, for example EpayKeys.Uri.HOST_HOME. Some deprecated constants are aliases that
 * carry the same value as a current one, so reading through the old name or the new name reaches
 * the same entry.
 */
package bg.epay.app.utils;

@SuppressWarnings("SpellCheckingInspection")
public final class EpayKeys {
    /**
     * The private constructor blocks instantiation of the outer holder, and each nested class
     * repeats the pattern.
     */
    private EpayKeys() {}

    @SuppressWarnings("SpellCheckingInspection")
    public static final class Uri {
        private Uri() {}

        /**
         * Scheme values are bare names without "://", so callers compare them to an already parsed
         * scheme or add the separator themselves.
         */
        public static final String SCHEME_EPAY = "epaybg";
        public static final String SCHEME_TOTP = "otpauth";
        public static final String SCHEME_DATA = "data";
        public static final String SCHEME_HTTPS = "https";
        public static final String SCHEME_HTTP = "http";
        /**
         * Unlike the single-word HOST_ values below, this one is a full domain name with a dot.
         */
        public static final String HOST_WEB_EPAY = "epay.bg";

        public static final String HOST_HOME = "home";
        public static final String HOST_PROFILE = "profile";
        public static final String HOST_INSTRUMENTS = "instruments";
        public static final String HOST_DPASS = "dpass";
        public static final String HOST_PAY5 = "pay5";
        public static final String HOST_HISTORY = "history";
        public static final String HOST_CONFIRMATION = "confirmation";
        public static final String HOST_PENDING = "pending";
        public static final String HOST_APPROVER = "approver";
        public static final String HOST_RETURN = "return";
        public static final String HOST_TOTP = "totp";
        /**
         * The constant name and its value differ, so any matching happens against "paymentcode",
         * not against the name.
         */
        public static final String HOST_10DIGIT = "paymentcode";
        public static final String HOST_3DSECRES = "3dsecres";
        public static final String HOST_VIGNETTE = "vignette";
        public static final String HOST_PLG = "plg";
        public static final String HOST_VIEW = "view";

        /**
         * This has the same value "code" as Com.KEY_CODE, but the two are separate literals and
         * editing one does not change the other.
         */
        public static final String PARAM_CODE = "code";
        public static final String PARAM_ISSUER = "issuer"; // SCHEME_TOTP
        public static final String PARAM_SECRET = "secret"; // SCHEME_TOTP
        public static final String PARAM_URL_OK = "url_ok";
        public static final String PARAM_URL_CANCEL = "url_cancel";
        public static final String PARAM_ENCODED = "encoded";
        public static final String PARAM_CHECKSUM = "checksum";
        public static final String PARAM_USERID = "userid";
        public static final String PARAM_KIN = "kin";

        /**
         * Deprecated hosts are still public compile-time constants, so deleting one breaks every
         * reference to it.
         */
        @Deprecated public static final String HOST_AUTH = "auth";
        @Deprecated public static final String HOST_AUTHOK = "authok";
        @Deprecated public static final String HOST_AUTHAGAIN = "authagain";
        @Deprecated public static final String HOST_CARDVER = "cardverified";
        @Deprecated public static final String HOST_CANCEL = "cancel";
    } // Uri

    public static final class Request {
        private Request() {}

        /**
         * Every key here carries the "epayActivity." prefix, which keeps it apart from Intent keys
         * with the same suffix, such as Intent.KEY_DATA "data" versus "epayActivity.requestData".
         */
        public static final String KEY_TYPE = "epayActivity.requestType";
        public static final String KEY_ACTION = "epayActivity.requestAction";
        public static final String KEY_DATA = "epayActivity.requestData";
        public static final String KEY_DATA2 = "epayActivity.requestData2";
        public static final String KEY_DATA3 = "epayActivity.requestData3";
        public static final String KEY_FORMAT = "epayActivity.requestFormat";
        public static final String KEY_TITLE = "epayActivity.requestTitle";
        public static final String KEY_HINT = "epayActivity.requestHint";
        public static final String KEY_DEFAULT = "epayActivity.requestDefault";
        public static final String KEY_RESULT = "epayActivity.requestResult";

        /**
         * KEY_DATA_EMAIL and KEY_DATA_KIN repeat the literals of KEY_DATA2 and KEY_DATA3 rather
         * than referencing them, so changing those literals would split the aliases.
         * KEY_DATA_PHONE references KEY_DATA and always follows it.
         */
        @Deprecated public static final String KEY_DATA_EMAIL = "epayActivity.requestData2";
        @Deprecated public static final String KEY_DATA_KIN = "epayActivity.requestData3";
        @Deprecated public static final String KEY_DATA_PHONE = KEY_DATA;
    } // Request

    public static final class Intent {
        private Intent() {}

        /**
         * These keys have no prefix. KEY_TYPE "type" has the same value as Com.KEY_NTF_TYPE and
         * Com.KEY_SEND_TYPE.
         */
        public static final String KEY_USER = "user";
        public static final String KEY_ACTION = "action";
        public static final String KEY_DATA = "data";
        public static final String KEY_DATA2 = "data2";
        public static final String KEY_DATA3 = "data3";
        public static final String KEY_TYPE = "type";

        /**
         * All action strings start with "epay.action." followed by a group name (user, service,
         * async or qr) and then a specific name.
         */
        @Deprecated public static final String ACTION_LOGIN = "epay.action.user.login";
        public static final String ACTION_LOGOUT = "epay.action.user.logout";
        public static final String ACTION_REGISTER = "epay.action.user.register";
        @Deprecated public static final String ACTION_REDIRECT = "epay.action.user.redirect";
        public static final String ACTION_SERVICE_PAYMENT = "epay.action.service.paymentCheck";
        public static final String ACTION_SERVICE_PAYINS = "epay.action.service.payinsCheck";
        public static final String ACTION_SERVICE_PENDING = "epay.action.service.pendingCheck";
        public static final String ACTION_SERVICE_COMM = "epay.action.service.communication";
        public static final String ACTION_ASYNC_PAYMENT = "epay.action.async.payment";
        public static final String ACTION_ASYNC_PAY_BILLS = "epay.action.async.payBills";
        public static final String ACTION_ASYNC_CARD_VERIFY = "epay.action.async.cardVerify";
        public static final String ACTION_ASYNC_CARD_ADD = "epay.action.async.cardAdd";
        public static final String ACTION_QR_RESULT = "epay.action.qr.result";

        /**
         * These deprecated aliases reference the current keys rather than copying literals, so
         * they always hold the same values.
         */
        @Deprecated public static final String KEY_ASYNC_USER = KEY_USER;
        @Deprecated public static final String KEY_ASYNC_TYPE = KEY_TYPE;
        @Deprecated public static final String KEY_ASYNC_DATA = KEY_DATA;
        @Deprecated public static final String KEY_ASYNC_DATA2 = KEY_DATA2;
        @Deprecated public static final String KEY_ASYNC_DATA3 = KEY_DATA3;
    }

    /**
     * Some keys in this class share a value: KEY_PAGE and KEY_SEND_PAGE are both "page",
     * KEY_LOGIN_NTFID and KEY_NTF_ID are both "ntfid", and KEY_NTF_TYPE and KEY_SEND_TYPE are both
     * "type". One map or JSON object filled through two of these names therefore holds a single
     * entry.
     */
    public static final class Com {
        private Com() {}

        // Generic:
        public static final String KEY_ID = "id";
        public static final String KEY_TOKEN = "token";
        public static final String KEY_LANG = "lang";
        public static final String KEY_KEY = "key";
        public static final String KEY_CODE = "code";
        // Response:
        public static final String KEY_ERR = "err";
        public static final String KEY_ERRM = "errm";
        public static final String KEY_PAGE = "page";
        public static final String KEY_DATA = "data";
        public static final String KEY_STATUS = "status";
        public static final String KEY_DEVICEID = "deviceid";
        public static final String KEY_APPID = "appid";
        public static final String KEY_USERID = "userid";
        public static final String KEY_LOGIN_NTFID = "ntfid";
        public static final String KEY_LOGIN_NTFID_ERR = "ntfid_err";
        public static final String KEY_LOGIN_PINS = "pins";
        // User-Agent (a key in the header):
        public static final String HEADER_UserAgent = "User-Agent";
        // Some 'err' values:
        public static final String STATUS_OK = "OK";
        public static final String STATUS_NOT_OK = "NOT_OK";
        public static final String STATUS_EBADT = "EBADT"; // Bad token
        public static final String STATUS_ERR = "ERR"; // Generic
        public static final String STATUS_OLD = "OLD";
        // ETag (a key in the header):
        public static final String HEADER_ETag = "ETag";
        // Expires (a key in the header):
        public static final String HEADER_Expires = "Expires";
        // Notifications:
        public static final String KEY_NTF_ID = "ntfid";
        public static final String KEY_NTF_TYPE = "type"; // Intents too!
        public static final String KEY_NTF_PARAMS = "params";
        public static final String KEY_NTF_TITLE = "title";
        public static final String KEY_NTF_MESSAGE = "message";
        public static final String KEY_NTF_CHANNEL = "channel";
        public static final String KEY_NTF_TARGET = "target";
        // Send data:
        public static final String KEY_SEND_PAGE = "page";
        public static final String KEY_SEND_OFFSET = "offset";
        public static final String KEY_SEND_LIMIT = "limit";
        public static final String KEY_SEND_TYPE = "type"; // Intents too!
    } // Com
}
