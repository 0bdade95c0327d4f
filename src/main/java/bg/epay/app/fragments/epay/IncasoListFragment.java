/*
 * Shows a paged list of incaso items fetched from the URL of the user's "sent" permission, with
 * pull-to-refresh and loading of more items when the last row becomes visible. Each page is parsed
 * into IncasoInt objects and stored in the shared EpayData.User.CACHE.INCASO_INTS cache, not
 * straight into the adapter list. When the request finishes, the adapter list is rebuilt from that
 * cache on the UI thread. The mListIsLoading flag allows only one request at a time and blocks row
 * clicks while it runs. Tapping a row sends a view request carrying the item id to the host
 * activity.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class IncasoListFragment extends EpayFragment implements View.OnClickListener {

    //region --- Types ---------------------------------------------------------------------------

    public static final String TYPE_REQUEST_ADD         = "incasoListFragment.add";
    /**
     * Request type sent to the host when a row is tapped; its request data is the id of the tapped
     * item.
     */
    public static final String TYPE_REQUEST_VIEW        = "incasoListFragment.view";

    //endregion


    //region --- Fields --------------------------------------------------------------------------

    public static final String KEY_ARRAY_REQUESTS       = "requests";

    //endregion


    //region --- Attributes ----------------------------------------------------------------------

    private View                    mLayoutLoading;
    /**
     * Shown when the cache yields no items; it gets a refresh control that calls back into onClick
     * with R.id.c_act_refresh.
     */
    private View                    mLayoutNoData;

    private EpayListView            mList;
    /**
     * Adapter backing list, refilled from the shared cache in _listVisibilityRefresh rather than
     * appended to directly.
     */
    private List<IncasoInt>         mListData;
    /**
     * True from sending a page request until its onFinish callback; it blocks new loads, view
     * refreshes and row clicks.
     */
    private boolean                 mListIsLoading;
    /**
     * Set only when a response has no "requests" array, and cleared again by _listReload.
     */
    private boolean                 mListNoMoreData;
    /**
     * Page size sent with each request; _listReload sets it to 20.
     */
    private int                     mListLimit;
    /**
     * Offset of the next page to request; it advances by mListLimit as soon as a request is sent.
     */
    private int                     mListOffset;

    //endregion


    //region --- Inherited methods ---------------------------------------------------------------

    @Override
    public void onCreate( Bundle xSavedState )
    {
        super.onCreate( xSavedState );

        // Created before the first load so that _listVisibilityRefresh and the adapter can fill
        // it.
        mListData = new ArrayList<>();

        // The first load waits for the verification step that runAfterEpayVerify wraps, so no
        // request is sent before it.
        runAfterEpayVerify( new Runnable() {
            @Override
            public void run() {
                _listReload();
            }
        });
    }

    @Override
    public View onCreateView( LayoutInflater xInflater, ViewGroup xContainer, Bundle xSavedState ) {

        final View xView = xInflater.inflate( R.layout.fragment_incaso_list, xContainer, false );

        mLayoutLoading = xView.findViewById( R.id.layout_incaso_list_loading );
        mLayoutNoData = xView.findViewById( R.id.layout_incaso_list_no_data );

        // All three views start hidden; _listVisibilityRefresh decides later whether the list or
        // the empty layout is shown.
        mLayoutLoading.setVisibility( View.INVISIBLE );
        mLayoutNoData.setVisibility( View.INVISIBLE );

        mList = (EpayListView)xView.findViewById( R.id.list_incaso_list );
        mList.setVisibility( View.INVISIBLE );
        // Pull-to-refresh restarts paging from zero, while reaching the last row requests the next
        // page.
        mList.setEpayListListener( new EpayListView.Listener() {
            @Override
            public void onRefresh() {
                _listReload();
            }

            @Override
            public void onLastVisible() {
                _listLoadMore();
            }
        } );

        EpayWidgets.dynamicListViewLoad( mList, mListData, R.layout.item_incaso_preview, new EpayWidgets.Inflater<IncasoInt>() {
            @Override
            public void inflate( View v, IncasoInt item, int position, boolean selected ) {
                EpayFragments.fillIncasoInfo( v, item );
                // The tag lets _onInput recover the item from the clicked view without looking up
                // its position.
                v.setTag( item );
                v.setOnClickListener( IncasoListFragment.this );
            }
        } );

        return xView;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // Rebuilds the list from the cache when the fragment resumes, which picks up cache changes
        // made while it was away; the call does nothing while a load is running.
        _listVisibilityRefresh();
    }

    @Override
    public boolean onEpayActivityRequest( Safe.Hash xActivityArgs ) {

        if (super.onEpayActivityRequest( xActivityArgs ))
            return true;

        // A request without a type is left to other handlers.
        final String xRequestType = xActivityArgs.R( "epayActivity.requestType", String.class );
        if (xRequestType == null)
            return false;

        switch (xRequestType) {

            // Only add requests are handled here, and they are passed on to the host unchanged.
            case TYPE_REQUEST_ADD:
                sendEpayFragmentRequest( xActivityArgs );
                return true;
        }

        return false;
    }

    //endregion


    //region --- Methods --------------------------------------------------------------------------

    private void _listReload() {

        // Resets paging so the next request asks for offset 0 and limit 20.
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;

        // The cache is emptied before the first page is fetched so that items from an earlier
        // session do not stay in the rebuilt list.
        EpayData.User.CACHE.INCASO_INTS.clear();
        _listLoadMore();
    }

    private void _listLoadMore() {

        // A load is skipped while another one is running or after the server has signalled the end
        // of the data.
        if (mListNoMoreData || mListIsLoading)
            return;

        final UserInfo.Permission xPermission = EpayData.User.INFO.getPermission( "sent" );
        // The request URL comes from the "sent" permission, so a missing or denied permission ends
        // the load with an error dialog.
        if (xPermission == null || !xPermission.isAllowed()) {

            EpayFragments.showErrorDialog(
                    getActivity(),
                    R.string.error_permission_01
            );
            EpayLog.error( EpayLog.Head.DEFAULT, "insufficient permissions to view sent [%s]", xPermission );

            // Even without a request, the list is rebuilt from the cache so the empty layout can
            // appear.
            _listVisibilityRefresh();
            return;
        }

        EpayWidgets.animateVisibility( mLayoutNoData, View.INVISIBLE, 32, 300 );
        EpayWidgets.animateVisibility( mLayoutLoading, View.VISIBLE, 32, 300 );

        final Safe.Hash xParams = new Safe.Hash();
        xParams.W( "offset", mListOffset );
        xParams.W( "limit", mListLimit );
        // Kept so that a failed request can roll back the offset.
        final int xSentOffset = mListOffset;

        // Example: the first call sends offset 0 and limit 20 and leaves mListOffset at 20, so the
        // next call asks for 20..39.
        mListOffset += mListLimit;
        mListIsLoading = true;
        // The list is disabled while loading so that user interaction cannot start overlapping
        // work.
        mList.setEnabled( false );

        EpayCom.send( xPermission.getUrl(), xParams, new EpayCom.Listener<Safe.Hash>() {

            @Override
            public void onSuccess( EpayCom.Request<Safe.Hash> xRequest ) {

                final Safe.Hash xResponse = xRequest.getResponse();
                // When the response carries a server error, a dialog is shown and no items are
                // stored; onFinish still resets the loading state.
                if (EpayFragments.showComResponseErrorDialog( getActivity(), xResponse ))
                    return;

                final Safe.Array xRequests = xResponse.R( KEY_ARRAY_REQUESTS, Safe.Array.class );
                // A missing array is treated as the end of the data, which stops further
                // onLastVisible loads until a reload.
                if (xRequests == null) {

                    mListNoMoreData = true;
                    return;
                }

                IncasoInt xIncaso;
                Safe.Hash xIncasoObj;

                final int xCount = xRequests.size();
                for (int i = 0; i < xCount; i++) {

                    // Entries that are not objects are skipped, so a bad entry does not end the
                    // page.
                    xIncasoObj = xRequests.R( i, Safe.Hash.class );
                    if (xIncasoObj == null)
                        continue;

                    xIncaso = new IncasoInt( xIncasoObj );
                    // Items are keyed by id, so an item returned again replaces its earlier entry
                    // instead of showing up twice.
                    EpayData.User.CACHE.INCASO_INTS.add( xIncaso.getId(), xIncaso, false );
                }
            }

            @Override
            public void onError( EpayCom.Request<Safe.Hash> xRequest ) {

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        // Example: a failed request for offset 20 has already moved mListOffset to
                        // 40; restoring it to 20 makes the next attempt ask for the same page.
                        mListOffset = xSentOffset;
                        EpayFragments.showErrorDialog(
                                getActivity(),
                                R.string.error_comm_01
                        );
                    }
                } );
            }

            @Override
            public void onFinish( EpayCom.Request<Safe.Hash> xRequest ) {

                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {

                        // Runs after success and after error alike, so the loading flag is always
                        // cleared and the list enabled again.
                        EpayWidgets.animateVisibility( mLayoutLoading, View.INVISIBLE, 32, 300 );
                        mListIsLoading = false;
                        mList.setEnabled( true );

                        // The flag is cleared first, because _listVisibilityRefresh returns early
                        // while mListIsLoading is set.
                        _listVisibilityRefresh();
                        EpayWidgets.scrollNewListView( mList );
                    }
                } );
            }
        }, getEpaySync() );
    }

    private void _listVisibilityRefresh() {

        // While a request runs, the cache is still being filled; onFinish calls this method again
        // once the request ends.
        if (mListIsLoading)
            return;

        mListData.clear();
        // The adapter list is refilled from the cache rather than appended to, so reloads and
        // pages share one source.
        EpayData.User.CACHE.INCASO_INTS.get( mListData, null, null, 0, 0 );

        EpayWidgets.refreshListView( mList );

        // An empty result shows the empty layout with its refresh control instead of the list.
        if (mListData.isEmpty()) {

            EpayFragments.fillDataEmpty_Refresh( mLayoutNoData, this );

            EpayWidgets.animateVisibility( mLayoutNoData, View.VISIBLE, 32, 300 );
            EpayWidgets.animateVisibility( mList, View.INVISIBLE, 32, 300 );
        }
        else {

            EpayWidgets.animateVisibility( mLayoutNoData, View.INVISIBLE, 32, 300 );
            EpayWidgets.accordionView( mList, 300, 300 );
        }
    }

    private void _viewIncasoDetails( IncasoInt xIncaso ) {

        // A null item gets an error dialog with code "01" instead of a request.
        if (xIncaso == null) {

            EpayFragments.showErrorDialog(
                    getActivity(),
                    getString( R.string.error_generic_03, "01" )
            );
            return;
        }

        // The host receives only the id; the detail view looks the item up in the cache by that
        // id.
        final Safe.Hash xParams = new Safe.Hash( "epayActivity.requestType", TYPE_REQUEST_VIEW
                , "epayActivity.requestData", xIncaso.getId() );
        sendEpayFragmentRequest( xParams );
    }

    //endregion


    //region --- Events ---------------------------------------------------------------------------

    @Override
    public void onClick( View v ) {
        _onInput( v, v.getId() );
    }

    private void _onInput( View xSender, int xViewId ) {

        // Clicks, including the refresh control, are ignored while a page is loading.
        if (mListIsLoading) {
            EpayLog.debug( EpayLog.Head.DEFAULT, "incaso click ignored while list is loading" );
            return;
        }

        // The refresh control is matched by id before the tag check because it carries no item
        // tag.
        if (xViewId == R.id.c_act_refresh) {

            _listReload();
            return;
        }

        if (xSender == null)
            return;

        // Only row views carry an IncasoInt tag; any other view is logged and ignored.
        final IncasoInt xIncaso = Safe.cast( xSender.getTag(), IncasoInt.class );
        if (xIncaso == null) {
            EpayLog.debug( EpayLog.Head.DEFAULT, "incaso click with null tag" );
            return;
        }

        _viewIncasoDetails( xIncaso );
    }

    //endregion
}
