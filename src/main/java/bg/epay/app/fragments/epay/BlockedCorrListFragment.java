/*
 * Shows the user's blocked correspondents as a paged list and lets them unblock several at once.
 * Pages are fetched by offset and limit from the URL of the "blocked_list" permission into the
 * shared EpayData.User.CACHE.BLOCKED_CORRS. The on-screen list is rebuilt from that cache in
 * _listVisibilityRefresh, not from a response directly. Row taps toggle ids in a selection set and
 * the preview bar shows the count. After a confirmation dialog, the delete button sends one
 * "blocked_remove" request per selected id still in the cache. mListIsLoading gates paging,
 * refreshes and user input, and each request's finish callback clears it before refreshing the
 * visible state on the UI thread.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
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
import bg.epay.app.data.epay.Correspondent;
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

public class BlockedCorrListFragment extends EpayFragment implements View.OnClickListener
{

/*
 *
 * !!! NOTE !!! declare cross-class constants here
 *
 */

    public static final String KEY_DATA_ALLOWED  = "allowed";
    /**
     * Key of the array of blocked entries in a list response; a response that lacks this key stops
     * further paging.
     */
    public static final String KEY_DATA_BLOCKED  = "blocked";

    /**
     * Field naming a correspondent id in each remove request; the same key is read back from a
     * failed request's data and from the "allowed" hash of a successful response.
     */
    public static final String KEY_SEND_KIN      = "KIN";


/*
 *
 * list params
 *
 */

                    private boolean mListIsLoading;        // a remote request is in progress

                    /**
                     * Page size sent as "limit"; only _listReload sets it, to 20.
                     */
                    private int mListLimit;

                    /**
                     * Offset of the next page to request; it is advanced by the limit as soon as a
                     * request is sent and wound back if that request fails.
                     */
                    private int mListOffset;

                    /**
                     * Set once a list response has no blocked array; it makes _listLoadMore a
                     * no-op until the next reload resets it.
                     */
                    private boolean mListNoMoreData;


/*
 *
 * data params
 *
 */

                    private Set<String> mSelectData;

                    /**
                     * Backing list of the list view; _listVisibilityRefresh clears it and refills
                     * it from the cache, so rows added to the cache only appear after that call.
                     */
                    private List<Correspondent.Permission> mListData;

                    /**
                     * Responses gathered over one batch of remove requests; a new array is made at
                     * the start of each batch and _onDeleteDone reads it.
                     */
                    private Safe.Array mResData;


/*
 *
 * interface elements
 *
 */

                    private View mLayoutNoData;

                    private View mLayoutLoading;

                    private View mLayoutPreview;

                    private EpayListView mList;


/*
 *
 * create
 *
 */

    @Override
    public void onCreate(
        Bundle savedInstanceState
    )
    {
        super.onCreate(savedInstanceState);

        mListData = new ArrayList<>();

        // Ids picked for removal; _listReload does not clear them, only a sent delete batch does,
        // so selections survive a refresh.
        mSelectData = new HashSet<>();

        // Deferred through runAfterEpayVerify; when _listLoadMore runs, it reads the
        // "blocked_list" permission from EpayData.User.INFO.
        runAfterEpayVerify(
            new Runnable()
            {
                @Override
                public void run()
                {
                    _listReload();
                }
            }
        );
    }


/*
 *
 * view
 *
 */

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    )
    {
        View layout = inflater.inflate(R.layout.fragment_blocked_corrs_list, container, false);

        mLayoutLoading = layout.findViewById(R.id.layout_blocked_corrs_list_loading);
        mLayoutNoData = layout.findViewById(R.id.layout_blocked_corrs_list_no_data);
        mLayoutPreview = layout.findViewById(R.id.layout_blocked_corrs_list_preview);

        // All panels start hidden; _listVisibilityRefresh and the loading callbacks decide what
        // becomes visible.
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);


        /*
         * preview - delete
         */

            Button btnDelete = (Button) mLayoutPreview.findViewById(R.id.btn_blocked_corrs_delete);
            btnDelete.setOnClickListener(this);


        /*
         * list
         */

            mList = (EpayListView) layout.findViewById(R.id.list_blocked_corrs_list);
            mList.setVisibility(View.INVISIBLE);
            // Refresh goes through _listReload, which clears the cache and counters before
            // _listLoadMore checks the loading flag; reaching the last row only asks for the next
            // page, and that is ignored while a request runs or after the end was reached.
            mList.setEpayListListener(
                new EpayListView.Listener()
                {

                    @Override
                    public void onRefresh()
                    {
                        _listReload();
                    }


                    @Override
                    public void onLastVisible()
                    {
                        _listLoadMore();
                    }

                }
            );

            // Binds each row layout to the matching entry of mListData, the same list object that
            // _listVisibilityRefresh refills in place.
            EpayWidgets.dynamicListViewLoad(
                mList, mListData, R.layout.item_blocked_corr_preview,
                new EpayWidgets.Inflater<Correspondent.Permission>()
                {

                    @Override
                    public void inflate(View view, Correspondent.Permission item,
                                        int position, boolean isLast)
                    {
                        _refreshBlockedCorrItem(view, item, isLast);
                    }

                }
            );

        return layout;
    }


/*
 *
 * activity lifecycle
 *
 */

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();

        // Rebuilds the visible list from the cache on every resume, unless a load is in progress.
        _listVisibilityRefresh();
    }


/*
 *
 * business logic
 *
 */

    private void _refreshBlockedCorrItem(
        View blockedCorr,
        Correspondent.Permission item,
        boolean isLast
    )
    {

        // Called both when the list binds a row and after a tap toggles selection, so each call
        // reads the checked state from mSelectData afresh.
        if (
               blockedCorr == null
            || item        == null
        )
        {
            return;
        }


        /*
         * main elements
         */

            RelativeLayout layoutList = (RelativeLayout) blockedCorr.findViewById(R.id.layout_blocked_corr_select);
            LinearLayout layoutView = (LinearLayout) blockedCorr.findViewById(R.id.layout_blocked_corr_view);


        /*
         * static info
         */

            boolean isSelected = mSelectData.contains(item.getId());

            // Whether the row shows as selected is looked up in mSelectData by id, so toggling a
            // selection only needs a redraw of this row.
            EpayFragments.fillBlockedCorrInfo(
                blockedCorr, item, isSelected, isLast
            );


        /*
         * events
         */

            // keep data
            layoutList.setTag(item);
            // Both click areas carry the item as their tag, so onClick can recover it without a
            // position lookup; _onInput then tells the two areas apart by view id.
            layoutView.setTag(item);

            // click events
            layoutList.setOnClickListener(this);
            layoutView.setOnClickListener(this);

    }



    private void _listReload()
    {
        // Resets paging to the first page of 20 and empties the shared cache, so the next response
        // replaces the list instead of adding to it.
        mListOffset = 0;
        mListLimit = 20;
        mListNoMoreData = false;

        EpayData.User.CACHE.BLOCKED_CORRS.clear();

        _listLoadMore();
    }


    private void _listLoadMore()
    {

        // Prevents overlapping requests and paging past the end; only the request's onFinish
        // clears mListIsLoading.
        if (mListNoMoreData || mListIsLoading)
        {
            return;
        }


        /*
         * check permissions
         */

            UserInfo.Permission permission = EpayData.User.INFO.getPermission("blocked_list");
            // Without the "blocked_list" permission no request is made, but the visibility refresh
            // still runs so the empty-state panel appears.
            if (permission == null || !permission.isAllowed())
            {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);

                EpayLog.debug(EpayLog.Head.DEFAULT, "insufficient permissions to view blocked corrs [%s]", permission);
                _listVisibilityRefresh();

                return;
            }


        /*
         * request
         */

            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

            // sentOffset keeps the offset this request asks for, while the field moves on at once
            // so a later load asks for the next page; for example, with offset 40 and limit 20
            // this sends offset 40 and leaves mListOffset at 60.
            final Safe.Hash req = new Safe.Hash();
            req.W("offset", mListOffset);
            req.W("limit", mListLimit);
            final int sentOffset = mListOffset;

            mListOffset += mListLimit;
            mListIsLoading = true;
            mList.setEnabled(false);

            EpayCom.send(
                permission.getUrl(), req,
                new EpayCom.Listener<Safe.Hash>()
                {

                    @Override
                    public void onSuccess(EpayCom.Request<Safe.Hash> request)
                    {
                        Safe.Hash response = request.getResponse();
                        // Entries are parsed only when no error dialog was shown for the response;
                        // each non-null hash becomes a Permission cached under its id, and the
                        // list itself is rebuilt later in onFinish.
                        if (!EpayFragments.showComResponseErrorDialog(getActivity(), response))
                        {
                            Safe.Array blockedList = response.R(KEY_DATA_BLOCKED, Safe.Array.class);
                            if (blockedList != null)
                            {
                                int sz = blockedList.size();
                                for (int i = 0; i < sz; i++)
                                {
                                    Safe.Hash blocked = blockedList.R(i, Safe.Hash.class);
                                    if (blocked != null)
                                    {
                                        Correspondent.Permission blockedData = new Correspondent.Permission(blocked);
                                        EpayData.User.CACHE.BLOCKED_CORRS.add(blockedData.getId(), blockedData, false);
                                    }
                                }
                            }
                            else
                            {
                                // Paging ends only when the blocked array is missing; an array
                                // that is present but empty does not end it.
                                mListNoMoreData = true;
                            }
                        }

                    }



                    @Override
                    public void onError(EpayCom.Request<Safe.Hash> request)
                    {
                        // The offset is wound back on the UI thread; for example, a request sent
                        // at offset 0 with limit 20 had moved mListOffset to 20, and min(20, 0)
                        // restores 0. Taking the minimum also means that a reload which has
                        // already reset the offset to 0 is not pushed forward by this older
                        // request.
                        runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // the failed page is requested again on the next load
                                    mListOffset = Math.min(mListOffset, sentOffset);
                                    EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
                                }
                            }
                        );
                    }



                    @Override
                    public void onFinish(EpayCom.Request<Safe.Hash> request)
                    {
                        runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                                    // The flag must be cleared before _listVisibilityRefresh,
                                    // which returns early while loading; this is the point where
                                    // the fetched page reaches mListData.
                                    mListIsLoading = false;
                                    mList.setEnabled(true);

                                    _listVisibilityRefresh();

                                    EpayWidgets.scrollNewListView(mList);
                                }
                            }
                        );
                    }

                },
                getEpaySync()
            );
    }



    private void _listVisibilityRefresh()
    {

        // Skipped while a request runs; the request's finish callback calls this again after
        // clearing the flag, so no update is lost.
        if (mListIsLoading)
        {
            return;
        }

        mListData.clear();
        // Refills mListData in place from the shared cache, so the adapter bound in onCreateView
        // sees the new rows after refreshListView.
        EpayData.User.CACHE.BLOCKED_CORRS.get(mListData, null, null, 0, 0);

        // The preview state depends on mListData having been refilled first, since an empty list
        // hides the preview bar.
        _calcPreviewChecks();
        EpayWidgets.refreshListView(mList);

        if (mListData.isEmpty())
        {
            // The empty panel gets this fragment as its click listener, so its clicks reach
            // _onInput.
            EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);

            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);

            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
        }
        else
        {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);

            EpayWidgets.accordionView(mList, 300, 300);
        }
    }



    private void _markBlockedCorr(
        Correspondent.Permission blockedCorr,
        Boolean select
    )
    {
        // Items without an id are ignored, because selection is tracked by id.
        if (
               blockedCorr == null
            || !_isMarkable(blockedCorr)
        )
        {
            return;
        }


        /*
         * data
         */

            String blockedCorrId = blockedCorr.getId();

            // A null select toggles the current state, while true or false sets it outright; for
            // example, with the id already in mSelectData and select null, isSelected becomes
            // false and the id is removed.
            boolean isSelected =
                select != null                  // explicit value
                    ? select.booleanValue()
                    : !mSelectData.contains(blockedCorrId) // else toggle
                ;

            if (isSelected)
            {
                mSelectData.add(blockedCorrId);
            }
            else
            {
                mSelectData.remove(blockedCorrId);
            }

    }


    private boolean _isMarkable(Correspondent.Permission blockedCorr)
    {

        if (blockedCorr == null)
        {
            return false;
        }

        // The leading true only starts the && chain; an item is markable exactly when its id is
        // non-null.
        return
                true
            &&  blockedCorr.getId() != null
            ;
    }


    private void _calcPreviewChecks()
    {
        // Three states: no rows hides the bar with GONE, a non-empty selection shows it with the
        // count (3 selected ids put 3 in the label), and otherwise it is INVISIBLE and keeps its
        // space.
        if (mListData.isEmpty())
        {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
        }
        else if (!mSelectData.isEmpty())
        {
            TextView lblPreview = (TextView) mLayoutPreview.findViewById(R.id.lbl_blocked_corrs_preview);
            lblPreview.setText(lblPreview.getContext().getString(R.string.label_num_selected, mSelectData.size()));

            EpayWidgets.animateVisibility(mLayoutPreview, View.VISIBLE, 2, 300);
        }
        else
        {
            EpayWidgets.animateVisibility(mLayoutPreview, View.INVISIBLE, 1, 300);
        }
    }


/*
 *
 * change blocked corr
 *
 */

    private void _issueDeleteChecks()
    {
        // With nothing selected no dialog appears; otherwise the user must confirm before any
        // request is made.
        if (mSelectData.isEmpty())
        {
            return;
        }


        /*
         * tasks
         */

            EpayFragments.showMainDialog(
                getActivity(),
                (byte) 2,
                R.string.message_unblock_users_warn_01, R.string.action_ok_01, R.string.action_cancel_01,
                new SimpleTask.Adapter() {

                    /*
                     * user approve
                     */

                    @Override
                    public void onSuccess(Object... args)
                    {
                        _onUserAcceptDelete();
                    }

                }
            );
    }



    private void _onUserAcceptDelete()
    {
        // Checked again because this runs later, from the dialog's success callback.
        if (mSelectData.isEmpty())
        {
            return;
        }


        /*
         * check permission
         */

            UserInfo.Permission blockedRemove = EpayData.User.INFO.getPermission("blocked_remove");
            // Without the "blocked_remove" permission nothing is sent and the selection is kept.
            if (blockedRemove == null || !blockedRemove.isAllowed())
            {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);

                EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corrs no del permission [%s]", blockedRemove);

                return;
            }


        /*
         * clean up
         */

            final int[] numSentRcvd = new int[] {0, 0};
            // numSentRcvd holds {requests sent, requests finished} in an array so the anonymous
            // listener can update it; mResData is replaced so results from an earlier batch are
            // not reported again.
            mResData = new Safe.Array();

            // Setting mListIsLoading blocks input, paging and list refreshes until the last remove
            // request finishes.
            mListIsLoading = true;
            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);


        /*
         * delete blocked corrs
         */

            EpayCom.Listener<Safe.Hash> resListener = new EpayCom.Listener<Safe.Hash>() {

                @Override
                public void onSuccess(EpayCom.Request<Safe.Hash> request)
                {
                    // Raw responses are only collected here; _onDeleteDone reads them after every
                    // request has finished.
                    mResData.W(request.getResponse());
                }


                @Override
                public void onError(EpayCom.Request<Safe.Hash> request)
                {
                    EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corr error - %s", request.getErrorMessage());

                    // A failed request is recorded as an "ERR" result carrying the id it was sent
                    // for, so _onDeleteDone can name it; if the request has no data, nothing is
                    // recorded.
                    Safe.Hash data = request.getData();
                    if (data != null)
                    {
                        mResData.W(
                            new Safe.Hash(
                                new Object[] {
                                    "status", "ERR",
                                    "data", data.R(KEY_SEND_KIN, String.class)
                                }
                            )
                        );
                    }
                }


                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> request)
                {
                    // Every request is counted here, whether it succeeded or failed; for example,
                    // with 3 sent, only the third onFinish sees 3 >= 3 and runs the wrap-up.
                    numSentRcvd[1]++;
                    if (numSentRcvd[0] <= 0 || numSentRcvd[1] >= numSentRcvd[0]) // the last one
                    {
                        runOnUiThread(
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                                    mListIsLoading = false;

                                    _onDeleteDone();
                                    _listVisibilityRefresh();
                                }
                            }
                        );
                    }
                }

            };


            // Ids are counted before any request goes out, so numSentRcvd[0] already holds the
            // final total when the first onFinish compares against it; counting while sending
            // could let an early finish see 1 >= 1 and end the batch too soon.
            final List<String> toSend = new ArrayList<String>();
            for (String blockedId : mSelectData)
            {

                if (blockedId == null)
                {
                    continue;
                }

                // Ids no longer in the cache, for example after a reload cleared it, are skipped
                // and not counted.
                Correspondent.Permission blockedCorr = EpayData.User.CACHE.BLOCKED_CORRS.get(blockedId);
                if (blockedCorr == null)
                {
                    continue;
                }

                numSentRcvd[0]++;
                toSend.add(blockedId);
            }

            for (String blockedId : toSend)
            {
                EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corrs do delete stuff [%s]", blockedId);

                Safe.Hash reqBlocked = new Safe.Hash();
                reqBlocked.W(KEY_SEND_KIN, blockedId);

                EpayCom.send(
                    blockedRemove.getUrl(), reqBlocked, resListener, getEpaySync()
                );
            }

            // nothing was sent, so no request will end the loading state
            if (numSentRcvd[0] == 0)
            {
                mListIsLoading = false;
                EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
            }

            // The selection is cleared as soon as the requests are sent, whatever their outcome.
            mSelectData.clear();
    }



    private void _onDeleteDone()
    {
        // Returns when no delete batch has run yet.
        if (mResData == null)
        {
            return;
        }

        final Activity activity = getActivity();
        final List<String> errs = new ArrayList<String>();

        int sz = mResData.size();
        for (int i = 0; i < sz; i++)
        {
            Safe.Hash result = mResData.R(i, Safe.Hash.class);
            if (result == null)
            {
                continue;
            }


            String status = result.R("status", String.class);
            // Only an exact "OK" status counts as success; the id to drop from the cache is taken
            // from the response's "allowed" hash, not from the request.
            if (
                   status != null
                && status.contentEquals("OK")
            )
            {

                /*
                 * success
                 */

                    Safe.Hash allowed = result.R(KEY_DATA_ALLOWED, Safe.Hash.class);
                    if (allowed != null)
                    {
                        String blockedId = allowed.R(KEY_SEND_KIN, String.class);

                        EpayData.User.CACHE.BLOCKED_CORRS.remove(blockedId);
                    }
            }
            else
            {

                /*
                 * error
                 */

                    String errorAlert = result.R("errm", String.class);
                    // The message is the server's "errm" text when Common.asBool accepts it;
                    // otherwise it is a message naming the id in "data" (which onError sets), or
                    // else a generic one.
                    if (Common.asBool(errorAlert))
                    {
                        errs.add(errorAlert);
                    }
                    else
                    {
                        String invalidBlockedId = result.R("data", String.class);
                        if (null != invalidBlockedId)
                        {
                               errs.add(Common.resolveString(activity, "Error with CIN %s!", invalidBlockedId));
                        }
                        else
                        {
                            errs.add(Common.resolveString(activity, "Error with corr!"));
                        }
                    }

            }
        }


        // Errors are shown one dialog at a time, starting at index 0.
        _onDeleteCheckErrors(errs, 0);
    }



    private void _onDeleteCheckErrors(
        final List<String> errs,
        final int idx
    )
    {
        // Each dialog's finish callback shows the next message, so messages appear in result
        // order; the chain ends at the first null or empty entry.
        String err = Safe.get(errs, idx);
        if (
               err == null
            || err.isEmpty()
        )
        {
            return;
        }


        /*
         * error alert
         */

            EpayFragments.showErrorDialog(
                getActivity(), err,
                new SimpleTask.Adapter() {

                    @Override
                    public void onFinish(Object... args)
                    {
                        _onDeleteCheckErrors(errs, idx + 1);
                    }

                }
            );
    }


/*
 *
 * events
 *
 */

    @Override
    public void onClick(View view)
    {
        _onInput(
            view, view.getId()
        );
    }



    private void _onInput(
        View view,
        int sourceId
    )
    {
        // While loading, every click is dropped, including refresh and delete.
        if (mListIsLoading)
        {
            EpayLog.debug(EpayLog.Head.DEFAULT, "user input ignored while form state is loading");
            return;
        }


        /*
         * actions
         */

            if (sourceId == R.id.c_act_refresh)
            {
                _listReload();

                return;
            }
            else if (sourceId == R.id.btn_blocked_corrs_delete)
            {
                _issueDeleteChecks();

                return;
            }


        /*
         * check data from list item & additional source id tags
         */

            if (view == null)
            {
                return;
            }


            // common
            Correspondent.Permission blockedCorr = Safe.cast(view.getTag(), Correspondent.Permission.class);
            // Row clicks come from the two tagged areas set in _refreshBlockedCorrItem; a view
            // without a Permission tag is logged and ignored.
            if (blockedCorr == null)
            {
                EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corrs list on click - no proper tag %s", view.getTag());

                return;
            }

            String blockedId = blockedCorr.getId();


        /*
         * multi-input
         */

            if (sourceId == R.id.layout_blocked_corr_select)
            {
                EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corrs list select %s", blockedId);

                // Only the select area toggles selection; the row is then redrawn with the tapped
                // view's parent as the row view and isLast false, and the preview count is
                // updated.
                if (_isMarkable(blockedCorr))
                {
                    _markBlockedCorr(blockedCorr, null);
                    _refreshBlockedCorrItem(Safe.cast(view.getParent(), View.class), blockedCorr, false);

                    _calcPreviewChecks();

                    return;
                }
            }


            // Taps on the view area, or on an item that is not markable, end here with only a log
            // entry.
            EpayLog.debug(EpayLog.Head.DEFAULT, "blocked corrs list view %s", blockedId);
    }
}
