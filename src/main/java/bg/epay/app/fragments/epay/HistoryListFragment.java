/*
 * Shows the user's history statements as a paged list and lets them open one entry or start a
 * search. Loaded pages are parsed into DetailStatement objects and stored in the shared
 * EpayData.User.CACHE.DETAIL_STATEMENTS cache. The visible list is then rebuilt from that cache,
 * not from each response. A reload clears the cache and paging state before fetching the first
 * page, and scrolling to the last row fetches the next page. The mListIsLoading flag keeps
 * requests from overlapping and makes user input and list rebuilds wait until the current request
 * finishes.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.DetailStatement;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

public class HistoryListFragment extends EpayFragment implements View.OnClickListener
{
    /**
     * Response key holding the array of statement entries for one page.
     */
    public static final String KEY_ARRAY_HISTORY = "history";

    /**
     * Sent to the activity together with a statement id when a row is tapped.
     */
    public static final String TYPE_REQUEST_VIEW = "historyListFragment.viewHist";
    /**
     * Sent to the activity by _searchHistory and also accepted back through onEpayActivityRequest,
     * where it starts the same search path.
     */
    public static final String TYPE_REQUEST_SEARCH = "historyListFragment.searchHist";

    /**
     * True from the moment a request is sent until its onFinish callback runs.
     */
    private boolean mListIsLoading;
    /**
     * Set when a response has no history array at all. It stops further paging and makes the
     * "more" button appear, which leads to search.
     */
    private boolean mListNoMoreData;
    private int mListOffset;
    private int mListLimit;

    /**
     * The same instance is handed to dynamicListViewLoad, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<DetailStatement> mListData;

    private EpayListView mList;
    private View mLayoutLoading;
    private View mLayoutNoData;
    private View mLayoutActions;

    @Override
    public void onCreate(Bundle args)
    {
        super.onCreate(args);
        mListData = new ArrayList<>();
        // The first load is not run directly but deferred through runAfterEpayVerify.
        runAfterEpayVerify(new Runnable()
        {
            @Override public void run()
            {
                _listReload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_history_list, container, false);
        mLayoutLoading = view.findViewById(R.id.layout_history_list_loading);
        mLayoutNoData = view.findViewById(R.id.layout_history_list_no_data);
        mLayoutActions = view.findViewById(R.id.btn_history_list_more);
        // Every section starts hidden; _listVisibilityRefresh decides which ones to show once data
        // or the loading state is known.
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);

        mList = (EpayListView)view.findViewById(R.id.list_history_list);
        mList.setVisibility(View.INVISIBLE);
        mList.setEpayListListener(new EpayListView.Listener()
        {
            @Override public void onRefresh()
            {
                _listReload();
            }

            @Override public void onLastVisible()
            {
                _listLoadMore();
            }
        });
        // Each row carries its DetailStatement as a view tag, which _onInput reads back when the
        // row is clicked.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_history_preview, new EpayWidgets.Inflater<DetailStatement>()
        {
            @Override public void inflate(View view, DetailStatement detailsHist, int index, boolean isNew)
            {
                EpayFragments.fillHistoryInfo(view, detailsHist);
                view.setTag(detailsHist);
                view.setOnClickListener(HistoryListFragment.this);
            }
        });

        mLayoutActions.setOnClickListener(this);
        return view;
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();
        _listVisibilityRefresh();
        EpayNotifications.cancel(getActivity(), 200);
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash request)
    {
        if(super.onEpayActivityRequest(request))
            return true;

        // Only the search request type is handled here; any other type returns false.
        String type = request.R("epayActivity.requestType", String.class);
        if(type == null)
            return false;

        switch(type)
        {
            case TYPE_REQUEST_SEARCH:
                // Passes a null view because there is no clicked row, and routing through _onInput
                // keeps the loading guard in force.
                _onInput(null, R.id.action_search);
                return true;
        }
        return false;
    }

    private void _listReload()
    {
        // Resets paging to offset 0 with a page size of 20, and clears the cache so a refresh
        // shows no stale entries.
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;
        EpayData.User.CACHE.DETAIL_STATEMENTS.clear();
        _listLoadMore();
    }

    private void _listLoadMore()
    {
        if(mListNoMoreData || mListIsLoading)
            return;

        // The "history" permission both gates the request and supplies the URL it is sent to.
        UserInfo.Permission p = EpayData.User.INFO.getPermission("history");
        if(p==null || !p.isAllowed())
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.debug(EpayLog.Head.DEFAULT, "insufficient permissions to view history [%s]", p);
            // Still rebuilds the view so that cached data or the empty layout is shown after the
            // error.
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        Safe.Hash params = new Safe.Hash();
        params.W("offset", mListOffset);
        params.W("limit", mListLimit);
        // The offset moves forward as soon as the request is built, so pages go 0, 20, 40 and so
        // on. A page that fails with a network error moves it back.
        final int sentOffset = mListOffset;
        mListOffset += mListLimit;

        mListIsLoading = true;
        // Disables the list for the duration of the request; onFinish enables it again.
        mList.setEnabled(false);

        EpayCom.send(p.getUrl(), params, new EpayCom.Listener<Safe.Hash>()
        {
            @Override public void onSuccess(EpayCom.Request<Safe.Hash> request)
            {
                Safe.Hash response = request.getResponse();
                // When the response carries an error, the method returns without adding anything
                // to the cache.
                if(EpayFragments.showComResponseErrorDialog(getActivity(), response))
                    return;

                Safe.Array history = response.R(KEY_ARRAY_HISTORY, Safe.Array.class);
                // Only a missing array ends paging. An empty array leaves mListNoMoreData false,
                // so the next time the last row is visible another page is requested at an offset
                // 20 higher.
                if(history == null)
                {
                    mListNoMoreData = true;
                    return;
                }

                int size = history.size();
                for(int i = 0; i < size; ++i)
                {
                    // Entries that are not hashes are skipped, and each valid entry is stored in
                    // the cache under its statement id.
                    Safe.Hash h = history.R(i, Safe.Hash.class);
                    if(h != null)
                    {
                        DetailStatement up = new DetailStatement(h);
                        EpayData.User.CACHE.DETAIL_STATEMENTS.add(up.getId(), up, false);
                    }
                }
            }

            @Override public void onError(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        // Restores the offset of the failed page. For example, if the page at 40
                        // fails, mListOffset goes back from 60 to 40 so the same page is requested
                        // again.
                        mListOffset = sentOffset;
                        EpayFragments.showErrorDialog(HistoryListFragment.this.getActivity(), R.string.error_comm_01);
                    }
                });
            }

            @Override public void onFinish(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override public void run()
                    {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        // The flag is cleared before _listVisibilityRefresh is called, because
                        // that method returns early while a load is in progress.
                        mListIsLoading = false;
                        mList.setEnabled(true);

                        _listVisibilityRefresh();
                        EpayWidgets.scrollNewListView(mList);
                    }
                });
            }
        }, getEpaySync());
    }

    private void _listVisibilityRefresh()
    {
        // While a request is in flight the view is left as it is; the rebuild happens when
        // onFinish calls this method.
        if(mListIsLoading)
            return;

        //refresh complete list
        mListData.clear();
        // Refills the adapter's list from the cache, so the rows reflect every page loaded since
        // the last reload.
        EpayData.User.CACHE.DETAIL_STATEMENTS.get(mListData, null, null, 0, 0);
        EpayWidgets.refreshListView(mList);

        //show/hide layout
        if(mListData.isEmpty())
        {
            EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
        }
        else
        {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);

            // The "more" button is shown only after the server has signalled the end of the data,
            // and it opens search instead of loading another page.
            if(mListNoMoreData)
                EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 2, 300);
            else
                EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 1, 300);
        }
    }

    //////////////////////////////////////////////////////////
    /////////////////////  USER  INPUT ///////////////////////
    //////////////////////////////////////////////////////////
    private void _viewHistDetails(DetailStatement details)
    {
        if(details == null)
        {
            // A missing statement shows the generic error dialog with code "01" and sends no
            // request.
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }

        sendEpayFragmentRequest(new Safe.Hash(
            "epayActivity.requestType", TYPE_REQUEST_VIEW,
            "epayActivity.requestData", details.getId()));
    }


    private void _searchHistory()
    {
        sendEpayFragmentRequest(TYPE_REQUEST_SEARCH);
    }

    @Override
    public void onClick(View view)
    {
        _onInput(view, view.getId());
    }

    private void _onInput(View view, int inputId)
    {
        // All input is ignored while a page is loading, including refresh, search and row taps.
        if(mListIsLoading)
            return;

        if(inputId == R.id.c_act_refresh)
        {
            _listReload();
            return;
        }

        // The search action and the "more" button both start a search.
        if(inputId == R.id.action_search
        || inputId == R.id.btn_history_list_more)
        {
            _searchHistory();
            return;
        }

        // The view is null when a search request arrives from the activity; a row tap reaches this
        // point with its tagged statement.
        if(view != null)
        {
            DetailStatement row = Safe.cast(view.getTag(), DetailStatement.class);
            if (row == null)
            {
                EpayLog.debug(EpayLog.Head.DEFAULT, "history click with null tag");
                return;
            }
            _viewHistDetails(row);
        }
    }
}
