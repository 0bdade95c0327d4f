/*
 * Lists sale events fetched page by page into the user cache and opens an event's details when it
 * is tapped. _listReload clears the cache and the page counter, then calls _listLoadMore.
 * _listLoadMore checks a permission, sends the page number and stores each returned event in the
 * SALE_EVENTS cache. Its onFinish callback runs _listVisibilityRefresh on the UI thread, which
 * rebuilds mListData from the cache. mListIsLoading prevents overlapping loads and ignores clicks,
 * and mListNoMoreData stops paging after a response without an events array.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.SaleEvent;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

public class SaleEventsListFragment extends EpayFragment implements View.OnClickListener {

    public static final String KEY_SEND_HOST = "host";
    public static final String KEY_SEND_CLIENT = "client";
    public static final String KEY_ARRAY_EVENTS = "events";

    /**
     * Request type passed to the activity, along with the event ID, to open an event's details.
     */
    public static final String TYPE_REQUEST_VIEW = "saleEventsFragment.viewEvent";

    private View mLayoutLoading;
    private View mLayoutNoData;

    private EpayListView mList;

    /**
     * Zero-based number of the next page to request. It is incremented as soon as a request is
     * sent, e.g. a reload sends 0 and the next scroll to the end sends 1.
     */
    private int mListPage;
    /**
     * The list adapter is bound to this instance, so it is cleared and refilled from the cache
     * rather than replaced.
     */
    private List<SaleEvent> mListData;
    private boolean mListIsLoading;
    private boolean mListNoMoreData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListData = new ArrayList<>();

        // The first load waits for the runAfterEpayVerify callback rather than starting
        // immediately.
        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _listReload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutFragment = inflater.inflate(R.layout.fragment_sale_events_list, container, false);

        mLayoutLoading = layoutFragment.findViewById(R.id.layout_sale_events_list_loading);
        mLayoutNoData = layoutFragment.findViewById(R.id.layout_sale_events_list_no_data);

        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);

        mList = layoutFragment.findViewById(R.id.list_sale_events_list);

        mList.setVisibility(View.INVISIBLE);
        // Pull-to-refresh reloads from page 0; reaching the last item asks for the next page,
        // which _listLoadMore skips while loading or after the end.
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

        // Binds mListData to the list view and lets _refreshListItem fill each row.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_sale_event_preview, new EpayWidgets.Inflater<SaleEvent>() {
            @Override
            public void inflate(View view, SaleEvent item, int iPos, boolean bSelected) {
                SaleEventsListFragment.this._refreshListItem(view, item, bSelected);
            }
        });

        return layoutFragment;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        _listVisibilityRefresh();
    }

    private void _refreshListItem(View viewItem, SaleEvent oItemData, boolean bSelected) {
        if (viewItem == null || oItemData == null) {
            return;
        }

        // Both parts of a row carry the event as their tag and report to onClick, where _onInput
        // reads the tag back.
        RelativeLayout layoutSelect = viewItem.findViewById(R.id.layout_sale_event_select);
        LinearLayout layoutView = viewItem.findViewById(R.id.layout_sale_event_view);

        EpayFragments.fillSaleEventInfo(viewItem, oItemData, false, bSelected);

        layoutSelect.setTag(oItemData);

        layoutView.setTag(oItemData);

        layoutSelect.setOnClickListener(this);

        layoutView.setOnClickListener(this);
    }

    private void _listReload() {

        mListPage = 0;
        mListNoMoreData = false;
        // The cache is emptied before the first page, so events from an earlier load do not remain
        // in the refreshed list.
        EpayData.User.CACHE.SALE_EVENTS.clear();
        _listLoadMore();
    }

    private void _listLoadMore() {
        // Guards against overlapping requests and paging past the end.
        if (mListNoMoreData || mListIsLoading) {
            return;
        }

        UserInfo.Permission oPermission = EpayData.User.INFO.getPermission("get_events");

        if (oPermission == null || !oPermission.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.error(EpayLog.Head.DEFAULT, "insufficient permissions to view events [%s]", oPermission);

            // Still refreshes, so the empty-data view appears when the list has nothing to show.
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        Safe.Hash hSendData = new Safe.Hash();

        // The user's KIN is sent as both host and client.
        hSendData.W(KEY_SEND_HOST, EpayData.User.DATA.getUserKIN());
        hSendData.W(KEY_SEND_CLIENT, EpayData.User.DATA.getUserKIN());
        hSendData.W("page", mListPage);

        ++mListPage;

        mListIsLoading = true;
        mList.setEnabled(false);

        EpayCom.send(oPermission.getUrl(), hSendData, new EpayCom.Listener<Safe.Hash>() {

            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {

                // Unlike onError and onFinish, this callback stores events without runOnUiThread
                // and touches no list views.
                final Safe.Hash hResponse = request.getResponse();

                if (EpayFragments.showComResponseErrorDialog(getActivity(), hResponse)) {
                    return;
                }

                // A missing events array marks the end of the data; an empty array does not set
                // the end flag.
                Safe.Array aResponseData = hResponse.R(KEY_ARRAY_EVENTS, Safe.Array.class);

                if (aResponseData == null) {
                    mListNoMoreData = true;
                    return;
                }

                int iArraySize = aResponseData.size();

                for (int i = 0; i < iArraySize; i++) {
                    Safe.Hash hDataItem = aResponseData.R(i, Safe.Hash.class);

                    // Entries that are not hashes are skipped and the rest of the page is still
                    // read.
                    if (hDataItem == null) {
                        continue;
                    }

                    SaleEvent oData = new SaleEvent(hDataItem);
                    EpayData.User.CACHE.SALE_EVENTS.add(oData.getId(), oData, false);
                }
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "01"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs after success or error. mListIsLoading must be false before
                        // _listVisibilityRefresh, which returns early while loading.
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

    private void _listVisibilityRefresh() {
        if (mListIsLoading) {
            return;
        }

        // Refilled from the cache, so the list shows every page loaded since the last reload.
        mListData.clear();
        EpayData.User.CACHE.SALE_EVENTS.get(mListData, null, null, 0, 0);

        EpayWidgets.refreshListView(mList);

        // With no events, the empty view gets a refresh action wired to this fragment and replaces
        // the list.
        if (mListData.isEmpty()) {
            EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.GONE, 32, 300);
        EpayWidgets.accordionView(mList, 300, 300);
    }

    private void _viewSaleEventDetails(SaleEvent oItem) {
        // A null event shows the generic error tagged "01" instead of sending a request.
        if (oItem == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_02, "01"));
            return;
        }

        Safe.Hash hRequestData = new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_VIEW, "epayActivity.requestData", oItem.getId());

        sendEpayFragmentRequest(hRequestData);
    }

    @Override
    public void onClick(View view) {

        _onInput(view, view.getId());
    }

    private void _onInput(View viewSender, int iAction) {
        // Every click, including refresh, is ignored while a page is loading.
        if (mListIsLoading) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "user input ignored while form state is loading");
            return;
        }

        // Refresh button from the empty-data view, wired by fillDataEmpty_Refresh.
        if (iAction == R.id.c_act_refresh) {
            _listReload();
            return;
        }

        if (viewSender == null) {
            return;
        }

        // Only row views tagged with a SaleEvent get past this point; other tags are logged and
        // ignored.
        SaleEvent oSelItem = Safe.cast(viewSender.getTag(), SaleEvent.class);

        if (oSelItem == null) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "sale events list on click - no proper tag %s", viewSender.getTag());
            return;
        }

        String vSelId = oSelItem.getId();

        // The select part is only logged separately; both parts of a row open the event's details.
        if (iAction == R.id.layout_sale_event_select) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "sale events list select %s", vSelId);
        }

        EpayLog.debug(EpayLog.Head.DEFAULT, "sale events list view %s", vSelId);

        _viewSaleEventDetails(oSelItem);
    }
}
