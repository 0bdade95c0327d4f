/*
 * Runs an advanced search over payment statements on one screen that switches between a criteria
 * form and a paged result list, chosen by mMode. Submitting the form reads the fields into the
 * mIn* criteria, validates them, switches to list mode and reloads, so each page request sends the
 * same criteria plus an offset and limit. Each page is stored in the shared
 * DETAIL_STATEMENTS_FILTER cache, and _visibilityRefresh rebuilds the visible list from that cache
 * once a request finishes. Clicks, pull-to-refresh, reaching the last row and activity requests
 * all pass through _onInput or the list listener, and both ignore input while a load is in flight.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.DetailStatement;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows advanced searching of payment statements.
 * <p>
 * Screens:<ul>
 *     <li>form for entering search criteria</li>
 *     <li>list for viewing results and loading more</li>
 * </ul>
 */
public class HistorySearchFragment extends EpayFragment implements View.OnClickListener {

    /**
     * Request type sent with a statement id to open its details; the two MENU types tell the host
     * which menu to show for list mode or form mode.
     */
    public static final String TYPE_REQUEST_VIEW = "historySearchFragment.viewHist";
    public static final String TYPE_REQUEST_MENU_LIST = "historySearchFragment.menuList";
    public static final String TYPE_REQUEST_MENU_FORM = "historySearchFragment.menuForm";

    /**
     * Parameter names for the search request, filled from the matching mIn* criteria in
     * _listLoadMore.
     */
    public static final String KEY_DATE_FROM = "DATE_FROM";
    public static final String KEY_DATE_TO = "DATE_TO";
    public static final String KEY_ACCOUNT = "ACCOUNT";
    public static final String KEY_SUM_FROM = "FROM_SUM";
    public static final String KEY_SUM_TO = "TO_SUM";
    public static final String KEY_MVMNT_TYPE = "MVMNT_TYPE";
    public static final String KEY_CORR = "CORR";
    public static final String KEY_DESCR = "DESCR";

    /**
     * Movement-type values sent under KEY_MVMNT_TYPE; _getMvmntTypeConst maps spinner positions 1
     * and 2 to them.
     */
    public static final String VAL_TYPE_CREDIT = "ct";
    public static final String VAL_TYPE_DEBIT = "dt";

    /**
     * Response key holding the array of statement records for one page.
     */
    public static final String KEY_ARRAY_HISTORY = "history";

    /**
     * Maximum lengths used twice: as input filters on the text fields and as limits in
     * _validateParams.
     */
    public static final int FORM_LEN_CORR = 64;
    public static final int FORM_LEN_DESCR = 128;

    public static final byte MODE_FORM = 0;
    public static final byte MODE_LIST = 1;

    /**
     * Current screen, MODE_FORM or MODE_LIST; read by _visibilityRefresh to pick which layouts to
     * show.
     */
    private byte mMode;
    /**
     * Search criteria captured by _formSubmit; they stay fixed between submits, so refreshes and
     * further pages reuse them.
     */
    private long mInDateFrom;
    private long mInDateTo;
    private String mInPayIns;
    private int mInAmountFrom;
    private int mInAmountTo;
    private String mInMvmntType;
    private String mInCorr;
    private String mInDescr;
    /**
     * Backing list for the adapter, refilled from the shared cache on each list-mode refresh
     * rather than appended to directly.
     */
    private List<DetailStatement> mListData;
    private EpayListView mList;
    /**
     * Offset of the next page to request; advanced by mListLimit before each request and moved
     * back if the request fails.
     */
    private int mListOffset;
    private int mListLimit;
    /**
     * Set when a response holds no history array, which stops further page loads until _listClear
     * resets it.
     */
    private boolean mListNoMoreData;
    /**
     * True from the start of a request until its onFinish runs on the UI thread; while set, loads,
     * visibility refreshes and input are all skipped.
     */
    private boolean mListIsLoading;
    private View mLayoutNoData;
    private View mLayoutForm;
    private View mLayoutFormContainer;
    private View mLayoutListContainer;
    private View mLayoutLoading;

    /**
     * Maps spinner positions to payment instrument ids; position 0 is never stored, so it reads
     * back as null, meaning no account filter.
     */
    private SparseArray<String> mSpinnerMapPins;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list and mode are created here, before any view exists, so they outlast view
        // recreation within this fragment instance.
        mListData = new ArrayList<>();
        mMode = MODE_FORM;

        // Resets paging and empties the shared filter cache, so results of an earlier search are
        // not shown in a new one.
        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _listClear();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stores the layout sections as fields because _visibilityRefresh and _listLoadMore
        // animate them later.
        final View result = inflater.inflate(R.layout.fragment_history_search, container, false);

        mLayoutFormContainer = result.findViewById(R.id.layout_history_search_form_container);
        mLayoutForm = result.findViewById(R.id.layout_history_search_form);
        mLayoutListContainer = result.findViewById(R.id.layout_history_search_list);
        mLayoutLoading = result.findViewById(R.id.layout_history_search_loading);
        mLayoutNoData = result.findViewById(R.id.layout_history_search_no_data);

        final Activity activity = getActivity();
        final long dateToday = Common.Date.nowDay();

        // The start date defaults to today offset by -1 in the middle slot of Common.Date.offset;
        // the end date defaults to today.
        EpayForms.initField_Date(
                (EditText) mLayoutForm.findViewById(R.id.txf_history_search_date_from),
                Common.Date.offset(dateToday, 0, -1, 0)
        );
        EpayForms.initField_Date(
                (EditText) mLayoutForm.findViewById(R.id.txf_history_search_date_to),
                dateToday
        );
        // Both amount fields start at 0, which _validateParams treats as an unset bound.
        EpayForms.initField_Amount(
                (EditText) mLayoutForm.findViewById(R.id.txf_history_search_amount_from),
                0
        );
        EpayForms.initField_Amount(
                (EditText) mLayoutForm.findViewById(R.id.txf_history_search_amount_to),
                0
        );
        ((TextView) mLayoutForm.findViewById(R.id.lbl_history_search_amount_from_curr)).setText(
                Common.Currency.toString(activity, null)
        );
        ((TextView) mLayoutForm.findViewById(R.id.lbl_history_search_amount_to_curr)).setText(
                Common.Currency.toString(activity, null)
        );

        ((EditText) mLayoutForm.findViewById(R.id.txf_history_search_corr)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText) mLayoutForm.findViewById(R.id.txf_history_search_corr)).setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(FORM_LEN_CORR),
        });
        ((EditText) mLayoutForm.findViewById(R.id.txf_history_search_descr)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText) mLayoutForm.findViewById(R.id.txf_history_search_descr)).setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(FORM_LEN_DESCR),
        });

        // Only the action button inside the form container is wired here; list rows get this
        // listener as they are inflated.
        mLayoutFormContainer.findViewById(R.id.btn_history_search_action).setOnClickListener(this);

        mList = (EpayListView) result.findViewById(R.id.list_history_search);
        // Pull-to-refresh restarts from offset 0, while reaching the last visible row asks for the
        // next page.
        mList.setEpayListListener(new EpayListView.Listener() {
            @Override
            public void onRefresh() {
                _listReload();
            }
            @Override
            public void onLastVisible() {
                _listLoadMore();
            }
        });

        // Each row keeps its statement as its tag so the click handler in _onInput can recover it
        // with Safe.cast.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_history_preview, new EpayWidgets.Inflater<DetailStatement>() {
            @Override
            public void inflate(View view, DetailStatement data, int position, boolean first) {
                EpayFragments.fillHistoryInfo(view, data);
                view.setTag(data);
                view.setOnClickListener(HistorySearchFragment.this);
            }
        });

        // Everything that can animate starts invisible; the first _visibilityRefresh from
        // onEpayResume reveals the section for the current mode.
        mLayoutFormContainer.setVisibility(View.VISIBLE);
        mLayoutListContainer.setVisibility(View.VISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);
        mList.setVisibility(View.INVISIBLE);
        mLayoutForm.setVisibility(View.INVISIBLE);

        return result;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();
        _visibilityRefresh();
    }

    /**
     * Handles only the request to show the form; it goes through _onInput, so it is ignored while
     * a page is loading.
     */
    @Override
    public boolean onEpayActivityRequest(Safe.Hash request) {
        if (super.onEpayActivityRequest(request)) return true;
        final String requestType = request.R("epayActivity.requestType", String.class);
        if (requestType == null) return false;
        switch (requestType) {
            case TYPE_REQUEST_MENU_FORM:
                _onInput(null, R.id.c_act_switch_form);
                return true;
            default:
                return false;
        }
    }

    /**
     * Rebuilds the payment-instrument spinner while keeping the earlier choice: the id at the old
     * position is remembered, and when an instrument with that id is still present its new
     * position is selected. Null instruments are skipped without taking a position. If there are
     * none, only the leading null entry is shown and position 0 is selected.
     */
    private void _refreshSpinner_pins(Spinner spinner) {
        final Context context = spinner.getContext();
        String idSelected = null;
        if (mSpinnerMapPins == null) {
            mSpinnerMapPins = new SparseArray<>();
        } else {
            idSelected = mSpinnerMapPins.get(spinner.getSelectedItemPosition());
            mSpinnerMapPins.clear();
        }
        final List<PaymentInstrument> paymentInstruments = EpayData.User.INFO.getPaymentInstruments();
        final List<PaymentInstrument> list = new ArrayList<>();
        // The leading null entry takes position 0 and stands for all instruments, so real
        // instruments start at position 1.
        list.add(null);
        int posSelected = 0;
        if (paymentInstruments != null) {
            int position = 1;
            for (PaymentInstrument paymentInstrument: paymentInstruments) {
                if (paymentInstrument == null) continue;
                final String idCurrent = paymentInstrument.getId();
                if (idSelected != null && idSelected.contentEquals(idCurrent)) posSelected = position;
                mSpinnerMapPins.put(position, idCurrent);
                position++;
                list.add(paymentInstrument);
            }
        }
        EpayForms.refreshField_PayIns(spinner, list, true);
        spinner.setSelection(posSelected);
    }

    /**
     * Rebuilds the movement-type spinner with three entries in a fixed order: all, credit, debit;
     * this order must match _getMvmntTypeConst. The current position is kept, and -1 (no
     * selection) becomes 0.
     */
    private void _refreshSpinner_types(Spinner spinner) {
        final Context context = spinner.getContext();
        int posSelected = spinner.getSelectedItemPosition();
        if (posSelected < 0) posSelected = 0;

        final List<Object[]> list = new ArrayList<>();
        list.add(null); // all
        list.add(new Object[] { R.mipmap.ic_request, context.getString(R.string.label_credit_01), });
        list.add(new Object[] { R.mipmap.ic_send, context.getString(R.string.label_debit_01), });
        spinner.setAdapter(new EpayWidgets.ListAdapter<>(context, list, R.layout.item_simple_list_02, null, new EpayWidgets.Inflater<Object[]>() {
            @Override
            public void inflate(View view, Object[] data, int position, boolean first) {
                final Context context = view.getContext();
                final String text;
                final int resImg;
                // The null entry is drawn as the "all movements" label; the other entries carry an
                // icon resource in slot 0 and a label in slot 1.
                if (data == null) {
                    text = context.getString(R.string.label_all_movements_01);
                    resImg = R.mipmap.ic_tick;
                } else {
                    text = (String) data[1];
                    resImg = (int) data[0];
                }
                final EpayImageView img = (EpayImageView) view.findViewById(android.R.id.icon1);
                final TextView lbl = (TextView) view.findViewById(android.R.id.text1);
                lbl.setText(text);
                img.setImageResource(resImg);
                // The credit icon is tinted with the success colour and the debit icon with the
                // error colour; any other entry uses help-coloured text with its icon hidden.
                if (resImg == R.mipmap.ic_request) {
                    lbl.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    img.setImageColorResource(R.color.epayText_success);
                    img.setVisibility(View.VISIBLE);
                } else if (resImg == R.mipmap.ic_send) {
                    lbl.setTextColor(ContextCompat.getColor(context, R.color.epayText));
                    img.setImageColorResource(R.color.epayText_error);
                    img.setVisibility(View.VISIBLE);
                } else {
                    lbl.setTextColor(ContextCompat.getColor(context, R.color.epayText_help));
                    img.setVisibility(View.GONE);
                }
            }
        }));
        spinner.setSelection(posSelected);
        spinner.setPadding(0, 0, 0, 0);
    }

    /**
     * Converts a movement-type spinner position to the value sent to the server; position 0 (all)
     * or any unknown position gives null, so no type filter is sent.
     */
    private String _getMvmntTypeConst(int pos) {
        switch (pos) {
            case 1:
                return VAL_TYPE_CREDIT;
            case 2:
                return VAL_TYPE_DEBIT;
            default:
                return null;
        }
    }

    /**
     * Clears list data.
     */
    private void _listClear() {
        // Every search begins at offset 0 with pages of 20 items.
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;

        // The shared cache holds every page loaded so far, so it must be emptied before reloading
        // or old rows would stay in the list.
        EpayData.User.CACHE.DETAIL_STATEMENTS_FILTER.clear();
    }

    /**
     * Reloads empty list.
     */
    private void _listReload() {
        // Clearing first resets the no-more-data flag; without it a reload after the last page
        // would request nothing.
        _listClear();
        _listLoadMore();
    }

    /**
     * Loads more list items.
     */
    private void _listLoadMore() {
        // check state
        if (mListNoMoreData==true) return;
        // Prevents overlapping requests, for example when refresh and the last-row callback fire
        // together.
        if (mListIsLoading==true) return;
        // check permission
        final UserInfo.Permission permission = EpayData.User.INFO.getPermission("history_search");
        // The request URL comes from the permission entry, so a missing or disallowed permission
        // stops the load before any state changes.
        if (permission == null || !permission.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.debug(EpayLog.Head.DEFAULT, "insufficient permissions to view history [%s]", permission);
            _visibilityRefresh();
            return;
        }
        // activate loading
        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        // prepare data
        final Safe.Hash params = new Safe.Hash();
        params.W(KEY_DATE_FROM, mInDateFrom);
        params.W(KEY_DATE_TO, mInDateTo);
        params.W(KEY_ACCOUNT, mInPayIns);
        params.W(KEY_SUM_FROM, mInAmountFrom);
        params.W(KEY_SUM_TO, mInAmountTo);
        params.W(KEY_MVMNT_TYPE, mInMvmntType);
        params.W(KEY_CORR, mInCorr);
        params.W(KEY_DESCR, mInDescr);
        // The offset is advanced before sending, so with limit 20 the first load sends offset 0
        // and leaves 20 for the next page.
        params.W("offset", mListOffset);
        params.W("limit", mListLimit);
        mListOffset += mListLimit;
        // request
        mListIsLoading = true;
        // The list is disabled during the request and enabled again in onFinish.
        mList.setEnabled(false);
        EpayCom.send(permission.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash response = request.getResponse();
                // When the helper reports a server error it shows it and the page is dropped;
                // onFinish still runs afterwards.
                if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) return;
                final Safe.Array arrHistory = response.R(KEY_ARRAY_HISTORY, Safe.Array.class);
                // A response without a history array marks the end of the data, so later last-row
                // events load nothing.
                if (arrHistory == null) {
                    mListNoMoreData = true;
                    return;
                }
                final int count = arrHistory.size();
                for (int index = 0; index < count; index++) {
                    final Safe.Hash data = arrHistory.R(index, Safe.Hash.class);
                    if (data == null) continue;
                    final DetailStatement detailStatement = new DetailStatement(data);
                    // Records are keyed by their id in the cache; the visible list is rebuilt from
                    // the cache later in _visibilityRefresh.
                    EpayData.User.CACHE.DETAIL_STATEMENTS_FILTER.add(detailStatement.getId(), detailStatement, false);
                }
            }
            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Moves the offset back so the next load asks again for the page that
                        // failed, e.g. 40 back to 20.
                        mListOffset -= mListLimit;
                        EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
                    }
                });
            }
            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the loading flag before calling _visibilityRefresh, which returns
                        // early while the flag is set.
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mListIsLoading = false;
                        mList.setEnabled(true);
                        _visibilityRefresh();
                        EpayWidgets.scrollNewListView(mList);
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Updates visible layouts.
     */
    private void _visibilityRefresh() {
        // Skipped during a load; onFinish calls it again once loading ends.
        if (mListIsLoading==true) return;
        switch (mMode) {
            case MODE_FORM:
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_FORM);
                EpayWidgets.animateVisibility(mList, View.INVISIBLE, 2, 450);
                // The spinners are rebuilt each time the form is shown, so changes to the user's
                // payment instruments appear and a valid selection is kept.
                _refreshSpinner_pins((Spinner) mLayoutForm.findViewById(R.id.sel_history_search_pin));
                _refreshSpinner_types((Spinner) mLayoutForm.findViewById(R.id.sel_history_search_amount_type));
                EpayWidgets.animateVisibility(mLayoutFormContainer, View.VISIBLE, 2, 450);
                EpayWidgets.accordionView((ViewGroup) mLayoutForm, 300, 600);
                break;
            case MODE_LIST:
                sendEpayFragmentRequest(TYPE_REQUEST_MENU_LIST);
                // The adapter list is refilled in full from the cache, so every loaded page is
                // shown in cache order after each refresh.
                mListData.clear();
                EpayData.User.CACHE.DETAIL_STATEMENTS_FILTER.get(mListData, null, null, 0, 0);
                EpayWidgets.refreshListView(mList);
                EpayWidgets.animateVisibility(mLayoutFormContainer, View.INVISIBLE, 1, 450);
                // An empty result shows the no-data layout with a refresh action that leads to
                // c_act_refresh in _onInput.
                if (mListData.isEmpty()) {
                    EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);
                    EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
                    EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
                } else {
                    EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
                    EpayWidgets.accordionView(mList, 300, 300);
                }
                break;
        }
    }

    /**
     * Opens one statement by sending its id to the host; a null statement only shows a generic
     * error.
     */
    private void _viewHistDetails(DetailStatement detailStatement) {
        if (detailStatement == null) { // this really shouldnt happen
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }
        final Safe.Hash request = new Safe.Hash(new Object[] {
                "epayActivity.requestType", TYPE_REQUEST_VIEW,
                "epayActivity.requestData", detailStatement.getId()
        });
        sendEpayFragmentRequest(request);
    }

    /**
     * Checks the criteria in order and stops at the first failure, showing its own error dialog
     * and returning false.
     */
    private boolean _validateParams() {
        final Activity activity = getActivity();
        // date params
        if (mInDateFrom == 0 || mInDateTo == 0 || mInDateFrom > mInDateTo) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_period_01);
            return false;
        } else {
            // Common.Date.toValues fills the array, and slot 2 of each date is compared: with 3
            // and 15 the difference is 12, which is more than 10, so the period is rejected.
            int[] temp = new int[6];
            Common.Date.toValues(mInDateFrom, temp);
            final int dayStart = temp[2];
            Common.Date.toValues(mInDateTo, temp);
            final int dayEnd = temp[2];
            if (dayEnd - dayStart > 10) {
                EpayFragments.showErrorDialog(activity, R.string.error_common_period_too_large_01);
                return false;
            }
        }
        // pin
        if (mInPayIns != null && !Common.asBool(mInPayIns)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_data_01);
            return false;
        }
        // amounts
        if (mInAmountFrom != 0 && !Common.Validation.isValidAmount(mInAmountFrom)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_amount_01);
            return false;
        }
        if (mInAmountTo != 0 && !Common.Validation.isValidAmount(mInAmountTo)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_amount_01);
            return false;
        }
        if (mInAmountFrom != 0 && mInAmountTo != 0 && mInAmountFrom > mInAmountTo) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_interval_01);
            return false;
        }
        // corr/descr
        if (mInCorr != null && !Common.Validation.isValidString(mInCorr, FORM_LEN_CORR)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_name_01);
            return false;
        }
        if (mInDescr != null && !Common.Validation.isValidString(mInDescr, FORM_LEN_DESCR)) {
            EpayFragments.showErrorDialog(activity, R.string.error_common_invalid_desc_01);
            return false;
        }
        return true;
    }

    /**
     * Reads every form field into the mIn* criteria, validates them and, only when they pass,
     * switches to list mode and reloads from offset 0. It needs mSpinnerMapPins, which the
     * form-mode refresh builds before the form is shown.
     */
    private void _formSubmit() {
        EpayWidgets.hideSoftKeyboard(mLayoutForm);
        // get views
        final EditText txfDateFrom = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_date_from);
        final EditText txfDateTo = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_date_to);
        final Spinner pins = (Spinner) mLayoutForm.findViewById(R.id.sel_history_search_pin);
        final EditText txfAmountFrom = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_amount_from);
        final EditText txfAmountTo = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_amount_to);
        final Spinner amountTypes = (Spinner) mLayoutForm.findViewById(R.id.sel_history_search_amount_type);
        final EditText txfCorr = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_corr);
        final EditText txfDescr = (EditText) mLayoutForm.findViewById(R.id.txf_history_search_descr);
        // read field data
        mInDateFrom = Common.Date.toValue(txfDateFrom.getText().toString());
        mInDateTo = Common.Date.toValue(txfDateTo.getText().toString());
        // Position 0 and any position that was never stored return null, so the request sends no
        // account.
        mInPayIns = mSpinnerMapPins.get(pins.getSelectedItemPosition());
        mInAmountFrom = Common.Amount.toValue(txfAmountFrom.getText().toString());
        mInAmountTo = Common.Amount.toValue(txfAmountTo.getText().toString());
        mInMvmntType = _getMvmntTypeConst(amountTypes.getSelectedItemPosition());
        mInCorr = Common.Formatting.fixString(txfCorr.getText().toString());
        mInDescr = Common.Formatting.fixString(txfDescr.getText().toString());
        // validate
        if (_validateParams() == false) return;
        // set mode, reset and reload list
        mMode = MODE_LIST;
        // Mode is set first because _visibilityRefresh, run from the request's onFinish, uses it
        // to show the list.
        _listReload();
    }

    @Override
    public void onClick(View view) {
        // Buttons and list rows all share this listener; the view id decides the action.
        _onInput(view, view.getId());
    }

    /**
     * Handles actions by id, and falls back to a row click when a view is given. All input is
     * ignored while a page is loading, so the mode and criteria cannot change in the middle of a
     * request.
     */
    private void _onInput(View v, int id) {
        if (mListIsLoading==true) return;

        else if (id == R.id.c_act_switch_form) {
            mMode = MODE_FORM;
            _visibilityRefresh();
        }

        else if (id == R.id.c_act_refresh) {
            _listReload();
        }

        else if (id == R.id.btn_history_search_action) {
            _formSubmit();
        }

        else if (v != null) {
            // Rows keep their statement as the tag, set when they are inflated; any other view
            // reaching here has a tag that casts to null and is only logged.
            final DetailStatement detailStatement = Safe.cast(v.getTag(), DetailStatement.class);
            if (detailStatement == null) {
                EpayLog.debug(EpayLog.Head.DEFAULT, "history click with null tag");
                return;
            }
            _viewHistDetails(detailStatement);
        }
    }

}
