/*
 * Shows the user's pending and processing bills in a paged list, lets the user select pending
 * bills, and pays them with one payment instrument. _listLoadMore fetches pages into the shared
 * EpayData.User.CACHE. _listVisibilityRefresh filters that cache by mDisplayType into mListData,
 * which backs the list view and feeds _calcPreviewPayments. Paying runs in stages driven by the
 * Pay button: _paymentInit asks the activity to pick an instrument, _paymentInit_PayIns builds
 * mPayment, _paymentCheck fills in the tax, and _paymentConfirm collects a CVC and PIN before the
 * pay request is sent. The fragment and its activity exchange requests keyed by
 * epayActivity.requestType in both directions.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.PendingBill;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class PendingBillsListFragment extends EpayFragment implements View.OnClickListener, View.OnLongClickListener, EpayBackground.Listener {

    /**
     * Values of epayActivity.requestType sent to the activity. The menu and select/deselect types
     * are also accepted back in onEpayActivityRequest, which routes them to _onInput.
     */
    public static final String TYPE_REQUEST_VIEW = "pendingBillsFragment.viewBill";
    public static final String TYPE_REQUEST_MENU_PENDING = "pendingBillsFragment.menuPending";
    public static final String TYPE_REQUEST_MENU_PROCESSING = "pendingBillsFragment.menuProcessing";
    public static final String TYPE_REQUEST_SELECT_ALL = "pendingBillsFragment.selectAll";
    public static final String TYPE_REQUEST_DESELECT_ALL = "pendingBillsFragment.deselectAll";
    public static final String TYPE_REQUEST_PAY_OTHER = "pendingBillsFragment.payOther";
    public static final String TYPE_REQUEST_CHECK_PAID = "pendingBillsFragment.checkPaid";

    /**
     * Values of mDisplayType, used by _listVisibilityRefresh and _isMarkable to choose which bill
     * states are listed and selectable.
     */
    public static final byte DISPLAY_PENDING = 0;
    public static final byte DISPLAY_PROCESSING = 1;
    /**
     * Page size of each list request, and the row count a partial reload falls back to when
     * nothing has been loaded yet.
     */
    private static final int DEFAULT_LIMIT = 20;

    /**
     * Keys of mPaymentData and of the per-instrument hashes stored under _key_PINS, written by
     * _calcPreviewPayments and read by _paymentInit and _paymentInit_PayIns.
     */
    private static final String _key_BILLS = "bills";
    private static final String _key_PINS = "pins";
    private static final String _key_PRIO = "prio";
    private static final String _key_TAX = "tax";
    private static final String _key_TAX_RCPT = "tax_rcpt";
    private static final String _key_TOTAL = "total";

    /**
     * Lets the redirect question in _listVisibilityRefresh appear once; it is set in onCreate and
     * after a successful payment, and cleared when the dialog is shown.
     */
    private boolean _showRedirectDialog;
    /**
     * Created lazily in onEpayBackgroundEnd; true while a delayed list refresh is queued.
     */
    private AtomicBoolean _isRefreshCalled;

    /**
     * Bills currently shown, rebuilt from the bill cache on each _listVisibilityRefresh; this list
     * object is the one handed to dynamicListViewLoad in onCreateView.
     */
    private List<PendingBill> mListData;
    /**
     * True while a list, check or pay request is out; _onInput and _listVisibilityRefresh return
     * early meanwhile.
     */
    private boolean mListIsLoading;
    private boolean mListNoMoreData;
    /**
     * Set when a bill is opened from the pending view, so the next resume reloads the loaded range
     * while keeping the selection.
     */
    private boolean mListReloadPartial;
    /**
     * Offset and size of the next page request; _listLoadMore advances them and
     * _listReload_partial widens the limit for one request.
     */
    private int mListOffset;
    private int mListLimit;
    private byte mDisplayType;

    private View mLayoutLoading;
    private View mLayoutNoData;
    private View mLayoutActions;
    private EpayListView mList;

    /**
     * Instrument and bills being paid, or null before an instrument is picked. Its s2_tax stays
     * null until a tax check has succeeded, which is how the Pay button picks the next stage.
     */
    private Payment    mPayment;
    /**
     * Summary of the current selection built by _calcPreviewPayments: total, payable bill array
     * and per-instrument counts and taxes; null outside the pending view or when the list is
     * empty.
     */
    private Safe.Hash  mPaymentData;
    
    /**
     * The s1 fields are set when the instrument is chosen in _paymentInit_PayIns, the s2 fields by
     * _paymentCheck or _paymentCheck_Success; s2_cvc holds a value only between the CVC dialog and
     * the PIN result.
     */
    private static final class Payment {
        private PaymentInstrument s1_payIns;
        private int               s1_amount;
        private Safe.Array        s1_bills;
        private Integer           s2_tax;
        private String            s2_cvc;
        private boolean           s2_requiresCvc;
    }

    // lifecycle

    @Override public void onCreate(Bundle savedInstanceState) {
        // Starts in the pending view. The selection caches are cleared and the first page is
        // loaded in the task handed to runAfterEpayVerify, not directly here.
        super.onCreate(savedInstanceState);

        mListData = new ArrayList<>();
        mDisplayType = DISPLAY_PENDING;
        _showRedirectDialog = true;

        runAfterEpayVerify(new Runnable() {
            @Override public void run() {
                EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.clear();
                EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.clear();
                EpayData.User.CACHE.SELECTED_PENDING_BILLS.clear();
                _listReload();
            }
        });
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The panels and the list all start hidden, and the loading animation or the first
        // _listVisibilityRefresh reveals the right one. The preview is filled with nulls so it
        // starts empty.
        View      vFragment = inflater.inflate(R.layout.fragment_pending_payment_list, container, false);
        ViewGroup vPreview;

        mLayoutLoading = vFragment.findViewById(R.id.layout_pending_payments_loading);
        mLayoutNoData  = vFragment.findViewById(R.id.layout_pending_payments_no_data);
        mLayoutActions = vFragment.findViewById(R.id.layout_pending_payments_actions);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData .setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        vPreview = mLayoutActions.findViewById(R.id.layout_pending_payments_preview);
        EpayFragments.fillPaymentPreview_Simple(vPreview, null, null, null, null);

        mList          = vFragment.findViewById(R.id.list_pending_payments);
        mList.setVisibility(View.INVISIBLE);
        // Pull to refresh does a full reload that drops the selection. Reaching the last row asks
        // for the next page, which _listLoadMore ignores while loading or after the end.
        mList.setEpayListListener(new EpayListView.Listener() {
            @Override public void onRefresh() {
                _listReload();
            }

            @Override public void onLastVisible() {
                _listLoadMore();
            }
        });
        // Rows are bound from mListData to item_payment_preview through _refreshListItem.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_payment_preview, new EpayWidgets.Inflater<PendingBill>() {
            @Override public void inflate(View view, PendingBill item, int position, boolean newView) {
                _refreshListItem(view, item, newView);
            }
        });

        return vFragment;
    }

    @Override public void onEpayResume() {
        super.onEpayResume();

        // Returning from a bill's details reloads what was loaded so far and keeps the selection.
        // Otherwise the paid checks are issued and the cache is refiltered without a request.
        if (mListReloadPartial) {
            mListReloadPartial = false;
            _listReload_partial();
        } else {
            _issuePaidChecks();
            _listVisibilityRefresh();
        }
        // Background completions refresh the list only while the fragment is resumed, since
        // onEpayPause removes the listener.
        EpayBackgrounds.PENDING_CHECK.addListener(this);
        EpayNotifications.cancel(getActivity(), 100);
    }

    @Override public void onEpayPause() {
        super.onEpayPause();

        EpayBackgrounds.PENDING_CHECK.removeListener(this);
    }

    @Override public boolean onEpayActivityRequest(Safe.Hash request) {
        // Returns true when this class or the base class handled the request, and false for a
        // missing or unknown type.
        if (super.onEpayActivityRequest(request)) {
            return true;
        }

        String requestType = request.R("epayActivity.requestType", String.class);
        if (requestType == null) {
            return false;
        }

        switch (requestType) {
            case TYPE_REQUEST_MENU_PENDING: {
                _onInput(null, R.id.action_pending_list);
                break;
            }
            case TYPE_REQUEST_MENU_PROCESSING: {
                _onInput(null, R.id.action_processing_list);
                break;
            }
            case TYPE_REQUEST_SELECT_ALL: {
                _onInput(null, R.id.action_select_all);
                break;
            }
            case TYPE_REQUEST_DESELECT_ALL: {
                _onInput(null, R.id.action_deselect_all);
                break;
            }
            // The activity's answer to the inputPin request from _paymentConfirm; a missing result
            // counts as cancelled.
            case "epayActivity.inputPin": {
                _paymentConfirm_Pin(request.R("epayActivity.requestResult", Integer.class, Activity.RESULT_CANCELED));
                break;
            }
            // The instrument id chosen in answer to the pickPayIns request sent by _paymentInit.
            case "epayActivity.pickPayIns": {
                _paymentInit_PayIns(request.R("epayActivity.requestData", String.class));
                break;
            }
            default: {
                return false;
            }
        }

        return true;
    }

    // list

    private void _refreshListItem(View preview, PendingBill bill, boolean new_view) {
        // Binds one row. The tick comes from the shared selection set, and the bill is stored as
        // the tag of both click areas so _onInput and _onLongInput can recover it. The select area
        // takes short and long clicks, the view area short clicks only.
        if (preview == null || bill == null) {
            return;
        }

        RelativeLayout vSelect = preview.findViewById(R.id.layout_payment_select);
        LinearLayout   vView   = preview.findViewById(R.id.layout_payment_view);
        boolean        chosen  = EpayData.User.CACHE.SELECTED_PENDING_BILLS.contains(bill.getId());

        EpayFragments.fillBillInfo(preview, bill, chosen, new_view, true);

        vSelect.setTag(bill);
        vSelect.setOnClickListener(this);
        vSelect.setOnLongClickListener(this);

        vView.setTag(bill);
        vView.setOnClickListener(this);
    }

    private void _listReload_partial() {
        // Reloads from zero, in one request, as many rows as have been fetched so far. Example:
        // after two pages mListOffset is 40, so offset 0 and limit 40 are sent, then _listLoadMore
        // moves the offset to 40 and restores the limit of 20. Only the bill cache is cleared, so
        // selected ids, amounts and invoices carry over.
        int offset = mListOffset;

        if (offset == 0) {
            offset = DEFAULT_LIMIT;
        }
        mListOffset = 0;
        mListLimit = offset;
        mListNoMoreData = false;

        // The cache is emptied first so that only bills returned by this request are shown
        // afterwards.
        EpayData.User.CACHE.PENDING_BILLS.clear();
        _listLoadMore();
    }

    /**
     * A full reload also drops the selection and the per-bill amounts and chosen invoices, unlike
     * _listReload_partial.
     */
    private void _listReload() {
        mListOffset = 0;
        mListLimit = DEFAULT_LIMIT;
        mListNoMoreData = false;

        EpayData.User.CACHE.SELECTED_PENDING_BILLS.clear();
        EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.clear();
        EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.clear();
        EpayData.User.CACHE.PENDING_BILLS.clear();

        _listLoadMore();
    }

    private void _listLoadMore() {
        // Skipped while a page request is out, and after a response that carried neither bill
        // array.
        if (mListNoMoreData || mListIsLoading) {
            return;
        }

        // Both the pending and bills_pay permissions must exist and be allowed; the pending one
        // also supplies the URL.
        UserInfo.Permission pPendingBills = EpayData.User.INFO.getPermission("pending");
        UserInfo.Permission pPayBills     = EpayData.User.INFO.getPermission("bills_pay");

        if (pPendingBills == null || pPayBills == null || !pPendingBills.isAllowed() || !pPayBills.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.error(EpayLog.Head.ACTION, "insufficient permissions to pay bills [%s|%s]", pPendingBills, pPayBills);
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading , View.VISIBLE, 32, 300);

        Safe.Hash hParams = new Safe.Hash();
        hParams.W("offset", mListOffset);
        hParams.W("limit" , mListLimit );
        // The offset moves forward when the request is sent, and the limit goes back to
        // DEFAULT_LIMIT. A larger limit set by _listReload_partial therefore applies to exactly
        // one request. A page that fails with a network error puts both back.
        final int sentOffset = mListOffset, sentLimit = mListLimit;
        mListOffset += mListLimit;
        mListLimit = DEFAULT_LIMIT;
        // The list is disabled and input is ignored until onFinish clears this flag.
        mListIsLoading = true;
        mList.setEnabled(false);
        EpayCom.send(pPendingBills.getUrl(), hParams, new EpayCom.Listener<Safe.Hash>() {
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                Safe.Hash  response       = request.getResponse();
                Safe.Array jBillsPending;
                Safe.Array jBillsPaid;

                // An error response shows its dialog here, and the offset stays advanced.
                if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
                    return;
                }

                jBillsPending = response.R("pending", Safe.Array.class);
                jBillsPaid    = response.R("processing", Safe.Array.class);

                // Only a response with neither array ends paging; an empty array still lets the
                // next page be requested.
                if (jBillsPending == null && jBillsPaid == null) {
                    mListNoMoreData = true;
                    return;
                }

                if (jBillsPending != null) {
                    for (int i = 0, end = jBillsPending.size(); i < end; i++) {
                        Safe.Hash   hBill  = jBillsPending.R(i, Safe.Hash.class);
                        PendingBill bill;
                        String      billId;

                        if (hBill == null) {
                            continue;
                        }

                        bill = new PendingBill(hBill);
                        // Bills from the pending array get state 1 and those from the processing
                        // array state 2; _listVisibilityRefresh and _isMarkable filter on these
                        // values.
                        bill.setState((byte) 1);
                        billId = bill.getId();
                        {
                            // Fresh bill objects get back the chosen invoice ids and partial amount kept
                            // in the selection cache, so those edits survive a partial reload.
                            Set<String> invoices = EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.get(billId);
                            bill.setInvoicesEnabled(invoices, true);

                            Integer amount = EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.get(billId);
                            bill.setPartialAmount(amount);
                        }

                        EpayData.User.CACHE.PENDING_BILLS.add(billId, bill, false);
                    }
                }
                if (jBillsPaid != null) {
                    for (int i = 0, end = jBillsPaid.size(); i < end; i++) {
                        Safe.Hash   hBill  = jBillsPaid.R(i, Safe.Hash.class);
                        PendingBill bill;

                        if (hBill == null) {
                            continue;
                        }

                        // Processing bills do not get the cached invoices or partial amounts back.
                        bill = new PendingBill(hBill);
                        bill.setState((byte) 2);
                        EpayData.User.CACHE.PENDING_BILLS.add(bill.getId(), bill, false);
                    }
                }
            }

            @Override public void onError(EpayCom.Request<Safe.Hash> request) {
                // After the sent values are put back, the next scroll to the last row asks for the
                // same page again.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        mListOffset = sentOffset;
                        mListLimit = sentLimit;
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                    }
                });
            }

            @Override public void onFinish(EpayCom.Request<Safe.Hash> request) {
                // Clearing mListIsLoading before _listVisibilityRefresh matters, because that
                // method returns at once while loading. Paid checks run first, so newly loaded
                // state 0 and 2 bills are reset before filtering.
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mListIsLoading = false;
                        mList.setEnabled(true);
                        _issuePaidChecks();
                        _listVisibilityRefresh();
                        EpayWidgets.scrollNewListView(mList);
                    }
                });
            }
        }, getEpaySync());
    }

    private void _listVisibilityRefresh() {
        // List and pay requests call this again from their onFinish once the flag is cleared.
        if (mListIsLoading) {
            return;
        }

        Activity activity = getActivity();
        List<PendingBill> bills = new ArrayList<>();
        String firstRedirectUrl = null;

        mListData.clear();
        // Reads the cached bills and keeps those matching the view. The pending view lists states
        // 1 and 4; the processing view lists states 0, 2, 3 and 4, so a state 4 bill appears in
        // both.
        EpayData.User.CACHE.PENDING_BILLS.get(bills, null, null, 0, 0);
        for (PendingBill bill : bills) {
            if (bill == null) {
                continue;
            }

            byte state = bill.getState();

            if (mDisplayType != DISPLAY_PROCESSING) {
                if (state == 1 || state == 4) {
                    mListData.add(bill);
                }
            } else {
                if (state == 2 || state == 0 ||
                        state == 3 || state == 4) {
                    mListData.add(bill);
                }
            }

            // Takes the redirect URL of state 2 bills until Common.asBool accepts one, so the
            // first usable URL is kept for the question below.
            if (state == 2 && !Common.asBool(firstRedirectUrl)) {
                firstRedirectUrl = bill.getRedirectUrl();
            }
        }

        // Tells the activity which view is active, using the same request types it sends back for
        // the menu.
        switch (mDisplayType) {
            case DISPLAY_PENDING: {
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_PENDING);
            } break;
            case DISPLAY_PROCESSING: {
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_PROCESSING);
            } break;
        }

        // The preview is recomputed before the list is redrawn, since it can also drop unpayable
        // bills from the selection.
        _calcPreviewPayments();
        EpayWidgets.refreshListView(mList);
        if (mListData.isEmpty()) {
            if (mDisplayType == DISPLAY_PENDING) {
                EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);
            } else {
                EpayFragments.fillDataEmpty_Default(mLayoutNoData);
            }
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);

            // Asked at most once each time _showRedirectDialog is set, and only in the processing
            // view. Confirming opens the URL through _redirectPaid.
            if (_showRedirectDialog && mDisplayType == DISPLAY_PROCESSING && Common.asBool(firstRedirectUrl)) {
                final String redirectUrl = firstRedirectUrl;

                _showRedirectDialog = false;
                EpayFragments.showQuestionDialog(activity, R.string.message_3dsec_redirect_01, new SimpleTask.Adapter() {
                    @Override public void onSuccess(Object... args) {
                        _redirectPaid(redirectUrl);
                    }
                });
            }
        }
    }

    private void _markAllBills(boolean check) {
        // Bulk marking applies only in the pending view. _markBill skips bills that are not
        // markable, and the refresh afterwards redraws the ticks and the preview.
        if (mDisplayType != DISPLAY_PENDING) {
            return;
        }

        for (PendingBill v : mListData) {
            if (v == null) {
                continue;
            }

            _markBill(v, check);
        }
        _listVisibilityRefresh();
    }

    private void _markBill(PendingBill bill, Boolean check) {
        // A null check toggles the bill, while true or false sets it. Each call drops mPayment,
        // because the instrument and tax were worked out for the earlier selection.
        if (bill == null || !_isMarkable(bill)) {
            return;
        }

        String billId = bill.getId();
        Set<String> set = EpayData.User.CACHE.SELECTED_PENDING_BILLS;
        boolean chosen;

        if (check != null) {
            chosen = check;
        } else {
            chosen = !set.contains(billId);
        }

        if (chosen) {
            set.add(billId);
        } else {
            set.remove(billId);
        }
        _resetPayment();
    }

    private boolean _isMarkable(PendingBill bill) {
        // A bill can be selected only in the pending view and only in state 1 or 4.
        if (bill == null) {
            return false;
        }

        byte state = bill.getState();

        return  mDisplayType == DISPLAY_PENDING && (state == 1 || state == 4);
    }

    private void _viewBillDetails(PendingBill bill) {
        if (bill == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }

        // Opening a bill from the pending view arms a partial reload for the next resume, so the
        // loaded bills are fetched again on return while the selection stays.
        if (mDisplayType == DISPLAY_PENDING) {
            mListReloadPartial = true;
        }

        _resetPayment();

        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", TYPE_REQUEST_VIEW,
            "epayActivity.requestData", bill.getId()
        ));
    }

    // payment(s)

    private void _calcPreviewPayments() {
        // Rebuilds mPaymentData from the chosen bills in mListData and redraws the action panel. A
        // chosen bill is unselected here when its amount is below 1 or its currency differs from
        // the first chosen bill's. For each remaining bill, each of the user's instruments that
        // the bill reports as available gets its count (_key_PRIO) raised by one and the bill's
        // tax added (_key_TAX).
        mPaymentData = null;

        View       vButtonPay = mLayoutActions.findViewById(R.id.btn_pending_payments_pay);
        ViewGroup  vPreview   = mLayoutActions.findViewById(R.id.layout_pending_payments_preview);
        vButtonPay.setOnClickListener(null);
        vPreview.setOnClickListener(null);

        if (mDisplayType == DISPLAY_PENDING && !mListData.isEmpty()) {
            Set<String>             chosenBills  = EpayData.User.CACHE.SELECTED_PENDING_BILLS;
            Safe.Hash               hSessionPins = new Safe.Hash();
            Safe.Array              aPins;
            String                  currency     = null;
            List<PaymentInstrument> pins         = null;
            List<Integer>           amount       = null;
            List<Integer>           tax          = null;
            int                     countBills   = 0;
            int                     sumBills     = 0;

            aPins = new Safe.Array();
            // Example: chosen bills of 1000 and 500 in one currency, card A available for both
            // with taxes 20 and 10, card B only for the first with tax 15. The total is 1500, A
            // gets count 2 and tax 30, and B gets count 1 and tax 15. _paymentInit later offers
            // only A.
            for (PendingBill v : mListData) {
                if (v == null) {
                    continue;
                }
                // validate chosen bills
                String billId = v.getId();

                // Selected ids whose bill is not in the current list stay in the set but are not
                // counted.
                if (!chosenBills.contains(billId)) {
                    continue;
                }
                // payment instruments
                List<PaymentInstrument> existingPins;
                int billAmount = v.getAmount();

                if (billAmount < 1) {
                    EpayLog.error(EpayLog.Head.ACTION, "paying multiple bills; bill with no amount? - unmark this payment [%s] %s", billId, billAmount);
                    chosenBills.remove(billId);
                    continue;
                }

                // make sure all chosen currencies are the same
                String billCurrency = v.getCurrency();

                if (currency == null) {
                    currency = billCurrency;
                } else {
                    if (Common.Validation.isDifferent(currency, billCurrency)) {
                        EpayLog.error(EpayLog.Head.ACTION, "paying multiple bills with multiple currencies; error? - unmark this payment [%s] %s - %s", billId, currency, billCurrency);
                        chosenBills.remove(billId);
                        continue;
                    }
                }

                // calc payment preview information
                existingPins = EpayData.User.INFO.getPaymentInstruments();
                // The instrument list is read again for each chosen bill. An instrument without an
                // id, or without an available preview on this bill, is not counted for it.
                if (existingPins != null) {
                    for (PaymentInstrument payIn : existingPins) {
                        if (payIn == null) {
                            continue;
                        }

                        String payInId = payIn.getId();
                        if (payInId == null) {
                            continue;
                        }

                        PaymentInstrument.Preview payInPreview = v.getPayInsPreview(payInId);
                        if (payInPreview == null || !payInPreview.isAvailable()) {
                            continue;
                        }

                        Safe.Hash hPin = hSessionPins.R(payInId, Safe.Hash.class);
                        if (hPin == null) {
                            hPin = new Safe.Hash();
                            hSessionPins.W(payInId, hPin);
                        }

                        // add this pin's availability
                        int iPrio   = hPin.R(_key_PRIO, Integer.class, 0);
                        int iTax    = hPin.R(_key_TAX , Integer.class, 0);
                        int billTax = payInPreview.getValue().getTax();
                        hPin.W(_key_PRIO, iPrio + 1);
                        hPin.W(_key_TAX , iTax + billTax);
                    }
                }

                // all good - payment info is being saved
                aPins.W(v);
                // Only bills reaching this point are summed and listed under _key_BILLS, in list
                // order.
                sumBills += billAmount;
                countBills += 1;

            }

            mPaymentData = new Safe.Hash();
            mPaymentData.W(_key_TOTAL, sumBills);
            mPaymentData.W(_key_PINS , hSessionPins);
            mPaymentData.W(_key_BILLS, aPins);

            // With at least one payable bill the panel shows the sum, or the chosen instrument and
            // its total once mPayment exists. After the check has set s2_tax it also shows the
            // tax, and a tap on the preview starts instrument choice again.
            if (countBills > 0 && sumBills > 0) {
                sendEpayFragmentRequest(TYPE_REQUEST_SELECT_ALL);

                pins   = new ArrayList<>();
                amount = new ArrayList<>();

                if (mPayment != null && mPayment.s1_payIns != null) {
                    pins.add(mPayment.s1_payIns);
                    amount.add(mPayment.s1_amount);
                    if (mPayment.s2_tax != null) {
                        tax = new ArrayList<>();
                        tax.add(mPayment.s2_tax);
                        vPreview.setOnClickListener(this);
                    }
                } else {
                    amount.add(sumBills);
                }

                EpayFragments.fillPaymentPreview_Simple(vPreview, pins, amount, tax, currency);
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 2, 300);

                vButtonPay.setOnClickListener(this);
                return;
            } else {
                sendEpayFragmentRequest(TYPE_REQUEST_DESELECT_ALL);
            }
        } else {
            sendEpayFragmentRequest(TYPE_REQUEST_DESELECT_ALL);
        }

        // Reached when nothing is payable or outside the pending view. The panel is hidden, and
        // mPaymentData holds an empty summary in the pending view or stays null otherwise.
        EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
    }

    private void _paymentInit() {
        // Offers the activity only instruments whose count reaches the number of payable bills,
        // i.e. those available for every one of them. With two bills, an instrument counted once
        // is left out.
        if (mPaymentData == null) {
            return;
        }

        EpayLog.debug(EpayLog.Head.ACTION, "payment prepare here %s", mPaymentData);

        Safe.Array aBills = mPaymentData.R(_key_BILLS, Safe.Array.class);
        Safe.Hash  hPins  = mPaymentData.R(_key_PINS , Safe.Hash.class);

        if (aBills == null || hPins == null) {
            return;
        }

        int totalBills = aBills.size();
        if (totalBills <= 0) {
            return;
        }

        List<String> validPaymentInstruments = new ArrayList<>();

        for (Map.Entry<String, Object> ePinData : hPins) {
            Safe.Hash hPinInfo = Safe.cast(ePinData.getValue(), Safe.Hash.class);

            if (hPinInfo == null) {
                continue;
            }

            int priority = hPinInfo.R(_key_PRIO, Integer.class, 0);
            if (priority >= totalBills) {
                validPaymentInstruments.add(ePinData.getKey());
            }
        }

        // If no instrument covers the whole selection, the user gets an error instead of a picker.
        if (validPaymentInstruments.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_payment_not_avail_01);
            return;
        }

        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", "epayActivity.pickPayIns",
                "epayActivity.requestData", validPaymentInstruments.toArray(new String[validPaymentInstruments.size()]),
                "epayActivity.requestData2", true
        ));
    }

    private void _paymentInit_PayIns(String paymentInstrumentId) {
        // The earlier mPayment is dropped first, so a failure below leaves the Pay button at the
        // instrument stage.
        if (paymentInstrumentId == null) {
            return;
        }

        _resetPayment();

        // The OTHER instrument hands the whole bill array to the activity instead of continuing
        // here.
        if (paymentInstrumentId.contentEquals(PaymentInstrument.OTHER.getId())) {
            // PAY ANOTHER WAY

            sendEpayFragmentRequest(new Safe.Hash(
                    "epayActivity.requestType", PendingBillsListFragment.TYPE_REQUEST_PAY_OTHER,
                    "epayActivity.requestData", mPaymentData.R(_key_BILLS, Safe.Array.class)
            ));
            return;
        }
        Safe.Hash hPins = mPaymentData.R(_key_PINS, Safe.Hash.class);
        if (hPins == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }

        // The instrument must be among those counted for the selection and must still be found in
        // the user's info.
        Safe.Hash hPinInfo = hPins.R(paymentInstrumentId, Safe.Hash.class);

        if (hPinInfo == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
            return;
        }

        PaymentInstrument pins;

        pins = EpayData.User.INFO.findPaymentInstrument(paymentInstrumentId);
        if (pins == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "03"));
            return;
        }

        // The total and bills are copied from the current summary. The preview is redrawn with the
        // instrument before the tax check runs.
        mPayment             = new Payment();
        mPayment.s1_payIns   = pins;
        mPayment.s1_amount   = mPaymentData.R(_key_TOTAL, Integer.class, 0);
        mPayment.s1_bills    = mPaymentData.R(_key_BILLS, Safe.Array.class);

        _calcPreviewPayments();

        _paymentCheck();
    }

    private void _paymentCheck() {
        if (mPayment == null) {
            return;
        }

        // Works out the tax for the chosen instrument over all selected bills. If a bill's preview
        // is marked old, one bills_check request for the whole selection replaces the local sum,
        // and _paymentCheck_Success handles the answer. Otherwise taxes are added up, e.g. 20 and
        // 10 give s2_tax 30, and a CVC is required if any bill requires one.
        String    paymentInstrumentId = mPayment.s1_payIns.getId();
        Safe.Array aBills = mPayment.s1_bills;

        if (aBills == null) {
            return;
        }

        int     countBills = aBills.size();
        int     calcTax    = 0;
        boolean requiresCvc = false;

        for (int i = 0; i < countBills; i += 1) {
            PendingPayment    bill       = aBills.R(i, PendingPayment.class);
            PaymentInstrument.Preview pinPreview;

            if (bill == null) {
                continue;
            }

            pinPreview = bill.getPayInsPreview(paymentInstrumentId);
            // A bill that no longer supports the instrument stops the check with an error, leaving
            // s2_tax null.
            if (pinPreview == null || !pinPreview.isAvailable()) {
                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
                return;
            }

            if (pinPreview.isOld()) {
                Safe.Hash hParams = new Safe.Hash();
                UserInfo.Permission pPayBills = __paymentCommonParams(hParams, null, "bills_check");
                if (pPayBills == null || !pPayBills.isAllowed()) {
                    EpayLog.error(EpayLog.Head.ACTION, "bogus permission %s - we are here but this is not allowed?", pPayBills);
                    if (pPayBills == null) {
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
                        return;
                    }
                }

                // onFinish redraws the preview so that a tax set by _paymentCheck_Success shows
                // up.
                mListIsLoading = true;
                EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
                EpayCom.send(pPayBills.getUrl(), hParams, new EpayCom.Listener<Safe.Hash>() {
                    @Override public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                        final Safe.Hash res = request.getResponse();

                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                _paymentCheck_Success(res);
                            }
                        });
                    }

                    @Override public void onError(EpayCom.Request<Safe.Hash> request) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                            }
                        });
                    }

                    @Override public void onFinish(EpayCom.Request<Safe.Hash> request) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                                mListIsLoading = false;
                                _calcPreviewPayments();
                            }
                        });
                    }
                }, getEpaySync());
                return;
            }

            calcTax    += pinPreview.getValue().getTax();
            if (!requiresCvc) {
                requiresCvc = pinPreview.isCvcRequired();
            }
        }

        // Setting s2_tax moves the next Pay tap to the confirm stage; s2_cvc is cleared so a CVC
        // is asked for again.
        mPayment.s2_tax   = calcTax;
        mPayment.s2_requiresCvc = requiresCvc;
        mPayment.s2_cvc   = null;

        _calcPreviewPayments();
    }

    private void _paymentCheck_Success(Safe.Hash response) {
        // Each selected bill must come back with STATUS OK, a preview for the reported instrument
        // and the same amount; each match is removed from checkBills. The returned tax is stored
        // in the bill's preview through redefine and summed. If any selected bill is left
        // unmatched the tax is not stored, so the next Pay tap runs the check again.
        if (mPayment == null) {
            return;
        }

        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
            return;
        }

        Safe.Array jBills = response.R("pending", Safe.Array.class);
        if (jBills == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "04"));
            return;
        }

        Map<String, PendingPayment> checkBills = new HashMap<>();
        
        for (int i = 0, end = mPayment.s1_bills.size(); i < end; i += 1) {
            PendingPayment bill = mPayment.s1_bills.R(i, PendingPayment.class);
            
            if (bill != null) {
                checkBills.put(bill.getId(), bill);
            }
        }
        
        int iCalcTax    = 0;
        boolean requiresCvc = false;

        for (int i = 0, end = jBills.size(); i < end; i += 1) {
            Safe.Hash jBill = jBills.R(i, Safe.Hash.class);

            if (jBill == null) {
                continue;
            }
            
            String id = jBill.R("ID", String.class);
            if (!Common.asBool(id)) {
                continue;
            }

            PendingPayment selectedBill = checkBills.get(id);
            if (selectedBill == null) {
                continue;
            }
            
            String status = jBill.R("STATUS", String.class);
            if (!Common.asBool(status) || !status.contentEquals("OK")) {
                continue;
            }

            String pins = jBill.R("PINS", String.class);
            int amount = jBill.P("AMOUNT", Integer.class, 0);
            int tax    = jBill.P("TAX"   , Integer.class, 0);

            PaymentInstrument.Preview paymentInstrumentsPreview = selectedBill.getPayInsPreview(pins);
            if (paymentInstrumentsPreview == null) {
                continue;
            }

            if (amount != selectedBill.getAmount()) {
                continue;
            }

            checkBills.remove(id);

            paymentInstrumentsPreview.redefine("OK", tax);
            iCalcTax += tax;
            
            if (!requiresCvc) {
                requiresCvc = paymentInstrumentsPreview.isCvcRequired();
            }
        }

        if (!checkBills.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "05"));
            return;
        }
        
        mPayment.s2_tax   = iCalcTax;
        mPayment.s2_requiresCvc = requiresCvc;
        mPayment.s2_cvc   = null;
    }

    private void _paymentConfirm() {
        // Relies on mPayment being set; _onInput calls this only once s2_tax is set. When a CVC is
        // needed and missing, the dialog's answer is stored and this method runs again, which then
        // asks the activity for the PIN. A null answer ends the attempt with an error.
        if (mPayment.s2_requiresCvc && mPayment.s2_cvc == null) {
            EpayFragments.showCvcInputDialog(getActivity(), cvc -> {
                if (cvc == null) {
                    EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_cvc_01);
                } else {
                    mPayment.s2_cvc = cvc;
                    _paymentConfirm();
                }
            });
        } else {
            sendEpayFragmentRequest("epayActivity.inputPin");
        }
    }

    private void _paymentConfirm_Pin(int result) {
        if (mPayment == null) {
            return;
        }

        // The CVC is taken and cleared before the result is checked, so a cancelled PIN entry also
        // forces a new CVC next time.
        String  cvc = mPayment.s2_cvc;

        mPayment.s2_cvc = null;
        if (result != Activity.RESULT_OK) {
            return;
        }

        // __paymentCommonParams fills the instrument id and bill parameters, plus the CVC when one
        // was given.
        Safe.Hash hParams = new Safe.Hash();

        UserInfo.Permission pPayBills = __paymentCommonParams(hParams, cvc, "bills_pay");

        if (pPayBills == null || !pPayBills.isAllowed()) {
            EpayLog.error(EpayLog.Head.ACTION, "bogus permission %s - we are here but this is not allowed?", pPayBills);
            if (pPayBills == null) {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
                return;
            }
        }

        // When the request finishes, paid checks are issued and the list is refiltered.
        // _paymentConfirm_Success switches mDisplayType to the processing view, so after a handled
        // success that refresh shows the processing view.
        mListIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        EpayCom.send(pPayBills.getUrl(), hParams, new EpayCom.Listener<Safe.Hash>() {
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash res = request.getResponse();

                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _paymentConfirm_Success(res);
                    }
                });
            }

            @Override public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                    }
                });
            }

            @Override public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mListIsLoading = false;
                        _issuePaidChecks();
                        _listVisibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    private void _paymentConfirm_Success(Safe.Hash response) {
        // Applies the returned state, state text and redirect URL to each matching bill in the
        // cache. Malformed entries and bills not in the cache show an error but do not stop the
        // loop, so the other bills are still updated.
        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
            return;
        }

        Safe.Array jBills = response.R("all", Safe.Array.class);

        if (jBills == null || jBills.isEmpty()) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "03"));
            return;
        }

        for (int i = 0, end = jBills.size(); i < end; i += 1) {
            Safe.Hash     jBill = jBills.R(i, Safe.Hash.class);
            String        billId;
            PendingBill   bill;

            if (jBill == null) {
                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "04"));
                continue;
            }

            billId = jBill.R("ID", String.class);
            if (!Common.asBool(billId)) {
                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "05"));
                continue;
            }

            bill = EpayData.User.CACHE.PENDING_BILLS.get(billId);
            if (bill == null) {
                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03, "06"));
                continue;
            }

            // A missing STATE becomes 0.
            byte   state       = jBill.P("STATE", Byte.class, Byte.valueOf((byte) 0));
            String stateText   = jBill.R("STATE.TEXT", String.class);
            String redirectUrl = jBill.R("redirect_url", String.class);

            bill.setState(state);
            bill.setStateText(stateText);
            bill.setRedirectUrl(redirectUrl);
        }

        // After any non-empty answer, the selection and per-bill edits are cleared, the payment is
        // dropped and the processing view is chosen with the redirect question armed again.
        EpayData.User.CACHE.SELECTED_PENDING_BILLS.clear();
        EpayData.User.CACHE.SELECTED_PENDING_BILLS_AMOUNTS.clear();
        EpayData.User.CACHE.SELECTED_PENDING_BILLS_INVOICES.clear();
        _resetPayment();
        mDisplayType = DISPLAY_PROCESSING;
        _showRedirectDialog = true;
    }

    private UserInfo.Permission __paymentCommonParams(Safe.Hash hParams, String cvc, String permission) {
        // Returns null without filling hParams when no payment is in progress; callers treat null
        // like a missing permission.
        if (mPayment == null) {
            return null;
        }

        String     pinsId = mPayment.s1_payIns.getId();
        Safe.Array aBills = mPayment.s1_bills;

        hParams.W("pins", pinsId);
        PendingBill.genSendParams_Ids(hParams, aBills);
        PendingBill.genSendParams_PartialAndInvoices(hParams, aBills);
        if (cvc != null) {
            hParams.W("cvc", cvc);
        }

        return EpayData.User.INFO.getPermission(permission);
    }

    private void _issuePaidChecks() {
        // Each cached bill in state 0 or 2 is reset to state 2 with no state text or redirect URL,
        // and all of them go to the activity in one CHECK_PAID request. Nothing is sent when the
        // cache is empty or no bill qualifies.
        List<PendingBill> bills = new ArrayList<>();
        Safe.Array        reqBills;

        EpayData.User.CACHE.PENDING_BILLS.get(bills, null, null, 0, 0);
        if (bills.isEmpty()) {
            return;
        }
        reqBills = new Safe.Array();
        for (PendingBill v : bills) {
            if (v == null) {
                continue;
            }

            byte state = v.getState();
            if (state == 2 || state == 0) {
                reqBills.W(v);
                v.setState((byte) 2);
                v.setStateText(null);
                v.setRedirectUrl(null);
            }
        }
        if (!reqBills.isEmpty()) {
            sendEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                                                  "epayActivity.requestData", reqBills));
        }
    }

    private void _redirectPaid(String url) {
        // Asks the activity to open the URL as an external link.
        sendEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", "epayActivity.extLink",
                                              "epayActivity.requestData", url));
    }

    private void _resetPayment() {
        // With mPayment null, the next Pay tap starts again at _paymentInit, and the preview shows
        // only the sum.
        mPayment = null;
    }

    // interactions

    @Override public void onClick(View view) {
        // Clicks from the rows, the Pay button, the preview and any view given this fragment as
        // listener arrive here by view id.
        _onInput(view, view.getId());
    }

    @Override public boolean onLongClick(View view) {
        return _onLongInput(view, view.getId());
    }

    private void _onInput(View view, int id) {
        // All input is ignored while a request is out, including menu requests from the activity.
        if (mListIsLoading) {
            EpayLog.warning(EpayLog.Head.ACTION, "skipped input while loading");
            return;
        }

        if (id == R.id.c_act_refresh) {
            _listReload();
            return;
        }
        if (id == R.id.action_select_all) {
            _markAllBills(true);
            return;
        }
        if (id == R.id.action_deselect_all) {
            _markAllBills(false);
            return;
        }
        // Switching to the processing view only refilters the cache. Switching back to pending
        // also reloads the loaded range, keeping the selection.
        if (id == R.id.action_processing_list) {
            mDisplayType = DISPLAY_PROCESSING;
            _listVisibilityRefresh();
            return;
        }
        if (id == R.id.action_pending_list) {
            mDisplayType = DISPLAY_PENDING;
            _listVisibilityRefresh();
            _listReload_partial();
            return;
        }
        if (id == R.id.layout_pending_payments_preview) {
            // A preview tap reopens instrument choice only while a payment exists; the preview
            // gets its listener only once the tax is known.
            if (mPayment != null) {
                _paymentInit();
                return;
            }
        } else if (id == R.id.btn_pending_payments_pay) {
            // The Pay button moves through three stages: pick an instrument, check the tax, then
            // confirm with CVC and PIN.
            if (mPayment == null) {
                _paymentInit();
            } else if (mPayment.s2_tax == null) {
                _paymentCheck();
            } else {
                _paymentConfirm();
            }
            return;
        } else if (view != null) {
            // Any other view must be a row area carrying its bill as tag. A tap on the select area
            // toggles a markable bill and redraws its row in place, using the area's parent as the
            // row. Otherwise, and for the view area, the bill's details are opened.
            PendingBill bill = Safe.cast(view.getTag(), PendingBill.class);

            if (bill == null) {
                EpayLog.debug(EpayLog.Head.ACTION, "pending bills list on click - no proper tag %s", view.getTag());
                return;
            }

            String billId = bill.getId();
            if (id == R.id.layout_payment_select) {
                EpayLog.debug(EpayLog.Head.ACTION, "pending bills list select %s", billId);

                if (_isMarkable(bill)) {
                    _markBill(bill, null);
                    _calcPreviewPayments();
                    _refreshListItem(Safe.cast(view.getParent(), View.class), bill, false);
                    return;
                }
            }
            EpayLog.debug(EpayLog.Head.ACTION, "pending bills list view %s", billId);
            _viewBillDetails(bill);
            return;
        }
    }

    private boolean _onLongInput(View view, int id) {
        // A long press on a markable bill selects all bills when that bill is unselected, and
        // deselects all when it is selected; returning true consumes the press.
        if (view == null) {
            return false;
        }

        PendingBill bill = Safe.cast(view.getTag(), PendingBill.class);

        if (bill == null) {
            EpayLog.debug(EpayLog.Head.ACTION, "pending bills list on long click - no proper tag %s", view.getTag());
            return false;
        }

        String billId = bill.getId();
        if (id == R.id.layout_payment_select) {
            EpayLog.debug(EpayLog.Head.ACTION, "pending bills list long select %s", billId);

            if (_isMarkable(bill)) {
                _markAllBills(!EpayData.User.CACHE.SELECTED_PENDING_BILLS.contains(billId));
                return true;
            }
        }
        return false;
    }

    @Override public void onEpayBackgroundEnd(Object... data) {
        // compareAndSet lets only the first completion queue the refresh. The flag is cleared
        // inside the delayed task before refreshing, so a completion arriving during the refresh
        // queues the next one.
        if (_isRefreshCalled == null) {
            _isRefreshCalled = new AtomicBoolean(false);
        }

        if (_isRefreshCalled.compareAndSet(false, true)) {
            // refresh at most once per 500 ms burst of background completions
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    _isRefreshCalled.set(false);
                    _listVisibilityRefresh();
                }
            }, 500);
        }
    }
}
