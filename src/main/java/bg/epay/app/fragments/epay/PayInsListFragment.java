/*
 * Shows the user's payment instruments in a list where markable entries can be selected, and sends
 * balance-check, verify or view requests to the host activity through sendEpayFragmentRequest.
 * mListData is rebuilt from EpayData.User.INFO on each _listVisibilityRefresh. mSelectData keeps
 * the selected ids across those rebuilds and drives the preview bar. Pull-to-refresh and the
 * R.id.c_act_refresh click reload the instruments from the server, and clicks are ignored while
 * mIsLoading is set. Between onEpayResume and onEpayPause the fragment listens to the
 * PAYINS_BALANCE background, and finished checks queue at most one pending list refresh on the UI
 * thread.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayListView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PayInsListFragment extends EpayFragment implements View.OnClickListener, View.OnLongClickListener, EpayBackground.Listener {

    /**
     * Sent with a Safe.Array of the instruments whose balance check was just started.
     */
    public static final String TYPE_REQUEST_CHECK_BALANCE = "payInsListFragment.checkBalance";

    /**
     * Sent with the id of an unverified type-1 instrument once the user confirms verification.
     */
    public static final String TYPE_REQUEST_PINS_VERIFY = "payInsListFragment.pinsVerify";

    /**
     * Sent with an instrument id to open its details.
     */
    public static final String TYPE_REQUEST_PINS_VIEW = "payInsListFragment.pinsView";

    private boolean mIsLoading;

    /**
     * Backing list handed to dynamicListViewLoad, so it is cleared and refilled in place rather
     * than replaced.
     */
    private List<PaymentInstrument> mListData;
    /**
     * Ids of selected instruments; entries stay across list reloads and are cleared only after
     * balance checks are issued or when deselected.
     */
    private Set<String> mSelectData;

    private EpayListView mList;
    private View mLayoutNoData;
    private View mLayoutPreview;
    private View mLayoutLoading;

    public PayInsListFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mListData = new ArrayList<>();
        mSelectData = new HashSet<>();
        mIsLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_payins_list, container, false);

        mLayoutNoData = root.findViewById(R.id.layout_payins_list_no_data);
        mLayoutPreview = root.findViewById(R.id.layout_payins_list_preview);
        mLayoutLoading = root.findViewById(R.id.layout_payins_list_loading);

        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        Button btnPreview = (Button) mLayoutPreview.findViewById(R.id.btn_payins_preview);
        btnPreview.setOnClickListener(this);

        mList = (EpayListView) root.findViewById(R.id.list_payins_list);
        mList.setVisibility(View.INVISIBLE);
        // Pull-to-refresh reloads from the server; onLastVisible does nothing, so there is no
        // paging.
        mList.setEpayListListener(new EpayListView.Listener() {
            @Override
            public void onRefresh() {
                _listReload();
            }

            @Override
            public void onLastVisible() {
            }
        });

        // The binder's lastVisible flag is passed through as _refreshListItem's isSelected
        // argument.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_payins_preview, new EpayWidgets.Inflater<PaymentInstrument>() {
            @Override
            public void inflate(View view, PaymentInstrument paymentInstrument, int index, boolean lastVisible) {
                _refreshListItem(view, paymentInstrument, lastVisible);
            }
        });

        return root;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);
        _listVisibilityRefresh();

        // The listener is registered on resume and removed in onEpayPause, so background results
        // refresh only a resumed fragment.
        EpayBackgrounds.PAYINS_BALANCE.addListener(this);

        // cancel notifications
        EpayNotifications.cancel(getActivity(), 300);
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();

        EpayBackgrounds.PAYINS_BALANCE.removeListener(this);
    }

    /**
     * Only one reload runs at a time, and the list is disabled meanwhile. onSuccess is empty
     * because onFinish re-reads the instruments through _listVisibilityRefresh whether the call
     * failed or not.
     */
    private void _listReload() {
        if (mIsLoading)
            return;

        mIsLoading = true;
        mList.setEnabled(false);

        EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        EpayData.User.reloadPaymentInstruments(getEpaySync(), new SimpleTask.Adapter() {
            @Override
            public void onFail(Object... data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Safe.Hash errors = (Safe.Hash) data[0];
                        EpayFragments.showComResponseErrorDialog(getActivity(), errors);
                    }
                });
            }

            @Override
            public void onFinish(Object... data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsLoading = false;
                        mList.setEnabled(true);
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                        _listVisibilityRefresh();
                    }
                });
            }

            @Override
            public void onSuccess(Object... data) {
            }
        });
    }

    /**
     * Both the select and view areas are tagged with the instrument, so the click handlers can
     * recover it. Only the select area gets a long-click listener.
     */
    private void _refreshListItem(final View itemView, PaymentInstrument instrument, boolean isSelected) {
        if (itemView == null || instrument == null)
            return;

        View checkLayout = itemView.findViewById(R.id.layout_payins_select);
        View viewLayout = itemView.findViewById(R.id.layout_payins_view);

        boolean checked = mSelectData.contains(instrument.getId());
        EpayFragments.fillPayInsInfo(itemView, instrument, checked, isSelected, false);

        checkLayout.setTag(instrument);
        checkLayout.setOnClickListener(this);
        checkLayout.setOnLongClickListener(this);

        viewLayout.setTag(instrument);
        viewLayout.setOnClickListener(this);
    }

    /**
     * The local list is rebuilt before the preview and list are refreshed, so both reflect the
     * current EpayData.User.INFO. A null or empty result shows the no-data layout wired to this
     * fragment's refresh click.
     */
    private void _listVisibilityRefresh() {
        // refresh data
        List<PaymentInstrument> paymentInstruments = EpayData.User.INFO.getPaymentInstruments();
        mListData.clear();
        if (paymentInstruments != null)
            mListData.addAll(paymentInstruments);

        _calcPreviewChecks();
        EpayWidgets.refreshListView(mList);
        if (mListData.isEmpty()) {
            EpayFragments.fillDataEmpty_Refresh(mLayoutNoData, this);

            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);
        }
    }

    /**
     * Applies the same value to every instrument; _markPayIns skips the ones that are not
     * markable.
     */
    private void _markAllPayIns(boolean select) {
        for (PaymentInstrument pin : mListData) {
            if (pin == null)
                continue;

            _markPayIns(pin, select);
        }

        _listVisibilityRefresh();
    }

    /**
     * A null value toggles, e.g. an id already in mSelectData is removed and a missing one is
     * added; true or false sets it outright.
     */
    private void _markPayIns(PaymentInstrument pin, Boolean value) {
        if (pin == null || !_isMarkable(pin))
            return;

        String id = pin.getId();
        boolean select = value != null ? value : !mSelectData.contains(id);

        if (select)
            mSelectData.add(id);
        else
            mSelectData.remove(id);
    }

    /**
     * Expired instruments, unverified type-1 instruments, and ones whose saldo check is in state 2
     * cannot be selected. State 2 is what _issueBalanceChecks_Accept sets when it starts a check,
     * so an instrument cannot be selected again while its check is pending.
     */
    private boolean _isMarkable(PaymentInstrument pin) {
        if (pin == null || pin.isExpired())
            return false;

        if (pin.getType() == 1 && !pin.isVerified())
            return false;

        PaymentInstrument.Check check = pin.getSaldo();
        return check == null || check.getState() != 2;
    }

    /**
     * With an empty list the preview is hidden; otherwise it shows the selection count, e.g. three
     * ids give label_num_selected formatted with 3.
     */
    private void _calcPreviewChecks() {
        if (mListData.isEmpty()) {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
            return;
        }

        if (!mSelectData.isEmpty()) {
            TextView lblPreview = (TextView) mLayoutPreview.findViewById(R.id.lbl_payins_preview);

            String label = lblPreview.getContext().getString(R.string.label_num_selected, mSelectData.size());
            lblPreview.setText(label);

            EpayWidgets.animateVisibility(mLayoutPreview, View.VISIBLE, 2, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
        }
    }

    /**
     * If any selected instrument is type 1, one confirmation is asked and the loop stops there;
     * the checks start only when the dialog reports success. Without a type-1 instrument they
     * start at once.
     */
    private void _issueBalanceChecks() {
        if (mSelectData.isEmpty())
            return;

        for (String id : mSelectData) {
            if (id == null)
                continue;

            PaymentInstrument pin = EpayData.User.INFO.findPaymentInstrument(id);
            if (pin != null && pin.getType() == 1) {
                EpayFragments.showQuestionDialog(getActivity(), R.string.message_payins_warn_01, new SimpleTask.Adapter() {
                    @Override
                    public void onSuccess(Object... data) {
                        _issueBalanceChecks_Accept();
                    }
                });
                return;
            }
        }

        _issueBalanceChecks_Accept();
    }

    /**
     * Each selected id that still resolves gets a new state-2 check, stored both on the instrument
     * and in PAYINS_CHECKS; ids that no longer resolve are skipped.
     */
    private void _issueBalanceChecks_Accept() {
        if (mSelectData.isEmpty())
            return;

        Safe.Array checkData = new Safe.Array();

        for (String id : mSelectData) {
            if (id == null)
                continue;

            PaymentInstrument pin = EpayData.User.INFO.findPaymentInstrument(id);
            if (pin == null)
                continue;

            PaymentInstrument.Check pinCheck = new PaymentInstrument.Check(pin.getId());
            pinCheck.setState((byte) 2, null);
            pin.setSaldo(pinCheck);

            EpayData.User.CACHE.PAYINS_CHECKS.add(pinCheck.getId(), pinCheck, true);
            checkData.W(pin);
        }

        // The selection is cleared even when nothing resolved. The list is redrawn and the request
        // sent only if at least one check was created.
        mSelectData.clear();
        if (!checkData.isEmpty()) {
            _listVisibilityRefresh();
            sendEpayFragmentRequest(new Safe.Hash(
                    "epayActivity.requestType", TYPE_REQUEST_CHECK_BALANCE,
                    "epayActivity.requestData", checkData));
        }
    }

    /**
     * Returns true only for an unverified, unexpired type-1 instrument, after showing the
     * confirmation; the request goes out only if the user accepts. A false return lets the caller
     * open the details view instead.
     */
    private boolean _issuePayinsVerify(final PaymentInstrument pin) {
        if (pin.getType() != 1)
            return false;

        if (pin.isVerified())
            return false;

        if (pin.isExpired())
            return false;

        EpayFragments.showQuestionDialog(getActivity(), R.string.message_payins_warn_verify_01, new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... data) {
                sendEpayFragmentRequest(new Safe.Hash(
                        "epayActivity.requestType", TYPE_REQUEST_PINS_VERIFY,
                        "epayActivity.requestData", pin.getId()));
            }
        });

        return true;
    }

    private boolean _issuePayinsView(PaymentInstrument pin) {
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_PINS_VIEW,
                "epayActivity.requestData", pin.getId()));

        return true;
    }

    @Override
    public void onClick(View v) {
        _onInput(v, v.getId());
    }

    @Override
    public boolean onLongClick(View v) {
        return _onLongInput(v, v.getId());
    }

    /**
     * The refresh and preview buttons are matched by id first. Any other click must come from a
     * view tagged with an instrument.
     */
    private void _onInput(View clickedView, final int rid) {
        if (mIsLoading)
            return;

        if (rid == R.id.c_act_refresh) {
            _listReload();
            return;
        } else if (rid == R.id.btn_payins_preview) {
            _issueBalanceChecks();
            return;
        }

        if (clickedView == null)
            return;

        PaymentInstrument pin = Safe.cast(clickedView.getTag(), PaymentInstrument.class);
        if (pin == null) {
            // just some log
            EpayLog.debug(EpayLog.Head.ACTION, "payins list on click - no proper tag %s", clickedView.getTag());
            return;
        }

        String pid = pin.getId();

        // A markable instrument's select area toggles its checkbox and redraws only that row and
        // the preview. Any other click on an instrument falls through to verify-or-view.
        if (rid == R.id.layout_payins_select) {
            EpayLog.debug(EpayLog.Head.ACTION, "payins list select %s", pid);

            if (_isMarkable(pin)) {
                // just switch checkbox
                _markPayIns(pin, null);

                View parentView = Safe.cast(clickedView.getParent(), View.class);
                // The select area's parent is the row view that _refreshListItem expects.
                _refreshListItem(parentView, pin, false);
                _calcPreviewChecks();

                return;
            }
        }

        // open view dialog - if user press anywhere
        EpayLog.debug(EpayLog.Head.ACTION, "payins list view %s", pid);

        if (!_issuePayinsVerify(pin))
            _issuePayinsView(pin);
    }

    /**
     * A long press on a markable select area selects every markable row when that row is
     * unselected, and deselects every row when it is selected. In every other case false is
     * returned, so the long press is not consumed.
     */
    private boolean _onLongInput(View clickedView, final int rid) {
        if (clickedView == null)
            return false;

        PaymentInstrument pin = Safe.cast(clickedView.getTag(), PaymentInstrument.class);
        if (pin == null) {
            // just some log
            EpayLog.debug(EpayLog.Head.ACTION, "payins list on long click - no proper tag %s", clickedView.getTag());
            return false;
        }

        String pid = pin.getId();

        if (rid == R.id.layout_payins_select) {
            EpayLog.debug(EpayLog.Head.ACTION, "payins list long select %s", pid);

            if (_isMarkable(pin)) {
                _markAllPayIns(!mSelectData.contains(pid));
                return true;
            }
        }

        EpayLog.debug(EpayLog.Head.ACTION, "payins list long view %s", pid);
        return false;
    }

    /**
     * Written in onEpayBackgroundEnd and cleared in the task posted to the UI thread; volatile
     * makes each write visible across threads.
     */
    private volatile boolean _refreshQueued = false;

    @Override
    public void onEpayBackgroundEnd(Object... data) {
        // Only PaymentInstrument.Check results trigger a refresh; other data is ignored.
        PaymentInstrument.Check check = Safe.cast(data[0], PaymentInstrument.Check.class);
        if (check == null)
            return;

        if (_refreshQueued)
            return;

        // only one refresh is queued at a time
        _refreshQueued = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before refreshing, so a result arriving during the refresh
                // queues another one.
                _refreshQueued = false;
                _listVisibilityRefresh();
            }
        });
    }
}
