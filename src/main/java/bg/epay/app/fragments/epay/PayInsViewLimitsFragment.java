/*
 * Lets the user view and edit the POS and ATM spending limits (single, 24-hour and 7-day amounts)
 * of one payment instrument, found by the id in the arguments. On the first successful lookup it
 * loads both limit sets through the "epcard_limits" permission URL, fills both forms, and shows
 * whichever of POS or ATM is selected, with two buttons to switch. Each edit in the shown form
 * recomputes per-form diffs against the loaded limits, and the Save/Cancel bar is shown only while
 * a diff exists. Save sends only the changed fields through "epcard_limits_save" and then reloads.
 * mIsLoading counts requests in flight; while it is above zero, clicks are dropped and the loading
 * view is shown.
 */
package bg.epay.app.fragments.epay;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

public class PayInsViewLimitsFragment extends EpayFragment implements View.OnClickListener, TextWatcher {
    /**
     * Required argument holding the instrument id; without it the fragment asks the activity to
     * finish.
     */
    public static final String KEY_ARG_STRING_PAYINS_ID = "payinsViewLimitsFragment.payinsId";

    /**
     * POS and ATM also serve as indices into mLimits.
     */
    public static final byte LIMIT_TYPE_POS = 0;
    public static final byte LIMIT_TYPE_ATM = 1;
    public static final byte LIMIT_TYPE_MAX = 2;

    private PaymentInstrument mPayIns;
    /**
     * A counter rather than a flag, so overlapping requests each decrement it on finish; the
     * loading view stays up until it returns to zero.
     */
    private int mIsLoading;

    /**
     * Null until a load succeeds, and null again while a reload runs; when set, it has two entries
     * indexed by LIMIT_TYPE_POS and LIMIT_TYPE_ATM.
     */
    private PaymentInstrument.UserLimits[] mLimits;

    private byte mLimitsType;
    /**
     * Changed fields of each form, keyed LIMIT_AMOUNT, LIMIT_AMOUNT_24H and LIMIT_AMOUNT_7D; null
     * or empty means that form has no changes.
     */
    private Safe.Hash mDiffLimitsPOS;
    private Safe.Hash mDiffLimitsATM;
    /**
     * Set while the forms are filled from code, so the text watcher does not recompute diffs after
     * every single field.
     */
    private boolean mSkipCheckModified;

    private View mLayoutLoading;
    private View mLayoutContainer;
    private View mLayoutActions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsLoading = 0;
        mPayIns = null;
        mLimits = null;

        mLimitsType = LIMIT_TYPE_POS;
        mDiffLimitsPOS = null;
        mDiffLimitsATM = null;
        mSkipCheckModified = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payins_view_limits, container, false);

        mLayoutLoading = view.findViewById(R.id.layout_payins_view_limits_loading);
        mLayoutLoading.setVisibility(View.GONE);
        mLayoutContainer = view.findViewById(R.id.layout_payins_view_limits_container);
        mLayoutContainer.setVisibility(View.INVISIBLE);
        mLayoutActions = view.findViewById(R.id.layout_payins_view_limits_actions);
        mLayoutActions.setVisibility(View.GONE);

        // Both forms use the same field ids, so one init routine applies to each subtree.
        _onCreateView_LimitsInit(mLayoutContainer.findViewById(R.id.layout_payins_view_limits_pos));
        _onCreateView_LimitsInit(mLayoutContainer.findViewById(R.id.layout_payins_view_limits_atm));

        return view;
    }
    private static void _onCreateView_LimitsInit(View layout) {
        final EditText limitsAmt = (EditText)layout.findViewById(R.id.txf_payins_limits_amount);
        final EditText limitsAmt24H = (EditText)layout.findViewById(R.id.txf_payins_limits_amount_24h);
        final EditText limitsAmt7D = (EditText)layout.findViewById(R.id.txf_payins_limits_amount_7d);

        EpayForms.initField_Amount(limitsAmt, null);
        EpayForms.initField_Amount(limitsAmt24H, null);
        EpayForms.initField_Amount(limitsAmt7D, null);
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // mPayIns is null only until the first successful lookup. The arguments are kept, so a
        // recreated fragment reads the same id again.
        if (mPayIns == null) {
            final Bundle args = getArguments();
            if ((args == null) || args.isEmpty()) {
                EpayLog.error(EpayLog.Head.ACTION, "payinsview called without arguments!");
                sendEpayFragmentRequest("epayActivity.finish");
                return;
            }

            final String payInsId = args.getString(KEY_ARG_STRING_PAYINS_ID);

            mPayIns = EpayData.User.INFO.findPaymentInstrument(payInsId);
            if (mPayIns == null) {
                EpayLog.error(EpayLog.Head.ACTION, "payinsview cannot find payins [%s]", payInsId);
                sendEpayFragmentRequest("epayActivity.finish");
                return;
            }

            // _loadData requests nothing for an instrument without EPCard data, so mLimits stays
            // null and the limits section stays hidden.
            _loadData();
        }

        _visibilityRefresh();
    }
    @Override
    public void onEpayPause() {
        super.onEpayPause();
    }

    private void _visibilityRefresh() {
        // While any request runs, only the loading view is animated; the rest of the layout is
        // updated once the count returns to zero.
        if (mIsLoading > 0) {
            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
            return;
        }
        EpayWidgets.animateVisibility(mLayoutLoading, View.GONE, 32, 300);

        getActivity();

        EpayFragments.fillPayInsInfo(mLayoutContainer.findViewById(R.id.layout_payins_view_limits_pins), mPayIns, false, true, true);

        final View layoutLimits = mLayoutContainer.findViewById(R.id.layout_payins_view_limits);
        final Button btnLimitsPOS = (Button)layoutLimits.findViewById(R.id.btn_payins_view_limits_pos);
        final Button btnLimitsATM = (Button)layoutLimits.findViewById(R.id.btn_payins_view_limits_atm);
        final View layoutLimitsPOS = layoutLimits.findViewById(R.id.layout_payins_view_limits_pos);
        final View layoutLimitsATM = layoutLimits.findViewById(R.id.layout_payins_view_limits_atm);

        // === LIMITS (START) ===
        btnLimitsPOS.setOnClickListener(null);
        // Listeners are cleared first so the switch buttons do nothing while no limits are loaded.
        btnLimitsATM.setOnClickListener(null);

        if (mLimits != null) {
            layoutLimits.setVisibility(View.VISIBLE);
            btnLimitsPOS.setOnClickListener(this);
            btnLimitsATM.setOnClickListener(this);

            final View dataView;
            final View backView;

            final int dataAnimation;
            final int backAnimation;

            // Any value other than LIMIT_TYPE_ATM shows the POS form, which makes POS the default.
            if (mLimitsType != LIMIT_TYPE_ATM) {
                dataView = layoutLimitsPOS;
                backView = layoutLimitsATM;

                dataAnimation = 0x08 | 0x40;
                backAnimation = 0x08 | 0xc0;

                // The selected button gets the button_anchor background and the other gets
                // button_status_processing.
                btnLimitsPOS.setBackgroundResource(R.drawable.button_anchor);
                btnLimitsATM.setBackgroundResource(R.drawable.button_status_processing);
            } else {
                dataView = layoutLimitsATM;
                backView = layoutLimitsPOS;

                dataAnimation = 0x04 | 0x40;
                backAnimation = 0x04 | 0xc0;

                btnLimitsPOS.setBackgroundResource(R.drawable.button_status_processing);
                btnLimitsATM.setBackgroundResource(R.drawable.button_anchor);
            }

            // only the shown limits react to edits
            _visibilityRefresh_LimitsView(backView, this, false);
            _visibilityRefresh_LimitsView(dataView, this, true);

            EpayWidgets.animateVisibility(backView, View.INVISIBLE, backAnimation, 300);
            EpayWidgets.animateVisibility(dataView, View.VISIBLE, dataAnimation, 300);
        } else {
            // Without limits, both forms lose their watcher, so edits there never produce diffs.
            layoutLimits.setVisibility(View.GONE);

            _visibilityRefresh_LimitsView(layoutLimitsPOS, this, false);
            _visibilityRefresh_LimitsView(layoutLimitsATM, this, false);
        }
        // === LIMITS (END) ===

        EpayWidgets.accordionView((ViewGroup)mLayoutContainer, 300);
    }
    /**
     * Removing the watcher before adding it keeps at most one registration per field, even though
     * this runs on every refresh; with attach false it only detaches.
     */
    private void _visibilityRefresh_LimitsView(View layoutLimits, TextWatcher watcher, boolean attach) {
        final EditText amt = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount);
        final EditText amt24H = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_24h);
        final EditText amt7D = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_7d);

        amt.removeTextChangedListener(watcher);
        amt24H.removeTextChangedListener(watcher);
        amt7D.removeTextChangedListener(watcher);

        if (attach) {
            amt.addTextChangedListener(watcher);
            amt24H.addTextChangedListener(watcher);
            amt7D.addTextChangedListener(watcher);
        }
    }

    /**
     * Compares each form's fields with the loaded limits and shows the Save/Cancel bar only when
     * some field differs.
     */
    private void _checkModified() {
        if (mSkipCheckModified) {
            return;
        }

        if (mLimits != null) {
            final View layoutLimits = mLayoutContainer.findViewById(R.id.layout_payins_view_limits);

            final View layoutLimitsPOS = layoutLimits.findViewById(R.id.layout_payins_view_limits_pos);
            final View layoutLimitsATM = layoutLimits.findViewById(R.id.layout_payins_view_limits_atm);

            // Existing hashes are cleared so a field edited back to its loaded value no longer
            // counts as changed.
            if (mDiffLimitsPOS == null) {
                mDiffLimitsPOS = new Safe.Hash();
            } else {
                mDiffLimitsPOS.clear();
            }
            if (mDiffLimitsATM == null) {
                mDiffLimitsATM = new Safe.Hash();
            } else {
                mDiffLimitsATM.clear();
            }

            _checkModified_Limits(layoutLimitsPOS, mLimits[LIMIT_TYPE_POS], mDiffLimitsPOS);
            _checkModified_Limits(layoutLimitsATM, mLimits[LIMIT_TYPE_ATM], mDiffLimitsATM);
        }

        final Button btnCancel = (Button)mLayoutActions.findViewById(R.id.btn_payins_view_limits_action_cancel);
        final Button btnSave = (Button)mLayoutActions.findViewById(R.id.btn_payins_view_limits_action_save);

        // With no diff in either form, both buttons are detached and the bar is hidden.
        if (((mDiffLimitsPOS == null) || mDiffLimitsPOS.isEmpty()) &&
            ((mDiffLimitsATM == null) || mDiffLimitsATM.isEmpty()))
        {
            btnCancel.setOnClickListener(null);
            btnSave.setOnClickListener(null);

            EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
        } else {
            btnCancel.setOnClickListener(this);
            btnSave.setOnClickListener(this);

            EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
        }
    }
    /**
     * Parses each field with Common.Amount.toValue and records it under its key only when it
     * differs from the loaded value; e.g. if only the 24-hour field changed, diffs receives just
     * LIMIT_AMOUNT_24H.
     */
    private static void _checkModified_Limits(View layoutLimits, PaymentInstrument.UserLimits limits, Safe.Hash diffs) {
        final EditText amt = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount);
        final EditText amt24H = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_24h);
        final EditText amt7D = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_7d);

        final int limitAmount = Common.Amount.toValue(amt.getText().toString());
        final int limitAmount24H = Common.Amount.toValue(amt24H.getText().toString());
        final int limitAmount7D = Common.Amount.toValue(amt7D.getText().toString());

        if (limitAmount != limits.getAmount()) {
            diffs.W("LIMIT_AMOUNT", limitAmount);
        }
        if (limitAmount24H != limits.getAmount_24H()) {
            diffs.W("LIMIT_AMOUNT_24H", limitAmount24H);
        }
        if (limitAmount7D != limits.getAmount_7D()) {
            diffs.W("LIMIT_AMOUNT_7D", limitAmount7D);
        }
    }

    private void _input_LimitsSwitch(byte type) {
        // Only records the selection; _onInput calls _visibilityRefresh afterwards to swap the
        // forms and the button backgrounds.
        mLimitsType = type;
    }
    /**
     * Writes the loaded limits back into both forms, discarding any edits.
     */
    private void _input_LimitsReset() {
        if (mLimits == null) {
            return;
        }

        final View layoutLimits = mLayoutContainer.findViewById(R.id.layout_payins_view_limits);

        final View layoutLimitsPOS = layoutLimits.findViewById(R.id.layout_payins_view_limits_pos);
        final View layoutLimitsATM = layoutLimits.findViewById(R.id.layout_payins_view_limits_atm);

        // setText triggers the watcher on the shown form; with the flag set, those calls return at
        // once, and callers run _checkModified themselves afterwards.
        mSkipCheckModified = true;
        _input_LimitsReset_Single(layoutLimitsPOS, mPayIns, mLimits[LIMIT_TYPE_POS]);
        _input_LimitsReset_Single(layoutLimitsATM, mPayIns, mLimits[LIMIT_TYPE_ATM]);
        mSkipCheckModified = false;
    }
    private static void _input_LimitsReset_Single(View layoutLimits, PaymentInstrument pins, PaymentInstrument.UserLimits limits) {
        final Context context = layoutLimits.getContext();

        final EditText amt = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount);
        final EditText amt24H = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_24h);
        final EditText amt7D = (EditText)layoutLimits.findViewById(R.id.txf_payins_limits_amount_7d);

        final TextView lblAmtCurrent = (TextView)layoutLimits.findViewById(R.id.lbl_payins_limits_amount_curr);
        final TextView lblAmt24HCurrent = (TextView)layoutLimits.findViewById(R.id.lbl_payins_limits_amount_24h_curr);
        final TextView lblAmt7DCurrent = (TextView)layoutLimits.findViewById(R.id.lbl_payins_limits_amount_7d_curr);

        // The loaded int values are written as plain decimal text.
        amt.setText(Integer.toString(limits.getAmount()));
        amt24H.setText(Integer.toString(limits.getAmount_24H()));
        amt7D.setText(Integer.toString(limits.getAmount_7D()));

        // The currency comes from the instrument and is shown next to all three fields.
        final String currency = Common.Currency.toString(context, pins.getCurrency());
        lblAmtCurrent.setText(currency);
        lblAmt24HCurrent.setText(currency);
        lblAmt7DCurrent.setText(currency);
    }
    private void _input_LimitsSave() {
        if (mLimits == null) {
            return;
        }

        // Nothing is sent when neither form differs from the loaded limits.
        if (((mDiffLimitsPOS == null) || mDiffLimitsPOS.isEmpty()) &&
            ((mDiffLimitsATM == null) || mDiffLimitsATM.isEmpty()))
        {
            return;
        }

        // The permission is checked at save time, and its URL is the endpoint the save is sent to.
        final UserInfo.Permission permission = EpayData.User.INFO.getPermission("epcard_limits_save");
        if ((permission == null) || !permission.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        // The body is id plus limits_edit, and a form's diff goes under POS or ATM only when it
        // has changes. E.g. editing only the ATM 7-day field sends limits_edit with just ATM
        // holding LIMIT_AMOUNT_7D.
        final Safe.Hash data = new Safe.Hash();
        final Safe.Hash dataLimits = new Safe.Hash();

        data.W("id", mPayIns.getId());

        if ((mDiffLimitsPOS != null) && !mDiffLimitsPOS.isEmpty()) {
            dataLimits.W("POS", mDiffLimitsPOS);
        }
        if ((mDiffLimitsATM != null) && !mDiffLimitsATM.isEmpty()) {
            dataLimits.W("ATM", mDiffLimitsATM);
        }
        data.W("limits_edit", dataLimits);

        // Incremented before sending; onFinish decrements it, so the loading view covers the whole
        // request.
        mIsLoading += 1;
        EpayCom.send(permission.getUrl(), data,
            new EpayCom.Listener<Safe.Hash>() {
                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                    final Safe.Hash response = request.getResponse();
                    // A true result means an error dialog was shown, so the success dialog and the
                    // reload are skipped.
                    if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
                        return;
                    }

                    runOnUiThread(() -> {
                        EpayFragments.showSuccessDialog(getActivity(), R.string.message_epcard_limits_save_01);

                        // The reload replaces mLimits and refills both forms with the server's
                        // values, and _loadData_Finish then recomputes the diffs.
                        _loadData_Limits();
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(() ->
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01)
                    );
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(() -> {
                        // The decrement runs on the UI thread, like the refresh that follows it.
                        mIsLoading -= 1;

                        _visibilityRefresh();
                    });
                }
            },
            getEpaySync()
        );
    }

    /**
     * Does nothing while a request runs or when the instrument has no EPCard data.
     */
    private void _loadData() {
        if (mIsLoading > 0) {
            return;
        }

        if (mPayIns.getEPCardData() == null) {
            return;
        }

        _loadData_Limits();
    }
    private void _loadData_Limits() {
        // When the permission is missing or denied, an error dialog is shown and mIsLoading is
        // left unchanged, so no loading view appears.
        final UserInfo.Permission permission = EpayData.User.INFO.getPermission("epcard_limits");
        if ((permission == null) || !permission.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        mIsLoading += 1;
        // Cleared before sending so a failed or incomplete response leaves the limits section
        // hidden.
        mLimits = null;

        final Safe.Hash input = new Safe.Hash();
        input.W("id", mPayIns.getId());

        final EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);
        request.setUrl(permission.getUrl());
        request.setMethod((byte)1);
        request.setMedia((byte)1);
        request.setData(input);
        request.setSync(getEpaySync());
        request.setListener(new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash response = request.getResponse();
                if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
                    return;
                }

                final Safe.Hash posData = response.R("POS", Safe.Hash.class);
                final Safe.Hash atmData = response.R("ATM", Safe.Hash.class);
                // Both the POS and the ATM blocks are required; a response missing either is
                // treated as a communication error and mLimits stays null.
                if ((posData == null) || (atmData == null)) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
                    return;
                }

                // Sized two so the LIMIT_TYPE_POS and LIMIT_TYPE_ATM indices fit.
                mLimits = new PaymentInstrument.UserLimits[2];
                mLimits[LIMIT_TYPE_POS] = new PaymentInstrument.UserLimits(posData);
                mLimits[LIMIT_TYPE_ATM] = new PaymentInstrument.UserLimits(atmData);

                // The forms are filled on the UI thread, with watcher checks suppressed while they
                // are filled.
                runOnUiThread(() ->
                    _input_LimitsReset()
                );
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() ->
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01)
                );
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(() -> {
                    mIsLoading -= 1;

                    _loadData_Finish();
                });
            }
        });
        EpayCom.send(request);
    }
    /**
     * Views refresh only after the last pending request finishes; the diffs are then recomputed
     * from the freshly filled forms.
     */
    private void _loadData_Finish() {
        if (mIsLoading > 0) {
            return;
        }

        _visibilityRefresh();
        _checkModified();
    }

    @Override
    public void onClick(View view) {
        _onInput(view, view.getId());
    }
    /**
     * While any request runs, clicks are logged and ignored, so a second save or a switch cannot
     * start mid-request.
     */
    private void _onInput(View view, int viewId) {
        if (mIsLoading > 0) {
            EpayLog.warning(EpayLog.Head.ACTION, "input dropped while loading in %s", this);
            return;
        }

        // === LIMITS (START) ===
        if (viewId == R.id.btn_payins_view_limits_pos) {
            _input_LimitsSwitch(LIMIT_TYPE_POS);
        }
        else if (viewId == R.id.btn_payins_view_limits_atm) {
            _input_LimitsSwitch(LIMIT_TYPE_ATM);
        }
        // === LIMITS (END) ===

        else if (viewId == R.id.btn_payins_view_limits_action_save) {
            _input_LimitsSave();
        }
        else if (viewId == R.id.btn_payins_view_limits_action_cancel) {
            // Resetting and then rechecking empties both diffs, which hides the action bar.
            _input_LimitsReset();
            _checkModified();
        }

        // === VISIBILITY (START) ===
        _visibilityRefresh();
        // === VISIBILITY (END) ===
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
    /**
     * Any edit in an attached field recomputes the diffs for both forms.
     */
    @Override
    public void afterTextChanged(Editable s) {
        _checkModified();
    }

}
