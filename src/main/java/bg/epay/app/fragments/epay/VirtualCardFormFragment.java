/*
 * Shows a form for issuing a virtual card against one of the user's accounts. Once verification
 * completes, it loads accounts and their default limits from the "virtual_card" permission URL
 * into _accountsDB and _accountDefaults and fills the account spinner from them. Every widget
 * callback ends in _visibilityRefresh, which rebuilds which sections show and which listeners are
 * attached from the current type, account and terms state. Issuing builds _lastInitData and sends
 * an "epayActivity.inputPin" request to the host. When that request's result comes back through
 * onEpayActivityRequest with RESULT_OK, the body is posted to the "virtual_card_new" URL, and on
 * success the host is asked to show the new card.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment registers itself as the click, spinner, radio-group and checkbox listener, so every
 * widget event goes through the overrides near the end of the class.
 */
@SuppressWarnings("unused")
public class VirtualCardFormFragment extends EpayFragment implements
    View.OnClickListener,
    AdapterView.OnItemSelectedListener,
    RadioGroup.OnCheckedChangeListener,
    CompoundButton.OnCheckedChangeListener
{
    /**
     * Request types passed to the host through sendEpayFragmentRequest; the issue request also
     * carries the new card's id as "epayActivity.requestData".
     */
    public static final String TYPE_REQUEST_VIEW_TERMS = "virtualCardFormFragment.viewTerms";
    public static final String TYPE_REQUEST_VIEW_ISSUE = "virtualCardFormFragment.viewIssue";

    /**
     * Keys read from the init response: an array under "micros" whose entries are maps with ID,
     * NAME, IBAN and a LIMITS map holding SINGLE, DAILY and WEEKLY.
     */
    public static final String KEY_INIT_MICROS = "micros";
    public static final String KEY_INIT_MICROS_ID = "ID";
    public static final String KEY_INIT_MICROS_NAME = "NAME";
    public static final String KEY_INIT_MICROS_IBAN = "IBAN";
    public static final String KEY_INIT_MICROS_LIMITS = "LIMITS";
    public static final String KEY_INIT_MICROS_LIMITS_SINGLE = "SINGLE";
    public static final String KEY_INIT_MICROS_LIMITS_DAILY = "DAILY";
    public static final String KEY_INIT_MICROS_LIMITS_WEEKLY = "WEEKLY";

    /**
     * Keys of the issue request body built in _onIssue; the daily and weekly limits are written
     * only when the long-term type is checked.
     */
    public static final String KEY_NEW_SHORT_NAME = "vcard_name";
    public static final String KEY_NEW_ONETIME = "vcard_onetime";
    public static final String KEY_NEW_LIMIT = "limit_single";
    public static final String KEY_NEW_LIMIT24H = "limit_daily";
    public static final String KEY_NEW_LIMIT7D = "limit_weekly";
    public static final String KEY_NEW_ACCOUNT = "micro";

    /**
     * Key of the new card's id in the issue response; _onIssue_Success rejects the response if it
     * is empty.
     */
    public static final String KEY_NEW_RES_ID = "id";

    /**
     * Maximum length of the card name, enforced by an InputFilter.LengthFilter in onCreateView.
     */
    public static final int FORM_LEN_SHORT_NAME = 128;

    /**
     * The loading section is shown while a server call runs; the form and action sections are
     * toggled by _visibilityRefresh.
     */
    private View mLayoutForm;
    private View mLayoutActions;
    private View mLayoutLoading;

    /**
     * Set when a server call starts and cleared in that call's onFinish on the UI thread; while it
     * is true, _visibilityRefresh and _onInput return at once.
     */
    private boolean mIsLoading;
    /**
     * Account list read by spinner position, with a null placeholder always at index 0, so
     * position 0 means no account; this is why _visibilityRefresh needs idIn > 0 and _onIssue
     * rejects a null entry.
     */
    private List<PaymentInstrument> _accountsDB;
    /**
     * Default limits from the init response, keyed by account id and used to prefill the limit
     * fields when an account is selected.
     */
    private Map<String, Template> _accountDefaults;
    /**
     * Request body built by _onIssue and kept until the PIN result arrives, when _onIssue_Confirm
     * sends it.
     */
    private Safe.Hash _lastInitData;

    public VirtualCardFormFragment() {
        super();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLoading = false;
        _accountsDB = new ArrayList<>();
        _accountDefaults = new HashMap<>();
        // Until the init response arrives the list is [null], so the spinner holds only the
        // placeholder.
        _accountsDB.add(null);

        runAfterEpayVerify(this::_onInit);
    }

    @Override
    public View onCreateView(
        final LayoutInflater inflater,
        final ViewGroup container,
        final Bundle savedInstanceState)
    {
        final Integer DEFAULT_AMOUNT = 0;

        // Inflated with no parent and attachToRoot false, so the returned view is attached by the
        // fragment framework.
        final View view = inflater.inflate(R.layout.fragment_virtual_card, null, false);
        mLayoutForm = view.findViewById(R.id.layout_virtual_card_form);
        mLayoutActions = view.findViewById(R.id.layout_virtual_card_actions);
        mLayoutLoading = view.findViewById(R.id.layout_virtual_card_loading);

        {
            final TextView txf = mLayoutForm.findViewById(R.id.txf_virtual_card_name);
            txf.setInputType(InputType.TYPE_CLASS_TEXT);
            txf.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(FORM_LEN_SHORT_NAME)
            });
        }

        EpayForms.initField_Amount(
            (EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount),
            DEFAULT_AMOUNT);
        EpayForms.initField_Amount(
            (EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_24h),
            DEFAULT_AMOUNT);
        EpayForms.initField_Amount(
            (EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_7d),
            DEFAULT_AMOUNT);

        // All sections start INVISIBLE; _visibilityRefresh later checks whether the form and
        // limits are VISIBLE to choose between animating a change and setting it directly.
        mLayoutForm.findViewById(R.id.layout_virtual_card_limits).setVisibility(View.INVISIBLE);
        mLayoutForm.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();
        // Refreshing on every resume makes the form follow the current permissions and any
        // selections changed while paused.
        _visibilityRefresh();
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();
    }

    @Override
    public boolean onEpayActivityRequest(final Safe.Hash request) {
        if(super.onEpayActivityRequest(request)) {
            return true;
        }

        // Only the PIN result is handled here. A missing result defaults to 0, which is not
        // RESULT_OK, so _onIssue_Confirm treats it as a cancel.
        final String type = request.R("epayActivity.requestType", String.class);
        if(null != type) {
            switch(type) {
            case "epayActivity.inputPin": {
                _onIssue_Confirm(request
                    .R("epayActivity.requestResult", Integer.class, 0));
                return true;
            }
            }
        }

        return false;
    }

    /**
     * All listeners are detached and then reattached only in states where they apply. So with no
     * account chosen the Issue button, terms link and terms checkbox do nothing, and a disabled
     * Issue button has no click listener.
     */
    private void _visibilityRefresh() {
        if(mIsLoading) {
            return;
        }

        // Without the single-use permission the type radio is hidden and the type is fixed to
        // long-term, so all three limit fields are shown.
        final UserInfo.Permission permType = EpayData.User.INFO.getPermission("virtual_card_singleuse");
        final boolean permType1 = (null != permType) && permType.isAllowed();

        final RadioGroup radType = mLayoutForm.findViewById(R.id.layout_virtual_card_type);
        final int idType;
        if(permType1) {
            radType.setVisibility(View.VISIBLE);
            radType.setOnCheckedChangeListener(this);
            // getCheckedRadioButtonId returns -1 when nothing is checked; the idType < 0 branch
            // then hides the limits and actions until a type is chosen.
            idType = radType.getCheckedRadioButtonId();
        }else {
            radType.setVisibility(View.GONE);
            radType.setOnCheckedChangeListener(null);
            idType = R.id.radio_virtual_card_longterm;
        }

        final Spinner selIn = mLayoutForm.findViewById(R.id.sel_virtual_card_account);
        selIn.setOnItemSelectedListener(this);
        // Position 0 is the null placeholder, so only idIn > 0 is a real account.
        final int idIn = selIn.getSelectedItemPosition();

        final View layoutLimits = mLayoutForm.findViewById(R.id.layout_virtual_card_limits);
        final View btnIssue = mLayoutActions.findViewById(R.id.btn_virtual_card_issue);
        final View btnTerms = mLayoutActions.findViewById(R.id.txf_virtual_card_terms_link);
        final CheckBox chkTerms = mLayoutActions.findViewById(R.id.chk_virtual_card_terms);

        btnIssue.setOnClickListener(null);
        btnTerms.setOnClickListener(null);
        chkTerms.setOnCheckedChangeListener(null);

        // Changes are animated only when the container is already on screen; otherwise they are
        // set directly, with no animation.
        final boolean isForm = mLayoutForm.getVisibility() == View.VISIBLE;
        final boolean isLimits = isForm && (layoutLimits.getVisibility() == View.VISIBLE);

        if(idType < 0) {
            EpayWidgets.animateVisibility(layoutLimits, View.GONE, 72, 300);
            EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
        }else {
            final View layoutLimits_1 = mLayoutForm.findViewById(R.id.layout_payins_limits_amount);
            final View layoutLimits_2 = mLayoutForm.findViewById(R.id.layout_payins_limits_amount_24h);
            final View layoutLimits_3 = mLayoutForm.findViewById(R.id.layout_payins_limits_amount_7d);

            // A one-time card uses only the single-payment limit, so the 24h and 7d rows are
            // hidden. A long-term card shows all three rows.
            if(isLimits) {
                if(idType == R.id.radio_virtual_card_onetime) {
                    EpayWidgets.animateVisibility(layoutLimits_1, View.VISIBLE, 68, 300);
                    EpayWidgets.animateVisibility(layoutLimits_2, View.GONE, 72, 300);
                    EpayWidgets.animateVisibility(layoutLimits_3, View.GONE, 72, 300);
                }else {
                    EpayWidgets.animateVisibility(layoutLimits_1, View.VISIBLE, 68, 300);
                    EpayWidgets.animateVisibility(layoutLimits_2, View.VISIBLE, 68, 300);
                    EpayWidgets.animateVisibility(layoutLimits_3, View.VISIBLE, 68, 300);
                }
            }else {
                if(idType == R.id.radio_virtual_card_onetime) {
                    layoutLimits_1.setVisibility(View.VISIBLE);
                    layoutLimits_2.setVisibility(View.GONE);
                    layoutLimits_3.setVisibility(View.GONE);
                }else {
                    layoutLimits_1.setVisibility(View.VISIBLE);
                    layoutLimits_2.setVisibility(View.VISIBLE);
                    layoutLimits_3.setVisibility(View.VISIBLE);
                }
                if(isForm) {
                    EpayWidgets.animateVisibility(layoutLimits, View.VISIBLE, 68, 300);
                }else {
                    layoutLimits.setVisibility(View.VISIBLE);
                }
            }

            // Issue becomes clickable only when an account is selected and the terms box is
            // checked. Ticking the box calls onCheckedChanged(CompoundButton), which reruns this
            // method and enables the button.
            if(idIn > 0) {
                if(chkTerms.isChecked()) {
                    btnIssue.setEnabled(true);
                    btnIssue.setOnClickListener(this);
                }else {
                    btnIssue.setEnabled(false);
                }

                btnTerms.setOnClickListener(this);
                chkTerms.setOnCheckedChangeListener(this);
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
            }else {
                EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
            }
        }

        EpayWidgets.accordionView((ViewGroup) mLayoutForm, 300);
    }

    /**
     * Position -1 from onNothingSelected and position 0 both give a null entry and only refresh.
     * For a real account the three currency labels follow its currency. If defaults exist for its
     * id, they overwrite the limit fields, so reselecting an account discards typed limits.
     * Example: defaults 100/500/2000 fill the single, 24h and 7d fields with those numbers.
     */
    private void _visibilityRefresh_OnAccountSelected(final int idSelected) {
        final Activity activity = getActivity();

        final PaymentInstrument selectedData = (idSelected < 0) ? null: _accountsDB.get(idSelected);
        if(null != selectedData) {
            final String currCode = selectedData.getCurrency();

            ((TextView) mLayoutForm.findViewById(R.id.lbl_payins_limits_amount_curr))
                .setText(Common.Currency.toString(activity, currCode));
            ((TextView) mLayoutForm.findViewById(R.id.lbl_payins_limits_amount_24h_curr))
                .setText(Common.Currency.toString(activity, currCode));
            ((TextView) mLayoutForm.findViewById(R.id.lbl_payins_limits_amount_7d_curr))
                .setText(Common.Currency.toString(activity, currCode));

            final Template toAcc = _accountDefaults.get(selectedData.getId());
            if(null != toAcc) {
                ((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount))
                    .setText(Integer.toString(toAcc.mLimit));
                ((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_24h))
                    .setText(Integer.toString(toAcc.mLimit24H));
                ((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_7d))
                    .setText(Integer.toString(toAcc.mLimit7D));
            }
        }

        _visibilityRefresh();
    }

    /**
     * Type changes need no extra state; _visibilityRefresh reads the checked radio itself.
     */
    private void _visibilityRefresh_OnTypeSelected(final int idSelected) {
        getActivity();

        _visibilityRefresh();
    }

    /**
     * A missing or denied "virtual_card" permission shows an error and loads nothing. Otherwise it
     * posts an empty body to the permission's URL and switches to the UI thread in each callback
     * before touching views. In onFinish the spinner is refilled from _accountsDB, which still
     * holds only the placeholder if the response was rejected.
     */
    private void _onInit() {
        final UserInfo.Permission perm = EpayData.User.INFO.getPermission("virtual_card");

        if((null == perm) || !perm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        mIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading,
            View.VISIBLE, 32,
            300);

        // The error message is formatted with the code "02".
        EpayCom.send(
            perm.getUrl(),
            null,
            new EpayCom.Listener<Safe.Hash>()
        {
            @Override
            public void onSuccess(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> _onInit_Success(request.getResponse()));
            }
            @Override
            public void onError(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> EpayFragments.showErrorDialog(
                    getActivity(),
                    getString(R.string.error_comm_02, "02")));
            }
            @Override
            public void onFinish(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> {
                    EpayWidgets.animateVisibility(mLayoutLoading,
                        View.INVISIBLE, 32,
                        300);

                    mIsLoading = false;
                    // The loading flag is cleared before refreshing, because _visibilityRefresh
                    // does nothing while it is set.
                    EpayForms.refreshField_PayIns((Spinner) mLayoutForm.findViewById(R.id.sel_virtual_card_account), _accountsDB, false);
                    _visibilityRefresh();
                });
            }
        },
            getEpaySync());
    }

    /**
     * A response error or an empty account list stops here with a dialog, leaving the previous
     * lists unchanged. Otherwise both collections are rebuilt and the placeholder is re-added
     * first. Example: entries A, an empty map and B give _accountsDB = [null, A, B].
     */
    private void _onInit_Success(final Safe.Hash data) {
        if(EpayFragments.showComResponseErrorDialog(getActivity(), data)) {
            return;
        }

        final Activity activity = getActivity();
        final Safe.Array accList = data.R(KEY_INIT_MICROS, Safe.Array.class);
        if((null == accList) || accList.isEmpty()) {
            EpayFragments.showErrorDialog(activity, R.string.error_payins_not_avail_01);
            return;
        }

        _accountsDB.clear();
        _accountDefaults.clear();
        _accountsDB.add(null);
        for(final Object o : accList) {
            final Safe.Hash m = Safe.cast(o, Safe.Hash.class);
            if((null == m) || m.isEmpty()) {
                // Entries that are not maps, or are empty maps, are skipped; they get no spinner
                // row and no defaults.
                continue;
            }

            final Template to = new Template();
            to.mId = m.R(KEY_INIT_MICROS_ID, String.class);
            to.mName = m.R(KEY_INIT_MICROS_NAME, String.class);
            to.mIBAN = m.R(KEY_INIT_MICROS_IBAN, String.class);

            final Safe.Hash ls = m.R(KEY_INIT_MICROS_LIMITS, Safe.Hash.class);
            // An account with no limits map gets zero for all three defaults. P also falls
            // back to 0 for any single missing or unparsable limit.
            if((null != ls) && !ls.isEmpty()) {
                to.mLimit = ls.P(KEY_INIT_MICROS_LIMITS_SINGLE, Integer.class, 0);
                to.mLimit24H = ls.P(KEY_INIT_MICROS_LIMITS_DAILY, Integer.class, 0);
                to.mLimit7D = ls.P(KEY_INIT_MICROS_LIMITS_WEEKLY, Integer.class, 0);
            }else {
                to.mLimit = 0;
                to.mLimit24H = 0;
                to.mLimit7D = 0;
            }

            // An existing payment instrument with the same id is preferred; otherwise a minimal
            // one is built from the response's ID, NAME and IBAN with TYPE 2.
            PaymentInstrument pi = EpayData.User.INFO.findPaymentInstrument(to.mId);
            if(null == pi) {
                pi = new PaymentInstrument(new Safe.Hash(
                    "ID", to.mId,
                    "TYPE", (byte) 2,
                    "NAME", to.mName,
                    "IBAN", to.mIBAN));
            }

            _accountsDB.add(pi);
            // With duplicate ids both entries appear in the spinner, but the later entry's
            // defaults replace the earlier ones in the map.
            _accountDefaults.put(to.mId, to);
        }
    }

    /**
     * Checks run in order name, account, type, and stop at the first failure with a dialog. No
     * network call is made here.
     */
    private void _onIssue() {
        final Activity activity = getActivity();

        final String valName = ((EditText) mLayoutForm.findViewById(R.id.txf_virtual_card_name)).getText().toString();
        if(!Common.asBool(valName)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_name_01);
            return;
        }

        final int idIn = ((Spinner) mLayoutForm.findViewById(R.id.sel_virtual_card_account)).getSelectedItemPosition();
        final PaymentInstrument valIn =
            (idIn < 0) ? null : _accountsDB.get(idIn);
        if(null == valIn) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_missing_payins_01);
            return;
        }

        // With the permission both radios are read; chkType is true only when long-term is
        // checked. Without it the card is long-term.
        final boolean valOnetime;
        final boolean chkType;
        {
            final UserInfo.Permission perm = EpayData.User.INFO.getPermission("virtual_card_singleuse");
            if((null != perm) && perm.isAllowed()) {
                valOnetime = ((RadioButton) mLayoutForm.findViewById(R.id.radio_virtual_card_onetime)).isChecked();
                chkType = ((RadioButton) mLayoutForm.findViewById(R.id.radio_virtual_card_longterm)).isChecked();
            }else {
                valOnetime = false;
                chkType = true;
            }
        }

        // The single limit is always sent, and is also the only limit for a one-time card.
        final int valLimit = Common.Amount.toValue(((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount)).getText().toString());
        final int valLimit24h;
        final int valLimit7d;
        // A one-time card sends zero for daily and weekly. Otherwise long-term must be checked:
        // with neither radio checked both flags are false and the missing-type error is shown.
        if(valOnetime) {
            valLimit24h = 0;
            valLimit7d = 0;
        }else {
            if(!chkType) {
                EpayFragments.showErrorDialog(activity, R.string.error_common_missing_type_01);
                return;
            }

            valLimit24h = Common.Amount.toValue(((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_24h)).getText().toString());
            valLimit7d = Common.Amount.toValue(((EditText) mLayoutForm.findViewById(R.id.txf_payins_limits_amount_7d)).getText().toString());
        }

        // Each attempt replaces the previous body. Example: a long-term card sends vcard_name,
        // micro, vcard_onetime 0 and all three limits; a one-time card sends vcard_onetime 1 with
        // only limit_single.
        _lastInitData = new Safe.Hash();
        _lastInitData.W(KEY_NEW_SHORT_NAME, valName);
        _lastInitData.W(KEY_NEW_ACCOUNT, valIn.getId());
        _lastInitData.W(KEY_NEW_ONETIME, valOnetime ? 1 : 0);
        _lastInitData.W(KEY_NEW_LIMIT, valLimit);

        if(chkType) {
            _lastInitData.W(KEY_NEW_LIMIT24H, valLimit24h);
            _lastInitData.W(KEY_NEW_LIMIT7D, valLimit7d);
        }

        // Sending is deferred: it continues in _onIssue_Confirm when the host reports the PIN
        // result.
        sendEpayFragmentRequest("epayActivity.inputPin");
    }

    /**
     * Only RESULT_OK continues; any other result abandons the issue and leaves _lastInitData in
     * place. The "virtual_card_new" permission is checked at send time, and onFinish only clears
     * the loading state without refreshing the form.
     */
    private void _onIssue_Confirm(final int action) {
        switch(action) {
        case Activity.RESULT_OK: {
            // --> Continue.
            break;
        }
        default: {
            return;
        }
        }

        final UserInfo.Permission perm = EpayData.User.INFO.getPermission("virtual_card_new");

        if((null == perm) || !perm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        mIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading,
            View.VISIBLE, 32,
            300);

        EpayCom.send(
            perm.getUrl(),
            _lastInitData,
            new EpayCom.Listener<Safe.Hash>()
        {
            @Override
            public void onSuccess(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> _onIssue_Success(request.getResponse()));
            }
            @Override
            public void onError(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> EpayFragments.showErrorDialog(
                    getActivity(),
                    getString(R.string.error_comm_02, "02")));
            }
            @Override
            public void onFinish(final EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> {
                    EpayWidgets.animateVisibility(mLayoutLoading,
                        View.INVISIBLE, 32,
                        300);

                    mIsLoading = false;
                });
            }
        },
            getEpaySync());
    }

    /**
     * A response error or an empty id stops with a dialog. Otherwise the host is asked to show the
     * new card only from the reload's onFinish, so that happens after the payment instruments have
     * been reloaded.
     */
    private void _onIssue_Success(final Safe.Hash data) {
        if(EpayFragments.showComResponseErrorDialog(getActivity(), data)) {
            return;
        }

        final String id = data.R(KEY_NEW_RES_ID, String.class);
        if(!Common.asBool(id)) {
            // The generic error message is formatted with the code "03".
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
            return;
        }

        EpayData.User.reloadPaymentInstruments(getEpaySync(), new SimpleTask.Adapter() {
            @Override
            public void onFinish(Object... params) {
                runOnUiThread(() -> sendEpayFragmentRequest(new Safe.Hash(
                    "epayActivity.requestType", TYPE_REQUEST_VIEW_ISSUE,
                    "epayActivity.requestData", id)));
            }
        });
    }

    private void _viewTerms() {
        sendEpayFragmentRequest(TYPE_REQUEST_VIEW_TERMS);
    }

    @Override
    public void onClick(final View v) {
        _onInput(v.getId(), v);
    }

    /**
     * All clicks are ignored while a request is running, which blocks a second Issue tap during a
     * call. Dispatch is by view id.
     */
    private void _onInput(
        final int id,
        final View view)
    {
        if(mIsLoading) {
            return;
        }

        if(id == R.id.btn_virtual_card_issue) {
            _onIssue();
        }else
        if(id == R.id.txf_virtual_card_terms_link) {
            _viewTerms();
        }
    }

    @Override
    public void onItemSelected(
        final AdapterView<?> parent,
        final View view,
        final int position,
        final long id)
    {
        _visibilityRefresh_OnAccountSelected(position);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        // -1 marks no selection; _visibilityRefresh_OnAccountSelected handles it like the
        // placeholder.
        _visibilityRefresh_OnAccountSelected(-1);
    }

    @Override
    public void onCheckedChanged(final RadioGroup group, final int checkedId) {
        _visibilityRefresh_OnTypeSelected(checkedId);
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        _visibilityRefresh();
    }

    /**
     * Per-account defaults parsed from one init response entry. The limits are 0 when the LIMITS
     * map is absent or a value is missing.
     */
    private static final class Template {
        public String mId;
        public String mName;
        public String mIBAN;
        public int mLimit;
        public int mLimit24H;
        public int mLimit7D;
    }
}
