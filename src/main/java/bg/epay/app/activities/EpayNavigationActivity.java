/*
 * Gives every screen that extends it a toolbar with a side drawer and action items, and turns
 * navigation requests into activity launches. The toolbar is built in onCreate. On each resume the
 * drawer header and menus are filled again from the static user data in EpayData.User. Toolbar
 * taps, fragment requests and scanned QR URIs all go through the static navigate methods. These
 * map a Constants.Navigation value to an activity class, flags and extras. For web-view entries, a
 * permission lookup swaps the target for WebPageActivity with the permission's URL. ActionMenu
 * supplies fixed one-item action menus for subclasses to return from getEpayOptionsMenu.
 */
package bg.epay.app.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import bg.epay.app.R;
import bg.epay.app.activities.epay.phone.BlockedCorrListActivity;
import bg.epay.app.activities.epay.phone.Code10DigitsActivity;
import bg.epay.app.activities.epay.phone.DocumentScanActivity;
import bg.epay.app.activities.epay.phone.DpassDataListActivity;
import bg.epay.app.activities.epay.phone.FavouritesListActivity;
import bg.epay.app.activities.epay.phone.HistoryListActivity;
import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.IncasoIntActivity;
import bg.epay.app.activities.epay.phone.IncasoListActivity;
import bg.epay.app.activities.epay.phone.MercTerminalActivity;
import bg.epay.app.activities.epay.phone.Pay5LoyalActivity;
import bg.epay.app.activities.epay.phone.PayInsListActivity;
import bg.epay.app.activities.epay.phone.PayloginActivity;
import bg.epay.app.activities.epay.phone.PendingBillsListActivity;
import bg.epay.app.activities.epay.phone.ProfileViewActivity;
import bg.epay.app.activities.epay.phone.QuickPaymentActivity;
import bg.epay.app.activities.epay.phone.RegBillsListActivity;
import bg.epay.app.activities.epay.phone.SaleEventsListActivity;
import bg.epay.app.activities.epay.phone.SettingsActivity;
import bg.epay.app.activities.epay.phone.VignetteFormActivity;
import bg.epay.app.activities.epay.phone.VirtualCardFormActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.activities.epay.phone.WireTransferActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.data.epay.Paylogin;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.ApproverFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Абстрактен клас, който имплементира навигацията.
 *
 */
public abstract class EpayNavigationActivity extends EpayActivity
{
    //<editor-fold desc="constants">

    public static final String TYPE_REQUEST_NAV = "epayNavigationActivity.requestNav";
    /**
     * Together with TYPE_REQUEST_NAV, these values are compared with the
     * "epayActivity.requestType" entry of a fragment request in onEpayFragmentRequest: a refresh
     * request re-fills the drawer, and a nav request is passed to navigate.
     */
    public static final String TYPE_REQUEST_NAV_REFRESH = "epayNavigationActivity.requestNavRefresh";

    //</editor-fold desc="constants">

    private EpayToolbar mToolbar;

    /**
     * The toolbar is only built when this layout holds a view with id layout_activity_toolbar;
     * subclasses that override it must keep that view and the drawer interceptor view.
     */
    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_toolbar_activity_drawer;
    }

    /**
     * Returning -1 from an override makes _newToolbarInit skip setting a drawer header.
     */
    protected int getEpayDrawerHeader() {
        return R.layout.toolbar_drawer_header;
    }

    /**
     * Subclasses call this after the items their getEpayOptionsMenu returns have changed, so the
     * toolbar reads the menu again without waiting for the next resume.
     */
    protected void invalidateEpayOptionsMenu() {
        mToolbar.setActionMenu(getEpayOptionsMenu());
    }

    //region *** init ***

    @Override
    protected void onCreate(Bundle aSavedInstanceState) {
        // Toolbar setup comes after super.onCreate, because the views it looks up must already be
        // part of the activity's content at that point.
        super.onCreate(aSavedInstanceState);
        _newToolbarInit();
    }

    /**
     * Wraps the toolbar view, sets title and drawer header, attaches the touch interceptor, and
     * routes the three toolbar callbacks into navigation or the subclass hook.
     */
    private void _newToolbarInit() {
        View aToolbarView = findViewById(R.id.layout_activity_toolbar);

        // Without the toolbar view, mToolbar stays unset and no listener, title or header is
        // attached.
        if (aToolbarView == null) {
            return;
        }

        this.mToolbar = new EpayToolbar(aToolbarView);
        this.mToolbar.init();

        //set the activity title
        try {
            // The title comes from the label resource declared for this activity's component. If
            // getActivityInfo throws (for example NameNotFoundException), the error is logged and
            // the toolbar keeps its current title.
            PackageManager pm = getPackageManager();
            ActivityInfo aInfo = pm.getActivityInfo(getComponentName(), 0);

            mToolbar.setTitle(aInfo.labelRes);
        }
        catch (Exception ex) {
            EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "could not set activity title [%s] because [%s]", this, ex);
        }

        int aHeader = getEpayDrawerHeader();
        if (aHeader != -1) {
            mToolbar.setDrawerHeaderRes(aHeader);
        }

        // The view is passed as found, even if this layout has no interceptor view.
        View aInterceptor = findViewById(R.id.layout_activity_drawer_interceptor);
        mToolbar.setDrawerMotionInterceptor(aInterceptor);

        this.mToolbar.setListener(new EpayToolbar.Listener() {
            @Override
            public void onEpayToolbar_Home() {
                // The keyboard is hidden on every home tap, before deciding whether to navigate.
                EpayWidgets.hideSoftKeyboard(findViewById(R.id.root_fragment_container));

                // Home only acts as back while home-as-up is on (see setEpayMenuAsUpEnabled);
                // otherwise the tap only hides the keyboard.
                if (mToolbar.isHomeAsUp() == true) {
                    navigate(EpayNavigationActivity.this, Constants.Navigation.BACK);
                    return;
                }
            }

            @Override
            public void onEpayToolbar_Menu(int aMenuId) {
                // Drawer menu ids are mapped to a Navigation value; if find yields null, navigate
                // logs an error and returns false, so nothing opens.
                navigate(EpayNavigationActivity.this, Constants.Navigation.find(aMenuId));
            }

            @Override
            public void onEpayToolbar_Action(int aActionId) {
                // Action item ids go to the subclass hook; its boolean result is not used here.
                onEpayOptionsMenuSelect(aActionId);
            }
        });
    }

    //endregion *** init ***
    //region *** override OptionMenu ***

    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        // Null means no action items; subclasses can return a shared list such as
        // ActionMenu.MENU_BACK.
        return null;
    }

    /**
     * Override to handle the ids of the items from getEpayOptionsMenu; returning true reports the
     * id as handled.
     */
    protected boolean onEpayOptionsMenuSelect(int aMenuId) {
        return false;
    }

    //endregion *** override OptionMenu ***
    //region *** overrides ***

    @Override
    protected void onEpayPause() {
        super.onEpayPause();
    }

    @Override
    protected void onEpayResume() {
        super.onEpayResume();

        // Menus left open when the screen was paused are hidden before the data is re-applied.
        mToolbar.hideMenus();

        // Runs on every resume, so user info changed on another screen shows up here on return.
        _setDrawerData();
    }

    private void _setDrawerData() {
        // The header is filled from the static EpayData.User.INFO and DATA, the same state the
        // web-view permission checks read.
        View aHeader = mToolbar.getDrawerHeader();
        if (aHeader != null) {
            EpayFragments.fillUserInfo(aHeader, EpayData.User.INFO, EpayData.User.DATA);
        }

        mToolbar.setActionMenu(getEpayOptionsMenu());

        //set the menu options
        if (EpayData.User.INFO != null) {
            mToolbar.setDrawerMenu_Lite(EpayData.User.INFO);
        }
    }

    @Override
    @Deprecated
    public void onBackPressed() {
        // Each back press closes one layer: first an open drawer, then open floating actions, and
        // only when neither is open the default back handling runs.
        if (mToolbar.isDrawerOpen() == true) {
            mToolbar.showDrawer(false);
            return;
        }
        else if (mToolbar.isActionsOpen() == true) {
            mToolbar.showActionsFloat(false);
            return;
        }

        super.onBackPressed();
    }

    /**
     * When enabled, the toolbar home button behaves as back through the listener set in
     * _newToolbarInit.
     */
    protected final void setEpayMenuAsUpEnabled(Boolean aSet) {
        mToolbar.setHomeAsUp(aSet);
    }

    protected final void setEpayTitle(String aTitle) {
        mToolbar.setTitle(aTitle);
    }

    /**
     * The action id is the key: removeEpayNotificationAction must be called with the same id to
     * take the action away again.
     */
    protected final void addEpayNotificationAction(int aActionId, int aResIcon, String aNotification) {
        mToolbar.addNotificationAction(aActionId, aResIcon, aNotification);
    }

    protected final void removeEpayNotificationAction(int aActionId) {
        mToolbar.removeNotificationAction(aActionId);
    }

    protected final void showEpayNotificationActions(boolean aShow) {
        mToolbar.showNotificationActions(aShow);
    }

    //endregion *** overrides ***
    //region *** overrides...utils ***

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash aRequest) {
        // The base activity gets the request first; only requests it leaves unhandled reach the
        // type switch.
        if (super.onEpayFragmentRequest(aRequest) == true) {
            return true;
        }

        // A request without a String type is reported as not handled, so the caller can try other
        // handlers.
        String aType = aRequest.R("epayActivity.requestType", String.class);
        if (aType == null) {
            return false;
        }

        switch (aType) {
            case TYPE_REQUEST_NAV_REFRESH: {
                _setDrawerData();
                return true;
            }

            case TYPE_REQUEST_NAV: {
                // The navigation value, flags (default 0) and extras bundle (default null) come
                // from three fixed keys and go to the four-argument navigate. A missing navigation
                // value makes navigate log an error and return false.
                Constants.Navigation aNav = aRequest.R("epayActivity.requestData", Constants.Navigation.class);
                Integer aId = aRequest.R("epayActivity.requestData2", Integer.class, 0);
                Bundle aArgs = aRequest.R("epayActivity.requestData3", Bundle.class, null);

                return navigate(this, aNav, aId, aArgs);
            }

            default: {
                return false;
            }
        }
    }

    //endregion *** overrides...utils ***
    //region *** static ***

    /**
     * Помощна функция, която навигира (стартира съответна
     * активност) на базата на QR кода.
     *
     * @param   aActivity       Текущата активност.
     * @param   aUri            QR код.
     *
     * @return  TRUE, ако е разпозната автоматично активността, към
     *          която трябва да се навигира, FALSE в противен случай.
     */
    public static boolean navigateQr(EpayActivity aActivity, String aUri) {
        // When Common.asBool rejects the string, nothing is parsed and false is returned.
        if (Common.asBool(aUri) == false) {
            return false;
        }

        String aBillCode;
        // The URI is parsed once and tried against each format in a fixed order; the first match
        // wins: ten-digit code, Pay5 reference, Dpass data, Paylogin, then approver URIs.
        Uri mUri = Uri.parse(aUri);

        aBillCode = Code10D.extract10Digits(mUri);
        if (aBillCode != null) {
            // Ten-digit codes and Pay5 references both open QuickPaymentActivity; billType 0 or 1
            // tells the screen which kind of code billCode holds. The screen is kept out of the
            // recent-apps list.
            Intent aIntent = new Intent(aActivity, QuickPaymentActivity.class);
            aIntent.putExtra("quickPaymentFragment.billCode", aBillCode);
            aIntent.putExtra("quickPaymentFragment.billType", (byte) 0);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity [QR] - 10D");
            aActivity.startActivity(aIntent);
            return true;
        }

        aBillCode = TermPay5.extractPay5Ref(mUri);
        if (aBillCode != null) {
            Intent aIntent = new Intent(aActivity, QuickPaymentActivity.class);
            aIntent.putExtra("quickPaymentFragment.billCode", aBillCode);
            aIntent.putExtra("quickPaymentFragment.billType", (byte) 1);
            aIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity [QR] - Pay5");
            aActivity.startActivity(aIntent);
            return true;
        }

        DpassData aDpassData = DpassData.parse(mUri);
        if (aDpassData != null) {
            Intent aIntent = new Intent(aActivity, DpassDataListActivity.class);
            // The parsed Dpass object is sent whole as an extra, so DpassDataListActivity receives
            // it ready to add.
            aIntent.putExtra("dpassDataListFragment.addNew", aDpassData);

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity [QR] - Dpass");
            aActivity.startActivity(aIntent);
            return true;
        }

        Paylogin aPaylogin = Paylogin.extractPaylogin(mUri);
        if (aPaylogin != null) {
            Intent aIntent = new Intent(aActivity, PayloginActivity.class);
            aIntent.putExtra("payloginFragment.paylogin", aPaylogin);

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity [QR] - Paylogin");
            aActivity.startActivity(aIntent);
            return true;
        }

        // An approver URI passes nothing to the next screen; it only opens the home screen, with
        // the flags HOME gets in navigate.
        if (ApproverFragment.matchUri(mUri) == true) {
            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity [QR] - Approver");
            navigate(aActivity, Constants.Navigation.HOME);
            return true;
        }

        // False tells the caller the code was not recognised and it must handle the URI itself.
        return false;
    }

    /**
     * Помощна функция, която "изкарва" текущата активност (стрелка назад).
     *
     * @param   aActivity       Текущата активност.
     */
    public static void navigateUp(EpayActivity aActivity) {
        // Uses the activity's own back handling, so on a navigation activity an open drawer or
        // action float is closed before the screen is left.
        if (aActivity == null) {
            return;
        }

        aActivity.onBackPressed();
    }

    /**
     * Помощна функция, която стартира активността, съответстваща
     * на зададения вид навигация.
     *
     * @param   aActivity       Текущата активност.
     * @param   aNav            Вид на навигацията.
     *
     * @return  TRUE, ако успешно е стартиран New Intent, в противен
     *          случай - FALSE.
     */
    public static boolean navigate(EpayActivity aActivity, Constants.Navigation aNav) {
        // Navigates with no extra flags and no extras.
        return navigate(aActivity, aNav, 0);
    }

    /**
     * Помощна функция, която стартира активността, съответстваща
     * на зададения вид навигация.
     * 
     * @param   aActivity       Текущата активност.
     * @param   aNav            Вид на навигацията.
     * @param   aFlags          Флагове за активността (например FLAG_ACTIVITY_CLEAR_TASK)  
     *
     * @return  TRUE, ако успешно е стартиран New Intent, в противен
     *          случай - FALSE.
     */
    public static boolean navigate(EpayActivity aActivity, Constants.Navigation aNav, int aFlags) {
        // Navigates without extras.
        return navigate(aActivity, aNav, aFlags, null);
    }

    /**
     * Помощна функция, която стартира активността, съответстваща
     * на зададения вид навигация.
     * 
     * @param   aActivity       Текущата активност.
     * @param   aNav            Вид на навигацията.
     * @param   aFlags          Флагове за активността (например FLAG_ACTIVITY_CLEAR_TASK)  
     * @param   aArgs           Аргументи за стартираната активност.  
     *
     * @return  TRUE, ако успешно е стартиран New Intent, в противен
     *          случай - FALSE.
     */
    public static boolean navigate(EpayActivity aActivity, Constants.Navigation aNav, int aFlags, Bundle aArgs) {
        // A null activity or navigation value is logged and reported as failure before any flags
        // are touched.
        if ((aActivity == null) || (aNav == null)) {
            EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "navigation with null act/nav - %s/%s", aActivity, aNav);
            return false;
        }

        // SINGLE_TOP is always added, so a target already on top of the stack is reused instead of
        // stacked again. Example: flags 0 become SINGLE_TOP, so the nonzero check before addFlags
        // always passes.
        aFlags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
        Class aCls = null;

        switch (aNav) {
            // BACK and SCAN_QR start no intent of their own and return true directly; flags and
            // args are ignored for them.
            case BACK:
                EpayNavigationActivity.navigateUp(aActivity);
                return true;

            case SCAN_QR:
                // QR scanning is delegated to the activity's request handler by a plain string
                // request.
                aActivity.onEpayFragmentRequest("epayActivity.qrScanGlobal");
                return true;

            // APPROVER falls through to HOME. Home, profile and settings add CLEAR_TOP: with
            // SINGLE_TOP, an existing instance lower in the task is brought forward and the
            // screens above it are finished.
            case APPROVER:
            case HOME:
                aCls = HomeActivity.class;
                aFlags = aFlags | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                break;

            case PROFILE:
                aCls = ProfileViewActivity.class;
                aFlags = aFlags | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                break;

            case SETTINGS:
                aCls = SettingsActivity.class;
                aFlags = aFlags | Intent.FLAG_ACTIVITY_CLEAR_TOP;
                break;

            case PENDING_BILLS:
                aCls = PendingBillsListActivity.class;
                break;

            case SENT_REQUESTS:
                aCls = IncasoListActivity.class;
                break;

            case UTILITY_BILLS:
                aCls = RegBillsListActivity.class;
                break;

            case HISTORY:
                aCls = HistoryListActivity.class;
                break;

            case FAVOURITES:
                aCls = FavouritesListActivity.class;
                break;

            case DPASS:
                aCls = DpassDataListActivity.class;
                break;

            case REQUEST:
                aCls = IncasoIntActivity.class;
                break;

            case PAYMENT:
                aCls = WireTransferActivity.class;
                break;

            // These entries open web pages. The array passes the target class, flags and args into
            // the helper and back out. If the helper refuses, aCls stays null and the call ends in
            // the unknown-id error with false.
            case BANK_TRANS:
            case BANK_TRANS_EUR:
            case GSM_TOPUP:
            case PREPAID_SERVICES:
            case MICRO_2_MICRO:
            case EZP_SEND:
            case UPDATE_PROFILE:
            case ONLINE_IDENT:
            case CARD_ADD:
                Object[] aEmbeds = {
                        null,
                        aFlags,
                        aArgs
                };

                if (_navigate_parseWebViews(aActivity, aNav, aEmbeds) == true) {
                    // Each slot is read back with a fallback: no class becomes null, and
                    // unreadable flags or args keep the values passed in.
                    aCls = Safe.cast(aEmbeds[0], Class.class, null);
                    aFlags = Safe.cast(aEmbeds[1], Integer.class, aFlags);
                    aArgs = Safe.cast(aEmbeds[2], Bundle.class, aArgs);
                }
                break;

            case BLOCKED_CORRS:
                aCls = BlockedCorrListActivity.class;
                break;

            case CODE_10DIGITS:
                aCls = Code10DigitsActivity.class;
                break;

            case MERCHANT_TERMINAL:
                aCls = MercTerminalActivity.class;
                break;

            case PAY5_PAY:
                aCls = Pay5LoyalActivity.class;
                break;

            case PAYMENT_INSTRUMENTS:
                aCls = PayInsListActivity.class;
                break;

            case VIGNETTE_FORM:
                aCls = VignetteFormActivity.class;
                break;

            case VIRTUAL_CARD_ADD:
                aCls = VirtualCardFormActivity.class;
                break;

            case SCAN_DOCUMENT:
                aCls = DocumentScanActivity.class;
                break;

            case SALE_EVENTS:
                aCls = SaleEventsListActivity.class;
                break;
        }

        // aCls is null for Navigation values without a case here and for refused web-view entries.
        if (aCls != null) {
            Intent aIntent = new Intent(aActivity, aCls);

            if (aFlags != 0) {
                aIntent.addFlags(aFlags);
            }
            // The extras are copied into the intent, where the started activity can read them
            // under the same keys.
            if (aArgs != null) {
                aIntent.putExtras(aArgs);
            }

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "navigation to activity - %s", aCls);
            aActivity.startActivity(aIntent);
            return true;
        }

        // Navigation values no case handles, and web pages that were refused, end here and are
        // logged with their value.
        EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "navigation with unknown id - %s", aNav);
        return false;
    }

    /**
     * Maps a web-view navigation value to a permission key, requires that permission to be allowed
     * and user data to be present, then builds the WebPageActivity extras. Slot 0 gets the class;
     * slot 1 holds the flags as Integer and slot 2 the Bundle, both read and written back.
     */
    private static boolean _navigate_parseWebViews(EpayActivity aActivity, Constants.Navigation aNav, Object[] aEmbeds) {
        UserInfo.Permission aPermission;

        switch (aNav) {
            case BANK_TRANS: {
                // Each web-view value has its own permission key; the permission supplies both the
                // allow flag and the URL that is loaded.
                aPermission = EpayData.User.INFO.getPermission("bank_trans_wv");
                break;
            }

            case BANK_TRANS_EUR: {
                aPermission = EpayData.User.INFO.getPermission("bank_trans_eur_wv");
                break;
            }

            case GSM_TOPUP: {
                aPermission = EpayData.User.INFO.getPermission("gsm_topup_wv");
                break;
            }

            case PREPAID_SERVICES: {
                aPermission = EpayData.User.INFO.getPermission("prepaid_wv");
                break;
            }

            case MICRO_2_MICRO: {
                aPermission = EpayData.User.INFO.getPermission("supply_micro_wv");
                break;
            }

            case EZP_SEND: {
                aPermission = EpayData.User.INFO.getPermission("ezp_send_wv");
                break;
            }

            case UPDATE_PROFILE: {
                aPermission = EpayData.User.INFO.getPermission("upgrade_profile_wv");
                break;
            }

            case ONLINE_IDENT: {
                aPermission = EpayData.User.INFO.getPermission("online_ident_wv");
                break;
            }

            case CARD_ADD: {
                aPermission = EpayData.User.INFO.getPermission("card_add_wv");
                break;
            }

            // Any other value is not a web page, so the caller keeps its own class choice.
            default:
                return false;
        }

        // A missing or disallowed permission, or absent user data, refuses the page; navigate then
        // starts nothing.
        if ((aPermission == null) || (aPermission.isAllowed() == false)) {
            return false;
        }
        if (EpayData.User.DATA == null) {
            return false;
        }

        // The flags pass through unchanged. When the caller supplied args, the web page keys are
        // added to that bundle, so its own keys are kept; otherwise a new bundle is used.
        int aFlags = Safe.cast(aEmbeds[1], Integer.class, 0);
        Bundle aData = Safe.cast(aEmbeds[2], Bundle.class, new Bundle());

        // The page title is the navigation value's name resource. The URL comes from the
        // permission, and both hasToken and hasDpass are set to true.
        aData.putString("webPageActivity.title", aActivity.getString(aNav.nameRes));
        aData.putString("webPageActivity.url", aPermission.getUrl());
        aData.putBoolean("webPageActivity.hasToken", true);
        aData.putBoolean("webPageActivity.hasDpass", true);
        aData.putByte("webPageActivity.jsUI", (byte) 3);

        // Results go back through the shared array, because the method's boolean only says whether
        // the page may open.
        aEmbeds[0] = WebPageActivity.class;
        aEmbeds[1] = aFlags;
        aEmbeds[2] = aData;
        return true;
    }

    //endregion *** static ***
    //region ***** class - ActionMenu ****

    public static final class ActionMenu implements EpayToolbar.DrawerItem
    {
        //<editor-fold defaultstate="collapsed" desc="constants">

        public static final Iterable<ActionMenu> MENU_BACK;
        /**
         * Each constant is a list with one item, built once in the static block and shared by
         * every screen that returns it from getEpayOptionsMenu.
         */
        public static final Iterable<ActionMenu> MENU_CANCEL;
        public static final Iterable<ActionMenu> MENU_SHARE;
        public static final Iterable<ActionMenu> MENU_ADD;
        public static final Iterable<ActionMenu> MENU_SEARCH;


        static {
            // The variable is reused, but each constant gets its own new list, so the five menus
            // never share items.
            ArrayList<ActionMenu> aMenu;

            aMenu = new ArrayList<>();
            aMenu.add(new ActionMenu(R.id.action_back, R.mipmap.ic_back, R.string.action_back_01));
            MENU_BACK = aMenu;

            aMenu = new ArrayList<>();
            aMenu.add(new ActionMenu(R.id.action_cancel, R.mipmap.ic_cancel, R.string.action_cancel_01));
            MENU_CANCEL = aMenu;

            aMenu = new ArrayList<>();
            aMenu.add(new ActionMenu(R.id.action_share, R.mipmap.ic_share, R.string.action_share_01));
            MENU_SHARE = aMenu;

            aMenu = new ArrayList<>();
            aMenu.add(new ActionMenu(R.id.action_add, R.mipmap.ic_plus, R.string.action_add_01));
            MENU_ADD = aMenu;

            aMenu = new ArrayList<>();
            aMenu.add(new ActionMenu(R.id.action_search, R.mipmap.ic_search, R.string.action_search_01));
            MENU_SEARCH = aMenu;

        }

        //</editor-fold desc="constants">

        private int mId, mIcon, mName;

        /**
         * Stores the menu id passed to onEpayOptionsMenuSelect, an icon mipmap resource and a
         * string resource for the label.
         */
        public ActionMenu(int aId, int aIcon, int aName) {
            mId = aId;
            mIcon = aIcon;
            mName = aName;
        }

        @Override
        public int getId() {
            return mId;
        }

        @Override
        public int getIcon() {
            return mIcon;
        }

        @Override
        public int getName() {
            return mName;
        }

        /**
         * Action items are leaves, so the toolbar never treats them as a group to expand.
         */
        @Override
        public boolean isGroup() {
            return false;
        }

        @Override
        public Iterator<EpayToolbar.DrawerItem> iterator() {
            // The iterator is always empty: hasNext is false, and next returns null instead of
            // throwing.
            return new Iterator<EpayToolbar.DrawerItem>() {

                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public EpayToolbar.DrawerItem next() {
                    return null;
                }
            };
            
        }
    }

    //endregion ***** class - ActionMenu ****
}
