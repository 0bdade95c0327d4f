/*
 * Shows the user's favourites as a paged list fetched from the server. Pull-to-refresh starts
 * over, the next page loads when the last row becomes visible, and tapping a row asks the host to
 * pay that favourite. Pages are stored in EpayData.User.CACHE.FAVOURITES, and
 * _listVisibilityRefresh fills the list only from that cache; it is skipped while a request is
 * running. mListIsLoading, mListNoMoreData and mListOffset control paging: _listReload resets them
 * and clears the cache, _listLoadMore sends one page, and the finish callback clears the loading
 * flag and redraws. Loading requires the "favs" permission, which also supplies the request URL.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Favourite;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

public class FavouritesListFragment extends EpayFragment implements View.OnClickListener {
    /**
     * Used both as the name of the permission checked before loading and as the key of the
     * response array that holds the favourites.
     */
    public static final String KEY_ARRAY_FAVS                = "favs";

    /**
     * Sent to the host with the favourite's id as requestData when a row is tapped.
     */
    public static final String TYPE_REQUEST_PAY              = "favouritesListFragment.requestPayFav";
    public static final String TYPE_REQUEST_HELP             = "favouritesListFragment.requestHelp";

    private View mLayoutLoading;
    private View mLayoutNoData;
    private EpayListView mList;

    private List<Favourite> mListData;

    /**
     * True from sending until onFinish runs; while set, it blocks further page loads, list redraws
     * and clicks.
     */
    private boolean mListIsLoading;
    /**
     * Set when a response has no favs array. After that only _listReload allows loading again.
     */
    private boolean mListNoMoreData;
    /**
     * Offset for the next page request. It advances before sending and moves back when a page
     * fails.
     */
    private int mListOffset;
    private int mListLimit;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        mListData = new ArrayList<>();

        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _listReload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_favourites_list, container, false);

        mLayoutLoading = view.findViewById(R.id.layout_favourites_list_loading);
        mLayoutNoData = view.findViewById(R.id.layout_favourites_list_no_data);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);

        mList = view.findViewById(R.id.list_favourites_list);
        mList.setVisibility(View.INVISIBLE);
        // Pull-to-refresh starts over from the first page; reaching the last visible row asks for
        // the next page.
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

        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_favourites_preview,
                new EpayWidgets.Inflater<Favourite>() {
                    @Override
                    public void inflate(View v, Favourite item, int position, boolean isSelected) {
                        // Each row sends its taps to onClick, with the favourite as the view's
                        // tag.
                        EpayFragments.fillFavouriteInfo(v, item, true, true);
                        v.setTag(item);
                        v.setOnClickListener(FavouritesListFragment.this);
                    }
                }
        );


        return view;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // Only redraws from the cache. Fetching starts in onCreate after verification, or on
        // refresh and scrolling.
        _listVisibilityRefresh();
    }

    private void _listReload() {
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;
        // Clearing the cache drops old pages, so the reload shows only what the server returns
        // from offset 0.
        EpayData.User.CACHE.FAVOURITES.clear();

        _listLoadMore();
    }

    private void _listLoadMore() {
        // Returns while a request is running or after the last page, so scroll events cannot send
        // overlapping or needless requests.
        if (mListNoMoreData || mListIsLoading) return;

        UserInfo.Permission permission = EpayData.User.INFO.getPermission(KEY_ARRAY_FAVS);
        // A missing or denied permission shows an error and redraws from the cache without sending
        // anything.
        if (permission == null || !permission.isAllowed()) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.debug(EpayLog.Head.DEFAULT, "insufficient permissions to view %s [%s]",
                    KEY_ARRAY_FAVS, permission);
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        // Kept so the offset advance can be undone if this page fails.
        final int requestOffset = mListOffset;
        Safe.Hash data = new Safe.Hash();
        data.W("offset", mListOffset);
        data.W("limit", mListLimit);
        // The offset advances before sending: after the first request it is 20, then 40. A failed
        // page moves it back so the same offset is requested again.
        mListOffset += mListLimit;

        mListIsLoading = true;
        mList.setEnabled(false);

        EpayCom.send(
                permission.getUrl(), data,
                new EpayCom.Listener<Safe.Hash>() {
                    @Override
                    public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                        Safe.Hash response = request.getResponse();
                        if (EpayFragments.showComResponseErrorDialog(getActivity(), response)) {
                            // Rolls back only if the offset still equals this request's advance.
                            // For example, a request at 20 with limit 20 moves 40 back to 20.
                            if (mListOffset == requestOffset + mListLimit) mListOffset = requestOffset;
                            return;
                        }

                        Safe.Array favs = response.R(KEY_ARRAY_FAVS, Safe.Array.class);
                        if (favs == null) {
                            // A response without the array marks the end of the data; an empty
                            // array does not set this flag.
                            mListNoMoreData = true;
                            return;
                        }
                        int size = favs.size();
                        for (int i = 0; i < size; i++) {
                            Safe.Hash hash = favs.R(i, Safe.Hash.class);
                            // Entries that are not objects are skipped.
                            if (hash == null) continue;
                            Favourite f = new Favourite(hash);

                            // Each favourite is stored in the cache under its id, and
                            // _listVisibilityRefresh reads it back from there later.
                            EpayData.User.CACHE.FAVOURITES.add(f.getId(), f, false);
                        }
                    }

                    @Override
                    public void onError(EpayCom.Request<Safe.Hash> request) {
                        // The rollback and the error dialog run on the UI thread, using the same
                        // offset rule as in onSuccess.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mListOffset == requestOffset + mListLimit) mListOffset = requestOffset;
                                EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
                            }
                        });
                    }

                    @Override
                    public void onFinish(EpayCom.Request<Safe.Hash> request) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                                // The flag is cleared before _listVisibilityRefresh, because that
                                // method returns early while loading.
                                mListIsLoading = false;
                                mList.setEnabled(true);
                                _listVisibilityRefresh();
                                EpayWidgets.scrollNewListView(mList);
                            }
                        });
                    }
                },
                getEpaySync()
        );
    }

    private void _listVisibilityRefresh() {
        if (mListIsLoading) return;

        mListData.clear();
        // Refills the adapter list from the cache that the requests write into.
        EpayData.User.CACHE.FAVOURITES.get(mListData, null, null, 0, 0);

        EpayWidgets.refreshListView(mList);

        if (mListData.isEmpty()) {
            // The empty panel offers a refresh action and a help action; their ids lead back
            // through onClick to _listReload and _requestHelp.
            EpayFragments.fillDataEmpty(mLayoutNoData,
                    new Object[] {
                            R.layout.item_gridded_action_02, R.id.c_act_refresh, R.mipmap.ic_refresh, R.string.label_no_data,
                            R.layout.item_gridded_action_01, R.id.c_act_help, R.mipmap.ic_question, R.string.label_help
                    }, this);
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
        } else  {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);
        }
    }

    private void _payFavourite(Favourite f) {
        // A null favourite shows the generic error with "01" instead of sending a request.
        if (f == null) {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "01"));
            return;
        }

        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_PAY,
                "epayActivity.requestData", f.getId()
        ));
    }

    private void _requestHelp() {
        sendEpayFragmentRequest(TYPE_REQUEST_HELP);
    }

    @Override
    public void onClick(View v) {
        _onInput(v, v.getId());
    }

    private void _onInput(View v, int id) {
        // Every click, including refresh and help, is ignored while a page is loading.
        if (mListIsLoading) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "favourites ignores click while list is loading");
            return;
        }

        if (id == R.id.c_act_refresh) {
            _listReload();
            return;
        }

        if (id == R.id.c_act_help) {
            _requestHelp();
            return;
        }

        if (v == null) return;
        Favourite f = Safe.cast(v.getTag(), Favourite.class);
        if (f == null) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "favourite click with null tag");
            return;
        }

        // pay the checked favourite
        _payFavourite(f);
    }



}
