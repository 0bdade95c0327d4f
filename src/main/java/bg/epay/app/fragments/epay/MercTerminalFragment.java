/*
 * Runs a merchant terminal payment as a series of stages: the merchant enters an amount and an
 * invoice text, then either scans a customer QR code (identify request) or shows a QR code for the
 * customer to scan. After identification the merchant may apply the customer's promo balance. An
 * init request returns the voucher and reward amounts, and a final request performs the payment.
 * Each server step checks a UserInfo permission, posts through EpayCom to that permission's URL,
 * shows the loading overlay and sets mIsDataLoading; its response is handled on the UI thread, and
 * its onFinish clears the flag and calls _visibilityRefresh, which redraws every layout from
 * mStage and mPayment. Payment state changes come back through activity requests and the
 * PAYMENT_CHECK background listener.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.TermPay5;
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
import java.util.List;

/**
 * Acts as its own click listener for the buttons, the invoice field and the status panel, and as
 * the PAYMENT_CHECK background listener between onEpayResume and onEpayPause.
 */
public class MercTerminalFragment
    extends EpayFragment
    implements View.OnClickListener, EpayBackground.Listener {
    // --------------------------------------------------------------------------------------

    public final static String TYPE_REQUEST_CHECK_PAID = "mercTerminalFragment.checkPaid";
    /**
     * Sent to the activity after a shown QR code is closed on the server, with mPayment as the
     * request data.
     */
    public final static String TYPE_REQUEST_IGNORE_PAID = "mercTerminalFragment.ignorePaid";

    /**
     * Keys for the request hashes posted to the permission URLs; the identify, init and final
     * requests all send IDCODE, AMOUNT and INVOICE, and init and final also send AMOUNT_USE.
     */
    public final static String KEY_SEND_AMOUNT = "AMOUNT";
    public final static String KEY_SEND_AMOUNT_USE = "AMOUNT_USE";
    public final static String KEY_SEND_INVOICE = "INVOICE";
    public final static String KEY_SEND_REF = "REF";
    public final static String KEY_SEND_IDCODE = "IDCODE";

    /**
     * Keys read from the server's response hashes.
     */
    public final static String KEY_RECV_ID = "ID";
    public final static String KEY_RECV_CODE = "CODE";
    public final static String KEY_RECV_PROMO_PAYINS = "PROMO_PAYINS";
    public final static String KEY_RECV_PROMO_AMOUNT = "PROMO_AMOUNT";
    public final static String KEY_RECV_EXPIRE = "EXPIRE";
    /**
     * The amount keys alias the send keys, so the init response is expected to return the amounts
     * under the same names that were sent.
     */
    public final static String KEY_RECV_AMOUNT = KEY_SEND_AMOUNT;
    public final static String KEY_RECV_AMOUNT_USE = KEY_SEND_AMOUNT_USE;
    public final static String KEY_RECV_AMOUNT_GET = "AMOUNT_GET";

    // --------------------------------------------------------------------------------------

    private enum Stage {
        /**
         * Stages advance CALCULATOR -> IDENTIFIED (scan path) or CALCULATOR -> IDENTIFY_WAIT
         * (shown QR path), then optionally VOUCHER, then CONFIRM, then STATUS. The cancel button
         * and the status panel move back to earlier stages.
         */
        CALCULATOR,
        IDENTIFY_WAIT,
        IDENTIFIED,
        VOUCHER,
        CONFIRM,
        STATUS
    }

    // --------------------------------------------------------------------------------------

    public final static int FORM_LEN_DESC = 100;

    // --------------------------------------------------------------------------------------

    private Stage mStage;
    /**
     * True while a server request is in flight. _visibilityRefresh and _onInput return early while
     * it is set, so the layout stays frozen and double taps send nothing.
     */
    private boolean mIsDataLoading;

    private View mLayoutInput;
    private View mLayoutPayment;
    private View mLayoutConfirm;
    private View mLayoutLoading;

    /**
     * Null until an identify or show-QR response succeeds. The same object is passed to the
     * activity in check and ignore requests and is stored in the user cache, so changes made here
     * are seen there.
     */
    private TermPay5 mPayment;

    /**
     * Amount and invoice read from the input fields by _refreshSetPayment2Fields. They are used
     * before mPayment exists and are copied into a new payment when a response arrives.
     */
    private int _AmountPay;
    private String _Invoice;

    /**
     * Taken from the identify response's EXPIRE value, or 0 when it is absent.
     */
    private long _idcExpire;

    /**
     * Set when identification succeeded, so the points choice follows once the request ends.
     */
    private boolean mCheckPointsPending;

    // --------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment starts in CALCULATOR with no request pending.
        mIsDataLoading = false;
        mStage = Stage.CALCULATOR;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the initial layout: the input block is shown, while the payment, confirm and
        // loading layouts stay hidden until _visibilityRefresh runs on resume.
        View mRoot = inflater.inflate(R.layout.fragment_merc_term, container, false);

        mLayoutInput = mRoot.findViewById(R.id.layout_merc_term_input_container);
        mLayoutInput.setVisibility(View.VISIBLE);

        mLayoutPayment = mRoot.findViewById(R.id.layout_merc_term_form_payment);
        mLayoutPayment.setVisibility(View.GONE);

        mLayoutConfirm = mRoot.findViewById(R.id.layout_merc_term_form_confirm);
        mLayoutConfirm.setVisibility(View.GONE);

        mLayoutLoading = mRoot.findViewById(R.id.layout_merc_term_loading);
        mLayoutLoading.setVisibility(View.GONE);

        View viewAm = mRoot.findViewById(R.id.layout_merc_term_amount);
        View viewIn = mRoot.findViewById(R.id.layout_merc_term_invoice);

        View viewVo = mRoot.findViewById(R.id.layout_merc_term_voucher);
        View viewTo = mRoot.findViewById(R.id.layout_merc_term_total);
        View viewRe = mRoot.findViewById(R.id.layout_merc_term_reward);

        // INVISIBLE keeps the layout space for these rows, so that _visibilityRefresh can animate
        // them in without a jump.
        viewAm.setVisibility(View.INVISIBLE);
        viewIn.setVisibility(View.INVISIBLE);

        viewVo.setVisibility(View.GONE);
        viewTo.setVisibility(View.GONE);
        viewRe.setVisibility(View.GONE);

        EditText txfAm = mRoot.findViewById(R.id.txf_merc_term_amount);
        EditText txfVo = mRoot.findViewById(R.id.txf_merc_term_voucher);
        EditText txfIn = mRoot.findViewById(R.id.txf_merc_term_invoice);

        // The amount and voucher fields get the shared amount setup; the invoice field is plain
        // text, capped at FORM_LEN_DESC characters.
        EpayForms.initField_Amount(txfAm, 0);
        EpayForms.initField_Amount(txfVo, 0);

        txfIn.setInputType(InputType.TYPE_CLASS_TEXT);
        txfIn.setFilters(new InputFilter[] { new InputFilter.LengthFilter(FORM_LEN_DESC) });

        // The same default label is restored by _nullifyAmounts after a reset.
        txfIn.setText(R.string.label_payment_01);

        return mRoot;
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash request) {
        // The base class gets the first chance; only a qrScan reply is handled here, and true
        // marks the request as handled.
        if (super.onEpayActivityRequest(request)) {
            return true;
        }

        String reqType = request.R("epayActivity.requestType", String.class);
        if (reqType == null) {
            return false;
        }

        switch (reqType) {
            case "epayActivity.qrScan":
                // The scanned text becomes the customer id code and starts the identify request.
                _formCalcAction_Pay_ScanQR_Result(request.R("epayActivity.requestData", String.class));
                break;

            default:
                return false;
        }

        return true;
    }

    @Override
    public void onEpayResume() {
        // _checkPaid runs before the redraw, so a payment in state 0 is switched to 2 and
        // rechecked before its status is shown.
        super.onEpayResume();
        _checkPaid();
        _visibilityRefresh();
        // Registered only while resumed, so background results never reach a paused fragment.
        EpayBackgrounds.PAYMENT_CHECK.addListener(this);
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();
        EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
    }

    // --------------------------------------------------------------------------------------

    private void _visibilityRefresh() {
        // Skipped during a request; each onFinish clears the flag and calls this again.
        if (mIsDataLoading) {
            return;
        }

        View viewAm = mLayoutInput.findViewById(R.id.layout_merc_term_amount);
        View viewIn = mLayoutInput.findViewById(R.id.layout_merc_term_invoice);

        View viewVo = mLayoutInput.findViewById(R.id.layout_merc_term_voucher);
        View viewTo = mLayoutInput.findViewById(R.id.layout_merc_term_total);
        View viewRe = mLayoutInput.findViewById(R.id.layout_merc_term_reward);

        View viewSt = mLayoutPayment.findViewById(R.id.layout_merc_term_status);

        Button btnConfirm = mLayoutConfirm.findViewById(R.id.btn_merc_term_confirm_pay);
        Button btnCancel = mLayoutConfirm.findViewById(R.id.btn_merc_term_confirm_cancel);

        EditText txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);

        TextView lblTo = mLayoutInput.findViewById(R.id.lbl_merc_term_total);
        TextView lblRe = mLayoutInput.findViewById(R.id.lbl_merc_term_reward);

        // Without a payment the total is the typed amount. With one, the total is amount minus
        // promo use, e.g. amount 1500 with voucher 500 shows 1000, and the reward label shows the
        // promo amount to be earned.
        int amount = _AmountPay;
        int voucher = 0;
        int reward = 0;

        if (mPayment != null) {
            amount = mPayment.getAmount();
            voucher = mPayment.getPromoAmountUse();
            reward = mPayment.getPromoAmountGet();
        }

        lblTo.setText(Common.Amount.toString(amount - voucher));
        lblRe.setText(Common.Amount.toString(reward));

        // Every listener is cleared first and each branch re-attaches only the ones its stage
        // needs, so controls in a hidden layout cannot fire.
        btnConfirm.setOnClickListener(null);
        btnCancel.setOnClickListener(null);
        viewSt.setOnClickListener(null);
        txfIn.setOnClickListener(null);

        // The amount and invoice rows are shown in every stage.
        EpayWidgets.animateVisibility(viewAm, View.VISIBLE, 68, 300);
        EpayWidgets.animateVisibility(viewIn, View.VISIBLE, 68, 300);

        switch (mStage) {
            // Editing stages before the voucher step: inputs are enabled, the invoice field opens
            // the reason picker, and the voucher, total and reward rows are hidden.
            case CALCULATOR:
            case IDENTIFIED:
                _enableInputs(true);

                txfIn.setOnClickListener(this);

                EpayWidgets.animateVisibility(viewVo, View.GONE, 68, 300);
                EpayWidgets.animateVisibility(viewTo, View.GONE, 68, 300);
                EpayWidgets.animateVisibility(viewRe, View.GONE, 68, 300);

                btnConfirm.setText(R.string.action_continue_01);
                btnCancel.setText(R.string.action_cancel_01);

                btnConfirm.setOnClickListener(this);
                btnCancel.setOnClickListener(this);

                EpayWidgets.animateVisibility(mLayoutConfirm,
                        View.VISIBLE, 66, 300);

                mLayoutPayment.setVisibility(View.GONE);
                break;

            // Same as the editing stages, except the voucher field is shown so the merchant can
            // change the partial promo amount before init.
            case VOUCHER:
                _enableInputs(true);

                txfIn.setOnClickListener(this);

                EpayWidgets.animateVisibility(viewVo, View.VISIBLE, 68, 300);
                EpayWidgets.animateVisibility(viewTo, View.GONE, 68, 300);
                EpayWidgets.animateVisibility(viewRe, View.GONE, 68, 300);

                btnConfirm.setText(R.string.action_continue_01);
                btnCancel.setText(R.string.action_cancel_01);

                btnConfirm.setOnClickListener(this);
                btnCancel.setOnClickListener(this);

                EpayWidgets.animateVisibility(mLayoutConfirm,
                        View.VISIBLE, 66, 300);

                mLayoutPayment.setVisibility(View.GONE);
                break;

            // Waiting stages: inputs are locked, the confirm layout is replaced by the payment
            // layout, and the status panel becomes clickable.
            case IDENTIFY_WAIT:
            case STATUS:
                _enableInputs(false);

                ImageView imgQR = mLayoutPayment.findViewById(R.id.img_merc_term_qr);
                // The shown QR path draws the payment's QR bitmap at the image view's layout
                // height. This needs mPayment, which _formCalcAction_Pay_ShowQR_Process sets
                // before it switches to this stage.
                if (mStage == Stage.IDENTIFY_WAIT) {
                    EpayWidgets.animateVisibility(viewVo, View.GONE, View.INVISIBLE, 300);
                    EpayWidgets.animateVisibility(viewTo, View.GONE, View.INVISIBLE, 300);
                    EpayWidgets.animateVisibility(viewRe, View.GONE, View.INVISIBLE, 300);

                    ViewGroup.LayoutParams lp = imgQR.getLayoutParams();
                    imgQR.setImageBitmap(mPayment.getCodeQR(lp.height));
                    imgQR.setVisibility(View.VISIBLE);
                } else {
                    // In STATUS the voucher and reward rows appear only for non-zero amounts,
                    // while the total is always shown.
                    if (voucher > 0) {
                        EpayWidgets.animateVisibility(viewVo, View.VISIBLE, 68, 300);
                    } else {
                        EpayWidgets.animateVisibility(viewVo, View.GONE, 68, 300);
                    }

                    EpayWidgets.animateVisibility(viewTo, View.VISIBLE, 68, 300);

                    if (reward > 0) {
                        EpayWidgets.animateVisibility(viewRe, View.VISIBLE, 68, 300);
                    } else {
                        EpayWidgets.animateVisibility(viewRe, View.GONE, 68, 300);
                    }

                    imgQR.setVisibility(View.GONE);
                }

                // The status panel's taps are handled by the refresh branch of _onInput.
                EpayFragments.fillStatusInfo(viewSt, mPayment);
                viewSt.setOnClickListener(this);
                viewSt.setVisibility(View.VISIBLE);

                mLayoutConfirm.setVisibility(View.GONE);
                mLayoutPayment.setVisibility(View.VISIBLE);
                break;

            // Final check before payment: inputs are locked, the summary rows are shown, and the
            // buttons become Pay and Back.
            case CONFIRM:
                _enableInputs(false);

                if (voucher > 0) {
                    EpayWidgets.animateVisibility(viewVo, View.VISIBLE, 68, 300);
                } else {
                    EpayWidgets.animateVisibility(viewVo, View.GONE, 68, 300);
                }

                EpayWidgets.animateVisibility(viewTo, View.VISIBLE, 68, 300);

                if (reward > 0) {
                    EpayWidgets.animateVisibility(viewRe, View.VISIBLE, 68, 300);
                } else {
                    EpayWidgets.animateVisibility(viewRe, View.GONE, 68, 300);
                }

                btnConfirm.setText(R.string.action_pay);
                btnCancel.setText(R.string.action_back_01);

                btnConfirm.setOnClickListener(this);
                btnCancel.setOnClickListener(this);

                EpayWidgets.animateVisibility(mLayoutConfirm,
                        View.VISIBLE, 66, 300);

                mLayoutPayment.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Focusability is switched along with the enabled flag, so a locked field cannot hold the
     * keyboard focus.
     */
    private void _enableInputs(boolean value) {
        EditText txfAm = mLayoutInput.findViewById(R.id.txf_merc_term_amount);
        EditText txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);
        EditText txfVo = mLayoutInput.findViewById(R.id.txf_merc_term_voucher);

        txfAm.setEnabled(value);
        txfAm.setFocusable(value);
        txfAm.setFocusableInTouchMode(value);

        txfVo.setEnabled(value);
        txfVo.setFocusable(value);
        txfVo.setFocusableInTouchMode(value);

        txfIn.setEnabled(value);
        txfIn.setFocusable(value);
        txfIn.setFocusableInTouchMode(value);
    }

    // --------------------------------------------------------------------------------------

    private void _refreshSetFields2Payment() {
        // Writes the payment's amount, invoice and promo use into the fields; does nothing without
        // a payment.
        if (mPayment == null) {
            return;
        }

        EditText txfAm = mLayoutInput.findViewById(R.id.txf_merc_term_amount);
        EditText txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);
        EditText txfVo = mLayoutInput.findViewById(R.id.txf_merc_term_voucher);

        int amountPay_fix = mPayment.getAmount();
        String invoice = mPayment.getInvoice();

        int amountUse_fix = mPayment.getPromoAmountUse();

        txfAm.setText(Common.Amount.toString(amountPay_fix));
        txfIn.setText(invoice);

        // A zero promo use leaves the voucher field empty rather than showing a zero amount.
        if (amountUse_fix > 0) {
            txfVo.setText(Common.Amount.toString(amountUse_fix));
        } else {
            txfVo.setText(null);
        }
    }

    /**
     * Reads the fields into _AmountPay and _Invoice and, when a payment exists, into it as well,
     * so the next request sends what is on screen.
     */
    private void _refreshSetPayment2Fields() {
        EditText txfAm = mLayoutInput.findViewById(R.id.txf_merc_term_amount);
        EditText txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);

        _AmountPay = Common.Amount.toValue(txfAm.getText().toString());
        _Invoice = txfIn.getText().toString();

        if (mPayment != null) {
            mPayment.setAmount(_AmountPay);
            mPayment.setInvoice(_Invoice);

            EditText txfVo = mLayoutInput.findViewById(R.id.txf_merc_term_voucher);
            int amountUse = Common.Amount.toValue(txfVo.getText().toString());

            // The typed voucher value goes through setPromoAmountUse_Checked; when that returns
            // true, the field is rewritten with the payment's current promo use.
            if (mPayment.setPromoAmountUse_Checked(amountUse)) {
                txfVo.setText(Common.Amount.toString(mPayment.getPromoAmountUse()));
            }
        }
    }

    /**
     * Restores the default field contents and then reads them back, so _AmountPay, _Invoice and
     * any payment match the cleared screen.
     */
    private void _nullifyAmounts() {
        EditText txfAm = mLayoutInput.findViewById(R.id.txf_merc_term_amount);
        EditText txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);
        EditText txfVo = mLayoutInput.findViewById(R.id.txf_merc_term_voucher);

        txfAm.setText(null);
        txfIn.setText(R.string.label_payment_01);
        txfVo.setText(null);

        _refreshSetPayment2Fields();
    }

    /**
     * Lets the merchant fill the invoice field from the user's predefined reasons; no dialog
     * appears when the list is null or empty.
     */
    private void _pickUserReason() {
        final List<String> reasons = EpayData.User.INFO.getReasons();

        if (reasons == null || reasons.isEmpty()) {
            return;
        }

        Activity activity = getActivity();
        EpayFragments.showSimpleChoiceDialog(activity, reasons.toArray(new String[0]), new SimpleTask.Chooser() {
            @Override
            public void onChoice(int index) {
                // Safe.get returns null for an index that has no reason, and such a choice changes
                // nothing.
                final String reason = Safe.get(reasons, index);

                if (reason == null) {
                    return;
                }

                TextView txfIn = mLayoutInput.findViewById(R.id.txf_merc_term_invoice);
                txfIn.setText(reason);

                EpayWidgets.hideSoftKeyboard(txfIn);
            }
        });
    }

    // ------------------------------------------------------------------------------------------

    private void _formCalcAction_Pay() {
        // Entry point from CALCULATOR: rejects a non-positive amount, then asks how to identify
        // the customer.
        Activity activity = getActivity();

        if (_AmountPay <= 0) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_amount_01);
            return;
        }

        // Icon and label pairs; option index 0 scans the customer's code and index 1 shows a code
        // to the customer.
        Object[] qrList = new Object[] {
            R.mipmap.ic_qr_scan, R.string.action_pay5_scan_qr_01,
            R.mipmap.ic_10digits, R.string.action_pay5_show_qr_01
        };

        EpayFragments.showComplexChoiceDialog(activity, qrList, new SimpleTask.Chooser() {
            @Override
            public void onChoice(int optId) {
                EpayLog.debug(EpayLog.Head.TEST, "QR OPT: %s", optId);
                switch (optId) {
                    case 0:
                        _formCalcAction_Pay_ScanQR();
                        break;

                    case 1:
                        _formCalcAction_Pay_ShowQR();
                        break;
                }
            }
        });
    }

    /**
     * Asks the activity to open the scanner; the scanned text returns through
     * onEpayActivityRequest.
     */
    private void _formCalcAction_Pay_ScanQR() {
        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", "epayActivity.qrScan",
            "epayActivity.requestData", (byte)1,
            "epayActivity.requestData2", (byte)1
        ));
    }

    /**
     * Identify request for a customer id code, reached from a scan or from the background
     * listener. An empty code or a missing permission stops it with an error dialog.
     */
    private void _formCalcAction_Pay_ScanQR_Result(String idcode) {
        Activity activity = getActivity();

        if (!Common.asBool(idcode)) {
            EpayFragments.showErrorDialog(activity, R.string.error_pay5_loyal_invalid_id_01);
            return;
        }

        UserInfo.Permission p = EpayData.User.INFO.getPermission("pay5_term_identify");

        if ((p == null) || (! p.isAllowed())) {
            EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
            return;
        }

        Safe.Hash data = new Safe.Hash(
                KEY_SEND_IDCODE, idcode,
                KEY_SEND_AMOUNT, _AmountPay,
                KEY_SEND_INVOICE, _Invoice
        );

        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        // EpayCom callbacks switch to the UI thread before they touch views or fields.
        EpayCom.send(p.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> req) {
                final Safe.Hash result = req.getResponse();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _formCalcAction_Pay_ScanQR_Process(result);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each failure point reports its own short code inside the common
                        // communication error text.
                        EpayFragments.showErrorDialog(getActivity(), getString(
                            R.string.error_comm_02, "Q1C01"
                        ));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _visibilityRefresh();
                        // The points dialog opens only after the loading flag is cleared and the
                        // layout is redrawn, so the dialog's choices are not blocked by
                        // mIsDataLoading. The flag is set only by a successful identify response.
                        if (mCheckPointsPending) {
                            mCheckPointsPending = false;
                            _formCalcAction_Pay_CheckPoints();
                        }
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * The response must carry an "id" hash with a non-empty CODE, otherwise an error is shown and
     * the stage is unchanged.
     */
    private void _formCalcAction_Pay_ScanQR_Process(Safe.Hash res) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
            return;
        }

        Activity activity = getActivity();
        Safe.Hash dpo = res.R("id", Safe.Hash.class);

        if (dpo == null) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "Q1R01"
            ));
            return;
        }

        String idcode = dpo.R(KEY_RECV_CODE, String.class);
        if (! Common.asBool(idcode)) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "Q1R02"
            ));
            return;
        }

        // Promo instrument and amount are optional and default to null and 0.
        String promoPi = dpo.R(KEY_RECV_PROMO_PAYINS, String.class, null);
        Integer promoAm = dpo.P(KEY_RECV_PROMO_AMOUNT, Integer.class, 0);

        // An existing payment is reused, so one opened through the shown QR path keeps its ID and
        // REF when the customer is identified later.
        if (mPayment == null) {
            mPayment = new TermPay5(new Safe.Hash(
                    "IDCODE", idcode
            ));
        } else {
            mPayment.setIdCode(idcode);
        }

        mPayment.setAmount(_AmountPay);
        mPayment.setInvoice(_Invoice);
        mPayment.setPromoPayIns(promoPi);
        mPayment.setPromoAmount(promoAm);

        // State 1 follows a successful identification; the background handler and the status panel
        // act on this value.
        mPayment.setState((byte) 1);
        mPayment.setStateText(null);
        mPayment.setOnTerminal(true);

        _idcExpire = dpo.P(KEY_RECV_EXPIRE, Long.class, 0L);

        mStage = Stage.IDENTIFIED;

        // Makes onFinish open the points choice.
        mCheckPointsPending = true;
    }

    /**
     * Opens a payment on the server so a QR code can be shown to the customer; the amount and
     * permission checks mirror the scan path.
     */
    private void _formCalcAction_Pay_ShowQR() {
        Activity activity = getActivity();

        if (_AmountPay <= 0) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_amount_01);
            return;
        }

        UserInfo.Permission p = EpayData.User.INFO.getPermission("pay5_term_open");

        if ((p == null) || (! p.isAllowed())) {
            EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
            return;
        }

        Safe.Hash data = new Safe.Hash(
                KEY_SEND_AMOUNT, _AmountPay,
                KEY_SEND_INVOICE, _Invoice
        );

        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        EpayCom.send(p.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> req) {
                final Safe.Hash result = req.getResponse();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _formCalcAction_Pay_ShowQR_Process(result);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(
                            R.string.error_comm_02, "03"
                        ));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        // The response set state 2, so _checkPaid immediately asks the activity to
                        // check this payment.
                        _checkPaid();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Both ID and REF are required; the new payment replaces any earlier one and is cached under
     * its ID before the QR code is drawn.
     */
    private void _formCalcAction_Pay_ShowQR_Process(Safe.Hash res) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
            return;
        }

        Activity activity = getActivity();
        Safe.Hash dpo = res.R("payment", Safe.Hash.class);

        if (dpo == null) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "04"
            ));
            return;
        }

        String id = dpo.R(KEY_RECV_ID, String.class, null);
        String ref = dpo.R("REF", String.class, null);

        if ((! Common.asBool(id)) || (! Common.asBool(ref))) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "05"
            ));
            return;
        }

        mPayment = new TermPay5(new Safe.Hash(
                "ID", id,
                "REF", ref
        ));

        mPayment.setAmount(_AmountPay);
        mPayment.setInvoice(_Invoice);

        mPayment.setState((byte) 2);
        mPayment.setStateText(null);
        mPayment.setOnTerminal(true);

        EpayData.User.CACHE.PAY5_TERM_PAYS.add(mPayment.getId(), mPayment, true);

        mStage = Stage.IDENTIFY_WAIT;
    }

    /**
     * Closes the shown QR payment on the server by its REF; without a payment it shows the invalid
     * amount error and sends nothing.
     */
    private void _formCalcAction_Pay_ShowQR_Cancel() {
        Activity activity = getActivity();

        if (mPayment == null) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_amount_01);
            return;
        }

        UserInfo.Permission p = EpayData.User.INFO.getPermission("pay5_term_close");

        if ((p == null) || (! p.isAllowed())) {
            EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
            return;
        }

        Safe.Hash data = new Safe.Hash(
                KEY_SEND_REF, mPayment.getRef()
        );

        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        EpayCom.send(p.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> req) {
                final Safe.Hash result = req.getResponse();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _formCalcAction_Pay_ShowQR_Cancel_Res(result);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(
                            R.string.error_comm_02, "03"
                        ));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _checkPaid();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Returns to CALCULATOR and tells the activity to stop checking this payment. mPayment is kept
     * at state 1, so _checkPaid no longer sends requests for it.
     */
    private void _formCalcAction_Pay_ShowQR_Cancel_Res(Safe.Hash res) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
            return;
        }

        mPayment.setState((byte) 1);
        mPayment.setStateText(null);

        mStage = Stage.CALCULATOR;

        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", TYPE_REQUEST_IGNORE_PAID,
            "epayActivity.requestData", mPayment
        ));
    }

    /**
     * Needs mPayment. When the promo balance covers the whole amount, e.g. balance 1200 for amount
     * 1000, the merchant chooses between paying by points and another instrument; otherwise, e.g.
     * balance 300, the partial dialog follows.
     */
    private void _formCalcAction_Pay_CheckPoints() {
        final Activity activity = getActivity();
        final int amount = mPayment.getAmount();
        final int balance = mPayment.getPromoBalance();

        if (balance >= amount) {
            // These instruments exist only to fill the choice list; their IDs and types are not
            // sent anywhere.
            PaymentInstrument piVoucher = new PaymentInstrument(new Safe.Hash(
                "ID", "1",
                "BALANCE", balance,
                "NAME", activity.getString(R.string.action_pay5_pay_voucher_01),
                "TYPE", (byte) 7
            ));

            PaymentInstrument piMoney = new PaymentInstrument(new Safe.Hash(
                "ID", "2",
                "NAME", activity.getString(R.string.action_pay5_pay_other_01),
                "TYPE", (byte) -1
            ));

            List<PaymentInstrument> listPi = new ArrayList<>();
            listPi.add(piVoucher);
            listPi.add(piMoney);

            EpayFragments.showComplexChoiceDialog(
                activity, listPi, R.layout.item_payins_preview,
                new EpayWidgets.Inflater<PaymentInstrument>() {
                    @Override
                    public void inflate(View view, PaymentInstrument item, int position, boolean isChosen) {
                        EpayFragments.fillPayInsInfo(view, item, false, isChosen, true);
                    }
                }, new SimpleTask.Chooser() {
                    @Override
                    public void onChoice(int optId) {
                        EpayLog.debug(EpayLog.Head.TEST, "POINTS OPT: %s", optId);
                        switch (optId) {
                            case 0:
                                // Paying fully by points puts the amount into promo use and goes
                                // straight to the final request, skipping init and CONFIRM.
                                mPayment.setPromoAmountUse_Checked(mPayment.getAmount());

                                _refreshSetFields2Payment();
                                _visibilityRefresh();

                                _formCalcAction_Pay_Final();
                                break;

                            case 1:
                                mPayment.setPromoAmountUse(0);
                                _formCalcAction_Pay_Money_Dialog(true);
                                break;
                        }
                    }
                });
        } else {
            mPayment.setPromoAmountUse(0);
            _formCalcAction_Pay_Money_Dialog(false);
        }
    }

    /**
     * With a positive balance, offers a partial payment by points or a full payment by money.
     * isAdvanced picks the icon dialog, used when the points dialog was already shown, or an
     * instrument list; both use the same listener.
     */
    private void _formCalcAction_Pay_Money_Dialog(boolean isAdvanced) {
        final Activity activity = getActivity();
        final int balance = mPayment.getPromoBalance();

        if (balance > 0) {
            final SimpleTask.Chooser listener = new SimpleTask.Chooser() {
                @Override
                public void onChoice(int optId) {
                    EpayLog.debug(EpayLog.Head.TEST, "PARTIAL OPT: %s", optId);
                    switch (optId) {
                        case 0:
                            // Partial: promo use is set to the balance through the checked setter,
                            // and VOUCHER lets the merchant adjust it before continuing to init.
                            mStage = Stage.VOUCHER;

                            mPayment.setPromoAmountUse_Checked(balance);

                            _refreshSetFields2Payment();
                            _visibilityRefresh();
                            break;

                        // Full money payment: no promo use, straight to init.
                        case 1:
                            mPayment.setPromoAmountUse(0);
                            _formCalcAction_Pay_Init();
                            break;
                    }
                }
            };

            if (isAdvanced) {
                Object[] moneys = new Object[] {
                    R.mipmap.ic_sent, R.string.action_pay5_pay_partial_01,
                    R.mipmap.ic_payins, R.string.action_pay5_pay_full_01
                };

                EpayFragments.showComplexChoiceDialog(activity, moneys, listener);
                return;
            }

            PaymentInstrument pi1 = new PaymentInstrument(new Safe.Hash(
                "ID", "1",
                "BALANCE", balance,
                "NAME", activity.getString(R.string.action_pay5_pay_partial_01),
                "TYPE", (byte) 7
            ));

            PaymentInstrument pi2 = new PaymentInstrument(new Safe.Hash(
                "ID", "2",
                "NAME", activity.getString(R.string.action_pay5_pay_full_01),
                "TYPE", (byte) -1
            ));

            List<PaymentInstrument> listPi = new ArrayList<>();
            listPi.add(pi1);
            listPi.add(pi2);

            EpayFragments.showComplexChoiceDialog(
                activity, listPi, R.layout.item_payins_preview,
                new EpayWidgets.Inflater<PaymentInstrument>() {
                    @Override
                    public void inflate(View view, PaymentInstrument item, int position, boolean isChosen) {
                        EpayFragments.fillPayInsInfo(view, item, false, isChosen, true);
                    }
                }, listener);
        } else {
            // No balance to use, so init runs at once with zero promo use.
            mPayment.setPromoAmountUse(0);
            _formCalcAction_Pay_Init();
        }
    }

    /**
     * Asks the server to price the payment with the chosen promo use; the response sets the
     * amounts shown in CONFIRM.
     */
    private void _formCalcAction_Pay_Init() {
        Activity activity = getActivity();
        UserInfo.Permission p = EpayData.User.INFO.getPermission("pay5_term_init");

        if ((p == null) || (! p.isAllowed())) {
            EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
            return;
        }

        Safe.Hash data = new Safe.Hash(
                KEY_SEND_IDCODE, mPayment.getIdCode(),
                KEY_SEND_AMOUNT, mPayment.getAmount(),
                KEY_SEND_AMOUNT_USE, mPayment.getPromoAmountUse(),
                KEY_SEND_INVOICE, mPayment.getInvoice()
        );

        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        EpayCom.send(p.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> req) {
                final Safe.Hash result = req.getResponse();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _formCalcAction_Pay_Init_Process(result);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(
                            R.string.error_comm_02, "03"
                        ));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _checkPaid();
                        // The fields are refreshed from the payment, so any promo use changed by
                        // the server is what the merchant sees.
                        _refreshSetFields2Payment();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * The echoed AMOUNT must equal the payment's amount, otherwise an error is shown and the stage
     * stays put. E.g. sending 1000 with use 300 and getting back 1000, 300 and AMOUNT_GET 20 shows
     * a total of 700 and a reward of 20.
     */
    private void _formCalcAction_Pay_Init_Process(Safe.Hash res) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
            return;
        }

        Activity activity = getActivity();
        Safe.Hash dpo = res.R("payment", Safe.Hash.class);

        if (dpo == null) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "04"
            ));
            return;
        }

        int am = dpo.P(KEY_RECV_AMOUNT, Integer.class, 0);
        int au = dpo.P(KEY_RECV_AMOUNT_USE, Integer.class, 0);
        int ag = dpo.P(KEY_RECV_AMOUNT_GET, Integer.class, 0);

        if (mPayment.getAmount() != am) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "05"
            ));
            return;
        }

        mPayment.setPromoAmountUse(au);
        mPayment.setPromoAmountGet(ag);

        mStage = Stage.CONFIRM;
    }

    /**
     * Performs the payment with the same fields as init; reached from CONFIRM or directly from a
     * full points choice.
     */
    private void _formCalcAction_Pay_Final() {
        Activity activity = getActivity();
        UserInfo.Permission p = EpayData.User.INFO.getPermission("pay5_term_pay");

        if ((p == null) || (! p.isAllowed())) {
            EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
            return;
        }

        Safe.Hash data = new Safe.Hash(
                KEY_SEND_IDCODE, mPayment.getIdCode(),
                KEY_SEND_AMOUNT, mPayment.getAmount(),
                KEY_SEND_AMOUNT_USE, mPayment.getPromoAmountUse(),
                KEY_SEND_INVOICE, mPayment.getInvoice()
        );

        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        EpayCom.send(p.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> req) {
                final Safe.Hash result = req.getResponse();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _formCalcAction_Pay_Status(result);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(
                            R.string.error_comm_02, "03"
                        ));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> req) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _checkPaid();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * The response must carry a payment ID; the payment takes it, moves to state 2 and is cached,
     * and the stage becomes STATUS.
     */
    private void _formCalcAction_Pay_Status(Safe.Hash res) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), res)) {
            return;
        }

        Activity activity = getActivity();
        Safe.Hash dpo = res.R("payment", Safe.Hash.class);

        if (dpo == null) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "04"
            ));
            return;
        }

        String id = dpo.R("ID", String.class, null);
        if (! Common.asBool(id)) {
            EpayFragments.showErrorDialog(activity, getString(
                R.string.error_comm_02, "04"
            ));
            return;
        }

        mPayment.setId(id);

        // State 2 makes the _checkPaid call in onFinish ask the activity to check the new payment.
        mPayment.setState((byte) 2);
        mPayment.setStateText(null);

        EpayData.User.CACHE.PAY5_TERM_PAYS.add(mPayment.getId(), mPayment, true);

        mStage = Stage.STATUS;
    }

    // --------------------------------------------------------------------------------------

    private void _checkPaid() {
        // Only states 0 and 2 trigger a check: state 0 is first moved to 2, then the activity is
        // asked to check the payment. Other states send nothing.
        if (mPayment != null) {
            byte state = mPayment.getState();

            if ((state == 0) ||
                (state == 2)) {
                mPayment.setState((byte) 2);
                mPayment.setStateText(null);

                sendEpayFragmentRequest(new Safe.Hash(
                    "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                    "epayActivity.requestData", mPayment
                ));
            }
        }
    }

    /**
     * Used by the status panel; acts only on a payment in state 0.
     */
    private void _refreshPaid() {
        if ((mPayment == null) ||
            (mPayment.getState() != 0)) {
            return;
        }

        _checkPaid();
        _visibilityRefresh();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        _onInput(v, v.getId());
    }

    /**
     * Single dispatcher for every click this fragment handles; ignored while a request is running,
     * and it always ends with a redraw.
     */
    private void _onInput(View source, int id) {
        if (mIsDataLoading) {
            return;
        }

        if (id == R.id.btn_merc_term_confirm_pay) { // continue
            EpayWidgets.hideSoftKeyboard(mLayoutInput);
            // The fields are read into the payment first, so each request uses the values on
            // screen.
            _refreshSetPayment2Fields();

            if (mStage == Stage.CONFIRM) {
                _formCalcAction_Pay_Final();
            } else
            if (mStage == Stage.VOUCHER) {
                _formCalcAction_Pay_Init();
            } else
            if (mStage == Stage.IDENTIFIED) {
                _formCalcAction_Pay_CheckPoints();
            } else {
                // CALCULATOR and any other stage not listed above start the identify choice.
                _formCalcAction_Pay();
            }
        } else
        if (id == R.id.btn_merc_term_confirm_cancel) { // change data
            EpayWidgets.hideSoftKeyboard(mLayoutInput);

            // Back from CONFIRM goes to VOUCHER when points are in use, else to IDENTIFIED; from
            // VOUCHER the promo use is cleared; from any other stage the fields are reset and the
            // stage returns to CALCULATOR while mPayment is kept.
            if (mStage == Stage.CONFIRM) {
                if (mPayment.getPromoAmountUse() > 0) {
                    mStage = Stage.VOUCHER;
                } else {
                    mStage = Stage.IDENTIFIED;
                }
            } else
            if (mStage == Stage.VOUCHER) {
                mPayment.setPromoAmountUse(0);
                mStage = Stage.IDENTIFIED;
            } else {
                _nullifyAmounts();
                mStage = Stage.CALCULATOR;
            }

            // Puts the payment's values back into the fields after the stage change; does nothing
            // without a payment.
            _refreshSetFields2Payment();
        } else
        if (id == R.id.txf_merc_term_invoice) { // user reason
            _pickUserReason();
        } else
        if (id == R.id.layout_merc_term_status) { // refresh
            if (mPayment != null) {
                byte state = mPayment.getState();

                // Status panel taps depend on the state: 0 rechecks, 1 or 2 in IDENTIFY_WAIT
                // offers to close the shown QR code, and 3 or 4 drops the payment and resets the
                // form.
                switch (state) {
                    case 0:
                        _refreshPaid();
                        break;

                    case 1:
                    case 2:
                        if (mStage == Stage.IDENTIFY_WAIT) {
                            EpayFragments.showQuestionDialog(getEpayActivity(), R.string.message_pay5_cancel_01, new SimpleTask.Adapter() {
                                @Override
                                public void onSuccess(Object... args) {
                                    _formCalcAction_Pay_ShowQR_Cancel();
                                }
                            });
                        }
                        break;

                    case 3:
                    case 4:
                        mPayment = null;
                        _nullifyAmounts();
                        mStage = Stage.CALCULATOR;
                        break;
                }
            }
        }

        _visibilityRefresh();
    }

    // --------------------------------------------------------------------------------------

    @Override
    public void onEpayBackgroundEnd(Object... args) {
        // Only results whose payment ID matches mPayment are handled; a null argument or a missing
        // current payment ends it.
        final TermPay5 payment = Safe.parse(args[0], TermPay5.class);

        if ((payment == null) || (mPayment == null) ||
            Common.Validation.isDifferent(payment.getId(), mPayment.getId())) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acts only while a QR code is shown, and reads the state from mPayment itself.
                // States 3 and 4 move to STATUS, while state 1 starts the identify request with
                // the payment's id code.
                if (mStage == Stage.IDENTIFY_WAIT) {
                    byte state = mPayment.getState();

                    switch (state) {
                        case 3:
                        case 4:
                            mStage = Stage.STATUS;
                            _refreshSetFields2Payment();
                            break;

                        case 1:
                            _formCalcAction_Pay_ScanQR_Result(mPayment.getIdCode());
                            break;
                    }
                }

                // The redraw runs for any matching result, even outside IDENTIFY_WAIT.
                _visibilityRefresh();
            }
        });
    }

    // --------------------------------------------------------------------------------------
}
