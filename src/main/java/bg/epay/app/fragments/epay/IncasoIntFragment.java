/*
 * Shows a form for requesting money from a recipient and sends it in two server steps: an init
 * call, then a confirm call that stores the created request. Field clicks go through _onInput,
 * which ignores input while mIsDataLoading is set. "Add" runs _requestInit: it checks permissions,
 * copies the fields into the m* snapshot and validates them. It then posts to the "payment_init"
 * URL, or to the "payment_check" URL once an id exists. _requestInit_Success checks the reply,
 * optionally asks the user, and calls _requestConfirm. Its success caches an IncasoInt and asks
 * the host activity to check whether it was paid.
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
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

/**
 * Is its own click listener, so every form button reaches onClick and goes through the same
 * loading guard in _onInput.
 */
public class IncasoIntFragment extends EpayFragment implements View.OnClickListener {

    /**
     * Maximum character lengths; they serve both as EditText length filters and as limits in
     * _validateParams, so changing one changes both checks.
     */
    public static final int FORM_LEN_RCPT = 100;
    public static final int FORM_LEN_REASON = 100;
    public static final int FORM_LEN_INVOICE = 64;
    public static final int FORM_LEN_DESC = 20000;

    /**
     * Request type sent to the host activity after a successful confirm, with the new request's id
     * as its data.
     */
    public static final String TYPE_REQUEST_CHECK_PAID = "incasoIntFragment.checkPaid";

    /**
     * Parameter keys for both server calls; several share the literal "ID" or "AMOUNT" with the
     * response keys, so the init reply is read with the same names the request used.
     */
    public static final String KEY_INIT_TYPE = "TYPE";
    public static final String KEY_INIT_FROM = "FROM";
    public static final String KEY_INIT_FROM_TYPE = "FROM_TYPE";
    public static final String KEY_INIT_AMOUNT = "AMOUNT";
    public static final String KEY_RES_INIT_ID = "ID";
    public static final String KEY_RES_INIT_AMOUNT = "AMOUNT";
    public static final String KEY_RES_INIT_DATA = "DATA";
    public static final String KEY_RES_INIT_DATA_MSG = "MSG";
    public static final String KEY_RES_INIT_DATA_SHOWMSG = "SHOWMSG";
    public static final String KEY_INCASO_DESCRIPTION = "DESCRIPTION";
    public static final String KEY_INCASO_INVOICE = "FACTNO";
    public static final String KEY_INCASO_ID = "ID";
    public static final String KEY_INCASO_REASON = "REASON";

    /**
     * Root views of the form, the action bar and the loading overlay; all three start INVISIBLE
     * and are revealed by _visibilityRefresh or the request calls.
     */
    private View mLayoutForm;
    private View mLayoutActions;
    private View mLayoutLoading;

    /**
     * True while a server call is running; it blocks _onInput and stops _visibilityRefresh from
     * re-animating the form during a request.
     */
    private boolean mIsDataLoading;

    /**
     * Snapshot of the form taken in _requestInit; _requestConfirm resends these values rather than
     * rereading the fields, so edits made after init are not sent.
     */
    private String mRcpt;
    private String mRcptType;
    /**
     * Amount as parsed by Common.Amount.toValue; the init reply must echo exactly this number or
     * the flow stops.
     */
    private int mAmount;
    private String mReason;
    private String mInvoice;
    private String mDescr;

    /**
     * Id returned by a successful init. Once set, later submissions include it and go to the
     * "payment_check" URL instead of "payment_init".
     */
    private String mIncId;

    /**
     * Set when a confirm has been stored and handed to the activity; while true, neither onFinish
     * handler hides the overlay or clears the loading flag.
     */
    private boolean _isDone;

    /**
     * True from the start of a confirm until its onFinish runs; the init onFinish checks it so it
     * does not hide the overlay that the confirm just showed.
     */
    private boolean mIsConfirmLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsDataLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_incaso_int, container, false);

        mLayoutForm = v.findViewById(R.id.layout_incaso_form);
        mLayoutActions = v.findViewById(R.id.layout_incaso_actions);
        mLayoutLoading = v.findViewById(R.id.layout_incaso_loading);

        // state
        mLayoutForm.setVisibility(View.INVISIBLE);
        // Hidden until onEpayResume calls _visibilityRefresh, which animates the form and actions
        // in.
        mLayoutActions.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        Activity context = getActivity();

        // actions ---------------------------------------------
        mLayoutActions.findViewById(R.id.btn_incaso_act_add).setOnClickListener(this);

        // form ------------------------------------------------
        mLayoutForm.findViewById(R.id.img_incaso_form_rcpt_type).setOnClickListener(this);
        mLayoutForm.findViewById(R.id.img_incaso_form_rcpt_select).setOnClickListener(this);
        mLayoutForm.findViewById(R.id.img_incaso_form_reason_select).setOnClickListener(this);

        // rcpt field
        EditText txfRcpt = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_rcpt);
        txfRcpt.setInputType(InputType.TYPE_CLASS_TEXT);
        txfRcpt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_RCPT) });
        // On losing focus, guesses the recipient type from the text, but only when no type is set
        // yet. For example, text that passes isPhone with mRcptType null sets "GSM". A type
        // already picked by the user or from a correspondent is never overwritten here.
        txfRcpt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    return;

                if (mRcptType != null)
                    return;

                CharSequence data = ((TextView) v).getText();
                if (data == null)
                    return;
                String value = data.toString();

                // update type
                if (Common.Validation.isKIN(value)) {
                    // The checks run in order KIN, phone, email, so a value that passes more than
                    // one check takes the first matching type.
                    _setRcptType("KIN");
                } else if (Common.Validation.isPhone(value)) {
                    _setRcptType("GSM");
                } else if (Common.Validation.isEmail(value)) {
                    _setRcptType("EMAIL");
                }
            }
        });

        // amount field
        EditText txfAmount = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_amount);
        // Amount field setup, including its input type and filters, is delegated to the shared
        // form helper.
        EpayForms.initField_Amount(txfAmount, 0);

        // reason field
        EditText txfReason = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_reason);
        txfReason.setInputType(InputType.TYPE_CLASS_TEXT);
        txfReason.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_REASON) });

        // invoice field
        EditText txfInvoice = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_invoice);
        txfInvoice.setInputType(InputType.TYPE_CLASS_TEXT);
        txfInvoice.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_INVOICE) });

        // desc field
        EditText txfDesc = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_desc);
        txfDesc.setInputType(InputType.TYPE_CLASS_TEXT);
        txfDesc.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_DESC) });

        // currency
        TextView txfCurrency = (TextView) mLayoutForm.findViewById(R.id.lbl_incaso_form_amount_curr);
        // Passing null leaves the currency choice to Common.Currency. The recipient type is then
        // reset to null, which also refreshes its icon through _setRcptType.
        txfCurrency.setText(Common.Currency.toString(context, null));

        // rcpt type
        _setRcptType(null);

        return v;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // Called on every resume; the loading guard inside keeps this from disturbing a request in
        // progress.
        _visibilityRefresh();
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash request) {
        // Lets the base class handle its own requests first; only "epayActivity.pickCorr" replies
        // are handled here, and anything else returns false.
        if (super.onEpayActivityRequest(request))
            return true;

        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;

        switch (type) {
            case "epayActivity.pickCorr":
                // The correspondent picked in the activity comes back under
                // "epayActivity.requestData" as a nested hash.
                _pickGlobalCorr_onSelect(request.R("epayActivity.requestData", Safe.Hash.class));
                break;
            default:
                return false;
        }

        return true;
    }

    // -------------------------------------------
    // ui
    // -------------------------------------------

    private void _visibilityRefresh() {
        // While a request runs, the layouts are left as the request code set them.
        if (mIsDataLoading)
            return;
        // The numbers are passed straight to the widget helpers and are not used anywhere else in
        // this class.
        EpayWidgets.accordionView((ViewGroup) mLayoutForm, 300);
        EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
    }

    // -------------------------------------------
    // form helpers
    // -------------------------------------------

    private void _setRcptType(String type) {
        // The field and the icon are updated together so the picture always matches the type that
        // validation will use.
        mRcptType = type;
        EpayFragments.fillRcptType((EpayImageView) mLayoutForm.findViewById(R.id.img_incaso_form_rcpt_type), mRcptType);
    }

    private void _pickRcptType() {
        // The dialog's first result parameter is taken as the type string, and null is passed
        // through unchanged.
        EpayFragments.showRcptTypeSelectDialog(getActivity(), new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... params) {
                _setRcptType((String) params[0]);
            }
        });
    }

    private void _pickGlobalCorr() {
        // Only sends the request; the answer arrives later through onEpayActivityRequest.
        sendEpayFragmentRequest("epayActivity.pickCorr");
    }

    private void _pickGlobalCorr_onSelect(Safe.Hash data) {
        // A null selection does nothing. Otherwise the three contact slots are mapped onto the
        // recipient types GSM, EMAIL and KIN.
        if (data != null) {
            // convert to hash
            Safe.Hash corrs = new Safe.Hash();
            corrs.W("GSM", data.R("epayActivity.requestData"));
            corrs.W("EMAIL", data.R("epayActivity.requestData2"));
            corrs.W("KIN", data.R("epayActivity.requestData3"));

            // The two lists stay parallel, so an index chosen in the dialog picks both the type
            // and the value.
            final List<String> keys = new ArrayList<>();
            final List<String> values = new ArrayList<>();

            // for each option
            for (String k : new String[] { "GSM", "EMAIL", "KIN" }) {
                String val = corrs.R(k, String.class);
                if (val == null)
                    continue;

                // add new entry
                keys.add(k);
                values.add(val);
            }

            // single option is applied directly, several are offered for choice
            final int count = keys.size();
            // For example, a correspondent with a GSM and an EMAIL value but no KIN gives keys
            // [GSM, EMAIL], so a two-item dialog is shown. Choosing index 1 applies EMAIL. With no
            // values at all, count is 0 and nothing happens.
            if (count == 1) {
                String k = keys.get(0);
                String v = values.get(0);
                _pickGlobalCorr_onSelect_Calc(k, v);
                return;
            } else if (count > 1) {
                EpayFragments.showSimpleChoiceDialog(getActivity(), values.toArray(new String[count]), new SimpleTask.Chooser() {
                    @Override
                    public void onChoice(int choice) {
                        // Safe.get and the null check keep an out-of-range choice from changing
                        // the form.
                        String k = Safe.get(keys, choice);
                        String v = Safe.get(values, choice);
                        if (k == null || v == null)
                            return;
                        _pickGlobalCorr_onSelect_Calc(k, v);
                    }
                });
            }
        }
    }

    /**
     * Spaces are removed before the value is shown, matching how _requestInit reads the field. The
     * type is set explicitly, so the focus-change guessing will not replace it.
     */
    private void _pickGlobalCorr_onSelect_Calc(String type, String value) {
        // set fields
        ((EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_rcpt)).setText(Common.Formatting.removeSpaces(value));
        _setRcptType(type);
    }

    private void _pickUserReason() {
        // Saved reasons come from the logged-in user's info; with none, the button does nothing.
        final List<String> data = EpayData.User.INFO.getReasons();
        if (data == null || data.isEmpty())
            return;
        EpayFragments.showSimpleChoiceDialog(getActivity(), data.toArray(new String[data.size()]), new SimpleTask.Chooser() {
            @Override
            public void onChoice(int choice) {
                // The chosen reason replaces the field text and the keyboard is hidden, since the
                // value was not typed.
                String reason = Safe.get(data, choice);
                if (reason == null)
                    return;
                TextView vv = (TextView) mLayoutForm.findViewById(R.id.txf_incaso_form_reason);
                vv.setText(reason);
                EpayWidgets.hideSoftKeyboard(vv);
            }
        });
    }

    /**
     * Shows the first error found and returns false. The recipient is optional, checked only when
     * Common.asBool(mRcpt) holds; it then needs a type and must pass that type's format check.
     * Amount and reason are always required. Invoice and description are checked only when not
     * null.
     */
    private boolean _validateParams() {
        // validate rcpt
        if (Common.asBool(mRcpt)) {
            if (!Common.Validation.isValidString(mRcpt, FORM_LEN_RCPT)) {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_01);
                return false;
            }
            if (mRcptType == null) {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_type_01);
                return false;
            }

            // An unknown type string falls to default and is reported as a missing type, the same
            // as null.
            switch (mRcptType) {
                case "KIN":
                    if (!Common.Validation.isKIN(mRcpt)) {
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_kin_01);
                        return false;
                    }
                    break;
                case "EMAIL":
                    if (!Common.Validation.isEmail(mRcpt)) {
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_email_01);
                        return false;
                    }
                    break;
                case "GSM":
                    if (!Common.Validation.isPhone(mRcpt)) {
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_phone_01);
                        return false;
                    }
                    break;
                default:
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_type_01);
                    return false;
            }
        }

        // validate amount
        if (!Common.Validation.isValidAmount(mAmount)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_amount_01);
            return false;
        }

        // validate reason
        if (!Common.Validation.isValidString(mReason, FORM_LEN_REASON)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_reason_01);
            return false;
        }

        // validate invoice
        if (mInvoice != null && !Common.Validation.isValidString(mInvoice, FORM_LEN_INVOICE)) {
            // Invoice and description are optional, so a null value skips these checks entirely.
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_invoice_01);
            return false;
        }

        if (mDescr != null && !Common.Validation.isValidString(mDescr, FORM_LEN_DESC)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_desc_01);
            return false;
        }

        // ok
        return true;
    }

    // -------------------------------------------
    // logic
    // -------------------------------------------

    private void _requestInit() {
        // hide keyboard
        EpayWidgets.hideSoftKeyboard(mLayoutForm);

        // check perms
        UserInfo.Permission permMoneyStart = EpayData.User.INFO.getPermission("payment_init");
        // All three permissions must be present and allowed before anything is sent, even though
        // only one URL is used per call.
        UserInfo.Permission permMoneyCheck = EpayData.User.INFO.getPermission("payment_check");
        UserInfo.Permission permMoneyDo = EpayData.User.INFO.getPermission("request_money");
        // Any missing or disallowed permission stops the flow before the fields are read, so the
        // m* snapshot is left unchanged.
        if (permMoneyStart == null || !permMoneyStart.isAllowed() || permMoneyCheck == null || !permMoneyCheck.isAllowed() || permMoneyDo == null || !permMoneyDo.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        // read values
        EditText txfRcpt = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_rcpt);
        EditText txfAmount = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_amount);
        EditText txfReason = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_reason);
        EditText txfInvoice = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_invoice);
        EditText txfDesc = (EditText) mLayoutForm.findViewById(R.id.txf_incaso_form_desc);

        // Values are normalised as they are stored, and validation and both requests use these
        // stored values, not the raw field text.
        mRcpt = Common.Formatting.removeSpaces(txfRcpt.getText().toString());
        mAmount = Common.Amount.toValue(txfAmount.getText().toString());
        mReason = Common.Formatting.fixString(txfReason.getText().toString());
        mInvoice = Common.Formatting.fixString(txfInvoice.getText().toString());
        mDescr = Common.Formatting.fixString(txfDesc.getText().toString());

        // validate
        if (!_validateParams())
            return;

        // A new parameter set is built on each submit; KEY_INCASO_ID is added only when a previous
        // init has returned an id.
        Safe.Hash params = new Safe.Hash();

        // update id
        if (Common.asBool(mIncId)) {
            params.W(KEY_INCASO_ID, mIncId);
            // With an id present, permMoneyStart now holds the check permission, so the send below
            // goes to the "payment_check" URL.
            permMoneyStart = permMoneyCheck;
        }

        // Same keys and values as _requestConfirm sends, apart from the id, which appears here
        // only after a previous init.
        params.W(KEY_INIT_TYPE, "request");
        params.W(KEY_INIT_FROM, mRcpt);
        params.W(KEY_INIT_FROM_TYPE, mRcptType);
        params.W(KEY_INIT_AMOUNT, mAmount);
        params.W(KEY_INCASO_REASON, mReason);
        params.W(KEY_INCASO_INVOICE, mInvoice);
        params.W(KEY_INCASO_DESCRIPTION, mDescr);

        // start loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        // Set before sending, so taps arriving during the call are ignored by _onInput.
        mIsDataLoading = true;

        // com
        EpayCom.send(permMoneyStart.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                // The network callbacks are posted to the UI thread before touching views or
                // dialogs.
                final Safe.Hash res = request.getResponse();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _requestInit_Success(res);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connection failures show a generic error with code "01"; the overlay is
                        // handled by onFinish.
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A confirm started from the success path keeps the overlay and the block.
                        if (mIsConfirmLoading || _isDone)
                            return;

                        // stop loading
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        // This runs after both success and error, so unless a confirm has taken
                        // over, the overlay is removed and input re-enabled once the init call ends.
                        mIsDataLoading = false;
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Checks the reply in order and stops at the first failure. It then confirms straight away, or
     * asks first when the server requests it. Errors use codes "01" to "04", so a reported code
     * shows which check failed.
     */
    private void _requestInit_Success(Safe.Hash res) {
        // show error?
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res))
            return;

        // get response
        Safe.Hash resData = res.R("request", Safe.Hash.class);
        // The payload is expected under "request".
        if (resData == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }

        // get payment id, required
        mIncId = resData.R(KEY_RES_INIT_ID, String.class);
        // The id is stored before the remaining checks, so even if the amount check fails, the
        // next submit sends it and uses the check URL.
        if (!Common.asBool(mIncId)) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
            return;
        }

        // get & check data
        int amount = resData.P(KEY_RES_INIT_AMOUNT, Integer.class, 0);
        Safe.Hash data = resData.R(KEY_RES_INIT_DATA, Safe.Hash.class);
        if (amount != mAmount) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
            return;
        }
        if (data == null || data.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
            return;
        }

        // A question is shown only when SHOWMSG is exactly 1 and the message is non-empty;
        // otherwise the confirm starts immediately.
        boolean shouldConfirm = data.P(KEY_RES_INIT_DATA_SHOWMSG, Integer.class, 0) == 1;
        String msg = data.R(KEY_RES_INIT_DATA_MSG, String.class);

        // ask confirm?
        if (shouldConfirm && Common.asBool(msg)) {
            // If the user does not confirm, nothing is sent. The init onFinish has already cleared
            // the loading state, so the form is usable again.
            EpayFragments.showQuestionDialog(getActivity(), msg, new SimpleTask.Adapter() {
                @Override
                public void onSuccess(Object... params) {
                    _requestConfirm();
                }
            });
        } else {
            _requestConfirm();
        }
    }


    private void _requestConfirm() {
        // Re-checked here because the confirm can start from a dialog callback after init; a
        // failure stops without touching the loading state.
        UserInfo.Permission permMoneyDo = EpayData.User.INFO.getPermission("request_money");
        if (permMoneyDo == null || !permMoneyDo.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        // The confirm always carries the id from init, together with the same snapshot values.
        Safe.Hash params = new Safe.Hash();
        params.W(KEY_INCASO_ID, mIncId);

        params.W(KEY_INIT_TYPE, "request");
        params.W(KEY_INIT_FROM, mRcpt);
        params.W(KEY_INIT_FROM_TYPE, mRcptType);
        params.W(KEY_INIT_AMOUNT, mAmount);
        params.W(KEY_INCASO_REASON, mReason);
        params.W(KEY_INCASO_INVOICE, mInvoice);
        params.W(KEY_INCASO_DESCRIPTION, mDescr);

        // start loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        // _isDone is reset for this attempt and mIsConfirmLoading tells the init onFinish to leave
        // the overlay alone.
        mIsDataLoading = true;
        _isDone = false;
        mIsConfirmLoading = true;

        // com
        EpayCom.send(permMoneyDo.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash res = request.getResponse();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _requestConfirm_Success(res);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "02"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared first so that later init completions manage the overlay again.
                        mIsConfirmLoading = false;

                        // After a stored result the overlay stays up and input stays blocked,
                        // because the activity has been asked to take over.
                        if (_isDone)
                            return;

                        // stop loading
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        // On error or a rejected reply, the form becomes usable again.
                        mIsDataLoading = false;
                    }
                });
            }
        }, getEpaySync());
    }

    private void _requestConfirm_Success(Safe.Hash res) {
        // show error?
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res))
            return;

        // get request
        Safe.Hash reqData = res.R("request", Safe.Hash.class);
        if (reqData == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03"));
            return;
        }

        // The "request" payload is wrapped in an IncasoInt and cached under its own id. The third
        // argument is passed as true.
        IncasoInt resp = new IncasoInt(reqData);
        EpayData.User.CACHE.INCASO_INTS.add(resp.getId(), resp, true);

        // The activity is told to check the payment state of the new request by id, using
        // TYPE_REQUEST_CHECK_PAID.
        sendEpayFragmentRequest(new Safe.Hash(new Object[] {
                "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                "epayActivity.requestData", resp.getId()
        }));

        // Set last, so an early return above leaves _isDone false and the confirm onFinish
        // restores the form.
        _isDone = true;
    }

    // -------------------------------------------
    // events
    // -------------------------------------------

    @Override
    public void onClick(View view) {
        // Only the view id is used to route the click.
        _onInput(view, view.getId());
    }

    private void _onInput(View v, int id) {
        // skip while loading
        if (mIsDataLoading) {
            // Every form action is ignored during a request, which prevents a second submit or
            // form edits while the snapshot is in use.
            EpayLog.debug(EpayLog.Head.DEFAULT, "skipped input while loading");
            return;
        }

        // send request
        if (id == R.id.btn_incaso_act_add) {
            // Each id maps to one action and returns; ids not listed are ignored.
            _requestInit();
            return;
        }

        // select reason
        if (id == R.id.img_incaso_form_reason_select) {
            _pickUserReason();
            return;
        }

        // rcpt type
        if (id == R.id.img_incaso_form_rcpt_type) {
            _pickRcptType();
            return;
        }

        // select from correspondents
        if (id == R.id.img_incaso_form_rcpt_select) {
            _pickGlobalCorr();
            return;
        }
    }
}
