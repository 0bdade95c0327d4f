package bg.epay.app.fragments.epay;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.hardware.EpayNFC;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

/**
 * NFC settings screen. The main switch shows the NFC status and the test section. The login switch
 * creates an EPCard login key. The choices are applied to the user settings on pause.
 */
public class NFCSettingsFragment extends EpayFragment
                                 implements View.OnClickListener,
                                            CompoundButton.OnCheckedChangeListener
{
    public static final String TYPE_REQUEST_SET_LOGIN_EPCARD = "nfcSettingsFragment.loginNfc";

    private boolean mIsTestOn;
    private boolean mIsKeyRequest;
    private boolean _userDisplayTest;

    @Override
    public void onCreate(Bundle instanceData)
    {
        super.onCreate(instanceData);

        // Set default values.
        mIsTestOn = false;
        mIsKeyRequest = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceData)
    {
        return inflater.inflate(R.layout.fragment_nfc_settings, container, false);
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();

        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get user settings.
        UserData.Settings settings = EpayData.User.getSettings();

        // Set the main switch value. If we are in NFC login key request
        // phase leave it opened until it is resolved.
        boolean flagMainSwitch = settings.useEPCardLogin || mIsKeyRequest || _userDisplayTest;

        Switch mainSwitch = (Switch) view.findViewById(R.id.switch_settings_nfc);
        // Detach the listener while setting the value, so restoring state does not fire
        // onCheckedChanged, which would refresh the views or start a new key request.
        mainSwitch.setOnCheckedChangeListener(null);
        mainSwitch.setChecked(flagMainSwitch);
        mainSwitch.setOnCheckedChangeListener(this);

        // Set the EPCard login switch value.
        Switch epCardLoginSwitch = (Switch) view.findViewById(R.id.switch_settings_nfc_login);
        epCardLoginSwitch.setOnCheckedChangeListener(null);
        epCardLoginSwitch.setChecked(settings.useEPCardLogin);
        epCardLoginSwitch.setOnCheckedChangeListener(this);

        // Update views.
        _dynamicViewsRefresh();
    }

    @Override
    public void onEpayPause()
    {
        super.onEpayPause();

        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get user settings and store original settings.
        UserData.Settings settings = EpayData.User.getSettings();
        // Keep the value from before the update, to detect below whether anything changed.
        boolean flagOriginalSettings = settings.useEPCardLogin;

        // Store the current settings.
        boolean flagMainSwitch = ((Switch) view.findViewById(R.id.switch_settings_nfc)).isChecked();

        // Update the EPCard NFC login settings and the token.
        settings.useEPCardLogin = flagMainSwitch
                && ((Switch) view.findViewById(R.id.switch_settings_nfc_login)).isChecked();

        String token = EpayData.User.DATA.getEncryptedToken(UserData.TokenType.EPCARD);
        if (settings.useEPCardLogin)
        {
            // Check exceptional state.
            if (token == null)
            {
                // The login flag is only kept on when a stored EPCard token backs it; switches
                // alone are not enough.
                settings.useEPCardLogin = false;
            }
        }
        else
        {
            // Check if there was a registered NFC login and if so remove it.
            if (token != null)
            {
                EpayLog.debug(EpayLog.Head.ACTION, "nfc epcard settings nullify token - save");
                EpayData.User.DATA.setEncryptedToken(UserData.TokenType.EPCARD, null, null);
                // Mark for saving here as well, because when the login flag itself did not change,
                // the early return below skips the later mark, but the removed token still has to
                // be stored.
                EpayData.App.save |= 4;
            }
        }

        // End the NFC listening process regardless of its current state.
        _endListenForNFC_EPCard();

        // Check for settings change.
        if (flagOriginalSettings == settings.useEPCardLogin)
        {
            EpayLog.debug(EpayLog.Head.ACTION, "nfc epcard settings did not change - no save");
            return;
        }

        // Mark the settings for saving.
        EpayLog.debug(EpayLog.Head.ACTION, "nfc epcard settings changed - save");
        EpayData.App.save |= 4;
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash requestData)
    {
        // The base fragment gets the request first; this fragment handles it only if the base did
        // not.
        if (super.onEpayActivityRequest(requestData))
        {
            return true;
        }

        // Get request parameters.
        String type = requestData.R("epayActivity.requestType", String.class);

        if (type == null)
        {
            return false;
        }

        // Process the epayActivity request with respect to its type.
        switch (type)
        {
            // type_request_set_login_epcard
            case TYPE_REQUEST_SET_LOGIN_EPCARD:
            {
                // Answer to the request sent by _setEPCardLoginKey.
                _setEPCardLoginKey_Result(requestData);
                return true;
            }
        }

        return false;
    }

    private void _dynamicViewsRefresh()
    {
        // Get the view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get instances to important views.
        Switch nfc = (Switch) view.findViewById(R.id.switch_settings_nfc);
        View test = view.findViewById(R.id.layout_settings_nfc_test);

        // Set the user intent for display test.
        _userDisplayTest = nfc.isChecked();

        // Check NFC support.
        if (nfc.isChecked())
        {
            _initNFC_EPCard();
            test.setVisibility(View.VISIBLE);
        }
        else
        {
            _endListenForNFC_EPCard();
            test.setVisibility(View.GONE);
        }
    }

    /**
     * Get the device NFC implementation, initialize it if needed, and show the resulting status.
     */
    private void _initNFC_EPCard()
    {
        // Get the NFC implementation for the current device.
        EpayNFC nfc = EpayHardware.getNFCImpl(this.getActivity());
        EpayNFC.Status status = nfc.getStatus();

        // Check the state for initialization.
        if (status == EpayNFC.Status.ECONFIG || status == EpayNFC.Status.ESECURE)
        {
            // Initialize the NFC.
            status = nfc.initialize();
        }

        // Set the status to the output.
        __updateNFCUI(nfc, status);
    }

    /**
     * Draw the NFC status label, the description, the test button and the login switch for the
     * given status.
     */
    private void __updateNFCUI(EpayNFC nfc, EpayNFC.Status status)
    {
        // Get the main view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get important settings fragment elements.
        TextView nfcState = (TextView) view.findViewById(R.id.lbl_settings_nfc_status);
        TextView nfcDescr = (TextView) view.findViewById(R.id.lbl_settings_nfc_descr);
        ImageView nfcTest = (ImageView) view.findViewById(R.id.btn_settings_nfc_test);

        // Reset to a neutral state first, so nothing from a previous status is left over. The test
        // button gets a click listener, and the login switch is enabled, only when the status is
        // OK.
        nfcState.setVisibility(View.VISIBLE);
        nfcDescr.setVisibility(View.VISIBLE);
        nfcTest.setVisibility(View.GONE);
        nfcTest.setOnClickListener(null);

        // Get EPCard switch.
        final Switch swEPCardLogin = (Switch) view.findViewById(R.id.switch_settings_nfc_login);
        final TextView nfcEPCardDescr = (TextView) view.findViewById(R.id.lbl_settings_nfc_login_desc);
        // EPCard login can be turned on only after NFC reports OK, which enables the switch below.
        swEPCardLogin.setEnabled(false);
        nfcEPCardDescr.setText(R.string.set_help_use_nfc_epcard_login);

        // Check NFC state.
        switch (status)
        {
            case OK:
            {
                nfcState.setText(nfc.getName());
                nfcState.setBackgroundResource(R.drawable.background_label_success);
                nfcDescr.setText(R.string.message_nfc_settings_test);
                nfcTest.setImageResource(R.mipmap.ic_nfc);
                nfcTest.setBackgroundResource(R.drawable.button_icon_blue);
                nfcTest.setVisibility(View.VISIBLE);
                nfcTest.setOnClickListener(this);

                swEPCardLogin.setEnabled(true);
                break;
            }

            case ECRYPTO:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_failed);
                nfcDescr.setText(R.string.message_nfc_ecrypto);
                nfcTest.setImageResource(R.mipmap.ic_cross);
                nfcTest.setBackgroundResource(R.drawable.button_icon_red);
                nfcTest.setVisibility(View.VISIBLE);
                break;
            }

            case EHARDWARE:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_failed);
                nfcDescr.setText(R.string.message_nfc_ehardware);
                nfcTest.setImageResource(R.mipmap.ic_cross);
                nfcTest.setBackgroundResource(R.drawable.button_icon_red);
                nfcTest.setVisibility(View.VISIBLE);
                break;
            }

            case ESECURE:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_pending);
                nfcDescr.setText(R.string.message_nfc_esecure);
                nfcTest.setImageResource(R.mipmap.ic_cancel);
                nfcTest.setBackgroundResource(R.drawable.button_icon_warn);
                nfcTest.setVisibility(View.VISIBLE);
                break;
            }

            default:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_pending);
                nfcDescr.setText(R.string.message_nfc_econf);
                nfcTest.setImageResource(R.mipmap.ic_cancel);
                nfcTest.setBackgroundResource(R.drawable.button_icon_warn);
                nfcTest.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Start a single EPCard read for the test button and show its progress in the status views.
     */
    private void _startListenForNFC_EPCard()
    {
        // Check for running test.
        if (mIsTestOn)
        {
            // If there is a running test, do not start new one.
            return;
        }

        // Get the main view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get important settings fragment elements referrences.
        final TextView nfcState = (TextView) view.findViewById(R.id.lbl_settings_nfc_status);
        final TextView nfcDescr = (TextView) view.findViewById(R.id.lbl_settings_nfc_descr);
        final ImageView nfcTest = (ImageView) view.findViewById(R.id.btn_settings_nfc_test);

        // Reset NFC state.
        nfcState.setText(R.string.status_nfc_waiting);
        nfcState.setBackgroundResource(R.drawable.background_label_processing);
        nfcDescr.setVisibility(View.GONE);
        nfcTest.setBackgroundResource(R.drawable.button_icon_gray);

        // Set the flag.
        mIsTestOn = true;

        // Get the NFC implementation for the current device.
        EpayNFC nfc = EpayHardware.getNFCImpl(this.getActivity());

        // Start the NFC Reader and try to read the data received.
        nfc.startListening(this.getActivity(), EpayNFC.Mode.EPCARD, new EpayNFC.Listener()
        {
            @Override
            public void onStart()
            {
                // On the NFC start listener we change the NFC reader button to indicate that
                // it is waiting for a card to be tapped.
                NFCSettingsFragment.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Get the view object.
                        View view = NFCSettingsFragment.this.getView();
                        if (view == null)
                        {
                            return;
                        }

                        // Update NFC test button to have a blue background indicating
                        // it is ready to receive a card.
                        ((ImageView) view.findViewById(R.id.btn_settings_nfc_test))
                                .setBackgroundResource(R.drawable.button_icon_blue);
                    }
                });
            }

            @Override
            public void onSuccess(final EpayNFC.Result result, final Safe.Hash data)
            {
                // On the NFC reader success listener indicate the successful read.
                NFCSettingsFragment.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NFCSettingsFragment.this._startListenForNFC_EPCard_Success(result, data);
                    }
                });
            }

            @Override
            public void onFail(final EpayNFC.Result result, final int messageResource, final CharSequence messageText)
            {
                // If something goes wrong with the NFC read process then indicate the
                // status with the reader and the description text box
                NFCSettingsFragment.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        NFCSettingsFragment.this._startListenForNFC_EPCard_Fail(result, messageResource, messageText);
                    }
                });
            }

            // Clears mIsTestOn and stops the reader, so the test button can start a new read.
            @Override
            public void onFinish(EpayNFC.Result result)
            {
                // Finish the listening process.
                NFCSettingsFragment.this._endListenForNFC_EPCard();
            }
        });
    }

    private void _startListenForNFC_EPCard_Success(EpayNFC.Result result, Safe.Hash data)
    {
        // Get the main view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get important settings fragment elements referrences.
        TextView nfcState = (TextView) view.findViewById(R.id.lbl_settings_nfc_status);
        TextView nfcDescr = (TextView) view.findViewById(R.id.lbl_settings_nfc_descr);

        // Set NFC state to success.
        nfcState.setText(R.string.status_nfc_success);
        nfcState.setBackgroundResource(R.drawable.background_label_success);
        nfcDescr.setVisibility(View.GONE);
    }

    private void _startListenForNFC_EPCard_Fail(EpayNFC.Result result, int resourceMessage, CharSequence textMessage)
    {
        // Get the main view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Get the failure message text.
        String nfcMessageText = (textMessage == null) ? null : textMessage.toString();

        // Get important settings fragment elements referrences.
        final TextView nfcState = (TextView) view.findViewById(R.id.lbl_settings_nfc_status);
        final TextView nfcDescr = (TextView) view.findViewById(R.id.lbl_settings_nfc_descr);

        // The description was hidden when the read started. Show it again for the failure text.
        nfcDescr.setVisibility(View.VISIBLE);

        // Check the result type.
        switch (result)
        {
            case ERROR:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_failed);
                nfcDescr.setText(nfcMessageText);
                break;
            }

            case WARNING:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_pending);
                nfcDescr.setText(nfcMessageText);
                break;
            }

            // A fatal result redraws the whole NFC section from a fresh status, which also
            // disables the login switch unless the status is OK.
            case FATAL:
            {
                // Get the NFC handler and update its state.
                EpayNFC nfc = EpayHardware.getNFCImpl(this.getActivity());
                EpayNFC.Status status = nfc.getStatus();

                // Update the status images and texts.
                __updateNFCUI(nfc, status);
                break;
            }

            // Results not handled above ignore the given text and show a generic message.
            default:
            {
                nfcState.setText(R.string.status_nfc_error);
                nfcState.setBackgroundResource(R.drawable.background_label_failed);
                nfcDescr.setText(R.string.message_nfc_error);
                break;
            }
        }
    }

    private void _endListenForNFC_EPCard()
    {
        // Stop only if there is started NFC process.
        if (!mIsTestOn)
        {
            // If not started then there is nothing to finish.
            return;
        }

        // Reset the flag.
        mIsTestOn = false;

        EpayNFC nfc = EpayHardware.getNFCImpl(this.getActivity());
        nfc.stopListening();
    }

    /**
     * Start creating an EPCard login key through an epayActivity request. The answer comes back in
     * _setEPCardLoginKey_Result.
     */
    private void _setEPCardLoginKey()
    {
        // Get fragment's view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Set the flags for NFC key request.
        mIsKeyRequest = true;

        // Reset the switch button.
        CompoundButton use = (CompoundButton) view.findViewById(R.id.switch_settings_nfc_login);
        // Uncheck without the listener so this does not re-enter _setEPCardLoginKey. The switch is
        // checked again only when _setEPCardLoginKey_Result confirms the key.
        use.setOnCheckedChangeListener(null);
        use.setChecked(false);
        use.setOnCheckedChangeListener(this);

        // Send epayActivity request for setting a request type.
        sendEpayFragmentRequest(TYPE_REQUEST_SET_LOGIN_EPCARD);
    }

    private void _setEPCardLoginKey_Result(Safe.Hash requestData)
    {
        // Receive the results ready flag.
        int requestResult = requestData.R("epayActivity.requestResult", Integer.class, 0);
        String resultData = requestData.R("epayActivity.requestData", String.class);

        // If we have results for processing.
        if (requestResult != Activity.RESULT_OK)
        {
            // On failure the login switch stays off, as _setEPCardLoginKey left it, and
            // mIsKeyRequest is cleared.
            mIsKeyRequest = false;
            EpayFragments.showErrorDialog(getActivity(), R.string.message_nfc_epcard_create_error);
            return;
        }

        // Get fragment view.
        View view = this.getView();
        if (view == null)
        {
            return;
        }

        // Enable the switch button.
        CompoundButton use = (CompoundButton) view.findViewById(R.id.switch_settings_nfc_login);
        // The listener is detached so checking the switch here does not send another key request.
        use.setOnCheckedChangeListener(null);
        use.setChecked(true);
        use.setOnCheckedChangeListener(this);

        // Reset NFC state flag.
        mIsKeyRequest = false;

        // Inform the user. using dialog message.
        EpayFragments.showSuccessDialog(getActivity(), R.string.message_nfc_epcard_create_success);
    }

    @Override
    public void onClick(View view)
    {
        // Check if we have applied click.
        if (view == null)
        {
            return;
        }

        // Check sending object.
        // btn_settings_nfc_test
        if (view.getId() == R.id.btn_settings_nfc_test)
        {
            _startListenForNFC_EPCard();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Check if we have applied click.
        if (buttonView == null)
        {
            return;
        }

        // Switch different actions for the different views.
        // switch_settings_nfc
        if (buttonView.getId() == R.id.switch_settings_nfc)
        {
            // Before the update, make sure we have permissions for use.
            if (isChecked && isEpayMissingPermissions(Manifest.permission.NFC))
            {
                return;
            }

            // Refresh dynamic views.
            _dynamicViewsRefresh();
        }
        // switch_settings_nfc_login
        else if (buttonView.getId() == R.id.switch_settings_nfc_login)
        {
            // If we have just turned the switch on meaning that the
            // user indicates that a card is about to be created, start
            // the create card process.
            if (isChecked)
            {
                _setEPCardLoginKey();
            }
        }
    }
}
