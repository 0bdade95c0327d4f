/*
 * Lets the user enter or scan a 10-digit code, adds it through EpayData.User.CACHE.addCode10D and,
 * on success, sends the host a TYPE_REQUEST_CHECK_PAID fragment request with the stored code's id.
 * A code can come from a fragment argument, from the typed field via the action button, or from a
 * QR scan result delivered through onEpayActivityRequest. All three paths end in _requestCodeData,
 * which checks the "get_code_10d" permission. mIsLoading blocks clicks and a second submission
 * until the add task finishes; when there is no redirect, calling onEpayResume shows the form
 * again.
 */
package bg.epay.app.fragments.epay;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayForms;
import bg.epay.app.widgets.EpayWidgets;

public class Code10DigitsFragment extends EpayFragment implements View.OnClickListener
{

/*
 *
 * !!! NOTE !!! declare cross-class constants here
 *
 */

    public static final String KEY_ARG_STRING_CODE10D = "code10DigitsFragment.code";

    /**
     * Request type sent to the activity, together with the id of the stored code, once the add
     * succeeds.
     */
    public static final String TYPE_REQUEST_CHECK_PAID = "code10DigitsFragment.checkPaid";


/*
 *
 * data params
 *
 */

                    private String mCode;


/*
 *
 * interface elements
 *
 */

                    private View mLayoutForm;

                    private View mLayoutActions;

                    private View mLayoutLoading;


/*
 *
 * behaviour params
 *
 */

                    private boolean mIsLoading;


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
        View layout = inflater.inflate(R.layout.fragment_10digit_form, container, false);

        mLayoutForm = layout.findViewById(R.id.layout_10digit_form_form);
        mLayoutActions = layout.findViewById(R.id.btn_10digit_form_action);
        mLayoutLoading = layout.findViewById(R.id.layout_10digit_form_loading);

        // Everything starts hidden; onEpayResume reveals the form and the action button.
        mLayoutForm.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);


        /*
         * events
         */

            // static pay actions
            mLayoutActions.setOnClickListener(this);


            // scan actions
            View stapp_special = mLayoutForm.findViewById(R.id.btn_10digit_form_scan);
            // The action button and the scan button both go to onClick, which tells them apart by
            // id.
            stapp_special.setOnClickListener(this);


        /*
         * static fill
         */

            EditText txf_code = (EditText) mLayoutForm.findViewById(R.id.txf_10digit_form_code);
            EpayForms.initField_10d(txf_code, null);


        /*
         * behaviour
         */

            mIsLoading = false;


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


        /*
         * preload
         */

            Bundle args = getArguments();
            if (
                    args != null
                && !args.isEmpty()
            )
            {
                String qrCode = args.getString(KEY_ARG_STRING_CODE10D);
                // The arguments are cleared after reading, so a later resume, including the one
                // _getCode10D triggers, does not load the same code again.
                args.clear();

                if (qrCode != null)
                {
                    mCode = qrCode;
                    _requestCodeData();
                }
            }


        /*
         * fresh
         */

            EpayWidgets.accordionView((ViewGroup) mLayoutForm, 300);

            // The form and button are shown again on every resume, including the re-entry after an
            // add finishes with no redirect.
            EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 2, 300);
    }



    @Override
    public boolean onEpayActivityRequest(
        Safe.Hash data
    )
    {

        // The base class gets the first chance; only an otherwise unhandled "epayActivity.qrScan"
        // request is taken here, with the scanned text in "epayActivity.requestData".
        if (super.onEpayActivityRequest(data))
        {
            return true;
        }


        String requestType = data.R("epayActivity.requestType", String.class);
        if (requestType == null)
        {
            return false;
        }


        switch (requestType)
        {

            case "epayActivity.qrScan":
                _onScanQrResult(data.R("epayActivity.requestData", String.class));
                return true;

        }

        return false;
    }


/*
 *
 * business logic
 *
 */

    private void _requestCodeData()
    {
        if (mCode == null)
        {
            return;
        }


        /*
         * static fill
         */

            EditText txf_code = (EditText) mLayoutForm.findViewById(R.id.txf_10digit_form_code);
            // The field is filled so that a code from an argument or a scan also appears in the
            // form.
            txf_code.setText(mCode);


        /*
         * fetch data
         */

            UserInfo.Permission permission = EpayData.User.INFO.getPermission("get_code_10d");
            // Without "get_code_10d" the code is shown in the field but not added.
            if (permission == null || !permission.isAllowed())
            {
                EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
                return;
            }


            _getCode10D(mCode);

    }


/*
 *
 * save 10d
 *
 */

    private void _getCode10D(String code)
    {

        // A call made while an add is running is dropped; only onFinish clears mIsLoading.
        if (
               code == null
            || mIsLoading
        )
        {
            return;
        }

        mIsLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);


        EpayData.User.CACHE.addCode10D(
            getActivity(), code,
            new SimpleTask.Adapter() {

                // Set by the success runnable on the UI thread and read by the finish runnable;
                // skipping the re-shown form depends on the success runnable having run first.
                private boolean _doRedirect;


                @Override
                public void onSuccess(Object... args)
                {

                    runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // args[0] is cast to Safe.Hash; a null there leads to the "01"
                                // error in _getCode10D_Success.
                                Safe.Hash errPid = (Safe.Hash) args[0];
                                _doRedirect = _getCode10D_Success(errPid);
                            }
                        }
                    );
                }


                @Override
                public void onFail(Object... args)
                {

                    runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                Safe.Hash errPid = (Safe.Hash) args[0];
                                EpayFragments.showComResponseErrorDialog(getActivity(), errPid);
                            }
                        }
                    );
                }


                @Override
                public void onFinish(Object... args)
                {
                    // The flag is cleared on the calling thread, before the UI work below is
                    // posted.
                    mIsLoading = false;

                    runOnUiThread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                                if (_doRedirect) {
                                    return;
                                }

                                // With no redirect, resuming again shows the form; the argument
                                // bundle was already cleared, so this does not start a new add.
                                Code10DigitsFragment.this.onEpayResume();
                            }
                        }
                    );
                }

            },
            getEpaySync()
        );
    }



    private boolean _getCode10D_Success(
        Safe.Hash errPid
    )
    {

        // The "01" and "02" codes tell a missing result apart from a result without a Code10D
        // under "data"; both return false, so the form comes back.
        if (errPid == null)
        {
            EpayFragments.showErrorDialog(
                getActivity(), getString(R.string.error_generic_03, "01")
            );
            return false;
        }

        Code10D cachedCode = errPid.R("data", Code10D.class);
        if (cachedCode == null)
        {
            EpayFragments.showErrorDialog(
                getActivity(), getString(R.string.error_generic_03, "02")
            );
            return false;
        }


        // Returning true makes onFinish skip showing the form again, since the activity is asked
        // to go on with the code's id.
        sendEpayFragmentRequest(
            new Safe.Hash(
                new Object[] {
                    "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                    "epayActivity.requestData", cachedCode.getId()
                }
            )
        );

        return true;
    }


/*
 *
 * validation & input
 *
 */

    private boolean _validateParams()
    {

        if (mCode == null)
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_10d_missing_code_01);
            return false;
        }

        // A missing code and a malformed one get different messages;
        // Common.Validation.is10DigitCode decides what counts as valid.
        if (!Common.Validation.is10DigitCode(mCode))
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_10d_invalid_code_01);
            return false;
        }


        return true;
    }


    private void _payApprove()
    {

        EpayWidgets.hideSoftKeyboard(mLayoutForm);


        /*
         * incoming data
         */

            // direct
            EditText txf_code = (EditText) mLayoutForm.findViewById(R.id.txf_10digit_form_code);
            // Spaces are removed before validation, so a code typed as "12345 67890" is checked as
            // "1234567890".
            mCode = Common.Formatting.removeSpaces(txf_code.getText().toString());

            if (!_validateParams())
            {
                return;
            }


        _requestCodeData();
    }



    private void _scanQrCode()
    {

        EpayWidgets.hideSoftKeyboard(mLayoutForm);


        // The scan result comes back through onEpayActivityRequest as an "epayActivity.qrScan"
        // request and ends in _onScanQrResult.
        sendEpayFragmentRequest("epayActivity.qrScan");
    }



    private void _onScanQrResult(
        String code
    )
    {

        String scannedCode = null;
        if (code != null)
        {
            // The scanned text is parsed as a Uri and Code10D.extract10Digits takes the code from
            // it; a null text or no extracted code shows the invalid-code error, and a scanned
            // code does not pass through _validateParams.
            scannedCode = Code10D.extract10Digits(
                Uri.parse(code)
            );
        }

        if (scannedCode == null)
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_10d_invalid_code_01);
            return;
        }


        /*
         * load the scanned code
         */

            mCode = scannedCode;

            _requestCodeData();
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

        // Both buttons are ignored while an add is running.
        if (mIsLoading)
        {
            EpayLog.debug(EpayLog.Head.DEFAULT, "10digits form is loading - ignoring input");
            return;
        }


        /*
         * actions
         */

            if (sourceId == R.id.btn_10digit_form_action)
            {
                _payApprove();
                return;
            }
            else if (sourceId == R.id.btn_10digit_form_scan)
            {
                _scanQrCode();
                return;
            }

    }
}
