/*
 * Shows a form for editing a cached registered bill or for adding one for a cached merchant, with
 * the mode picked from the fragment arguments on resume. onEpayResume resolves mRegBill and
 * mMerchant. _visibilityRefresh then copies them into the widgets, and _checkModified compares the
 * form with the bill to show or hide the action bar. The action button goes through onClick and
 * _onInput to _saveRegBill, which checks a permission, validates the fields and sends them to the
 * permission URL. Its UI-thread callbacks update the cache and the bill, then refill the form.
 * _useCheckMod keeps programmatic filling from counting as an edit, and mIsDataLoading blocks
 * input while a request is pending.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Correspondent;
import bg.epay.app.data.epay.RegBill;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class RegBillsViewFragment extends EpayFragment implements View.OnClickListener {

    /**
     * Maximum field lengths, enforced twice: by the input filters while typing and by
     * isValidString in _saveRegBill.
     */
    public static final int FORM_LEN_IDN = 64;
    public static final int FORM_LEN_ALIAS = 128;

    /**
     * Key into arguments with String reg bill single data - sets view to edit reg bill data.
     * Must be reg bill ID - only a cached reg bill will be shown for edit.
     */
    public static final String KEY_ARG_STRING_BILL_DATA = "regBillsViewFragment.billData";
    /**
     * Key into arguments with String merchant single data - sets view to add a reg bill.
     * Must be merchant ID.
     */
    public static final String KEY_ARG_STRING_MERC_DATA = "regBillsViewFragment.mercData";
    /**
     * Key into arguments with String merchant info for reg bill view - when add mode.
     * Must be a string with information to show.
     */
    public static final String KEY_ARG_STRING_MERC_INFO = "regBillsViewFragment.mercInfo";

    /**
     * Holds the form and contacts and stays invisible until _visibilityRefresh reveals it with
     * accordionView.
     */
    private LinearLayout mLayoutContainer;
    private View mLayoutLoading;
    /**
     * Bar with the save/add button, shown only while _checkModified sets mWasChanged.
     */
    private View mLayoutAction;

    private RegBill mRegBill;
    private Correspondent mMerchant;
    private String mMerchantInfo;

    /**
     * While false, _checkModified returns at once; it is false until the first onEpayResume
     * finishes and again while _visibilityRefresh writes widget values.
     */
    private boolean _useCheckMod;
    private boolean mWasChanged;
    /**
     * True from sending a save request until its onFinish callback runs on the UI thread; _onInput
     * ignores every click meanwhile.
     */
    private boolean mIsDataLoading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clearing bill and merchant here lets onEpayResume read the arguments on the first
        // resume.
        mRegBill = null;
        mMerchant = null;
        mMerchantInfo = null;
        _useCheckMod = false;
        mWasChanged = false;
        mIsDataLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View layoutFragment = inflater.inflate(R.layout.fragment_reg_bills_view, container, false);

        mLayoutContainer = (LinearLayout) layoutFragment.findViewById(R.id.layout_reg_bill_view_container);
        mLayoutLoading = layoutFragment.findViewById(R.id.layout_reg_bill_view_loading);
        mLayoutAction = layoutFragment.findViewById(R.id.layout_reg_bill_view_actions);

        mLayoutContainer.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        // GONE rather than INVISIBLE, so the hidden action bar takes no layout space until a
        // change is detected.
        mLayoutAction.setVisibility(View.GONE);

        EpayFragments.initContacts((LinearLayout) layoutFragment.findViewById(R.id.list_reg_bill_view_contacts));

        // Only the action button is wired here; contact views are built later by updateContacts,
        // which also receives this fragment.
        layoutFragment.findViewById(R.id.btn_reg_bill_view_action_01).setOnClickListener(this);

        EditText editIDN = layoutFragment.findViewById(R.id.txf_reg_bill_view_idn);
        EditText editAlias = layoutFragment.findViewById(R.id.txf_reg_bill_view_alias);
        Switch switchNtf = layoutFragment.findViewById(R.id.switch_reg_bill_view_ntf);

        editIDN.setInputType(InputType.TYPE_CLASS_TEXT);
        // LengthFilter cuts typed or pasted text at 64 characters, so the save check rarely fails
        // on length.
        editIDN.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(FORM_LEN_IDN)
        });

        editAlias.setInputType(InputType.TYPE_CLASS_TEXT);
        editAlias.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(FORM_LEN_ALIAS)
        });

        // One watcher serves both text fields; every edit reruns _checkModified, which does
        // nothing until _useCheckMod is enabled.
        EpayWidgets.TextAdapter oWatcher = new EpayWidgets.TextAdapter() {
            @Override
            public void afterTextChanged(Editable s) {

                _checkModified();
            }
        };

        CompoundButton.OnCheckedChangeListener oChecker = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                _checkModified();
            }
        };

        editIDN.addTextChangedListener(oWatcher);
        editAlias.addTextChangedListener(oWatcher);
        switchNtf.setOnCheckedChangeListener(oChecker);

        return layoutFragment;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        // Arguments are read only while both bill and merchant are null, so a later resume keeps
        // the loaded state. A resume where both are still null shows the error dialog again.
        if (mRegBill == null && mMerchant == null) {

            Bundle argsFragment = getArguments();

            mRegBill = null;
            mMerchant = null;
            mMerchantInfo = null;

            if (argsFragment != null && !argsFragment.isEmpty()) {
                // The bill key wins over the merchant key. Only cached bills are found; an ID
                // missing from the cache leaves both fields null and leads to the error dialog
                // below.
                if (argsFragment.containsKey(KEY_ARG_STRING_BILL_DATA)) {
                    String vBillID = argsFragment.getString(KEY_ARG_STRING_BILL_DATA);
                    mRegBill = EpayData.User.CACHE.REG_BILLS.get(vBillID);
                    if (mRegBill != null) {
                        mMerchant = mRegBill.getMerchant();
                        mMerchantInfo = mRegBill.getMerchantInfo();
                    }
                } else if (argsFragment.containsKey(KEY_ARG_STRING_MERC_DATA)) {
                    // Add mode: the merchant comes from the cache, while the info text is taken
                    // straight from the arguments and may be null.
                    String vMercID = argsFragment.getString(KEY_ARG_STRING_MERC_DATA);
                    mRegBill = null;
                    mMerchant = EpayData.User.CACHE.MERCHANTS.get(vMercID);
                    mMerchantInfo = argsFragment.getString(KEY_ARG_STRING_MERC_INFO);
                }
            }

            if (mRegBill == null && mMerchant == null) {
                EpayLog.error(EpayLog.Head.DEFAULT, "wrong reg bill data [%s]", argsFragment);

                // Closing the dialog asks the hosting activity to finish, so this screen is not
                // left open without data.
                EpayFragments.showErrorDialog(getActivity(), R.string.error_common_no_data_01, new SimpleTask.Adapter() {
                    @Override
                    public void onFinish(Object... result) {

                        sendEpayFragmentRequest("epayActivity.finish");
                    }
                });
            }
        }

        // Runs on the error path too; with both fields null the form shows no merchant name or
        // picture and the Add label.
        _visibilityRefresh();
        _checkModified();

        // On the first resume, _checkModified above returns early because this flag is still
        // false; on later resumes it is already true and the check runs.
        _useCheckMod = true;
    }

    private void _visibilityRefresh() {

        ImageView viewImage = mLayoutContainer.findViewById(R.id.img_reg_bill_view_merchant_pic);
        TextView viewName = mLayoutContainer.findViewById(R.id.lbl_reg_bill_view_merchant_name);
        TextView viewDesc = mLayoutContainer.findViewById(R.id.lbl_reg_bill_view_merchant_desc);
        EditText editIDN = mLayoutContainer.findViewById(R.id.txf_reg_bill_view_idn);
        EditText editAlias = mLayoutContainer.findViewById(R.id.txf_reg_bill_view_alias);
        Switch switchNtf = mLayoutContainer.findViewById(R.id.switch_reg_bill_view_ntf);
        LinearLayout listContacts = mLayoutContainer.findViewById(R.id.list_reg_bill_view_contacts);

        Button buttonAction = mLayoutAction.findViewById(R.id.btn_reg_bill_view_action_01);

        String vPicture, vName, vDescription, vIDN, vAlias;
        boolean vHasNtf, viewWasCheckMod;

        // Edit mode fills the fields from the bill and labels the button Save; add mode takes the
        // description from mMerchantInfo, leaves the fields untouched and labels it Add.
        if (mRegBill != null) {

            vDescription = mRegBill.getMerchantInfo();

            vIDN = mRegBill.getIDN();
            vAlias = mRegBill.getAlias();
            vHasNtf = mRegBill.hasNtf();

            buttonAction.setText(R.string.action_save);
        } else {

            vDescription = mMerchantInfo;

            // Null here means the text is left as it is, so in add mode whatever the user typed
            // survives a refresh.
            vIDN = null;
            vAlias = null;
            vHasNtf = false;

            buttonAction.setText(R.string.action_add_01);
        }

        if (mMerchant != null) {

            vPicture = mMerchant.getPic();
            vName = mMerchant.getName();
        } else {

            vPicture = null;
            vName = null;
        }

        // Saved and restored rather than forced to true, so a refresh before the first resume
        // finishes keeps checks off.
        viewWasCheckMod = _useCheckMod;

        // suppress modification checks while the form is being filled
        _useCheckMod = false;

        EpayWidgets.asyncImageViewLoad(viewImage, vPicture, R.mipmap.default_user_icon);

        viewName.setText(vName);
        viewDesc.setText(vDescription);

        if (vIDN != null) {
            editIDN.setText(vIDN);
        }

        if (vAlias != null) {
            editAlias.setText(vAlias);
        }

        // The IDN can be typed only when adding; once a successful add sets mRegBill, the refresh
        // after it locks the field.
        editIDN.setEnabled(mRegBill == null);

        // In add mode this turns the switch off on every refresh, including the refresh after a
        // failed add.
        switchNtf.setChecked(vHasNtf);

        EpayFragments.updateContacts(listContacts, mMerchant, this);

        // Restored before the animation, so later user edits are checked again.
        _useCheckMod = viewWasCheckMod;

        EpayWidgets.accordionView(mLayoutContainer, 300);
    }

    private void _checkModified() {
        if (!_useCheckMod) {
            return;
        }

        EditText editIDN = mLayoutContainer.findViewById(R.id.txf_reg_bill_view_idn);
        EditText editAlias = mLayoutContainer.findViewById(R.id.txf_reg_bill_view_alias);
        Switch switchNtf = mLayoutContainer.findViewById(R.id.switch_reg_bill_view_ntf);

        String vIDN = editIDN.getText().toString();
        String vAlias = editAlias.getText().toString();
        boolean vHasNtf = switchNtf.isChecked();

        // Edit mode: changed when the switch differs or isDifferent reports a change in IDN or
        // alias, e.g. alias "Home" edited to "Home2" shows the bar. Add mode: ready when asBool
        // accepts both the IDN and the alias text.
        if (mRegBill != null) {
            mWasChanged = mRegBill.hasNtf() != vHasNtf || Common.Validation.isDifferent(mRegBill.getIDN(), vIDN) || Common.Validation.isDifferent(mRegBill.getAlias(), vAlias);
        } else {
            mWasChanged = Common.asBool(vIDN) && Common.asBool(vAlias);
        }

        // Animated visibility changes; the numeric arguments are passed through to EpayWidgets
        // unchanged.
        if (mWasChanged) {
            EpayWidgets.animateVisibility(mLayoutAction, View.VISIBLE, 2, 300);
        } else {
            EpayWidgets.animateVisibility(mLayoutAction, View.GONE, 1, 300);
        }
    }

    private void _saveRegBill() {

        LinearLayout layoutView = mLayoutContainer;

        EpayWidgets.hideSoftKeyboard(layoutView);

        UserInfo.Permission oPermission;

        // Editing and adding use separate permissions; each also supplies the URL the request goes
        // to.
        if (mRegBill != null) {
            oPermission = EpayData.User.INFO.getPermission("bills_edit");
        } else {
            oPermission = EpayData.User.INFO.getPermission("bills_add");
        }

        // A missing or denied permission stops the save before any field is read or sent.
        if (oPermission == null || !oPermission.isAllowed()) {

            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            EpayLog.error(EpayLog.Head.DEFAULT, "reg bill no permission [%s]", oPermission);
            return;
        }

        // Fields are read from the root view; a null view means the layout is gone and nothing is
        // saved.
        View rootView = getView();

        if (rootView == null) {
            return;
        }

        EditText editIDN = rootView.findViewById(R.id.txf_reg_bill_view_idn);
        EditText editAlias = rootView.findViewById(R.id.txf_reg_bill_view_alias);
        Switch switchNtf = rootView.findViewById(R.id.switch_reg_bill_view_ntf);

        final String vIDN = editIDN.getText().toString();
        final String vAlias = editAlias.getText().toString();
        // The switch is sent as 1 or 0, and the same int is later turned back into a boolean for
        // the local bill.
        final int vHasNtf = (switchNtf.isChecked() ? 1 : 0);

        // Same limits as the input filters; a failing check shows its own message and sends
        // nothing.
        if (!Common.Validation.isValidString(vIDN, FORM_LEN_IDN)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_idn_01);
            return;
        }

        if (!Common.Validation.isValidString(vAlias, FORM_LEN_ALIAS)) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_short_desc_01);
            return;
        }

        Safe.Hash hSaveData = new Safe.Hash();

        // ID is sent only when editing an existing bill.
        if (mRegBill != null) {
            hSaveData.W("ID", mRegBill.getId());
        }

        hSaveData.W("MERCHANT", mMerchant.getId());
        hSaveData.W("IDN", vIDN);
        hSaveData.W("ALIAS", vAlias);
        hSaveData.W("NTF_PENDING", vHasNtf);

        // The loading overlay and mIsDataLoading stay on until onFinish clears them.
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        mIsDataLoading = true;

        EpayCom.send(oPermission.getUrl(), hSaveData, new EpayCom.Listener<Safe.Hash>() {

            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {

                final Safe.Hash hResponse = request.getResponse();

                // Each callback posts its work with runOnUiThread because it touches views,
                // dialogs and fields.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Returns true when the response carries an error; its dialog is shown and
                        // neither the cache nor the bill is changed.
                        if (EpayFragments.showComResponseErrorDialog(getActivity(), hResponse)) {
                            return;
                        }

                        if (mRegBill == null) {
                            // Add mode needs the new ID from the response; without it the code
                            // shows the generic error tagged "02" and nothing is cached.
                            String vBillID = hResponse.R("id", String.class);

                            if (!Common.asBool(vBillID)) {
                                EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_02, "02"));
                                return;
                            }

                            // Built from the values that were sent, not from the response, then
                            // stored in the user cache under the new ID.
                            mRegBill = new RegBill(vBillID, vIDN, vAlias, mMerchant, mMerchantInfo, vHasNtf != 0);

                            EpayData.User.CACHE.REG_BILLS.add(mRegBill.getId(), mRegBill, true);
                            // A recreated fragment then opens the new bill, whose key wins.
                            getArguments().putString(KEY_ARG_STRING_BILL_DATA, vBillID);
                        } else {

                            // Only alias and notification flag are updated locally, matching the
                            // form, where the IDN field is disabled in edit mode.
                            mRegBill.setAlias(vAlias);
                            mRegBill.setHasNtf(vHasNtf != 0);
                        }

                        EpayFragments.showSuccessDialog(getActivity(), R.string.message_bill_saved_01);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs after success or error. It clears the loading state and refreshes
                        // the form, which after a successful add switches to Save mode, and reruns
                        // the change check so the bar hides when form and bill match.
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                        mIsDataLoading = false;

                        _visibilityRefresh();
                        _checkModified();
                    }
                });
            }

        }, getEpaySync());
    }

    @Override
    public void onClick(View view) {

        _onInput(view, view.getId());
    }

    private void _onInput(View viewSender, int iAction) {

        // Blocks every click, including contact actions, while a save is in progress.
        if (mIsDataLoading) {
            EpayLog.debug(EpayLog.Head.DEFAULT, "skip input while loading");
            return;
        }

        if (iAction == R.id.btn_reg_bill_view_action_01) {

            EpayLog.debug(EpayLog.Head.DEFAULT, "do some action stuff [%s]", viewSender);

            _saveRegBill();
            return;
        }

        // Contact views carry their phone number or mail address as a String tag; a view without
        // such a tag is ignored.
        String vTagType = Safe.cast(viewSender.getTag(), String.class);

        if (vTagType == null) {

            EpayLog.debug(EpayLog.Head.DEFAULT, "contact action tag is null [%s]", viewSender);
            return;
        }

        if (iAction == R.id.c_act_contact_call) {

            // The tag value is forwarded to the activity as the request data for a phone call or
            // an email.
            Safe.Hash hRequest = new Safe.Hash("epayActivity.requestType", "epayActivity.phoneCall", "epayActivity.requestData", vTagType);

            sendEpayFragmentRequest(hRequest);
        } else if (iAction == R.id.c_act_contact_mail) {

            Safe.Hash hRequest = new Safe.Hash("epayActivity.requestType", "epayActivity.emailSend", "epayActivity.requestData", vTagType);

            sendEpayFragmentRequest(hRequest);
        }
    }
}
