/*
 * Runs one paylogin payment from start to status check. On the first resume it builds a Paylogin
 * from the fragment arguments, sends an init request to the URL of the user's init permission, and
 * keeps the returned pay5 record in state 1. The pay button asks the host activity for a PIN. A
 * confirmed PIN sends a pay request that moves the record to state 2 and caches it by its new ID.
 * Status checks are handed to the activity as CHECK_PAID requests, and results come back through
 * onEpayBackgroundEnd while the fragment is registered on PAYMENT_CHECK between resume and pause.
 * The shared mIsDataLoading flag holds off input and view refreshes while a request is in flight.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import bg.epay.app.R;
import bg.epay.app.background.EpayBackground;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Paylogin;
import bg.epay.app.data.epay.PayloginPay5;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayWidgets;

/**
 * Listens for clicks on the action and status views, and for results of the payment-check
 * background task; the background link exists only between onEpayResume and onEpayPause.
 */
public class PayloginFragment extends EpayFragment implements View.OnClickListener, EpayBackground.Listener
{
    /* CONSTANTS */

    public static final String KEY_ARG_OBJECT_PAYLOGIN = "payloginFragment.paylogin";
    /**
     * Arguments come either as a serialized Paylogin or as these strings; encoded and checksum are
     * required to build one, the two URLs are optional.
     */
    public static final String KEY_ARG_STRING_ENCODED = "payloginFragment.encoded";
    public static final String KEY_ARG_STRING_CHECKSUM = "payloginFragment.checksum";
    public static final String KEY_ARG_STRING_URL_OK = "payloginFragment.urlOk";
    public static final String KEY_ARG_STRING_URL_CANCEL = "payloginFragment.urlCancel";

    /**
     * Requests exchanged with the host activity: MENU_FORM is received and handled here, while
     * MENU_VIEW and CHECK_PAID are sent out.
     */
    public static final String TYPE_REQUEST_MENU_FORM = "payloginFragment.menuForm";
    public static final String TYPE_REQUEST_MENU_PREVIEW = "payloginFragment.menuPreview";
    public static final String TYPE_REQUEST_MENU_VIEW = "payloginFragment.menuView";
    public static final String TYPE_REQUEST_CHECK_PAID = "payloginFragment.checkPaid";

    /**
     * Field names of the body sent to both the init URL and the pay URL; the URL fields are
     * written only when their values are non-empty.
     */
    public static final String KEY_INIT_ENCODED = "ENCODED";
    public static final String KEY_INIT_CHECKSUM = "CHECKSUM";
    public static final String KEY_INIT_URL_OK = "URL_OK";
    public static final String KEY_INIT_URL_CANCEL = "URL_CANCEL";

    /* PRIVATE */

    private View mLayoutPay5;
    private View mLayoutActions;
    private View mLayoutLoading;
    private View mLayoutNoData;
    /**
     * Once set, a non-null mPaylogin is what stops later resumes from reading the arguments and
     * sending another init request.
     */
    private Paylogin mPaylogin;
    /**
     * Null means there is nothing to show and the no-data layout is used; otherwise its byte state
     * decides which views and actions appear.
     */
    private PayloginPay5 mPay5Data;
    /**
     * Set when an init or pay request starts and cleared only in that request's onFinish runnable;
     * while true, _visibilityRefresh and _onInput return early.
     */
    private boolean mIsDataLoading;

    /**
     * Both fields are rebuilt for each request; the response is stored on the network callback and
     * read by the UI-thread runnable it posts.
     */
    private Safe.Hash _lastSendData;
    private Safe.Hash _lastInitResponse;

    /* METHODS */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Clearing the model means the first onEpayResume finds mPaylogin null, reads the
        // arguments and starts the init request.
        super.onCreate(savedInstanceState);
    // init
        mPaylogin = null;
        mPay5Data = null;
        mIsDataLoading = false;
    }

    /**
     * All four sections start INVISIBLE rather than GONE, so they keep their space until the
     * loading animation or _visibilityRefresh decides what to show.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    // init
        View layoutView = inflater.inflate(R.layout.fragment_paylogin_form, container, false);

    // get layouts
        mLayoutPay5 = layoutView.findViewById(R.id.layout_paylogin_pay5);
        mLayoutActions = layoutView.findViewById(R.id.layout_paylogin_actions);
        mLayoutLoading = layoutView.findViewById(R.id.layout_paylogin_loading);
        mLayoutNoData = layoutView.findViewById(R.id.layout_paylogin_nodata);

    // hide layouts
        mLayoutPay5.setVisibility(View.INVISIBLE);
        mLayoutActions.setVisibility(View.INVISIBLE);
        mLayoutLoading.setVisibility(View.INVISIBLE);
        mLayoutNoData.setVisibility(View.INVISIBLE);

    // add listeners
        mLayoutActions.findViewById(R.id.layout_paylogin_act_preview).setOnClickListener(this);
        mLayoutActions.findViewById(R.id.btn_paylogin_act_pay).setOnClickListener(this);
        mLayoutPay5.findViewById(R.id.layout_paylogin_pay5_status).setOnClickListener(this);

    // finish
        return layoutView;
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();

    // init load paylogin
        if (mPaylogin == null)
        {
        // init
            Bundle args = getArguments();

        // for bundle arguments
            if (args != null && !args.isEmpty())
            {
                // Safe.cast yields null when the value is missing or not a Paylogin, which falls
                // through to building one from the string arguments.
                mPaylogin = Safe.cast(args.getSerializable(KEY_ARG_OBJECT_PAYLOGIN), Paylogin.class);
                if (mPaylogin == null)
                {
                    String encoded = args.getString(KEY_ARG_STRING_ENCODED);
                    String checksum = args.getString(KEY_ARG_STRING_CHECKSUM);
                    // Both strings must pass Common.asBool; the URLs are passed as given and may
                    // be null.
                    if (Common.asBool(encoded) && Common.asBool(checksum))
                    {
                        mPaylogin = new Paylogin(encoded, checksum,
                                args.getString(KEY_ARG_STRING_URL_OK),
                                args.getString(KEY_ARG_STRING_URL_CANCEL));
                    }
                }
            }

        // check paylogin model
            if (mPaylogin == null)
            {
                EpayLog.debug(EpayLog.Head.ACTION, "no arguments for paylogin");
                // With no usable arguments, the host is asked to finish and the method returns
                // before registering on PAYMENT_CHECK.
                sendEpayFragmentRequest("epayActivity.finish");
                return;
            }

        // init payment
            _paymentInit();
        }

    // refresh paid status and visibility
        _checkPaid();
        _visibilityRefresh();

    // for payment back process
        EpayBackgrounds.PAYMENT_CHECK.addListener(this);
    }

    @Override
    public void onEpayPause()
    {
        super.onEpayPause();
        EpayBackgrounds.PAYMENT_CHECK.removeListener(this);
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash data)
    {
    // let parent process this request
        if (super.onEpayActivityRequest(data))
        {
            // Requests the parent handles never reach the switch below.
            return true;
        }

    // get request type
        String requestType = data.R("epayActivity.requestType", String.class);
        if (requestType == null)
        {
            return false;
        }

    // process known types
        switch(requestType)
        {
            case TYPE_REQUEST_MENU_FORM: // menu for start new paylogin
                _onInput(null, R.id.c_act_switch_form);
                return true;
            case "epayActivity.inputPin": // on pin return
                // A missing result defaults to 0, which differs from Activity.RESULT_OK (-1), so
                // it counts as not confirmed.
                int resultCode = data.R("epayActivity.requestResult", Integer.class, 0);
                _paymentConfirm_Pin(resultCode);
                return true;
        }

    // unprocessed
        return false;
    }

    /**
     * Skipping while loading is safe because each request's onFinish runnable clears the flag and
     * calls this method again.
     */
    private void _visibilityRefresh()
    {
    // for loading data
        if (mIsDataLoading)
        {
            return;
        }
    // for no data
        if (mPay5Data == null)
        {
            mLayoutPay5.setVisibility(View.GONE);
            mLayoutActions.setVisibility(View.GONE);
            EpayWidgets.animateVisibility(mLayoutNoData, View.VISIBLE, 32, 300);
            EpayFragments.fillDataEmpty_Default(mLayoutNoData);
            return;
        }

    // refresh data (copy and listeners)
        Activity activity = getActivity();
        ViewGroup layoutActPreview = (ViewGroup) mLayoutActions.findViewById(R.id.layout_paylogin_act_preview);
        View layoutActPay = mLayoutActions.findViewById(R.id.btn_paylogin_act_pay);
        View layoutPayStatus = mLayoutPay5.findViewById(R.id.layout_paylogin_pay5_status);
        // Clearing every listener first means a view hidden for the current state can't start an
        // action; only the allowed ones get this fragment back below.
        layoutActPreview.setOnClickListener(null);
        layoutActPay.setOnClickListener(null);
        layoutPayStatus.setOnClickListener(null);

    // fill paylogin info
        EpayFragments.fillPayloginPay5Info(mLayoutPay5.findViewById(R.id.layout_paylogin_pay5_header), mPay5Data);

    // init payins
        View layoutPayins = mLayoutPay5.findViewById(R.id.layout_paylogin_pay5_payins);
        // The payins row appears only for a positive amountGet. With no promo instrument it falls
        // back to PaymentInstrument.OTHER, and the amount is shown in the success color.
        int amountGet = mPay5Data.getAmountGet();
        byte state = mPay5Data.getState();
        PaymentInstrument payins = mPay5Data.getPromoPayInsData();

    // refresh payins
        if (amountGet > 0)
        {
            if (payins == null)
            {
                payins = PaymentInstrument.OTHER;
            }
            layoutPayins.setVisibility(View.VISIBLE);
            EpayFragments.fillPayInsInfo(layoutPayins, payins, false, true, true);
            TextView lblPayinsAmount = (TextView) layoutPayins.findViewById(R.id.lbl_payins_amount);
            lblPayinsAmount.setText(Common.Currency.toFormatEx(activity, null, amountGet));
            lblPayinsAmount.setTextColor(ContextCompat.getColor(activity, R.color.epayText_success));
            layoutPayins.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutPayins.setVisibility(View.GONE);
        }

    // show status for every state except the initial one
        if (state != 1)
        {
            // State 1 is the state set right after init, so the status row and its refresh click
            // appear only after a pay attempt or a status change.
            layoutPayStatus.setOnClickListener(this);
            layoutPayStatus.setVisibility(View.VISIBLE);
        // refresh status
            EpayFragments.fillStatusInfo(layoutPayStatus, mPay5Data);
        }
        else
        {
            layoutPayStatus.setVisibility(View.GONE);
        }

    // set payment and actions visibility
        if (state == 1 || state == 4)
        {
            // Only states 1 and 4 show the actions with an active pay button; in every other state
            // the section animates out and the pay listener stays null.
            layoutActPreview.setVisibility(View.GONE);
            EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
            layoutActPay.setOnClickListener(this);
        }
        else
        {
            EpayWidgets.animateVisibility(mLayoutActions, View.GONE, 65, 300);
        }

    // send menu view information
        sendEpayFragmentRequest(TYPE_REQUEST_MENU_VIEW);
    // finish
        EpayWidgets.accordionView((ViewGroup) mLayoutPay5, 300);
    }

    /**
     * Needs the init, pay and state permissions all present and allowed; otherwise it shows an
     * error, sends nothing and leaves mPay5Data null, so the next refresh shows the no-data
     * layout.
     */
    private void _paymentInit()
    {
        /* INIT */
    // check permission
        UserInfo.Permission permInit = EpayData.User.INFO.getPermission("plg_pay5_init");
        UserInfo.Permission permPay = EpayData.User.INFO.getPermission("plg_pay5_pay");
        UserInfo.Permission permStatus = EpayData.User.INFO.getPermission("plg_pay5_state");
        if (permInit == null || !permInit.isAllowed()
            || permPay == null || !permPay.isAllowed()
            || permStatus == null || !permStatus.isAllowed())
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

    // prepare send data
        String encoded = mPaylogin.getEncoded();
        String checksum = mPaylogin.getChecksum();
        String urlOk = mPaylogin.getUrlOk();
        String urlCancel = mPaylogin.getUrlCancel();
        _lastSendData = new Safe.Hash();
        _lastSendData.W(KEY_INIT_ENCODED, encoded);
        _lastSendData.W(KEY_INIT_CHECKSUM, checksum);
        if (Common.asBool(urlOk))
        {
            _lastSendData.W(KEY_INIT_URL_OK, urlOk);
        }
        if (Common.asBool(urlCancel))
        {
            _lastSendData.W(KEY_INIT_URL_CANCEL, urlCancel);
        }

    // show loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;

    // send data to server
        EpayCom.send(permInit.getUrl(), _lastSendData, new EpayCom.Listener<Safe.Hash>()
        {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request)
            {
                _lastInitResponse = request.getResponse();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _paymentInit_Success(_lastInitResponse);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    // end loading
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Returns early when the response carries an error or has no pay5 object. Otherwise a new
     * record is forced to state 1 with no state text, whatever the server sent, and the views are
     * redrawn later by onFinish.
     */
    private void _paymentInit_Success(Safe.Hash data)
    {
    // check errors
        if (EpayFragments.showComResponseErrorDialog(getActivity(), data))
        {
            return;
        }

    // init
        Safe.Hash pay5 = data.R("pay5", Safe.Hash.class);

    // check response
        if (pay5 == null)
        {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_generic_03, "02"));
            return;
        }

    // set data
        mPay5Data = new PayloginPay5(pay5);
        mPay5Data.setState((byte) 1);
        mPay5Data.setStateText(null);
    }

    /**
     * The PIN result returns as an "epayActivity.inputPin" request in onEpayActivityRequest, which
     * passes it on to _paymentConfirm_Pin.
     */
    private void _paymentConfirm()
    {
        /* INIT */
    // payment confirm
        sendEpayFragmentRequest("epayActivity.inputPin");
    }

    /**
     * Goes ahead only on RESULT_OK. It checks just the pay permission and sends the same body as
     * init to the pay URL.
     */
    private void _paymentConfirm_Pin(int confirmed)
    {
    // not confirmed
        if (confirmed != Activity.RESULT_OK)
        {
            return;
        }

        /* INIT */
    // check permission
        UserInfo.Permission permPay = EpayData.User.INFO.getPermission("plg_pay5_pay");
        if (permPay == null || !permPay.isAllowed())
        {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
            return;
        }

    // prepare send data
        String encoded = mPaylogin.getEncoded();
        String checksum = mPaylogin.getChecksum();
        String urlOk = mPaylogin.getUrlOk();
        String urlCancel = mPaylogin.getUrlCancel();
        _lastSendData = new Safe.Hash();
        _lastSendData.W(KEY_INIT_ENCODED, encoded);
        _lastSendData.W(KEY_INIT_CHECKSUM, checksum);
        if (Common.asBool(urlOk))
        {
            _lastSendData.W(KEY_INIT_URL_OK, urlOk);
        }
        if (Common.asBool(urlCancel))
        {
            _lastSendData.W(KEY_INIT_URL_CANCEL, urlCancel);
        }

    // show loading
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
        mIsDataLoading = true;

    // send data to server
        EpayCom.send(permPay.getUrl(), _lastSendData, new EpayCom.Listener<Safe.Hash>()
        {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request)
            {
                _lastInitResponse = request.getResponse();
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        _paymentConfirm_Success(_lastInitResponse);
                    }
                });
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_02, "02"));
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    // end loading
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                        mIsDataLoading = false;
                        // _checkPaid runs before the refresh, so a record that just reached state
                        // 2 is sent for a status check right away.
                        _checkPaid();
                        _visibilityRefresh();
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Needs an existing record, a pay5 object and its ID. Code "04" is used when the record or
     * pay5 is missing, and "05" when only the ID is missing.
     */
    private void _paymentConfirm_Success(Safe.Hash data)
    {
    // check errors
        if (EpayFragments.showComResponseErrorDialog(getActivity(), data))
        {
            return;
        }

    // init
        Safe.Hash pay5 = data.R("pay5", Safe.Hash.class);
        String id = null;
        if (mPay5Data == null || pay5 == null || (id = pay5.R("ID", String.class)) == null)
        {
            EpayFragments.showErrorDialog(getActivity(), getString(R.string.error_comm_03,
                    mPay5Data == null ? "04" : (pay5 == null ? "04" : "05")));
            return;
        }

    // set new id and state
        mPay5Data.setId(id);
        mPay5Data.setState((byte) 2);
        mPay5Data.setStateText(null);
        // The record is cached under the server ID it has just been given.
        EpayData.User.CACHE.PLG_PAY5_PAYMENTS.add(id, mPay5Data);
    }

    /**
     * Acts only on states 0 and 2 and sets the record to 2 before handing it to the host. For
     * example, state 0 becomes 2 and a CHECK_PAID request is sent, while states 1, 3 and 4 are
     * left alone.
     */
    private void _checkPaid()
    {
    // for no data
        if (mPay5Data == null)
        {
            return;
        }

    // only for states 0 and 2
        byte state = mPay5Data.getState();
        if (state != 0 && state != 2)
        {
            return;
        }

    // request status check
        mPay5Data.setState((byte) 2);
        mPay5Data.setStateText(null);
        sendEpayFragmentRequest(new Safe.Hash(new Object[] {
                "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                "epayActivity.requestData", mPay5Data
        }));
    }

    /**
     * A tap on the status row rechecks only a record in state 0; any other state makes the tap do
     * nothing.
     */
    private void _refreshPaid()
    {
    // for no data
        if (mPay5Data == null)
        {
            return;
        }

    // only for state 0
        if (mPay5Data.getState() != 0)
        {
            return;
        }

    // recheck status
        _checkPaid();
        _visibilityRefresh();
    }

    @Override
    public void onClick(View v)
    {
    // process click
        _onInput(v, v.getId());
    }

    /**
     * v can be null when called from the menu request, so dispatch uses only resourceId.
     */
    private void _onInput(View v, int resourceId)
    {
    // for initial loading
        if (mIsDataLoading)
        {
            EpayLog.debug(EpayLog.Head.ACTION, "skipped input while loading");
            return;
        }

    // process click
        if (resourceId == R.id.btn_paylogin_act_pay)
        {
        // confirm
            if (mPay5Data != null)
            {
                _paymentConfirm();
            }
        }
        else if (resourceId == R.id.layout_paylogin_pay5_status)
        {
        // refresh
            if (mPay5Data != null)
            {
                _refreshPaid();
            }
        }
        else if (resourceId == R.id.c_act_switch_form)
        {
        // reset all fields
            mPay5Data = null;
            _visibilityRefresh();
        }
    }

    /**
     * Only data[0] is read. The result is ignored unless it parses as a PayloginPay5 whose ID
     * matches the shown record.
     */
    @Override
    public void onEpayBackgroundEnd(Object... data)
    {
    // init
        PayloginPay5 payComResponse = Safe.parse(data[0], PayloginPay5.class);

    // check for same id
        if (payComResponse == null || mPay5Data == null || Common.Validation.isDifferent(payComResponse.getId(), mPay5Data.getId()))
        {
            return;
        }

    // for state 3 add the amount to the promo payins balance
        if (mPay5Data.getState() == 3)
        {
            PaymentInstrument payins = mPay5Data.getPromoPayInsData();
            if (payins != null)
            {
                payins.addBalance(mPay5Data.getAmountGet());
            }
        }

    // refresh status
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                _visibilityRefresh();
            }
        });
    }
}
