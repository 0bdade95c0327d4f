/*
 * Shows the user's payment instruments as a tappable list, filtered by the fragment arguments, and
 * reports the chosen instrument's id back to the hosting activity. On each resume it rebuilds the
 * list from EpayData.User.INFO. An instrument is kept only if its id is in the showOnly array
 * (when given) and its type is in the typeOnly bytes (when given); PaymentInstrument.OTHER can
 * then be appended. mPinsMap is cleared and refilled alongside the list and maps each row position
 * to an id, which onItemClick looks up. When no row remains, the error layout replaces the list.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayImageView;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayInsSelectFragment extends EpayFragment implements AdapterView.OnItemClickListener {
    /**
     * Byte array of allowed instrument types; when absent, type does not filter.
     */
    public static final String KEY_ARG_BYTE_ARRAY_TYPE_ONLY = "payInsFragment.typeOnly";
    /**
     * String array of allowed instrument ids; when absent, id does not filter.
     */
    public static final String KEY_ARG_STRING_ARRAY_SHOW_ONLY = "payInsFragment.showOnly";
    /**
     * When true, PaymentInstrument.OTHER is appended as the last row, even if no user instrument
     * passed the filters.
     */
    public static final String KEY_ARG_BOOLEAN_HAS_OTHER = "payInsFragment.hasOther";
    // === TYPES (START) ===
    public static final String TYPE_REQUEST_DONE = "payInsFragment.requestDone";
    // === TYPES (END) ===

    private SparseArray<String> mPinsMap;

    private ListView mList;
    private View mLayoutNoData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per instance; onEpayResume clears and refills it, so it must exist before
        // the first resume.
        mPinsMap = new SparseArray<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_payins_dialog, container, false);

        mLayoutNoData = view.findViewById(R.id.layout_payins_dialog_error);
        mLayoutNoData.setVisibility(View.GONE);

        mList = (ListView)view.findViewById(R.id.list_payins_dialog);

        return view;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        byte[] typeOnly;
        String[] showOnly;
        boolean showOther;

        // Missing arguments behave like no filters and no OTHER row.
        final Bundle args = getArguments();
        if (args != null) {
            typeOnly = args.getByteArray(KEY_ARG_BYTE_ARRAY_TYPE_ONLY);
            showOnly = args.getStringArray(KEY_ARG_STRING_ARRAY_SHOW_ONLY);
            showOther = args.getBoolean(KEY_ARG_BOOLEAN_HAS_OTHER, false);
        } else {
            typeOnly = null;
            showOnly = null;
            showOther = false;
        }

        final List<PaymentInstrument> rawPins = EpayData.User.INFO.getPaymentInstruments();
        final List<PaymentInstrument> pins = new ArrayList<>();
        // Cleared before rebuilding so positions from an earlier resume cannot point at stale ids.
        mPinsMap.clear();
        if (rawPins != null) {
            // showOnly becomes a lookup map so each instrument test is one hash lookup; duplicate
            // ids in the array just overwrite the same entry.
            Map<String, Boolean> allow = null;
            if (showOnly != null) {
                allow = new HashMap<>();
                for (String pinId: showOnly) {
                    allow.put(pinId, true);
                }
            }

            Map<Byte, Boolean> allowTypes = null;
            if (typeOnly != null) {
                allowTypes = new HashMap<>();
                // Each byte is boxed to Byte to serve as a map key.
                for (Byte type: typeOnly) {
                    allowTypes.put(type, true);
                }
            }

            for (final PaymentInstrument pin: rawPins) {
                if (pin == null) {
                    continue;
                }

                // Both filters must pass: an instrument whose id is listed in showOnly is still
                // skipped when its type is missing from typeOnly.
                if (allow != null) {
                    Boolean allowance = allow.get(pin.getId());
                    if ((allowance == null) || !allowance) {
                        continue;
                    }
                }

                if (allowTypes != null) {
                    Boolean allowance = allowTypes.get(pin.getType());
                    if ((allowance == null) || !allowance) {
                        continue;
                    }
                }

                // Recording the id under pins.size() before adding keeps the map key equal to the
                // row index: the first kept instrument goes to 0, the second to 1, and so on.
                mPinsMap.put(pins.size(), pin.getId());
                pins.add(pin);
            }
        }

        // OTHER takes the next free position, e.g. 3 after three kept instruments, or 0 when none
        // were kept.
        if (showOther) {
            mPinsMap.put(pins.size(), PaymentInstrument.OTHER.getId());
            pins.add(PaymentInstrument.OTHER);
        }

        // The list is empty when the user has no instruments or all were filtered out, and
        // showOther is false.
        if (pins.isEmpty()) {
            _refreshNoAvailPins();
            return;
        }

        // A new adapter is built on each resume, so the rows match the current data and arguments.
        final EpayWidgets.ListAdapter<PaymentInstrument> adapter = new EpayWidgets.ListAdapter<>(
                mList.getContext(), pins, R.layout.item_payins_preview, null,
                new EpayWidgets.Inflater<PaymentInstrument>() {
                    @Override
                    public void inflate(View view, PaymentInstrument item, int index, boolean selected) {
                        EpayFragments.fillPayInsInfo(view, item, false, true, true);
                    }
                });
        mList.setAdapter(adapter);
        mList.setOnItemClickListener(this);
        // The error layout is hidden again because an earlier resume may have shown it.
        mLayoutNoData.setVisibility(View.GONE);
        mList.setVisibility(View.VISIBLE);
    }
    /**
     * Swaps the list for the error layout, showing a failure icon and the not-available message.
     */
    private void _refreshNoAvailPins() {
        final EpayImageView layoutErrorImg = (EpayImageView)mLayoutNoData.findViewById(R.id.img_alert_icon);
        final TextView layoutErrorLbl = (TextView)mLayoutNoData.findViewById(R.id.lbl_alert_message);

        layoutErrorImg.setBackgroundResource(R.drawable.background_label_failed);
        layoutErrorImg.setImageResource(R.mipmap.ic_cross);
        layoutErrorLbl.setText(getString(R.string.error_payins_not_avail_01));

        mLayoutNoData.setVisibility(View.VISIBLE);
        mList.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position is the row index, which matches the mPinsMap keys; a position without an entry
        // yields null and the click is ignored.
        final String pinId = mPinsMap.get(position);
        if (pinId == null) {
            return;
        }

        // The activity receives TYPE_REQUEST_DONE with the chosen id, which is OTHER's id when the
        // extra row is tapped.
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_DONE,
                "epayActivity.requestData", pinId
        ));
    }

}
