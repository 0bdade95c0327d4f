/*
 * Drives payment of a saved favourite: it loads the favourite from the user cache by the id passed
 * in the arguments, shows an editable amount and reason form, sends an init request, lets the host
 * activity pick one of the returned payment instruments, collects a declaration and CVC when
 * needed, asks the activity for a PIN, then sends the pay request and shows the payment status.
 * _visibilityRefresh picks one of three screens from mPayIns and mPayment, which the request
 * handlers set and clear. Network callbacks hop to the UI thread, and mIsDataLoading blocks input
 * and refreshes while a request runs. The PAYMENT_CHECK listener is added in onEpayResume and
 * removed in onEpayPause.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Favourite;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Clicks from every bound view go through onClick into _onInput, and the background listener only
 * triggers a redraw when a finished check concerns the payment shown here.
 */
public class FavouritePayFragment extends EpayFragment implements
        View.OnClickListener,
        EpayBackground.Listener {

    /**
     * Argument key whose value is a favourite id; keepArguments writes the id back under this key
     * so the favourite can be found in the cache again.
     */
    public  static final String KEY_ARG_STRING_FAV_DATA = "favouritePayFragment.data";

    /**
     * Request types sent to the host activity so it can switch its menu to match the screen shown;
     * a MENU_FORM request received back in onEpayActivityRequest is handled as the switch-to-form
     * input.
     */
    public  static final String  TYPE_REQUEST_MENU_FORM     = "favouritePayFragment.menuForm";
    public  static final String  TYPE_REQUEST_MENU_PREVIEW  = "favouritePayFragment.menuPreview";
    public  static final String  TYPE_REQUEST_MENU_VIEW     = "favouritePayFragment.menuView";
    public  static final String  TYPE_REQUEST_CHECK_PAID    = "favouritePayFragment.checkPaid";

    /**
     * Keys of the request hashes; the init, check and pay requests share the TYPE, REFID, AMOUNT
     * and DESCRIPTION fields, and only the pay request adds PINS, CVC and DECLARATION.
     */
    public  static final String  KEY_FAV_ID                 = "ID";
    public  static final String  KEY_FAV_PINS               = "PINS";
    public  static final String  KEY_FAV_CVC                = "CVC";
    public  static final String  KEY_FAV_DECLARATION        = "DECLARATION";
    public  static final String  KEY_INIT_TYPE              = "TYPE";
    public  static final String  KEY_INIT_REFID             = "REFID";
    public  static final String  KEY_INIT_AMOUNT            = "AMOUNT";
    public  static final String  KEY_INIT_DESCRIPTION       = "DESCRIPTION";

    /**
     * Maximum reason length, enforced both by the input filter on the reason field and by
     * _validateParams.
     */
    public  static final int     FORM_LEN_REASON            = 100;

    /**
     * Keys read from the "fav" sub-hash of the init response in _paymentInit_Success.
     */
    public static final String KEY_RES_INIT_ID = "ID";
    public static final String KEY_RES_INIT_REFID = "REFID";
    public static final String KEY_RES_INIT_AMOUNT = "AMOUNT";
    public static final String KEY_RES_INIT_PAYMENT_INSTRUMENTS = "PAYMENT_INSTRUMENTS";

    private View mLayoutForm;
    private View mLayoutPreview;
    private View mLayoutHeader;
    private View mLayoutActions;
    private View mLayoutLoading;

    /**
     * mPayIns set means an instrument has been picked (preview screen); mPayment set means a
     * payment has been sent and its status is shown.
     */
    private Favourite            mFavourite;
    private Favourite.Payment    mPayment;
    private PaymentInstrument    mPayIns;
    /**
     * Id returned by init; it is sent with the pay request, and while it is set a new init goes to
     * the check URL instead.
     */
    private String               mFavId;
    private int                  mAmount;
    private String               mCurrency;
    private String               mReason;
    /**
     * True while an init or pay request runs; _onInput and _visibilityRefresh return early while
     * it holds.
     */
    private boolean              mIsDataLoading;

    /**
     * Kept so a tap on the instrument preview can offer the instrument choice again without a new
     * request.
     */
    private Safe.Hash                       _lastInitResponse;
    /**
     * Instruments offered by the last init response, reused across responses and rebuilt on each
     * one.
     */
    private List<PaymentInstrument.Preview> _payInsPreviews;
    private PaymentInstrument.Preview       _PayInsPreview;
    /**
     * Declaration and CVC are collected one dialog at a time by _paymentConfirm and read and
     * cleared by _paymentConfirm_Pin.
     */
    private String                          _Declaration;
    private String                          _cvc;
    /**
     * Set after a successful pay and cleared when the redirect question is shown, so the question
     * appears at most once per payment.
     */
    private boolean                         _showRedirectDialog;

    /**
     * State starts empty; the favourite itself is loaded later in onEpayResume, once the arguments
     * can be read.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFavourite  = null;
        mPayment    = null;
        mPayIns     = null;
        mIsDataLoading = false;
    }

    @Override protected Bundle keepArguments() {
        // With no favourite loaded there is nothing to restore, so no arguments are kept;
        // otherwise only the id is kept and the favourite is looked up again in the cache.
        if (mFavourite == null) return null;
        Bundle kept = new Bundle();
        kept.putString(KEY_ARG_STRING_FAV_DATA, mFavourite.getId());
        return kept;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.fragment_favourite_pay, container, false);
        // GlobalViews
        mLayoutForm = view.findViewById(R.id.layout_favourite_form);
        mLayoutPreview = view.findViewById(R.id.layout_favourite_preview);
        mLayoutHeader = view.findViewById(R.id.layout_favourite_header);
        mLayoutActions = view.findViewById(R.id.layout_favourite_actions);
        mLayoutLoading = view.findViewById(R.id.layout_favourite_loading);
        // form
        mLayoutForm.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);
        mLayoutHeader.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        // The amount field starts at 0; the real amount is written by _setDefaultFormData once the
        // favourite is known.
        EpayForms.initField_Amount(mLayoutForm.findViewById(R.id.txf_favourite_amount), 0);
        EditText ed;
        ed = mLayoutForm.findViewById(R.id.txf_favourite_reason);
        ed.setInputType(InputType.TYPE_CLASS_TEXT);
        // The length filter stops typing past FORM_LEN_REASON characters, matching the limit
        // checked by _validateParams.
        ed.setFilters(new InputFilter[]{new InputFilter.LengthFilter(FORM_LEN_REASON)});
        // done
        return view;
    }

    @Override public void onEpayResume() {
        super.onEpayResume();
        // The favourite is loaded only once; later resumes keep it along with the user's edits to
        // the form.
        if (mFavourite == null) {
            // load params
            Bundle args = getArguments();
            // Without arguments there is no favourite to pay, so the host activity is asked to
            // finish.
            if (args == null || args.isEmpty()) {
                EpayLog.debug(EpayLog.Head.ACTION, "no arguments for favourite pay");
                sendEpayFragmentRequest("epayActivity.finish");
                return;
            }
            String favKey = args.getString(KEY_ARG_STRING_FAV_DATA);
            // The arguments are emptied once read.
            args.clear();
            mFavourite = EpayData.User.CACHE.FAVOURITES.get(favKey);
            // An id not found in the cache shows an error, and the activity finishes only after
            // that dialog is closed.
            if (mFavourite == null) {
                EpayLog.debug(EpayLog.Head.ACTION, "wrong fav data [%s]", favKey);
                EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01,
                        new SimpleTask.Adapter() {
                            @Override
                            public void onFinish(Object... result) {
                                sendEpayFragmentRequest("epayActivity.finish");
                            }
                        });
                return;
            }
            // The amount, currency and reason are copied from the favourite into the fields that
            // the form edits and the requests send.
            mAmount = mFavourite.getAmount();
            mCurrency = mFavourite.getCurrency();
            mReason = mFavourite.getDescr();
            // fill form with default data
            _setDefaultFormData();
        }
        // _checkPaid runs before _visibilityRefresh so the status view shows the state it has just
        // reset, and the listener is added last, matching its removal in onEpayPause.
        _checkPaid();
        _visibilityRefresh();
        EpayBackgrounds.PAYMENT_CHECK.addListener(this);
    }

    @Override public void onEpayPause() {
        super.onEpayPause();
        EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
    }

    @Override public boolean onEpayActivityRequest(Safe.Hash request) {
        // The superclass gets the request first; of the rest, only the PIN result, the menu-form
        // switch and the chosen instrument id are handled here, and all others return false.
        if (super.onEpayActivityRequest(request)) { return(true); }
        final String epayRequest = request.R("epayActivity.requestType", String.class);
        if (epayRequest == null) { return(false); }
        switch (epayRequest) {
            case "epayActivity.inputPin":
                // The PIN result defaults to 0 when missing and is compared with RESULT_OK in
                // _paymentConfirm_Pin.
                _paymentConfirm_Pin(request.R("epayActivity.requestResult", Integer.class, 0));
                return (true);
            case TYPE_REQUEST_MENU_FORM:
                _onInput(null, R.id.c_act_switch_form);
                return (true);
            case "epayActivity.pickPayIns":
                _paymentInit_PayIns(request.R("epayActivity.requestData", String.class));
                return (true);
        } // switch
        return (false);
    }

    private void _visibilityRefresh() {
        // Skipped while a request is loading; the pay request's onFinish clears the flag and then
        // calls this again.
        if (mIsDataLoading) { return; }
        ViewGroup payViewsCont;
        View btnPayInit, swMenuForm, statusView;
        payViewsCont = mLayoutActions.findViewById(R.id.layout_favourite_actions_preview);
        btnPayInit = mLayoutActions.findViewById(R.id.btn_favourite_actions_pay);
        swMenuForm = mLayoutForm.findViewById(R.id.img_favourite_reason_select);
        statusView = mLayoutPreview.findViewById(R.id.layout_favourite_preview_status);
        // default visibility
        payViewsCont.setOnClickListener(null);
        btnPayInit.setOnClickListener(null);
        swMenuForm.setOnClickListener(null);
        statusView.setOnClickListener(null);
        // set context
        EpayFragments.fillFavouriteInfo(mLayoutHeader, mFavourite, null, false);
        // Each screen animates a view only when its parent is already visible and sets the
        // visibility directly otherwise.
        EpayWidgets.animateVisibility(mLayoutHeader, View.VISIBLE, 96, 300);
        View wAmount;
        wAmount = mLayoutHeader.findViewById(R.id.layout_favourites_amount);
        // disable fav amount in PAY_FORM mode
        if (mPayment == null && mPayIns == null) {
            // menu: FORM
            sendEpayFragmentRequest(TYPE_REQUEST_MENU_FORM);
            // manage widgets
            if (mLayoutActions.getVisibility() == View.VISIBLE) {
                EpayWidgets.animateVisibility(payViewsCont, View.GONE, 32, 300);
            } else {
                payViewsCont.setVisibility(View.GONE);
            }
            if (mLayoutHeader.getVisibility() == View.VISIBLE) {
                EpayWidgets.animateVisibility(wAmount, View.GONE, 96, 300);
            } else {
                wAmount.setVisibility(View.GONE);
            }
            // bind listeners
            swMenuForm.setOnClickListener(this);
            btnPayInit.setOnClickListener(this);
            // modify views
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 96, 300);
            EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
            EpayWidgets.accordionView((ViewGroup) mLayoutForm, 300);
        } else {
            // deref views
            TextView lblReason, lblAmount;
            // Preview and status screens: the form is hidden and the header shows the amount and
            // reason that were sent, formatted with the favourite's currency.
            lblReason = mLayoutPreview.findViewById(R.id.lbl_favourite_reason);
            lblAmount = mLayoutHeader.findViewById(R.id.lbl_favourites_amount);
            // set values
            Activity a = getActivity();
            lblReason.setText(mReason);
            lblAmount.setText(Common.Currency.toFormatEx(a, mCurrency, mAmount));
            if (mLayoutHeader.getVisibility() == View.VISIBLE) {
                EpayWidgets.animateVisibility(wAmount, View.VISIBLE, 96, 300);
            } else {
                wAmount.setVisibility(View.VISIBLE);
            }
            // menu: PREVIEW, STATUS
            EpayWidgets.animateVisibility(mLayoutForm, View.GONE, 96, 300);
            // An instrument but no payment gives the preview screen, with one instrument, one
            // amount and the tax of the picked preview; _PayInsPreview is set together with
            // mPayIns in _paymentInit_PayIns.
            if (mPayment == null) {
                // menu: PREVIEW, STATUS:HIDDEN
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_PREVIEW);
                statusView.setVisibility(View.GONE);
                EpayFragments.fillPaymentPreview_Simple(payViewsCont,
                        Collections.singletonList(mPayIns),
                        Collections.singletonList(mAmount),
                        Collections.singletonList(_PayInsPreview.getValue().getTax()), mCurrency);
                if (mLayoutActions.getVisibility() == View.VISIBLE) {
                    EpayWidgets.animateVisibility(payViewsCont, View.VISIBLE, 32, 300);
                } else {
                    payViewsCont.setVisibility(View.VISIBLE);
                }
                // The preview container is made clickable so tapping it offers the instrument
                // choice again through _onInput.
                payViewsCont.setOnClickListener(this);
                btnPayInit.setOnClickListener(this);
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
                EpayWidgets.accordionView((ViewGroup) mLayoutPreview, 300);
            } else {
                // menu: PREVIEW, STATUS:VISIBLE
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);
                // A payment gives the status screen; the status view is clickable so a tap runs
                // _refreshPaid.
                byte paidState = mPayment.getState();
                // fill and show status layout
                statusView.setOnClickListener(this);
                statusView.setVisibility(View.VISIBLE);
                EpayFragments.fillStatusInfo(statusView, mPayment);
                // show auto-redirect dialog
                if (_showRedirectDialog && paidState == 2) {
                    final String redirectUrl = mPayment.getRedirectUrl();
                    if (Common.asBool(redirectUrl)) {
                        _showRedirectDialog = false;
                        EpayFragments.showQuestionDialog(a, R.string.message_3dsec_redirect_01,
                                new SimpleTask.Adapter() {
                                    @Override
                                    public void onSuccess(Object... result) {
                                        _redirectPaid(redirectUrl);
                                    }
                                });
                    }
                }
                // The action buttons are hidden, so no second payment can start from the status
                // screen.
                EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
                EpayWidgets.accordionView((ViewGroup) mLayoutPreview, 300);
            }
        }
    }

    private boolean _validateParams() {
        // Amount first, then reason; the first failed check shows its own dialog and returns
        // false.
        if (!Common.Validation.isValidAmount(mAmount)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_amount_01);
            return(false);
        }
        if (!Common.Validation.isValidString(mReason, FORM_LEN_REASON)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_reason_01);
            return(false);
        }
        return(true);
    }

    /**
     * The three permissions are checked together, even though only one of their URLs is used for a
     * request.
     */
    private void _paymentInit() {
        EpayWidgets.hideSoftKeyboard(mLayoutForm);
        UserInfo.Permission permInit, permCheck, permFavPay;
        permInit = EpayData.User.INFO.getPermission("payment_init");
        permCheck = EpayData.User.INFO.getPermission("payment_check");
        permFavPay = EpayData.User.INFO.getPermission("fav_pay");
        if (!(permInit != null && permInit.isAllowed() && permCheck != null && permCheck.isAllowed() && permFavPay != null && permFavPay.isAllowed())) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }
        EditText txAmount; EditText txReason;
        String favAmount, favReason;
        txAmount = mLayoutForm.findViewById(R.id.txf_favourite_amount);
        txReason = mLayoutForm.findViewById(R.id.txf_favourite_reason);
        favAmount = txAmount.getText().toString();
        favReason = txReason.getText().toString();
        // The typed amount and reason replace the favourite's values before validation, so the
        // preview and the pay request use what the user entered.
        mAmount = Common.Amount.toValue(favAmount);
        mReason = Common.Formatting.fixString(favReason);
        if (!_validateParams()) { return; }
        Safe.Hash reqData;
        reqData = new Safe.Hash();
        // an already initialized favourite payment is re-checked instead of initialized again
        if (Common.asBool(mFavId)) { reqData.W(KEY_FAV_ID, mFavId); permInit = permCheck; }
        // Without a stored mFavId the request goes to the init URL; with one, it goes to the check
        // URL and carries the id.
        reqData.W(KEY_INIT_TYPE, "fav");
        reqData.W(KEY_INIT_REFID, mFavourite.getId());
        reqData.W(KEY_INIT_AMOUNT, mAmount);
        reqData.W(KEY_INIT_DESCRIPTION, mReason);
        // loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        // The loader is shown and input is blocked until onFinish clears the flag on the UI
        // thread.
        mIsDataLoading = true;
        // send request
        EpayCom.send(permInit.getUrl(), reqData, new EpayCom.Listener<Safe.Hash>() {
            @Override public void onError(EpayCom.Request<Safe.Hash> resData) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                    }
                });
            }
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> resData) {
                // The response is stored on the callback's thread before the hop, so a later tap
                // on the preview can reuse it.
                _lastInitResponse = resData.getResponse();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _paymentInit_Success(_lastInitResponse);
                    }
                });
            }
            @Override public void onFinish(EpayCom.Request<Safe.Hash> resData) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                    }
                });
            }
        }, getEpaySync());
    }

    private void _paymentInit_Success(Safe.Hash hash) {
        // A response that already carries an error is reported by showComResponseErrorDialog and
        // ends the flow here.
        if (EpayFragments.showComResponseErrorDialog(getActivity(), hash)) { return; }
        // parse payment init data
        Safe.Hash initFavData;
        String initFavId, initStrRefId;
        Integer initIntAmount;
        initFavData = hash.R("fav", Safe.Hash.class);
        if (initFavData == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }
        initFavId = initFavData.R(KEY_RES_INIT_ID, String.class);
        // mFavId takes the returned id before its check, so later init and pay requests carry the
        // value the server sent.
        mFavId = initFavId;
        if (!Common.asBool(initFavId)) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
            return;
        }
        // A missing amount reads as 0, and any amount that differs from mAmount is rejected; a
        // form amount of 1500 passes only if the response also says 1500.
        initIntAmount = initFavData.P(KEY_RES_INIT_AMOUNT, Integer.class, 0);
        if (initIntAmount != mAmount) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
            return;
        }
        initStrRefId = initFavData.R(KEY_RES_INIT_REFID, String.class);
        // The response must refer to the same favourite that was requested.
        if (Common.Validation.isDifferent(initStrRefId, mFavourite.getId())) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
            return;
        }
        Safe.Array initPayInsArray;
        initPayInsArray = initFavData.R(KEY_RES_INIT_PAYMENT_INSTRUMENTS, Safe.Array.class);
        if (initPayInsArray == null || initPayInsArray.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "01"));
            return;
        }
        List<String> payIds = new ArrayList<>();
        PaymentInstrument.Preview payIns;
        Safe.Hash payInsHash;
        String payInsId;
        if (_payInsPreviews == null) { _payInsPreviews = new ArrayList<>(); } else { _payInsPreviews.clear(); }
        // Entries that are not hashes, that have an empty id or that are not available are
        // skipped; with three entries where one is not a hash and one is unavailable, only one id
        // is offered.
        for (int i = 0; i < initPayInsArray.size(); i += 1) {
            payInsHash = Safe.cast(initPayInsArray.R(i), Safe.Hash.class);
            if (payInsHash == null) { continue; }
            payIns = new PaymentInstrument.Preview(payInsHash);
            payInsId = payIns.getId();
            if (!Common.asBool(payInsId) || !payIns.isAvailable()) { continue; }
            _payInsPreviews.add(payIns);
            payIds.add(payInsId);
        }
        if (payIds.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "02"));
            return;
        }
        // pick PayIns
        String[] payInss = payIds.toArray(new String[payIds.size()]);
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", "epayActivity.pickPayIns",
                "epayActivity.requestData", payInss
        ));
    }

    private void _paymentInit_PayIns(String choiceId) {
        // A null choice changes nothing.
        if (choiceId == null) { return; }
        if (_payInsPreviews == null || _payInsPreviews.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "05"));
            return;
        }
        // The earlier choice and any collected declaration or CVC are cleared before matching, so
        // each pick starts clean.
        mPayIns = null;
        _PayInsPreview = null;
        _cvc = null;
        _Declaration = null;
        String id;
        for (PaymentInstrument.Preview p : _payInsPreviews) {
            id = p.getId();
            if (id == null || !id.contentEquals(choiceId)) { continue; }
            // The preview is matched by id, and the full instrument is then looked up in the user
            // info.
            mPayIns = EpayData.User.INFO.findPaymentInstrument(choiceId);
            _PayInsPreview = p;
            break;
        }
        // If no instrument is found, mPayIns stays null and the refresh below falls back to the
        // form screen.
        if (mPayIns == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "06"));
        }
        _visibilityRefresh();
    }

    private void _paymentConfirm() {
        final Activity a = getActivity();
        // The method calls itself from each dialog callback, so with both required the first call
        // asks for the declaration, the second for the CVC, and the third asks for the PIN.
        if (_PayInsPreview.isDeclRequired() && _Declaration == null) {
            // validate declaration: input
            EpayFragments.showDeclInputDialog(a, null, decl -> {
                // A null input stops the chain with an error; values already collected stay until
                // the next PIN result or instrument pick clears them.
                if (decl == null) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_data_01);
                    return;
                }
                _Declaration = decl;
                _paymentConfirm();
            });
            return;
        }
        if (_PayInsPreview.isCvcRequired() && _cvc == null) {
            // validate CVC: input
            EpayFragments.showCvcInputDialog(a, cvc -> {
                if (cvc == null) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01);
                    return;
                }
                _cvc = cvc;
                _paymentConfirm();
            });
            return;
        }
        // everything collected -> request pin
        sendEpayFragmentRequest("epayActivity.inputPin");
    }

    private void _paymentConfirm_Pin(int result) {
        String decl, cvc;
        // The declaration and CVC are taken and cleared before the result check, so a cancelled
        // PIN also discards them.
        decl = _Declaration; _Declaration = null;
        cvc = _cvc; _cvc = null;
        if (result != Activity.RESULT_OK) { return; }
        UserInfo.Permission permFavPay;
        permFavPay = EpayData.User.INFO.getPermission("fav_pay");
        // Only the pay permission is checked here; its URL is the target of the request.
        if (permFavPay == null || !permFavPay.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }
        Safe.Hash reqData;
        reqData = new Safe.Hash();
        // The pay request repeats the init fields and adds the init id, the instrument id and the
        // optional declaration and CVC.
        reqData.W(KEY_FAV_ID, mFavId);
        reqData.W(KEY_INIT_TYPE, "fav");
        reqData.W(KEY_INIT_REFID, mFavourite.getId());
        reqData.W(KEY_INIT_AMOUNT, mAmount);
        reqData.W(KEY_INIT_DESCRIPTION, mReason);
        reqData.W(KEY_FAV_PINS, mPayIns.getId());
        if (decl != null) { reqData.W(KEY_FAV_DECLARATION, decl); }
        if (cvc != null) { reqData.W(KEY_FAV_CVC, cvc); }
        // loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;
        // send request
        EpayCom.send(permFavPay.getUrl(), reqData, new EpayCom.Listener<Safe.Hash>() {
            @Override public void onError(EpayCom.Request<Safe.Hash> resData) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "02"));
                    }
                });
            }
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> resData) {
                final Safe.Hash res = resData.getResponse();
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _paymentConfirm_Success(res);
                    }
                });
            }
            @Override public void onFinish(EpayCom.Request<Safe.Hash> resData) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // The loading flag is cleared before _checkPaid and _visibilityRefresh,
                        // because the refresh would otherwise return early.
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _checkPaid();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    private void _paymentConfirm_Success(Safe.Hash response) {
        // An error response stops here, before any payment is added.
        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) { return; }
        Safe.Hash initPayData;
        initPayData = response.R("fav", Safe.Hash.class);
        if (initPayData == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03"));
            return;
        }
        // The payment built from the "fav" hash is added to the favourite and gets state 2 with no
        // status text or redirect URL; the onFinish callback then runs _checkPaid on it.
        mPayment = mFavourite.addPayment(initPayData);
        mPayment.setState((byte) 2);
        mPayment.setStateText(null);
        mPayment.setRedirectUrl(null);
        // Clearing the init id and instrument makes the next payment begin with a fresh init
        // request, and the redirect question is armed for the status screen.
        mFavId = null;
        mPayIns = null;
        _showRedirectDialog = true;
    }

    // ---------------------------------------------------------------------------------------------
    //  PICK REASON
    // ---------------------------------------------------------------------------------------------

    private void _pickUserReason() {
        // check availability
        final List<String> reasons = EpayData.User.INFO.getReasons();
        // Nothing happens when the user has no saved reasons; a chosen reason only fills the text
        // field, and mReason is read from it on the next pay tap.
        if (reasons == null || reasons.isEmpty()) { return; }
        final Activity a = getActivity();
        EpayFragments.showSimpleChoiceDialog(a, reasons.toArray(new String[reasons.size()]),
                new SimpleTask.Chooser() { @Override public void onChoice(int choice) {
            String s = Safe.get(reasons, choice);
            // A null from Safe.get leaves the reason field as it was.
            if (s == null) { return; }
            TextView v;
            v = mLayoutForm.findViewById(R.id.txf_favourite_reason);
            v.setText(s);
            EpayWidgets.hideSoftKeyboard(v);
        } });

    }

    // ---------------------------------------------------------------------------------------------
    //  QUERY INFO
    // ---------------------------------------------------------------------------------------------

    private void _checkPaid() {
        // Only states 0 and 2 lead to a check; for example, state 0 becomes 2, its text and URL
        // are cleared, and the payment is passed to the activity in a CHECK_PAID request, while
        // any other state is left alone.
        if (mFavourite == null || mPayment == null) { return; }
        byte s = mPayment.getState();
        if (s != 0 && s != 2) { return; }
        mPayment.setState((byte) 2);
        mPayment.setStateText(null);
        mPayment.setRedirectUrl(null);
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                "epayActivity.requestData", mPayment));
    }

    private void _refreshPaid() {
        // A status tap with state 0 starts a new check and redraw; state 2 with a non-empty
        // redirect URL opens that URL; other states do nothing.
        if (mPayment == null) { return; }
        byte s = mPayment.getState();
        switch (s) {
            case 0:
                _checkPaid();
                _visibilityRefresh();
                break;
            case 2:
                String url = mPayment.getRedirectUrl();
                if (!Common.asBool(url)) { break; }
                _redirectPaid(url);
                break;
        }
    }

    private void _redirectPaid(String url) {
        // The URL is opened by the host activity through its external link request.
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", "epayActivity.extLink",
                "epayActivity.requestData", url));
    }

    // ---------------------------------------------------------------------------------------------
    //  CONTROLS
    // ---------------------------------------------------------------------------------------------

    private void _setDefaultFormData() {
        // The amount is written as a plain integer string, and the currency label comes from
        // Common.Currency.toString.
        Activity a = getActivity();
        EditText txf_amount;
        TextView lbl_amount_curr;
        EditText txf_reason;
        txf_amount = mLayoutForm.findViewById(R.id.txf_favourite_amount);
        lbl_amount_curr = mLayoutForm.findViewById(R.id.lbl_favourite_amount_curr);
        txf_reason = mLayoutForm.findViewById(R.id.txf_favourite_reason);
        txf_amount.setText(Integer.toString(mAmount));
        lbl_amount_curr.setText(Common.Currency.toString(a, mCurrency));
        txf_reason.setText(mReason);
    }

    @Override public void onClick(View view) {
        // Every click is routed by view id, so the same handling also serves the menu switch that
        // arrives with no view.
        _onInput(view, view.getId());
    }

    private void _onInput(View view, int id) {
        // All input is ignored while a request runs, which prevents a second init or pay request
        // from starting.
        if (mIsDataLoading) {
            EpayLog.debug(EpayLog.Head.ACTION, "skipped input while loading");
            return;
        }
        if (id == R.id.btn_favourite_actions_pay) {
            // The pay button runs init when no instrument is picked and asks for confirmation when
            // there is one but no payment yet.
            if (mPayIns == null) {
                // phase 1: init
                _paymentInit();
            } else if (mPayment == null) {
                // phase 2: pay
                _paymentConfirm();
            }
        } else if (id == R.id.layout_favourite_preview_status) {
            // refresh payment
            if (mPayment != null) { _refreshPaid(); }
        } else if (id == R.id.layout_favourite_actions_preview) {
            // Tapping the preview re-runs the checks on the stored init response and offers the
            // instrument choice again.
            if (mPayIns != null) { _paymentInit_Success(_lastInitResponse); }
        } else if (id == R.id.img_favourite_reason_select) {
            _pickUserReason();
        } else if (id == R.id.c_act_switch_form) {
            // Switching to the form clears the instrument and payment; mFavId is kept, so the next
            // init goes to the check URL.
            mPayIns = null;
            mPayment = null;
            _visibilityRefresh();
        }
    }

    @Override public void onEpayBackgroundEnd(Object... data) {
        // The first item is parsed as a payment, and only a match by id with the shown payment
        // triggers a redraw, which is posted to the UI thread.
        Favourite.Payment p = Safe.parse(data[0], Favourite.Payment.class);
        if (p == null || mPayment == null || Common.Validation.isDifferent(p.getId(), mPayment.getId())) { return; }
        runOnUiThread(new Runnable() {
            @Override public void run() {
                _visibilityRefresh();
            }
        }); }

}
