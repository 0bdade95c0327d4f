/*
 * Shows the stored DpassData profiles in a list and lets the user tick profiles for deletion, add
 * profiles by manual entry or QR scan, and open a dialog that shows a profile's current code,
 * redrawn every second. The list mirrors EpayData.App.DPASSES: adds and deletes go through
 * EpayData.App, and then _listReload copies the store into mListData, which the list adapter
 * reads. Ticked profiles are kept in mSelectData, which decides whether the preview bar with the
 * delete button is shown. Row clicks, the delete button and the add request all go through
 * _onInput, which picks the action by view id. A new profile can also arrive as a fragment
 * argument, which is read once on resume.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Dpass;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * DpassData profile list manager fragment
 *
 */
public class DpassDataListFragment extends EpayFragment implements View.OnClickListener {

    /**
     * Argument key for a DpassData passed in by the caller; onEpayResume reads it, clears the
     * arguments and asks the user to confirm adding it.
     */
    public static final String KEY_ARG_OBJECT_DPASS_NEW      = "dpassDataListFragment.addNew";
    /**
     * Request type sent out for manual input; when it arrives in onEpayActivityRequest, it leads
     * to _onInput with action_add, which opens the add-profile choice dialog.
     */
    public static final String TYPE_REQUEST_ADD              = "dpassDataListFragment.add";

    private View mLayoutNoData;
    private View mLayoutPreview;
    private ListView mList;

    /**
     * Backing list for the ListView adapter. _listReload refills it from EpayData.App.DPASSES, so
     * changes made only to this list are lost on the next reload.
     */
    private List<DpassData> mListData;
    /**
     * Profiles ticked for deletion. Its size is shown in the preview bar, and _onUserAcceptDelete
     * removes its contents from the store and then empties it.
     */
    private Set<DpassData> mSelectData;

    /**
     * Code shown in the open profile dialog. It is reset to null when a dialog opens, and it is
     * replaced with a fresh one from the profile only after its valid-to time has passed.
     */
    private Dpass.Code _currentCode;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        mListData = new ArrayList<>();
        mSelectData = new HashSet<>();


        // Loading waits until the epay verification has run, so the list is first filled from that
        // callback.
        runAfterEpayVerify(new Runnable() {
            @Override
            public void run() {
                _listReload();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        View view = inflater.inflate(R.layout.fragment_dpass_data_list, container, false);

        mLayoutNoData = view.findViewById(R.id.layout_dpass_data_list_no_data);
        mLayoutPreview = view.findViewById(R.id.layout_dpass_data_list_preview);
        // Both panels start hidden; _listVisibilityRefresh and _calcPreviewChecks later fade in
        // whichever one fits the data.
        mLayoutNoData.setVisibility(View.INVISIBLE);
        mLayoutPreview.setVisibility(View.INVISIBLE);

        Button btn = mLayoutPreview.findViewById(R.id.btn_dpass_data_delete);
        btn.setOnClickListener(this);

        mList = view.findViewById(R.id.list_dpass_data_list);
        mList.setVisibility(View.INVISIBLE);

        // Binds mListData to the list. Each row is drawn by _refreshDpassDataItem, which also sets
        // up the row's two click targets.
        EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_dpass_data_preview,
                new EpayWidgets.Inflater<DpassData>() {
                    @Override
                    public void inflate(View v, DpassData item, int position, boolean selected) {
                        _refreshDpassDataItem(v, item, selected);
                    }
                }
        );

        return view;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();
        Bundle args = getArguments();
        // The arguments are cleared after reading, so a later resume does not offer the same
        // profile again.
        if (args != null && !args.isEmpty()) {
            DpassData incoming = Safe.cast(args.getSerializable(KEY_ARG_OBJECT_DPASS_NEW), DpassData.class);
            args.clear();

            if (incoming != null) {
                _addNewDpass(incoming);
            }
        }

        // Reloads even without an argument, so that changes to the stored profiles show up.
        _listReload();
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();
        // Closing the main dialog also ends the per-second code refresh, because _setDpassInstance
        // stops once its dialog is no longer showing.
        EpayFragments.dismissMainDialog(getActivity());
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash data) {
        if (super.onEpayActivityRequest(data)) return true;

        // A missing or unknown request type returns false; for "epayActivity.qrScan" the scanned
        // text is taken from requestData.
        String requestType = data.R("epayActivity.requestType", String.class);
        if (requestType == null) return false;

        switch (requestType) {
            case "epayActivity.qrScan":
                _onScanQrResult(data.R("epayActivity.requestData", String.class));
                return true;

            case TYPE_REQUEST_ADD:
                _onInput(null, R.id.action_add);
                return true;

            default:
                return false;
        }
    }

    private void _refreshDpassDataItem(View v, DpassData item, boolean selected) {
        if (v == null || item == null) return;

        RelativeLayout layoutSelect = v.findViewById(R.id.layout_dpass_data_select);
        LinearLayout layoutView = v.findViewById(R.id.layout_dpass_data_view);

        // The tick state comes from mSelectData, while the adapter's selected flag is passed
        // through separately.
        EpayFragments.fillDpassDataInfo(v, item, mSelectData.contains(item), selected);

        // Both click targets carry the profile as their tag; _onInput reads it back and tells the
        // two apart by view id.
        layoutSelect.setTag(item);
        layoutView.setTag(item);

        layoutSelect.setOnClickListener(this);
        layoutView.setOnClickListener(this);
    }

    private void _listReload() {
        mListData.clear();
        mListData.addAll(EpayData.App.DPASSES);

        _listVisibilityRefresh();
    }

    /**
     * Updates the preview bar first, then redraws the rows and switches between the empty panel
     * and the list.
     */
    private void _listVisibilityRefresh() {
        _calcPreviewChecks();

        EpayWidgets.refreshListView(mList);

        if (mListData.isEmpty()) {
            EpayFragments.fillDataEmpty_Default(mLayoutNoData);
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayWidgets.animateVisibility(mList, View.INVISIBLE, 32, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutNoData, View.INVISIBLE, 32, 300);
            EpayWidgets.accordionView(mList, 300, 300);
        }
    }

    private void _markDpassData(DpassData item, Boolean select) {
        if (item == null) return;
        if (!_isMarkable(item)) return;

        // A null select toggles: an unticked profile is added and a ticked one is removed. TRUE or
        // FALSE force that state.
        boolean doMark = (select != null) ? select : !mSelectData.contains(item);
        if (doMark) {
            mSelectData.add(item);
        } else {
            mSelectData.remove(item);
        }
    }

    /**
     * The preview bar shows only when the list has items and at least one is ticked. For example,
     * three ticked profiles set the label to label_num_selected formatted with 3.
     */
    private void _calcPreviewChecks() {
        if (mListData.isEmpty()) {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
        } else if (!mSelectData.isEmpty()) {
            TextView view = mLayoutPreview.findViewById(R.id.lbl_dpass_data_preview);
            view.setText(view.getContext().getString(R.string.label_num_selected, mSelectData.size()));
            EpayWidgets.animateVisibility(mLayoutPreview, View.VISIBLE, 2, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutPreview, View.GONE, 1, 300);
        }
    }

    private void _issueDeleteChecks() {
        // With nothing ticked, no confirmation dialog is shown.
        if (mSelectData.isEmpty()) return;
        EpayFragments.showMainDialog(getActivity(), (byte) 2,
                R.string.message_dpass_profile_delete_warn_01,
                R.string.action_ok_01, R.string.action_cancel_01,
                new SimpleTask.Adapter() {
                    @Override
                    public void onSuccess(Object... args) {
                        _onUserAcceptDelete();
                    }
                }
        );
    }

    private void _onUserAcceptDelete() {
        if (mSelectData.isEmpty()) return;

        // Each ticked profile is removed from the store; then the selection is emptied and the
        // list is reloaded from the store.
        for (DpassData dd : mSelectData) {
            EpayData.App.removeDpass(dd);
        }
        mSelectData.clear();

        _listReload();
    }

    private void _addNewProfile() {
        EpayFragments.showComplexChoiceDialog(getActivity(),
                new Object[] {
                        R.mipmap.ic_edit, R.string.action_dpass_input_manual_01,
                        R.mipmap.ic_qr_scan, R.string.action_dpass_input_scan_01
                },
                new SimpleTask.Chooser() {
                    @Override
                    public void onChoice(int which) {
                        // Index 0 is manual entry and 1 is QR scan, matching the icon and label
                        // pairs in the array above; any other value does nothing.
                        switch (which) {
                            case 0: // "Add input manually"
                                sendEpayFragmentRequest(TYPE_REQUEST_ADD);
                                return;

                            case 1: // "Scan QR code"
                                sendEpayFragmentRequest("epayActivity.qrScan");
                        }
                    }
                }
        );
    }

    private void _onScanQrResult(String data) {
        DpassData dd = null;
        if (data != null) {
            // The scanned text is parsed as a URI. A null parse result, like a null scan, shows
            // the invalid-QR error and adds nothing.
            dd = DpassData.parse(Uri.parse(data));
        }

        if (dd == null) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_qr_01);
            return;
        }

        _addNewDpass(dd);
    }

    private void _addNewDpass(final DpassData dd) {
        EpayFragments.showQuestionDialog(getActivity(),
                getString(R.string.message_dpass_profile_add_warn_01, dd.getName(), dd.getIssuer()),
                new SimpleTask.Adapter() {
                    @Override
                    public void onSuccess(Object... args) {
                        // A false result from addDpass is reported as an existing profile; the
                        // list reloads only on success.
                        if (EpayData.App.addDpass(dd)) {
                            EpayFragments.showSuccessDialog(getActivity(), R.string.message_dpass_profile_add_01);
                            _listReload();
                        } else {
                            EpayFragments.showErrorDialog(getActivity(), R.string.error_dpass_profile_exists_01);
                        }
                    }
                }
        );
    }


    private void _displayDpassInstance(final DpassData dd) {
        // Clearing the cached code makes the first refresh fetch a new code for this profile
        // instead of reusing one from an earlier dialog.
        _currentCode = null;

        if (dd == null) {
            EpayFragments.dismissMainDialog(getActivity());
            return;
        }

        EpayFragments.showMainDialog(getActivity(),
                new SimpleTask.Inflater() {
                    @Override
                    public View inflate(Context context) {
                        View v = View.inflate(context, R.layout.dialog_dpass_show, null);
                        // Giving the dialog root this id lets _setDpassInstance find it with
                        // findViewById.
                        v.setId(R.id.layout_dpass_data_view); // to use in helper method
                        return v;
                    }
                },
                null, null,
                new SimpleTask.Adapter() {
                    @Override
                    public void onStart(Object... args) {
                        EpayLog.debug(EpayLog.Head.ACTION, "dpass refresh begins [%s]", dd.getName());
                        Dialog d = (Dialog)args[0];
                        // onStart receives the dialog as its first argument and starts the refresh
                        // loop on it.
                        _setDpassInstance(d, dd);
                    }
                },
                true
        );
    }

    /**
     * Refresh loop: it redraws the dialog and schedules itself again one second later. It stops
     * once the dialog is null or no longer showing.
     */
    private void _setDpassInstance(final Dialog d, final DpassData dd) {
        if (d == null || !d.isShowing()) {
            EpayLog.debug(EpayLog.Head.ACTION, "dpass refresh stops [%s]", dd.getName());
            return;
        }

        final Activity activity = getActivity();

        // calculate the current timestamp only once
        long curTime = Common.Date.now();
        // For example, a code whose valid-to is 1000 stays in use while now() returns 1000 or
        // less, and is replaced by dd.getCode() once now() returns 1001.
        if (_currentCode == null || _currentCode.getValidTo() < curTime) {
            _currentCode = dd.getCode();
        }

        View v = d.findViewById(R.id.layout_dpass_data_view);
        // A missing view or a null code closes the dialog, shows the generic error with "01" and
        // ends the loop.
        if (v == null || _currentCode == null) {
            // consider this to be an error
            EpayFragments.dismissMainDialog(activity);
            EpayFragments.showErrorDialog(activity, getString(R.string.error_generic_03, "01"));
            return;
        }

        EpayFragments.fillDpassDataDialog(v, dd, _currentCode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _setDpassInstance(d, dd);
            }
        }, 1000);
    }

    @Override
    public void onClick(View v) {
        _onInput(v, v.getId());
    }

    /**
     * The delete button and the add action need no view. Every other id expects a view whose tag
     * is a DpassData.
     */
    private void _onInput(View v, int id) {
        if (id == R.id.btn_dpass_data_delete) {
            _issueDeleteChecks();
            return;
        }

        if (id == R.id.action_add) {
            _addNewProfile();
            return;
        }

        if (v == null) return;
        DpassData dd = Safe.cast(v.getTag(), DpassData.class);
        if (dd == null) {
            EpayLog.debug(EpayLog.Head.ACTION, "dpass data list on click - no proper tag %s", v.getTag());
            return;
        }

        // A tap on the select area toggles the tick and redraws the row through the area's parent
        // view. If the profile were not markable, the tap would fall through and open the profile
        // dialog, like a tap on the row body.
        if (id == R.id.layout_dpass_data_select) {
            EpayLog.debug(EpayLog.Head.ACTION, "dpass data list select %s", dd);
            if (_isMarkable(dd)) {
                _markDpassData(dd, null);

                _refreshDpassDataItem(Safe.cast(v.getParent(), View.class), dd, false);
                _calcPreviewChecks();
                return;
            }
        }

        EpayLog.debug(EpayLog.Head.ACTION, "dpass data list view %s", dd);
        _displayDpassInstance(dd);
    }

    /**
     * Determines whether the granular delete operation on profile is allowed
     *
     * @param dd the iterator processed DpassData object
     * @return true - the operation is allowed; false - otherwise
     */
    private boolean _isMarkable(DpassData dd) {
        return true;
    }
}
