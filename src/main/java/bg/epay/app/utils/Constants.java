/*
 * Holds the app's fixed values: server endpoints per environment, supported languages, navigation
 * targets, and string and byte codes for URLs, payments and scanning. ENV is the mutable static
 * that picks the active Environment, starting at PRODUCTION, next to the isDebug and testFlags
 * switches. Language and Navigation add static lookups. Language.find matches ISO codes.
 * Navigation.find maps a view id through a SparseArray built once when the enum loads, and
 * Navigation.route maps a short route word to a target. Constants and its nested Url, Payment and
 * Scan classes have private constructors, so only their static members are used.
 */
package bg.epay.app.utils;

import android.util.SparseArray;

import bg.epay.app.R;

public final class Constants {
    public static boolean isDebug;

    public static int testFlags;

    /**
     * Active environment. It is public, static and not final, so it can be reassigned at run time,
     * and code that reads it afterwards sees the new endpoints.
     */
    public static Environment ENV =
            Environment.PRODUCTION;

    /**
     * Each constant carries a short id plus two API roots, one general and one mobile. LOCAL's two
     * roots are computed once when the enum class initializes, so changing the property afterwards
     * does not affect them.
     */
    public enum Environment {
        PRODUCTION("prod",
                "https://www.epay.bg/v3/api",
                "https://www.epay.bg/v3/mob/api"),

        TEST_X("testX",
                "https://test.epay.bg/xdev/api",
                "https://test.epay.bg/xdev/mobile/api"),

        TEST_Y("testY",
                "https://test.epay.bg/ydev/api",
                "https://test.epay.bg/ydev/mobile/api"),

        TEST_Z("testZ",
                "https://test.epay.bg/zdev/api",
                "https://test.epay.bg/zdev/mobile/api"),

        DEMO_X("demoX",
                "https://demo.epay.bg/xdev/api",
                "https://demo.epay.bg/xdev/mobile/api"),

        DEMO_Y("demoY",
                "https://demo.epay.bg/ydev/api",
                "https://demo.epay.bg/ydev/mobile/api"),

        DEMO_Z("demoZ",
                "https://demo.epay.bg/zdev/api",
                "https://demo.epay.bg/zdev/mobile/api"),

        // a server on this machine; its address comes from the setting "epay.local"
        LOCAL("local",
                System.getProperty("epay.local", "http://127.0.0.1:8790") + "/v3/api",
                System.getProperty("epay.local", "http://127.0.0.1:8790") + "/v3/mob/api");

        /**
         * Short tag naming the environment, e.g. "prod" for PRODUCTION.
         */
        public final String apiId;
        /**
         * Root for general API calls; none of the roots above ends in a slash.
         */
        public final String apiBase;
        /**
         * Root for mobile API calls, kept separate so the two kinds of call can live under
         * different paths.
         */
        public final String apiMobile;

        /**
         * Parameter order is id, general root, mobile root; swapping the last two arguments in a
         * constant would send calls to the other API without any error.
         */
        Environment(String id,String apiBase,String apiMobile) {
            this.apiId     = id;
            this.apiBase   = apiBase;
            this.apiMobile = apiMobile;
        }
    }

    /**
     * Each language pairs an ISO language code and country code with its name written in that
     * language and a flag drawable.
     */
    public enum Language {
        BULGARIAN("bg", "BG", "Български", R.mipmap.flag_bg),
        ENGLISH("en", "US", "English", R.mipmap.flag_uk);

        /**
         * Static alias for BULGARIAN, so code that refers to DEFAULT follows any change made here.
         */
        public static final Language DEFAULT = BULGARIAN;

        public final String isoLang;
        public final String isoCountry;
        public final String nativeName;
        public final int    iconFlag;

        Language(String isoLang,String isoCountry,String name,int iconFlag) {
            this.isoLang     = isoLang;
            this.isoCountry  = isoCountry;
            this.nativeName  = name;
            this.iconFlag    = iconFlag;
        }

        /**
         * A null argument acts as a wildcard, and a non-null one must match exactly and
         * case-sensitively. Constants are tried in declaration order and the first match wins:
         * find("en", null) gives ENGLISH, find(null, null) gives BULGARIAN, and find("bg", "US")
         * gives null because no single constant has both codes.
         */
        public static Language find(String isoLang,String isoCountry) {
            for (Language lang : Language.values()) {
                // Skip this constant as soon as any code that was supplied differs from it.
                if ((isoLang    != null && !lang.isoLang.contentEquals(isoLang)) ||
                    (isoCountry != null && !lang.isoCountry.contentEquals(isoCountry))) {
                    continue;
                }

                return lang;
            }

            // No constant matched; callers must handle null.
            return null;
        }
    }

    /**
     * Each target bundles a view id, a normal and a large icon, and a label string resource;
     * several targets reuse the same icon for both sizes.
     */
    public enum Navigation {
        BACK(R.id.nav_back, R.mipmap.ic_back, R.mipmap.ic_back, R.string.nav_back),
        HOME(R.id.nav_home, R.mipmap.ic_home, R.mipmap.ic_home, R.string.nav_home),

        SALE_EVENTS(R.id.nav_sale_events, R.mipmap.ic_share, R.mipmap.ic_share, R.string.nav_sale_events),

        PENDING_BILLS(R.id.nav_pending_bills, R.mipmap.ic_pending, R.mipmap.ic_pending_big, R.string.nav_pending_bills),
        FAVOURITES(R.id.nav_favourites, R.mipmap.ic_favourite, R.mipmap.ic_favourite_big, R.string.nav_favourites),

        PAYMENT_INSTRUMENTS(R.id.nav_payment_instruments, R.mipmap.ic_payins, R.mipmap.ic_payins_big, R.string.nav_payment_instruments),
        UTILITY_BILLS(R.id.nav_utility_bills, R.mipmap.ic_utility_bills, R.mipmap.ic_utility_bills_big, R.string.nav_utility_bills),
        VIGNETTE_FORM(R.id.nav_vignette_form, R.mipmap.ic_vignette, R.mipmap.ic_vignette_big, R.string.nav_vignette_form),

        VIRTUAL_CARD_ADD(R.id.nav_virtual_card_add, R.mipmap.ic_plus, R.mipmap.ic_plus_big, R.string.nav_virtual_card_add),

        REQUEST(R.id.nav_request, R.mipmap.ic_request, R.mipmap.ic_request, R.string.nav_request),
        SENT_REQUESTS(R.id.nav_sent_requests, R.mipmap.ic_sent, R.mipmap.ic_sent_big, R.string.nav_sent_requests),
        PAYMENT(R.id.nav_payment, R.mipmap.ic_send, R.mipmap.ic_send, R.string.nav_payment),
        HISTORY(R.id.nav_history, R.mipmap.ic_history, R.mipmap.ic_history, R.string.nav_history),
        BLOCKED_CORRS(R.id.nav_blocked_corrs, R.mipmap.ic_user_block, R.mipmap.ic_user_block, R.string.nav_blocked_corrs),

        CODE_10DIGITS(R.id.nav_10digits_code, R.mipmap.ic_10digits, R.mipmap.ic_10digits, R.string.nav_10digits_code),

        SCAN_QR(R.id.nav_scan_qr, R.mipmap.ic_qr_scan, R.mipmap.ic_qr_scan, R.string.nav_scan_qr),
        MERCHANT_TERMINAL(R.id.nav_merc_term, R.mipmap.ic_terminal, R.mipmap.ic_terminal, R.string.nav_merc_term),

        PAY5_PAY(R.id.nav_pay5_pay, R.mipmap.ic_epay, R.mipmap.ic_epay, R.string.nav_pay5_pay),

        SCAN_DOCUMENT(R.id.nav_scan_document, R.mipmap.ic_browse, R.mipmap.ic_browse, R.string.nav_online_ident),

        PROFILE(R.id.nav_profile, R.mipmap.ic_user, R.mipmap.ic_user, R.string.nav_profile),
        DPASS(R.id.nav_dpass, R.mipmap.ic_secure, R.mipmap.ic_secure, R.string.nav_dpass),

        SETTINGS(R.id.nav_settings, R.mipmap.ic_settings, R.mipmap.ic_settings, R.string.nav_settings),

        BANK_TRANS(R.id.nav_bank_trans, R.mipmap.ic_send, R.mipmap.ic_send, R.string.nav_bank_trans),
        BANK_TRANS_EUR(R.id.nav_bank_trans_eur, R.mipmap.ic_send_eur, R.mipmap.ic_send_eur, R.string.nav_bank_trans_eur),
        EZP_SEND(R.id.nav_ezp_send, R.mipmap.ic_epay, R.mipmap.ic_epay, R.string.nav_ezp_send),
        MICRO_2_MICRO(R.id.nav_micro_2_micro, R.mipmap.ic_payins, R.mipmap.ic_payins, R.string.nav_micro_2_micro),

        GSM_TOPUP(R.id.nav_gsm_topup, R.mipmap.ic_request, R.mipmap.ic_request, R.string.nav_gsm_topup),
        PREPAID_SERVICES(R.id.nav_prepaid, R.mipmap.ic_utility_bills, R.mipmap.ic_utility_bills, R.string.nav_prepaid_services),

        UPDATE_PROFILE(R.id.nav_update_profile, R.mipmap.ic_user_add, R.mipmap.ic_user_add, R.string.nav_update_profile),
        ONLINE_IDENT(R.id.nav_online_ident, R.mipmap.ic_browse, R.mipmap.ic_browse, R.string.nav_online_ident),

        CARD_ADD(R.id.nav_card_add, R.mipmap.ic_plus, R.mipmap.ic_plus_big, R.string.nav_card_add),

        APPROVER(R.id.nav_approver, R.mipmap.ic_secure, R.mipmap.ic_secure, R.string.nav_approver);

        ;

        /**
         * View id; it is the key in _DB, so if two targets shared an id, find would return only
         * the later-declared one.
         */
        public final int id;
        public final int icon;
        public final int iconBig;
        public final int nameRes;

        Navigation(int id,int icon,int iconBig,int nameRes) {
            this.id = id;
            this.icon = icon;
            this.iconBig = iconBig;
            this.nameRes = nameRes;
        }

        /**
         * Index from view id to target, so find does a binary search instead of scanning values().
         */
        private static final SparseArray<Navigation> _DB;
        static {
            // Runs once, after all constants exist. append is cheapest when keys arrive in
            // ascending order and otherwise falls back to an ordinary insert that replaces an
            // equal key.
            _DB = new SparseArray<>();
            for (Navigation nav : Navigation.values()) {
                _DB.append(nav.id, nav);
            }
        }

        /**
         * Returns null for an id that no target uses.
         */
        public static Navigation find(int id) {
            return _DB.get(id);
        }

        /**
         * Maps one of eight route words to a target, e.g. "pending" gives PENDING_BILLS. Matching
         * is exact and case-sensitive, so "Home" or any other word gives null. url must not be
         * null, because a switch on a null String throws NullPointerException.
         */
        public static Navigation route(String url) {
            switch (url) {
                case "home":
                    return HOME;

                case "pending":
                    return PENDING_BILLS;

                case "instruments":
                    return PAYMENT_INSTRUMENTS;

                case "vignette":
                    return VIGNETTE_FORM;

                case "history":
                    return HISTORY;

                case "profile":
                    return PROFILE;

                case "dpass":
                    return DPASS;

                case "approver":
                    return APPROVER;

                default:
                    return null;
            }
        }
    }

    /**
     * Endpoint paths, each starting with "/".
     */
    public static final class Url {
        public static final String HELP              = "/help";
        public static final String LOGIN             = "/user/info";

        public static final String CARD_ADD          = "/card/add";
        public static final String CARD_VERIFY       = "/card/verify";

        public static final String OTHER_PAYMENT     = "/payment";

        @Deprecated public static final String AUTH_START = "/start";
        public static final String AUTH_START_WV     = "/start/view";
        public static final String AUTH_GET_CODE     = "/api/code/get";
        public static final String AUTH_GET_TOKEN    = "/api/token/get";

        private Url() {}
    }

    /**
     * Payment codes: byte states from 0 to 4, payment type words and recipient kinds.
     */
    public static final class Payment {
        /**
         * 0 is a byte's default value, so a state field that was never set reads as STATE_UNKNOWN.
         */
        public static final byte STATE_UNKNOWN       = 0;
        public static final byte STATE_INITIAL       = 1;
        public static final byte STATE_PROCESSING    = 2;
        public static final byte STATE_SUCCESS       = 3;
        public static final byte STATE_FAILED        = 4;

        /**
         * Type codes are lower-case words and recipient codes are upper-case; both are plain
         * strings, so comparing against them is case-sensitive.
         */
        public static final String TYPE_SEND_WIRE    = "send";
        public static final String TYPE_SEND_PENDING = "pay";
        public static final String TYPE_SEND_10DIGITS= "10digits";
        public static final String TYPE_SEND_INCASO  = "request";
        public static final String TYPE_SEND_FAV     = "fav";
        public static final String TYPE_SEND_SUPPLY  = "self";

        public static final String RCPT_TYPE_EMAIL   = "EMAIL";
        public static final String RCPT_TYPE_GSM     = "GSM";
        public static final String RCPT_TYPE_KIN     = "KIN";

        private Payment() {}
    }

    /**
     * Scanner options for barcode kind and camera side. Both groups use -1 for unknown, so 0, a
     * byte field's default, means TYPE_ANY or CAMERA_BACK rather than unknown.
     */
    public static final class Scan {
        public static final byte TYPE_UNKNOWN        = -1;
        public static final byte TYPE_ANY            = 0;
        public static final byte TYPE_QR             = 1;
        public static final byte TYPE_BAR            = 2;

        public static final byte CAMERA_UNKNOWN      = -1;
        public static final byte CAMERA_BACK         = 0;
        public static final byte CAMERA_FRONT        = 1;

        private Scan() {}
    }

    private Constants() {}
}
