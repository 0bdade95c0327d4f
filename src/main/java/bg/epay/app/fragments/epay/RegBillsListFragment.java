/*
 * Shows the user's registered bills as a paged list, lets the user mark bills and delete the
 * marked ones in one request, and opens a bill's details when a row is tapped. _listReload resets
 * paging and clears the shared cache EpayData.User.CACHE.REG_BILLS, then _listLoadMore fetches a
 * page from the URL of the "bills_view" permission and adds each parsed bill to that cache. When a
 * request finishes, _listVisibilityRefresh copies the cache into mListData, which backs the list
 * view, and switches between the list, the empty layout and the selection preview bar. Marked bill
 * ids live in mSelectData, and mListIsLoading blocks new loads, view rebuilds and user input while
 * a request is running.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.RegBill;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * All clicks handled here go through onClick into _onInput, which tells the delete button, the
 * refresh action and the tagged row areas apart by view id.
 */
public class RegBillsListFragment extends EpayFragment implements View.OnClickListener {

    public RegBillsListFragment() {
    }

    /**
     * Rows shown by mList; it is never filled from a response directly, only rebuilt from the
     * shared cache in _listVisibilityRefresh.
     */
    private List<RegBill> mListData;

    /**
     * Response keys: the page of bills from a list request, and the deleted and not-deleted
     * entries from a delete request.
     */
    public static final String KEY_ARRAY_BILLS          = "bills";
    public static final String KEY_ARRAY_DELETED        = "deleted";
    public static final String KEY_ARRAY_NOT_DELETED    = "notdeleted";

    /**
     * Request key under which the marked ids are sent as one comma-joined string.
     */
    public static final String KEY_SEND_IDS = "IDS";

    /**
     * Ids of marked bills. _listReload does not clear it, so marks survive a reload; it is cleared
     * only after a delete response that shows no error dialog.
     */
    private Set<String> mSelectData;

    private View mLayoutLoading;
    private View mLayoutNoData;
    private View mLayoutPreview;
    private EpayListView mList;

    /**
     * Offset of the next page to request. It is advanced before the request is sent and restored
     * if the request fails.
     */
    private int mListOffset;
    private int mListLimit;
    /**
     * Set once a response has no bills array. After that, only _listReload lets paging continue.
     */
    private boolean mListNoMoreData;
    /**
     * True while a list or delete request is in flight.
     */
    private boolean mListIsLoading;
    public static final String TYPE_REQUEST_ADD = "regBillsFragment.addBill";
    public static final String TYPE_REQUEST_VIEW = "regBillsFragment.viewBill";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListData = new ArrayList<>();
        mSelectData = new HashSet<>();
        // The first load runs only after the verify step passes the Runnable on.
        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _listReload();
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View panel = inflater.inflate(R.layout.fragment_reg_bills_list, container, false);

        mLayoutLoading = panel.findViewById(R.id.layout_reg_bills_list_loading);
        mLayoutNoData = panel.findViewById(R.id.layout_reg_bills_list_no_data);
        mLayoutPreview = panel.findViewById(R.id.layout_reg_bills_list_preview);

        // All state layouts start hidden; _listVisibilityRefresh later picks the one to show.
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);

        Button btnFormBillsDelete = mLayoutPreview.findViewById(R.id.btn_reg_bills_delete);
        btnFormBillsDelete.setOnClickListener(this);


        mList = panel.findViewById(R.id.list_reg_bills_list);
        mList.setVisibility(View.INVISIBLE);
        // Pull-to-refresh restarts from the first page, and reaching the last visible row requests
        // the next one.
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

        // Binds mListData to the row layout, so every row is filled by _refreshListItem.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_reg_bill_preview, new EpayWidgets.Inflater<RegBill>() {
            @Override
            public void inflate(View item, RegBill object, int id, boolean visibleItem) {
                RegBillsListFragment.this._refreshListItem(item, object, visibleItem);
            }
        });

        return panel;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();
        // Rebuilds the visible list from the cache when the fragment resumes.
        _listVisibilityRefresh();
    }

    /**
     * Returns true when the request was handled here. The base class gets the first chance, then
     * an add request is forwarded as a fragment request.
     */
    @Override
    public boolean onEpayActivityRequest(Safe.Hash response) {
        if (super.onEpayActivityRequest(response))
            return true;

        String action = response.R("epayActivity.requestType", String.class);
        if (action == null)
            return false;

        switch (action) {
            case TYPE_REQUEST_ADD:

                sendEpayFragmentRequest(response);
                return true;

            default:
                return false;
        }
    }



    /**
     * Fills a row from the bill, telling fillRegBillInfo whether the bill's id is marked. Both
     * click areas are tagged with the bill so that _onInput can recover it from the clicked view.
     */
    private void _refreshListItem(View item, RegBill source, boolean visibleItem) {
        if (item == null || source == null)
            return;

        RelativeLayout mLayoutSelect = item.findViewById(R.id.layout_reg_bill_select);
        LinearLayout mLayoutView = item.findViewById(R.id.layout_reg_bill_view);

        EpayFragments.fillRegBillInfo(item, source, mSelectData.contains(source.getId()), visibleItem);

        // install tags and listeners on specific areas
        mLayoutSelect.setTag(source);
        mLayoutView.setTag(source);
        mLayoutSelect.setOnClickListener(this);
        mLayoutView.setOnClickListener(this);
    }



    /**
     * Starts over with offset 0 and a page size of 20, and empties the cache so that only freshly
     * loaded bills are shown.
     */
    private void _listReload() {
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;
        EpayData.User.CACHE.REG_BILLS.clear();
        _listLoadMore();
    }


    /**
     * Skips the request when the end was reached or a request is already running.
     */
    private void _listLoadMore() {
        if (mListNoMoreData || mListIsLoading)
            return;

        // The permission decides both whether loading is allowed and which URL is called.
        UserInfo.Permission perm = EpayData.User.INFO.getPermission("bills_view");
        if (perm == null || !perm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.error(EpayLog.Head.DEFAULT, "insufficient permissions to view bills [%s]", perm);
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        Safe.Hash data = new Safe.Hash();
        data.W("offset", mListOffset);
        data.W("limit", mListLimit);

        // Example: the first page is requested with offset 0 and mListOffset becomes 20. If that
        // request fails, requestOffset puts it back to 0 so the same page is asked for again.
        final int requestOffset = mListOffset;
        mListOffset += mListLimit;

        mListIsLoading = true;
        // The list is disabled until onFinish enables it again.
        mList.setEnabled(false);

        EpayCom.send(perm.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                Safe.Hash response = request.getResponse();

                // On an error reported by the server, the offset is rolled back as it is for a
                // network error.
                if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
                    mListOffset = requestOffset;
                    return;
                }

                Safe.Array responseBills = response.R(KEY_ARRAY_BILLS, Safe.Array.class);
                // Only a missing array marks the end of data; an empty array leaves
                // mListNoMoreData false.
                if (responseBills == null) {
                    mListNoMoreData = true;
                    return;
                }

                // Entries that are not hashes are skipped. Each bill is stored in the cache under
                // its own id.
                for (int is = responseBills.size(), i = 0; i < is; i++) {
                    Safe.Hash bill = responseBills.R(i, Safe.Hash.class);
                    if (bill == null) {
                        continue;
                    }

                    RegBill dat = new RegBill(bill);
                    EpayData.User.CACHE.REG_BILLS.add(dat.getId(), dat, false);
                }
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                // Network failure: restore the offset and show an error dialog with code "01".
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mListOffset = requestOffset;
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                // Clears the loading state, re-enables the list and rebuilds the views from the
                // cache, so the bills added in onSuccess appear here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mListIsLoading = false;
                        mList.setEnabled(true);
                        _listVisibilityRefresh();
                        EpayWidgets.scrollNewListView(mList);
                    }
                });
            }

        }, getEpaySync());
    }


    /**
     * Does nothing while loading; the onFinish handlers call it again once the request is done.
     */
    private void _listVisibilityRefresh() {

        // list is loading

        if (mListIsLoading) {
            return;
        }

        mListData.clear();
        // Copies all cached bills into the list data; the list is cleared first so no rows appear
        // twice.
        EpayData.User.CACHE.REG_BILLS.get(mListData, null, null, 0, 0);

        // fill preview layout
        _calcPreviewChecks();

        // list data exists

        EpayWidgets.refreshListView(mList);
        // With data, the empty layout is hidden and the list is expanded into view.
        if (!mListData.isEmpty()) {
            EpayWidgets.animateVisibility(mLayoutNoData, View.GONE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);
            return;
        }

        // no list data

        EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);
        EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
    }


    /**
     * A status of null toggles the mark, true adds it and false removes it. Example: with id "A"
     * unmarked, null adds "A", and a second null removes it.
     */
    private void _markRegBill(RegBill dat, Boolean status) {
        if (dat == null || !_isMarkable(dat))
            return;

        String id = dat.getId();
        if ((status != null) ? status : !mSelectData.contains(id)) {
            mSelectData.add(id);
        } else {
            mSelectData.remove(id);
        }
    }

    /**
     * A bill can be marked only if it has a non-null id, since marks are stored by id.
     */
    private boolean _isMarkable(RegBill dat) {
        if (dat == null)
            return false;

        if (dat.getId() == null)
            return false;

        return true;
    }

    /**
     * Asks the activity to open the bill's details, passing only the bill id.
     */
    private void _viewRegBillDetails(RegBill dat) {
        if (dat == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_02, "01"));
            return;
        }

        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_VIEW,
                "epayActivity.requestData", dat.getId()
        ));

    }


    /**
     * The preview bar is shown only when the list has rows and at least one bill is marked; the
     * label shows the count, for example 3 selected.
     */
    private void _calcPreviewChecks() {
        if (mListData.isEmpty()) {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
            return;
        }

        if (!mSelectData.isEmpty()) {
            TextView mLblPreview = mLayoutPreview.findViewById(R.id.lbl_reg_bills_preview);
            mLblPreview.setText(mLblPreview.getContext().getString(R.string.label_num_selected, mSelectData.size()));
            EpayWidgets.animateVisibility(mLayoutPreview, View.VISIBLE, 2, 300);
            return;
        }

        EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
    }


    /**
     * Shows a confirmation dialog first; the delete runs only from the OK adapter's onSuccess.
     */
    private void _issueDeleteChecks() {
        if (mSelectData.isEmpty())
            return;

        final SimpleTask.Adapter ok = new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... result) {
                _onUserAcceptDelete();
            }
        };

        EpayFragments.showMainDialog(
                getActivity(),
                (byte) 2,
                R.string.message_reg_bills_warn_01,
                R.string.action_ok_01,
                R.string.action_cancel_01,
                ok
        );
    }

    /**
     * The selection is checked again here because it may have changed while the dialog was open.
     */
    private void _onUserAcceptDelete() {
        if (mSelectData.isEmpty())
            return;

        UserInfo.Permission perm = EpayData.User.INFO.getPermission("bills_delete");
        if (perm == null || !perm.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.error(EpayLog.Head.DEFAULT, "reg bill no del permission [%s]", perm);
            return;
        }

        // All marked ids are joined with commas into one string, so a single request deletes them
        // all.
        String ids = Common.join(",", mSelectData);
        EpayLog.debug(EpayLog.Head.DEFAULT, "reg bills do delete stuff [%s]", ids);

        Safe.Hash send = new Safe.Hash();
        send.W(KEY_SEND_IDS, ids);

        // Setting this flag blocks input and view rebuilds during the delete. The list itself
        // stays enabled.
        mListIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        EpayCom.send(perm.getUrl(), send, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash res = request.getResponse();
                // The response is handled on the UI thread, because _onDeleteDone changes the
                // cache and shows dialogs.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _onDeleteDone(res);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Network failure during a delete shows an error dialog with code "02".
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Rebuilds from the cache so that bills removed in _onDeleteDone drop out
                        // of the list.
                        mListIsLoading = false;
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        _listVisibilityRefresh();
                    }
                });
            }

        }, getEpaySync());
    }

    /**
     * If the response carries an error, it returns early and the selection is kept, so the user
     * can try again.
     */
    private void _onDeleteDone(Safe.Hash response) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), response))
            return;

        Safe.Array okDeleted = response.R(KEY_ARRAY_DELETED, Safe.Array.class);
        Safe.Array errDeleted = response.R(KEY_ARRAY_NOT_DELETED, Safe.Array.class);

        if (!(okDeleted == null || okDeleted.isEmpty())) {
            okDeleted.forEach(new Safe.ListIterator<Object>() {
                @Override
                public void run() {
                    Safe.Hash source = Safe.cast(item, Safe.Hash.class);
                    if (source == null)
                        return;

                    String id = source.R("id", String.class);
                    if (id == null)
                        return;

                    // Only ids the server confirms as deleted are removed from the cache.
                    EpayData.User.CACHE.REG_BILLS.remove(id);
                }
            });
        }

        if (!(errDeleted == null || errDeleted.isEmpty())) {
            final List<String> errs = new ArrayList<>();
            errDeleted.forEach(new Safe.ListIterator<Object>() {
                @Override
                public void run() {
                    Safe.Hash source = Safe.cast(item, Safe.Hash.class);
                    if (source == null)
                        return;

                    String id = source.R("id", String.class);
                    if (id == null)
                        return;

                    // Collects the message for each bill that was not deleted. A null or empty
                    // message here ends the message chain at that point.
                    String errm = source.R("errm", String.class);
                    errs.add(errm);
                }
            });
            // Shows the failure messages one after another, starting with the first.
            _onDeleteCheckErrors(errs, 0);
        }

        // Marks are cleared even when some bills could not be deleted.
        mSelectData.clear();
    }

    /**
     * Each error dialog's onFinish shows the next message, so the messages appear one at a time.
     * The chain stops at the first null or empty message.
     */
    private void _onDeleteCheckErrors(final List<String> errs, final int idx) {
        String m = Safe.get(errs, idx);
        if (m == null || m.isEmpty())
            return;


        SimpleTask.Adapter rn = new SimpleTask.Adapter() {
            @Override
            public void onFinish(Object... result) {
                _onDeleteCheckErrors(errs, idx + 1);
            }
        };

        EpayFragments.showErrorDialog(getActivity(), m, rn);
    }




    @Override
    public void onClick(View view) {
        _onInput(view, view.getId());
    }

    /**
     * While loading, every click is ignored, including refresh and delete.
     */
    private void _onInput(View view, int id) {
        if (mListIsLoading) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "user input ignored while form state is loading");
            return;
        }

        if (id == R.id.c_act_refresh) {
            _listReload();
            return;
        }

        if (id == R.id.btn_reg_bills_delete) {
            _issueDeleteChecks();
            return;
        }

        // Beyond this point a view is needed, because the bill is read from its tag.
        if (view == null)
            return;

        RegBill uinfo = Safe.cast(view.getTag(), RegBill.class);
        if (uinfo == null) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "reg bill list on click - no proper tag %s", view.getTag());
            return;
        }

        String nbc = uinfo.getId();
        // Tapping the select area toggles the mark, then redraws only that row and the preview
        // bar. A bill that cannot be marked falls through to the details view.
        if (id == R.id.layout_reg_bill_select) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "reg bill list select %s", nbc);
            if(_isMarkable(uinfo)) {
                _markRegBill(uinfo, null);

                // The parent of the select area is used as the row view passed to
                // _refreshListItem.
                View vitem = Safe.cast(view.getParent(), View.class);
                _refreshListItem(vitem, uinfo, false);

                _calcPreviewChecks();
                return;
            }
        }

        // view bill details
        EpayLog.debug(EpayLog.Head.DEFAULT, "reg bill list view %s", nbc);
        _viewRegBillDetails(uinfo);
    }

}
