/*
 * Runs a send-money screen with three states: a form for recipient, amount, reason and
 * description; a preview of the chosen payment instrument with sender-visibility toggles; and a
 * status view of the confirmed transfer. A pay press reads and validates the form and sends an
 * init request, whose response yields a payment id and the available instruments. The host
 * activity then returns the picked instrument through onEpayActivityRequest, which leads to the
 * preview. A second pay press collects a declaration and CVC when required, then a PIN. It then
 * sends the confirm request and caches the resulting WireTransfer. Which state is drawn depends
 * only on whether mPayIns and mWireTransfer are set, and _visibilityRefresh redraws it after each
 * step.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.data.epay.WireTransfer;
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
import java.util.Collections;
import java.util.List;

/**
 * Listens for clicks on its own views and for completions of the background payment check, which
 * it uses to redraw the status of the transfer on screen.
 */
public class WireTransferFragment extends EpayFragment implements View.OnClickListener, EpayBackground.Listener {

    /**
     * Argument key holding a wire transfer id; keepArguments writes it and onEpayResume reads it
     * back to restore the status view.
     */
    public static final String KEY_ARG_STRING_WIRE_DATA = "wireTransferFragment.wireData";

    /**
     * Request types sent to the host so its menu matches the current state: status, form or
     * preview.
     */
    public static final String TYPE_REQUEST_MENU_VIEW    = "wireTransferFragment.menuView";
    public static final String TYPE_REQUEST_MENU_FORM    = "wireTransferFragment.menuForm";
    public static final String TYPE_REQUEST_MENU_PREVIEW = "wireTransferFragment.menuPreview";

    /**
     * CHECK_PAID carries the shown transfer to the host for a payment check; PAY_OTHER hands the
     * init data and payment id to the host when the "other" instrument is chosen.
     */
    public static final String TYPE_REQUEST_CHECK_PAID = "wireTransferFragment.checkPaid";
    public static final String TYPE_REQUEST_PAY_OTHER  = "wireTransferFragment.payOther";

    /**
     * Keys read from the "payment" hash of the init response; ID and AMOUNT are the same strings
     * as KEY_WIRE_ID and KEY_INIT_AMOUNT used in requests.
     */
    public static final String KEY_RES_INIT_ID                  = "ID";
    public static final String KEY_RES_INIT_AMOUNT              = "AMOUNT";
    public static final String KEY_RES_INIT_PAYMENT_INSTRUMENTS = "PAYMENT_INSTRUMENTS";

    /**
     * Request keys shared by the init and confirm payloads; every value written under them is a
     * String except the int amount.
     */
    public static final String KEY_INIT_TYPE             = "TYPE";         // S
    public static final String KEY_INIT_RCPT             = "RCPT";         // S
    public static final String KEY_INIT_RCPT_TYPE        = "RCPT_TYPE";    // S
    public static final String KEY_INIT_AMOUNT           = "AMOUNT";       // I
    public static final String KEY_WIRE_REASON           = "REASON";       // S
    public static final String KEY_WIRE_DESCRIPTION      = "DESCRIPTION";  // S

    /**
     * Extra keys for the confirm payload; ID is also sent with an init when an earlier init
     * already produced a payment id.
     */
    public static final String KEY_WIRE_ID          = "ID";           // S
    public static final String KEY_WIRE_PINS        = "PINS";         // S
    public static final String KEY_WIRE_SHOW        = "SHOW";         // S
    public static final String KEY_WIRE_DECLARATION = "DECLARATION";  // S
    public static final String KEY_WIRE_CVC         = "CVC";          // S

    /**
     * Maximum lengths, used both as input length filters on the form fields and as the bounds
     * checked in _validateParams.
     */
    public static final int FORM_LEN_RCPT   = 100;
    public static final int FORM_LEN_REASON = 100;
    public static final int FORM_LEN_DESC   = 20000;

    /**
     * Confirmed or loaded transfer; when non-null the status view is shown whatever mPayIns holds.
     */
    private WireTransfer mWireTransfer = null;
    /**
     * Instrument chosen after init; non-null with a null mWireTransfer selects the preview state.
     */
    private PaymentInstrument mPayIns = null;
    /**
     * Instruments from the latest init response that have an id and are available; rebuilt on each
     * successful init.
     */
    private List<PaymentInstrument.Preview> _payInsPreviews;
    /**
     * The preview matching mPayIns; supplies the tax shown in the preview and the declaration and
     * CVC requirements.
     */
    private PaymentInstrument.Preview _PayInsPreview;

    /**
     * Form values captured by _paymentInit, or copied from a loaded transfer; both the init and
     * confirm payloads are built from them.
     */
    private String mRcpt;
    private String mRcptType;
    private int mAmount;
    private String mReason;
    private String mDescr;
    /**
     * Bit mask of the sender data to reveal: 1 name, 2 email, 4 phone, 8 picture.
     */
    private int mSndrShow = 0;

    /**
     * Payment id from the latest init; it is reused by the next init and cleared after a
     * successful confirm.
     */
    private String mWireId;
    /**
     * Declaration and CVC gathered by _paymentConfirm; _paymentConfirm_Pin takes and clears both,
     * so each value is sent at most once.
     */
    private String _Declaration;
    private String _cvc;

    /**
     * Four sibling layouts: the form, the preview or status, the action buttons, and a loading
     * overlay.
     */
    private View mLayoutForm;
    private View mLayoutPreview;
    private View mLayoutActions;
    private View mLayoutLoading;

    /**
     * True while a request is in flight; _visibilityRefresh and _onInput both return early while
     * it is set.
     */
    private boolean mIsDataLoading = false;

    /**
     * The last init payload is handed on for the "other" instrument; the last init response is
     * replayed when the preview block is tapped.
     */
    private Safe.Hash _lastInitData;
    private Safe.Hash _lastInitResponse;

    /**
     * Set after a successful confirm so that a later refresh can offer the redirect once.
     */
    private boolean _showRedirectDialog;

    /**
     * Resets the flow state so that a new instance starts in the form state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWireTransfer = null;
        mPayIns = null;
        mSndrShow = 0;
        mIsDataLoading = false;
    }

    /**
     * Keeps only the transfer id, under the key onEpayResume reads; returns null while no transfer
     * exists, so form or preview input is not kept.
     */
    @Override
    protected Bundle keepArguments() {
        if (mWireTransfer == null) return null;
        Bundle kept = new Bundle();
        kept.putString(KEY_ARG_STRING_WIRE_DATA, mWireTransfer.getId());
        return kept;
    }

    /**
     * Inflates the layout and sets up input limits. All four layouts start invisible, and
     * _visibilityRefresh reveals the right ones after onEpayResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_wire_transfer, container, false);

        mLayoutForm = v.findViewById(R.id.layout_wire_form);
        mLayoutPreview = v.findViewById(R.id.layout_wire_preview);
        mLayoutActions = v.findViewById(R.id.layout_wire_actions);
        mLayoutLoading = v.findViewById(R.id.layout_wire_loading);

        mLayoutForm.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        TextView tvRecipient = mLayoutForm.findViewById(R.id.txf_wire_form_rcpt);
        tvRecipient.setInputType(InputType.TYPE_CLASS_TEXT);
        tvRecipient.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(FORM_LEN_RCPT) });
        // When the recipient field loses focus and no type is chosen yet, this guesses the type by
        // checking KIN, then phone, then email; the first match wins and no match leaves the type
        // null. A type picked by hand is never overwritten here.
        tvRecipient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    if (mRcptType == null) {
                        CharSequence csTmp = ((TextView)view).getText();
                        if (csTmp != null) {
                            String recipient = csTmp.toString();
                            if (Common.Validation.isKIN(recipient)) {
                                _setRcptType("KIN");
                            } else if (Common.Validation.isPhone(recipient)) {
                                _setRcptType("GSM");
                            } else if (Common.Validation.isEmail(recipient)) {
                                _setRcptType("EMAIL");
                            }
                        }
                    }
                }
            }
        });

        // The amount field is set up by EpayForms with an initial value of 0.
        EditText tvAmount = mLayoutForm.findViewById(R.id.txf_wire_form_amount);
        EpayForms.initField_Amount(tvAmount, 0);

        TextView tvReason = mLayoutForm.findViewById(R.id.txf_wire_form_reason);
        tvReason.setInputType(InputType.TYPE_CLASS_TEXT);
        tvReason.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(FORM_LEN_REASON) });

        TextView tvDesc = mLayoutForm.findViewById(R.id.txf_wire_form_desc);
        tvDesc.setInputType(InputType.TYPE_CLASS_TEXT);
        tvDesc.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(FORM_LEN_DESC) });

        // Clears the recipient type so the icon starts empty and the focus listener may detect a
        // type.
        _setRcptType(null);

        // disable wire sender show
        _enableUserDataToggles(false, true);

        return v;
    }

    /**
     * Restores a transfer from the arguments once, rechecks payment, redraws, and registers for
     * background payment results until onEpayPause removes the listener.
     */
    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // check wire transfer data
        if (mWireTransfer == null) {
            Bundle args = getArguments();
            if (args != null && !args.isEmpty()) {
                String wireDataValue = null, key = null;

                key = KEY_ARG_STRING_WIRE_DATA;
                if (args.containsKey(key)) {
                    wireDataValue = args.getString(key);
                }

                // Clearing the arguments means later resumes do not reload the transfer that was
                // already restored.
                args.clear();

                if (Common.asBool(wireDataValue)) {
                    // A cached transfer is applied at once; on a cache miss it is fetched, and the
                    // loading flag keeps the _visibilityRefresh below from drawing until the fetch
                    // ends.
                    mWireTransfer = EpayData.User.CACHE.WIRE_TRANSFERS.get(wireDataValue);
                    if (mWireTransfer == null) {
                        _asyncLoadWire(wireDataValue);
                    } else {
                        _finalizeWireFirstLoad(mWireTransfer);
                    }
                }
            }
        }

        _checkPaid();
        _visibilityRefresh();
        EpayBackgrounds.PAYMENT_CHECK.addListener(this);
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();
        EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
    }

    /**
     * Handles results the host sends back after the superclass has had the chance. It returns true
     * only for the four request types it knows. A missing PIN result defaults to 0, which differs
     * from RESULT_OK (-1), so it counts as aborted.
     */
    @Override
    public boolean onEpayActivityRequest(final Safe.Hash request) {
        if (super.onEpayActivityRequest(request)) {
            return true;
        }

        String requestType = request.R("epayActivity.requestType", String.class);
        if (requestType == null) {
            return false;
        }

        switch (requestType) {
            case TYPE_REQUEST_MENU_FORM: {
                _onInput(null, R.id.c_act_switch_form);
                return true;
            }
            case "epayActivity.pickCorr": {
                _pickGlobalCorr_onSelect(request.R("epayActivity.requestData", Safe.Hash.class));
                return true;
            }
            case "epayActivity.pickPayIns": {
                _paymentInit_PayIns(request.R("epayActivity.requestData", String.class));
                return true;
            }
            case "epayActivity.inputPin": {
                _paymentConfirm_Pin(request.R("epayActivity.requestResult", Integer.class, 0));
                return true;
            }
        }

        return false;
    }

    /**
     * Draws one of three states. It is the form when mWireTransfer and mPayIns are both null, the
     * preview when only mPayIns is set, and the status view when mWireTransfer is set. All click
     * listeners are removed first, and only the ones valid for the state are attached again, so
     * buttons left from another state do nothing.
     */
    private void _visibilityRefresh() {
        if (mIsDataLoading) {
            return; // do not update anything while loading
        }

        ViewGroup layoutPreview = mLayoutActions.findViewById(R.id.layout_wire_act_preview);
        View buttonPay = mLayoutActions.findViewById(R.id.btn_wire_act_pay);

        View imgRcptType = mLayoutForm.findViewById(R.id.img_wire_form_rcpt_type);
        View imgSelectRecipient = mLayoutForm.findViewById(R.id.img_wire_form_rcpt_select);
        View imgSelectReason = mLayoutForm.findViewById(R.id.img_wire_form_reason_select);

        View layoutRecord = mLayoutPreview.findViewById(R.id.layout_wire_preview_status);

        layoutPreview.setOnClickListener(null);
        buttonPay.setOnClickListener(null);
        imgRcptType.setOnClickListener(null);
        imgSelectRecipient.setOnClickListener(null);
        imgSelectReason.setOnClickListener(null);

        layoutRecord.setOnClickListener(null);

        // The preview and status states share the recipient, amount, reason and description labels
        // filled here.
        if (mWireTransfer != null || mPayIns != null) {
            TextView lblRecipient01 = mLayoutPreview.findViewById(R.id.lbl_wire_preview_rcpt_01);
            TextView lblRecipient02 = mLayoutPreview.findViewById(R.id.lbl_wire_preview_rcpt_02);
            TextView lblAmount = mLayoutPreview.findViewById(R.id.lbl_wire_preview_rcpt_amount);

            TextView lblSender = mLayoutPreview.findViewById(R.id.lbl_wire_preview_sender);
            View layoutSenderToggles = mLayoutPreview.findViewById(R.id.layout_wire_preview_sender_toggle);

            TextView lblReason = mLayoutPreview.findViewById(R.id.lbl_wire_preview_reason);
            TextView lblDesc = mLayoutPreview.findViewById(R.id.lbl_wire_preview_desc);

            Activity a = getActivity();
            lblRecipient01.setText(mRcpt);
            lblRecipient02.setText(null);
            lblAmount.setText(Common.Currency.toFormatEx(a, null, mAmount));
            lblReason.setText(mReason);
            if (Common.asBool(mDescr)) {
                lblDesc.setText(mDescr);
            } else {
                lblDesc.setText(R.string.default_wire_longdesc);
            }

            // The form is hidden in both the preview and status states.
            EpayWidgets.animateVisibility(mLayoutForm, View.GONE, 96, 300);

            // Preview state: mPayIns is non-null here, and _PayInsPreview was set in the same
            // loop, so reading its tax is valid.
            if (mWireTransfer == null) {
                // payment not initialized, set data view and show preview
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_PREVIEW);
                layoutRecord.setVisibility(View.GONE);

                EpayFragments.fillPaymentPreview_Simple(layoutPreview,
                        Collections.singletonList(mPayIns),
                        Collections.singletonList(mAmount),
                        Collections.singletonList(_PayInsPreview.getValue().getTax()),
                        null);

                // Toggles are enabled without resetting their listeners or checks, so the user's
                // earlier choices stay. The null argument recomputes mSndrShow without the
                // at-least-one guard.
                _enableUserDataToggles(true, false);
                _updateUserDataPreview(null);

                lblSender.setVisibility(View.VISIBLE);
                layoutSenderToggles.setVisibility(View.VISIBLE);

                // Animates the block only when the actions bar is already on screen; otherwise it
                // is shown at once.
                if (mLayoutActions.getVisibility() == View.VISIBLE) {
                    EpayWidgets.animateVisibility(layoutPreview, View.VISIBLE, 32, 300);
                } else {
                    layoutPreview.setVisibility(View.VISIBLE);
                }
                layoutPreview.setOnClickListener(this);
                buttonPay.setOnClickListener(this);
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
                EpayWidgets.accordionView((ViewGroup)mLayoutPreview, 300);
            } else {
                // payment initialized, show summary data and payment status
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);

                _enableUserDataToggles(false, false);

                lblSender.setVisibility(View.GONE);
                layoutSenderToggles.setVisibility(View.GONE);

                byte state = mWireTransfer.getState();
                layoutRecord.setOnClickListener(this);
                layoutRecord.setVisibility(View.VISIBLE);
                EpayFragments.fillStatusInfo(layoutRecord, mWireTransfer);

                // The redirect prompt appears at most once after a confirm. It needs state 2 and a
                // non-empty redirect URL, and until a refresh sees both, the flag stays set.
                if (_showRedirectDialog && state == 2) {
                    String redirect = mWireTransfer.getRedirectUrl();
                    if (Common.asBool(redirect)) {
                        _showRedirectDialog = false; // show only once
                        EpayFragments.showQuestionDialog(a, R.string.message_3dsec_redirect_01, new SimpleTask.Adapter() {
                            @Override
                            public void onSuccess(Object... args) {
                                _redirectPaid(redirect);
                            }
                        });
                    }
                }

                EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
                EpayWidgets.accordionView((ViewGroup)mLayoutPreview, 300);
            }
        } else {
            // prepare form fragment input requests
            sendEpayFragmentRequest(TYPE_REQUEST_MENU_FORM);

            // activate parts of UI
            if (mLayoutActions.getVisibility() == View.VISIBLE) {
                EpayWidgets.animateVisibility(layoutPreview, View.GONE, 32, 300);
            } else {
                layoutPreview.setVisibility(View.GONE);
            }
            imgSelectRecipient.setOnClickListener(this);
            imgRcptType.setOnClickListener(this);
            imgSelectReason.setOnClickListener(this);
            buttonPay.setOnClickListener(this);
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 96, 300);
            EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
            EpayWidgets.accordionView((ViewGroup)mLayoutForm, 300);
        }
    }

    /**
     * Enables or disables the four sender toggles. With setListeners true it also sets the
     * defaults (picture and name on, email and phone off) before attaching the listener, so
     * setting the defaults fires no callback.
     */
    private void _enableUserDataToggles(boolean enable, boolean setListeners) {
        final CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                _updateUserDataPreview(buttonView);
            }
        };

        ToggleButton tButton = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_pic);
        tButton.setEnabled(enable);
        if (setListeners) {
            tButton.setChecked(true);
            tButton.setOnCheckedChangeListener(toggleListener);
        }

        tButton = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_name);
        tButton.setEnabled(enable);
        if (setListeners) {
            tButton.setChecked(true);
            tButton.setOnCheckedChangeListener(toggleListener);
        }

        tButton = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_email);
        tButton.setEnabled(enable);
        if (setListeners) {
            tButton.setChecked(false);
            tButton.setOnCheckedChangeListener(toggleListener);
        }

        tButton = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_phone);
        tButton.setEnabled(enable);
        if (setListeners) {
            tButton.setChecked(false);
            tButton.setOnCheckedChangeListener(toggleListener);
        }
    }

    /**
     * Reads the four toggles, keeps at least one of name, email or phone on, updates the sender
     * labels, and rebuilds mSndrShow. If a toggle change leaves all three off, it turns back on
     * the email or phone toggle that was touched, or name for any other toggle, and shows an
     * error. That setChecked fires the listener again, and the second pass finds one on and stops.
     */
    private void _updateUserDataPreview(CompoundButton buttonView) {
        ToggleButton tbPic, tbName, tbEmail, tbPhone;
        boolean shPic, shName, shEmail, shPhone;

        tbPic = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_pic);
        tbName = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_name);
        tbEmail = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_email);
        tbPhone = mLayoutPreview.findViewById(R.id.tgl_wire_preview_sender_phone);

        shPic = tbPic.isChecked();
        shName = tbName.isChecked();
        shEmail = tbEmail.isChecked();
        shPhone = tbPhone.isChecked();

        if (buttonView != null && !shName && !shEmail && !shPhone) {
            int viewId = buttonView.getId();
            if (viewId == R.id.tgl_wire_preview_sender_email) {
                tbEmail.setChecked(shEmail=true);
            } else if (viewId == R.id.tgl_wire_preview_sender_phone) {
                tbPhone.setChecked(shPhone=true);
            } else {
                tbName.setChecked(shName=true);
            }

            EpayFragments.showErrorDialog(getActivity(), R.string.error_wire_missing_sender_show_01);
        }

        ImageView imgPic = mLayoutPreview.findViewById(R.id.img_wire_preview_sender_pic);
        TextView lblName = mLayoutPreview.findViewById(R.id.lbl_wire_preview_sender_name);
        TextView lblEmail = mLayoutPreview.findViewById(R.id.lbl_wire_preview_sender_email);
        TextView lblPhone = mLayoutPreview.findViewById(R.id.lbl_wire_preview_sender_phone);

        // Without user info nothing is shown and mSndrShow keeps its previous value, which is 0 on
        // a fresh instance.
        UserInfo.Data uData = EpayData.User.INFO.getInfo();
        if (uData != null) {
            if (shPic) {
                EpayWidgets.asyncImageViewLoad(imgPic, uData.getPic(), R.mipmap.default_user_icon);
            } else {
                imgPic.setImageResource(R.mipmap.default_user_icon);
            }
            lblName.setText(shName ? uData.getName() : null);
            lblEmail.setText(shEmail ? uData.getEmail() : null);
            // Example for the mask below: picture and name on, email and phone off gives 8|1 = 9.
            lblPhone.setText(shPhone ? uData.getPhone() : null);

            // implement bit selector
            mSndrShow =
                (shPic?8:0) |
                (shName?1:0) |
                (shEmail?2:0) |
                (shPhone?4:0);
        }
    }

    /**
     * Stores the recipient type, which may be null, and shows the matching icon; _validateParams
     * accepts only GSM, KIN or EMAIL.
     */
    private void _setRcptType(String rcptType) {
        mRcptType = rcptType;
        EpayImageView imgRcptType = mLayoutForm.findViewById(R.id.img_wire_form_rcpt_type);
        EpayFragments.fillRcptType(imgRcptType, mRcptType);
    }

    /**
     * The dialog returns the chosen type string as its first argument.
     */
    private void _pickRcptType() {
        Activity a = getActivity();
        EpayFragments.showRcptTypeSelectDialog(a, new SimpleTask.Adapter() {
            @Override public void onSuccess(Object... args) {
                _setRcptType((String)args[0]);
            }
        });
    }

    /**
     * The selection comes back through onEpayActivityRequest as "epayActivity.pickCorr".
     */
    private void _pickGlobalCorr() {
        sendEpayFragmentRequest("epayActivity.pickCorr");
    }

    /**
     * Maps the three data slots to GSM, EMAIL and KIN and drops missing ones. A single value is
     * applied directly, and several are offered in a dialog in GSM, EMAIL, KIN order; with none,
     * nothing happens. Example: phone and email present gives a two-item list, and option 1
     * applies EMAIL.
     */
    private void _pickGlobalCorr_onSelect(Safe.Hash correspondents) {
        if (correspondents != null) {
            Safe.Hash eCorr = new Safe.Hash();

            eCorr.W("GSM",     correspondents.R("epayActivity.requestData"));
            eCorr.W("EMAIL",   correspondents.R("epayActivity.requestData2"));
            eCorr.W("KIN",     correspondents.R("epayActivity.requestData3"));

            String[] cKeys = new String[] { "GSM", "EMAIL", "KIN" };

            List<String> ids = new ArrayList<>(), values = new ArrayList<>();
            for (int i = 0; i < 3; i++) {
                String t = cKeys[i];
                String v = eCorr.R(t, String.class);
                if (v != null) {
                    ids.add(t); values.add(v);
                }
            }

            int corrSz = ids.size();
            if (corrSz == 1) {
                String rcptType = ids.get(0), rcptValue = values.get(0);
                _pickGlobalCorr_onSelect_Calc(rcptType, rcptValue);
            } else if (corrSz > 1) {
                Activity a = getActivity();
                EpayFragments.showSimpleChoiceDialog(a, values.toArray(new String[corrSz]), new SimpleTask.Chooser() {
                    @Override
                    public void onChoice(int option) {
                        String rcptType = Safe.get(ids, option);
                        String rcptValue = Safe.get(values, option);

                        if (rcptType != null && rcptValue != null) {
                            _pickGlobalCorr_onSelect_Calc(rcptType, rcptValue);
                        }
                    }
                });
            }
        }
    }

    /**
     * Writes the picked value without spaces and sets the type, so the focus listener will not
     * re-detect it.
     */
    private void _pickGlobalCorr_onSelect_Calc(String rcptType, String rcptValue) {
        TextView tvRcpt = mLayoutForm.findViewById(R.id.txf_wire_form_rcpt);
        tvRcpt.setText(Common.Formatting.removeSpaces(rcptValue));
        _setRcptType(rcptType);
    }

    /**
     * Offers the user's saved reasons in a choice dialog; with no saved reasons nothing happens.
     */
    private void _pickUserReason() {
        List<String> reas = EpayData.User.INFO.getReasons();

        if (reas != null && !reas.isEmpty()) {
            Activity a = getActivity();
            EpayFragments.showSimpleChoiceDialog(a, reas.toArray(new String[reas.size()]), new SimpleTask.Chooser() {
                @Override
                public void onChoice(int option) {
                    String reason = Safe.get(reas, option);
                    if (reason == null) {
                        return;
                    }

                    TextView tvReason = mLayoutForm.findViewById(R.id.txf_wire_form_reason);
                    tvReason.setText(reason);
                    EpayWidgets.hideSoftKeyboard(tvReason);
                }
            });
        }
    }

    /**
     * Fetches a transfer by id through the cache while the loading overlay blocks input. Success
     * and failure both run on the UI thread, and every error dialog is given redirectToFinish,
     * which asks the host to finish. onFinish always removes the overlay, clears the loading flag
     * and redraws.
     */
    private void _asyncLoadWire(final String wireId) {
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;

        final SimpleTask.Listener redirectToFinish = new SimpleTask.Adapter() {
            @Override
            public void onFinish(Object... args) {
                sendEpayFragmentRequest("epayActivity.finish");
            }
        };

        EpayData.User.CACHE.addWireTransfer(getActivity(), wireId, new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The transfer is read from wireT under "data". A null result is reported
                        // as a generic error with code "01".
                        Safe.Hash wireT = (Safe.Hash) args[0];
                        // The transfer is read from wireT under "data". A null result is
                        // reported as a generic error with code "01".
                        if ((mWireTransfer = wireT.R("data", WireTransfer.class)) == null) {
                            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"), redirectToFinish);
                        } else {
                            _finalizeWireFirstLoad(mWireTransfer);
                        }
                    }
                });
            }

            @Override
            public void onFail(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Safe.Hash errRes = (Safe.Hash)args[0];
                        // Falls back to a generic communication error only when no error dialog
                        // could be shown from the response.
                        if (!EpayFragments.showComResponseErrorDialog(getActivity(), errRes, null, false, redirectToFinish)) {
                            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"), redirectToFinish);
                        }
                    }
                });
            }

            @Override
            public void onFinish(Object... args) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Checks the captured form values in order and shows the dialog for the first failure. The
     * recipient value must match its type, so a GSM type with an email address fails the phone
     * check. A null description is allowed, and any other type string is reported as a missing
     * type.
     */
    private boolean _validateParams() {
        if (!Common.Validation.isValidString(mRcpt, FORM_LEN_RCPT)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_01);
            return false;
        }

        if (mRcptType == null) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_type_01);
            return false;
        }

        switch (mRcptType) {
            case "GSM":
                if (!Common.Validation.isPhone(mRcpt)) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_phone_01);
                    return false;
                }
                break;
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
            default: {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_common_missing_rcpt_type_01);
                return false;
            }
        }

        if (!Common.Validation.isValidAmount(mAmount)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_amount_01);
            return false;
        }

        if (!Common.Validation.isValidString(mReason, FORM_LEN_REASON)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_reason_01);
            return false;
        }

        if (mDescr != null && !Common.Validation.isValidString(mDescr, FORM_LEN_DESC)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_desc_01);
            return false;
        }

        return true;
    }

    /**
     * Starts a transfer. All three permissions must be present and allowed before any field is
     * read. The form values are then read into the fields, validated and sent to the init URL.
     * Success is handled on the UI thread. onFinish only clears the loading state; the preview
     * appears later, after an instrument is picked.
     */
    private void _paymentInit() {
        // hide virtual keyboard if any
        EpayWidgets.hideSoftKeyboard(mLayoutForm);

        // check permissions
        UserInfo.Permission pInit = EpayData.User.INFO.getPermission("payment_init");
        UserInfo.Permission pCheck = EpayData.User.INFO.getPermission("payment_check");
        UserInfo.Permission pConfirm = EpayData.User.INFO.getPermission("send_money");
        if (pInit == null || !pInit.isAllowed() || pCheck == null || !pCheck.isAllowed() || pConfirm == null || !pConfirm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return; // permission denied
        }

        TextView tvRcpt = mLayoutForm.findViewById(R.id.txf_wire_form_rcpt);
        TextView tvAmount = mLayoutForm.findViewById(R.id.txf_wire_form_amount);
        TextView tvReason = mLayoutForm.findViewById(R.id.txf_wire_form_reason);
        TextView tvDesc = mLayoutForm.findViewById(R.id.txf_wire_form_desc);

        mRcpt   = Common.Formatting.removeSpaces(tvRcpt.getText().toString());
        mAmount = Common.Amount.toValue(tvAmount.getText().toString());
        mReason = Common.Formatting.fixString(tvReason.getText().toString());
        mDescr  = Common.Formatting.fixString(tvDesc.getText().toString());

        if (!_validateParams()) {
            return;
        }

        // init payment
        _lastInitData = new Safe.Hash();

        // When an earlier init left a payment id, it is sent again and the request goes to the
        // payment_check URL instead of payment_init.
        if (Common.asBool(mWireId)) {
            _lastInitData.W(KEY_WIRE_ID, mWireId);
            pInit = pCheck;
        }

        _lastInitData.W(KEY_INIT_TYPE, "send");
        _lastInitData.W(KEY_INIT_RCPT, mRcpt);
        _lastInitData.W(KEY_INIT_RCPT_TYPE, mRcptType);
        _lastInitData.W(KEY_INIT_AMOUNT, mAmount);
        _lastInitData.W(KEY_WIRE_REASON, mReason);
        _lastInitData.W(KEY_WIRE_DESCRIPTION, mDescr);

        // loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;

        // start transfer initialization
        EpayCom.send(pInit.getUrl(), _lastInitData, new EpayCom.Listener<Safe.Hash>(){
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                // The response is stored before posting so that a later tap on the preview can
                // replay it without a new request.
                _lastInitResponse = request.getResponse();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _paymentInit_Success(_lastInitResponse);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Checks the init response and asks the host to pick an instrument. Each failure shows its own
     * code: generic 02 for no "payment" hash, 03 for an empty id, 04 for an amount differing from
     * the one sent, and not-available 01 or 03 for no instruments. mWireId is set before the later
     * checks, so a failed init still makes the next one reuse that id.
     */
    private void _paymentInit_Success(Safe.Hash initResponse) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), initResponse)) {
            return;
        }

        Safe.Hash pHash = initResponse.R("payment", Safe.Hash.class);
        if (pHash == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
            return;
        }

        mWireId = pHash.R(KEY_RES_INIT_ID, String.class);
        if (!Common.asBool(mWireId)) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
            return;
        }

        Safe.Array psSet = pHash.R(KEY_RES_INIT_PAYMENT_INSTRUMENTS, Safe.Array.class);
        // A missing amount reads as 0, so the check below fails unless 0 was the amount sent.
        int amount = pHash.P(KEY_RES_INIT_AMOUNT, Integer.class, 0);
        if (amount != mAmount) {
            // check if amount is the same
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
            return;
        }

        if (psSet == null || psSet.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "01"));
            return;
        }

        List<String> pIds = new ArrayList<>();

        if (_payInsPreviews == null) {
            _payInsPreviews = new ArrayList<>();
        } else {
            _payInsPreviews.clear();
        }

        // Keeps only previews with an id that report themselves available, and keeps ids and
        // previews in the same order.
        for (int i = 0; i < psSet.size(); i++) {
            Safe.Hash tHash = Safe.cast(psSet.R(i), Safe.Hash.class);
            if (tHash != null) {
                PaymentInstrument.Preview pOp = new PaymentInstrument.Preview(tHash);
                String pId = pOp.getId();
                if (Common.asBool(pId) && pOp.isAvailable()) {
                    _payInsPreviews.add(pOp); pIds.add(pId);
                }
            }
        }
        if (pIds.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_payment_not_avail_02, "03"));
            return;
        }

        // request payment instrument pick
        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", "epayActivity.pickPayIns",
            "epayActivity.requestData", pIds.toArray(new String[pIds.size()]),
            "epayActivity.requestData2", true
        ));
    }

    /**
     * Applies the instrument picked by the host; null means the pick was cancelled. The "other"
     * instrument is passed back to the host with the init data and payment id. Otherwise the
     * instrument, its preview, the CVC and the declaration are reset before the search. If the
     * user info has no such instrument, mPayIns stays null, so the refresh returns to the form
     * after the error.
     */
    private void _paymentInit_PayIns(String paymentId) {
        if (paymentId == null) {
            return;
        }

        if (paymentId.contentEquals(PaymentInstrument.OTHER.getId())) {
            sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_PAY_OTHER,
                "epayActivity.requestData", _lastInitData,
                "epayActivity.requestData2", mWireId
            ));
            return;
        }

        if (_payInsPreviews == null || _payInsPreviews.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "05"));
            return;
        }

        mPayIns = null; // reset instrument
        _PayInsPreview = null;
        _cvc = null;
        _Declaration = null;

        for (PaymentInstrument.Preview pOp : _payInsPreviews) {
            String pId = pOp.getId();
            if (pId != null && pId.contentEquals(paymentId)) {
                mPayIns = EpayData.User.INFO.findPaymentInstrument(paymentId);
                _PayInsPreview = pOp;
                break;
            }
        }

        if (mPayIns == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "06"));
        }

        _visibilityRefresh();
    }

    /**
     * Gathers the confirm inputs one at a time by calling itself again from each dialog callback:
     * the declaration first, then the CVC, then the host's PIN request. Example: with both
     * required, the first call opens the declaration dialog, the second the CVC dialog, and the
     * third asks for the PIN. A null input shows an error and stops the chain.
     */
    private void _paymentConfirm() {
        if (_PayInsPreview.isDeclRequired() && _Declaration == null) {
            EpayFragments.showDeclInputDialog(getActivity(), null, input -> {
                if (input == null) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_data_01); return;
                }

                _Declaration = input; _paymentConfirm();
            });
            return;
        }

        if (_PayInsPreview.isCvcRequired() && _cvc == null) {
            EpayFragments.showCvcInputDialog(getActivity(), input -> {
                if (input == null) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01); return;
                }

                _cvc = input; _paymentConfirm();
            });
            return;
        }

        sendEpayFragmentRequest("epayActivity.inputPin");
    }

    /**
     * Takes the declaration and CVC before the abort check, so an aborted PIN means entering them
     * again on the next attempt. It rechecks send_money, sends the confirm payload, and in
     * onFinish starts a payment check and redraws. After a failure mPayIns is still set, so the
     * preview reappears.
     */
    private void _paymentConfirm_Pin(int pinResult) {
        final String declaration = _Declaration; _Declaration = null;
        final String cvc = _cvc; _cvc = null;

        if (pinResult != Activity.RESULT_OK) {
            return; // aborted
        }

        UserInfo.Permission uPerm = EpayData.User.INFO.getPermission("send_money");
        if (uPerm == null || !uPerm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

        Safe.Hash eData = new Safe.Hash();

        eData.W(KEY_WIRE_ID, mWireId);
        eData.W(KEY_INIT_TYPE, "send");
        eData.W(KEY_INIT_RCPT, mRcpt);
        eData.W(KEY_INIT_RCPT_TYPE, mRcptType);
        eData.W(KEY_INIT_AMOUNT, mAmount);
        eData.W(KEY_WIRE_REASON, mReason);
        eData.W(KEY_WIRE_DESCRIPTION, mDescr);
        // mPayIns is non-null here, because the pay button reaches _paymentConfirm only while it
        // is set.
        eData.W(KEY_WIRE_PINS, mPayIns.getId());
        // The sender mask is turned into the string form the request carries.
        eData.W(KEY_WIRE_SHOW, WireTransfer.buildShowString(mSndrShow));

        if (declaration != null) {
            eData.W(KEY_WIRE_DECLARATION, declaration);
        }

        if (cvc != null) {
            eData.W(KEY_WIRE_CVC, cvc);
        }

        // loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;

        // send confirm request
        EpayCom.send(uPerm.getUrl(), eData, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash res = request.getResponse();
                runOnUiThread(new Runnable() {
                    @Override public void run() { _paymentConfirm_Success(res); }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _checkPaid(); _visibilityRefresh(); // start new transfer check
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Builds the transfer from the "payment" hash and marks it pending with state 2 and no text or
     * redirect. It caches the transfer under its id and clears mWireId and mPayIns so a new form
     * starts a fresh init. The redirect flag lets the status view offer the redirect once it
     * appears.
     */
    private void _paymentConfirm_Success(Safe.Hash response) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
            return;
        }

        Safe.Hash pHash = response.R("payment", Safe.Hash.class);
        if (pHash == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "04"));
            return;
        }

        // prepare status
        mWireTransfer = new WireTransfer(pHash);
        mWireTransfer.setState((byte) 2);
        mWireTransfer.setStateText(null);
        mWireTransfer.setRedirectUrl(null);

        // cache the transfer
        EpayData.User.CACHE.WIRE_TRANSFERS.add(mWireTransfer.getId(), mWireTransfer, true);

        // used data cleanup
        mWireId = null;
        mPayIns = null;

        // show redirect dialog on next refresh
        _showRedirectDialog = true;
    }

    /**
     * Treats states 0 and 2 as unsettled: it resets them to 2, clears the text and redirect, and
     * asks the host to check payment. Other states are left unchanged. Called on every resume and
     * after each confirm.
     */
    private void _checkPaid() {
        if (mWireTransfer != null) {
            byte state = mWireTransfer.getState();
            if (state == 0 || state == 2) {
                mWireTransfer.setState((byte) 2);
                mWireTransfer.setStateText(null);
                mWireTransfer.setRedirectUrl(null);
                sendEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_CHECK_PAID, "epayActivity.requestData", mWireTransfer));
            }
        }
    }

    /**
     * Runs when the status block is tapped: state 0 starts a new check and redraws, state 2 opens
     * the redirect URL if one is present, and other states do nothing.
     */
    private void _refreshPaid() {
        if (mWireTransfer != null) {
            byte state = mWireTransfer.getState();
            switch (state) {
                case 0: {
                    _checkPaid();
                    _visibilityRefresh();
                    break;
                }
                case 2: {
                    String redirect = mWireTransfer.getRedirectUrl();

                    if (Common.asBool(redirect)) {
                        _redirectPaid(redirect);
                    }
                }
            }
        }
    }

    /**
     * Asks the host to open the redirect URL as an external link.
     */
    private void _redirectPaid(final String redirect) {
        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", "epayActivity.extLink",
            "epayActivity.requestData", redirect
        ));
    }

    /**
     * Copies a loaded transfer into the form fields and fills the inputs, so switching back to the
     * form shows its values.
     */
    private void _finalizeWireFirstLoad(WireTransfer wireTransfer) {
        mRcpt     = wireTransfer.getRcpt();
        mAmount   = wireTransfer.getAmount();
        mReason   = wireTransfer.getReason();
        mDescr    = wireTransfer.getDescription();

        _setRcptType(wireTransfer.getRcptType());
        _setDefaultFormData();
    }

    private void _setDefaultFormData() {
        Activity a = getActivity();

        TextView tvRecipient = mLayoutForm.findViewById(R.id.txf_wire_form_rcpt);
        TextView tvAmount = mLayoutForm.findViewById(R.id.txf_wire_form_amount);
        TextView tvAmountCurr = mLayoutForm.findViewById(R.id.lbl_wire_form_amount_curr);
        TextView tvReason = mLayoutForm.findViewById(R.id.txf_wire_form_reason);
        TextView tvDesc = mLayoutForm.findViewById(R.id.txf_wire_form_desc);

        tvRecipient.setText(mRcpt);
        // The amount goes into the field as a plain integer string.
        tvAmount.setText(Integer.toString(mAmount));
        tvAmountCurr.setText(Common.Currency.toString(a, null));
        tvReason.setText(mReason);
        tvDesc.setText(mDescr);
    }

    @Override
    public void onClick(View view) {
        _onInput(view, view.getId());
    }

    /**
     * Dispatches every click and menu action, and ignores them while loading. The pay button runs
     * the init while no instrument is chosen, then the confirm, and does nothing once a transfer
     * exists. Tapping the preview replays the last init response to reopen the instrument picker
     * without a new request.
     */
    private void _onInput(View view, int viewId) {
        if (mIsDataLoading) {
            EpayLog.debug(EpayLog.Head.ACTION, "skipped input while loading");
            return; // loading data, skip user input
        }

        // on action button pressed
        if (viewId == R.id.btn_wire_act_pay) {
            if (mPayIns == null) {
                _paymentInit();
            } else if (mWireTransfer == null) {
                _paymentConfirm();
            }
        } else if (viewId == R.id.layout_wire_preview_status) {
            if (mWireTransfer != null) {
                _refreshPaid();
            }
        } else if (viewId == R.id.layout_wire_act_preview) {
            if (mPayIns != null) {
                _paymentInit_Success(_lastInitResponse);        // return from select payment instrument list
            }
        } else if (viewId == R.id.img_wire_form_reason_select) {
            _pickUserReason();
        } else if (viewId == R.id.img_wire_form_rcpt_type) {
            _pickRcptType();
        } else if (viewId == R.id.img_wire_form_rcpt_select) {
            _pickGlobalCorr();
        } else if (viewId == R.id.c_act_switch_form) {
            // Going back to the form clears both states but keeps mWireId, so the next init reuses
            // that payment id.
            mPayIns = null;
            mWireTransfer = null;
            _visibilityRefresh();
        }
    }

    /**
     * Redraws on the UI thread only when the finished background check is about the transfer
     * currently shown, compared by id.
     */
    @Override
    public void onEpayBackgroundEnd(Object... args) {
        WireTransfer wireTransfer = Safe.parse(args[0], WireTransfer.class);

        if (wireTransfer != null && mWireTransfer != null &&
                !Common.Validation.isDifferent(wireTransfer.getId(), mWireTransfer.getId())) {
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    _visibilityRefresh();
                }
            });
        }
    }
}
