/*
 * Lets the user identify either by showing a QR code of an identification code fetched from the
 * server, or by scanning a QR code whose reference is then looked up as a terminal. Clicks go
 * through _onInput to an action that changes mStage and the cached code fields, and
 * _visibilityRefresh then redraws the layouts from that state. Server and cache requests set
 * mIsDataLoading, which blocks input and redraws until their finish callback clears it. Scanning
 * is handed to the host activity through sendEpayFragmentRequest, and the scanned text comes back
 * through onEpayActivityRequest. A resolved terminal ends in a check-paid request sent back up to
 * the host.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class Pay5LoyalFragment extends EpayFragment implements View.OnClickListener {

    /**
     * Request type sent to the host activity, with the terminal id as data, once a scanned
     * reference resolves to a TermPay5.
     */
    public static final String TYPE_REQUEST_CHECK_PAID = "pay5LoyalFragment.checkPaid";

    /**
     * IDENTIFY shows the identify and scan buttons. IDENTIFY_QR shows the generated QR, but only
     * while Common.asBool(mIdCode) holds; otherwise the buttons are drawn.
     */
    private enum Stage {
        IDENTIFY, IDENTIFY_QR
    }

    private Stage mStage;
    /**
     * True while a server or cache request runs; _visibilityRefresh and _onInput return early
     * while it is set.
     */
    private boolean mIsDataLoading;

    private View mLayoutIdentify;
    private View mLayoutIdentifyQR;
    private View mLayoutLoading;

    /**
     * Filled from the identify response; the code is reused until it comes within 60 of mIdExpire,
     * in the units Common.Date.now() returns.
     */
    private String mIdCode;
    private Long mIdExpire;
    /**
     * Bitmap encoded from mIdCode, cached between redraws; it is nulled whenever the code or stage
     * changes so the next refresh encodes it again.
     */
    private Bitmap _lastIdCodeQr;

    public Pay5LoyalFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mStage stays null until onCreateView sets IDENTIFY; _visibilityRefresh hides the
        // identify layout while it is null.
        mStage = null;
        mIsDataLoading = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_pay5_loyal, container, false);

        mLayoutIdentify = root.findViewById(R.id.layout_pay5_loyal_identify_button);
        mLayoutIdentifyQR = root.findViewById(R.id.layout_pay5_loyal_identify_qr);

        mLayoutLoading = root.findViewById(R.id.layout_pay5_loyal_loading);

        // The first _visibilityRefresh, run from onEpayResume, decides which of these layouts is
        // revealed.
        mLayoutIdentify.setVisibility(View.INVISIBLE);
        mLayoutIdentifyQR.setVisibility(View.GONE);
        mLayoutLoading.setVisibility(View.GONE);

        mStage = Stage.IDENTIFY;

        return root;
    }

    @Override
    public void onEpayResume() {
        super.onEpayResume();

        _visibilityRefresh();
    }

    @Override
    public void onEpayPause() {
        super.onEpayPause();
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash data) {
        if (super.onEpayActivityRequest(data))
            return true;

        String requestType = data.R("epayActivity.requestType", String.class);
        if (requestType == null)
            return false;

        switch (requestType) {
            case "epayActivity.qrScan":
                _action_scanQr_Result(data.R("epayActivity.requestData", String.class));
                return true;
        }

        return false;
    }

    /**
     * Every listener is cleared first and then attached again only for the controls of the layout
     * being shown, so hidden controls do not react to taps.
     */
    private void _visibilityRefresh() {
        if (mIsDataLoading)
            return;

        if (mStage == null) {
            mLayoutIdentify.setVisibility(View.GONE);
            return;
        }

        View btnIdentifyQr = mLayoutIdentify.findViewById(R.id.btn_pay5_loyal_identify_qr);
        View btnIdentifyScan = mLayoutIdentify.findViewById(R.id.btn_pay5_loyal_identify_scan);
        View imgIdentifyQr = mLayoutIdentifyQR.findViewById(R.id.img_pay5_loyal_identify_qr);

        btnIdentifyQr.setOnClickListener(null);
        btnIdentifyScan.setOnClickListener(null);
        imgIdentifyQr.setOnClickListener(null);

        switch (mStage) {
            case IDENTIFY:
            case IDENTIFY_QR:
                // Both stages share one branch: IDENTIFY_QR without a usable code falls back to
                // the button layout.
                if (mStage == Stage.IDENTIFY_QR && Common.asBool(mIdCode)) {
                    // identification
                    if (_lastIdCodeQr == null) {
                        // The QR is encoded square from the image's layout height, e.g. a height
                        // of 400 gives a 400 by 400 bitmap.
                        int h = imgIdentifyQr.getLayoutParams().height;
                        _lastIdCodeQr = EpayUtils.encodeQR(mIdCode, h, h);
                    }
                    ((ImageView) imgIdentifyQr).setImageBitmap(_lastIdCodeQr);
                    imgIdentifyQr.setOnClickListener(this);

                    TextView lblExpire = (TextView) mLayoutIdentifyQR.findViewById(R.id.lbl_pay5_loyal_identify_expire);
                    if (mIdExpire != null) {
                        lblExpire.setText(getString(R.string.label_expires_at, Common.Date.toString(mIdExpire, (byte) 1)));
                        lblExpire.setVisibility(View.VISIBLE);
                    } else {
                        lblExpire.setVisibility(View.GONE);
                    }

                    EpayWidgets.animateVisibility(mLayoutIdentify, View.GONE, 32, 300);
                    EpayWidgets.accordionView((ViewGroup) mLayoutIdentifyQR, 300);
                } else {
                    btnIdentifyQr.setOnClickListener(this);
                    btnIdentifyScan.setOnClickListener(this);

                    EpayWidgets.accordionView((ViewGroup) mLayoutIdentify, 300);
                    EpayWidgets.animateVisibility(mLayoutIdentifyQR, View.GONE, 32, 300);
                }
                break;
        }
    }

    /**
     * Tapping the QR image goes back to the buttons; mIdCode is kept, so identifying again reuses
     * it while it has not expired.
     */
    private void _action_cancelQr() {
        mStage = Stage.IDENTIFY;
        _lastIdCodeQr = null;
    }

    private void _action_identifyQr() {
        // A new code is fetched when none is cached or when expiry is within 60 of now, e.g.
        // expire 1000 and now 950 gives 940 <= 950, so it is fetched again. Otherwise the cached
        // code is shown at once.
        if (mIdCode == null || mIdExpire == null || mIdExpire - 60 <= Common.Date.now()) {
            final Activity activity = getActivity();

            // The "pay5_user_identify" permission must exist and be allowed, and its URL is the
            // endpoint the request is sent to.
            UserInfo.Permission permission = EpayData.User.INFO.getPermission("pay5_user_identify");
            if (permission == null || !permission.isAllowed()) {
                EpayFragments.showErrorDialog(activity, R.string.error_permission_01);
                return;
            }

            EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
            mIsDataLoading = true;

            // Each callback is posted to the UI thread. onFinish clears the loading flag and
            // redraws, which is what displays the QR once the success handler has set mStage.
            EpayCom.Listener<Safe.Hash> listener = new EpayCom.Listener<Safe.Hash>() {
                @Override
                public void onSuccess(final EpayCom.Request<Safe.Hash> req) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _action_identifyQr_Success(req.getResponse());
                        }
                    });
                }

                @Override
                public void onError(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String message = getString(R.string.error_comm_02, "02");
                            EpayFragments.showErrorDialog(getActivity(), message);
                        }
                    });
                }

                @Override
                public void onFinish(EpayCom.Request<Safe.Hash> request) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
                            mIsDataLoading = false;

                            _visibilityRefresh();
                        }
                    });
                }
            };

            // The early return leaves mStage unchanged; only _action_identifyQr_Success moves to
            // IDENTIFY_QR.
            EpayCom.send(permission.getUrl(), null, listener, getEpaySync());
            return;
        }

        mStage = Stage.IDENTIFY_QR;
        _lastIdCodeQr = null;
    }

    /**
     * Stops after a response error dialog, then needs an "id" hash with a non-empty CODE. The
     * codes "03" and "04" in error_comm_02 tell these two failures apart.
     */
    private void _action_identifyQr_Success(Safe.Hash data) {
        if (EpayFragments.showComResponseErrorDialog(getActivity(), data))
            return;

        Safe.Hash dataId = data.R("id", Safe.Hash.class);
        if (dataId == null) {
            String message = getString(R.string.error_comm_02, "03");
            EpayFragments.showErrorDialog(getActivity(), message);
            return;
        }

        mIdCode = dataId.R("CODE", String.class);
        mIdExpire = dataId.P("EXPIRE", Long.class);
        _lastIdCodeQr = null;

        // mIdCode has already been overwritten at this point, so an empty CODE leaves the stage at
        // IDENTIFY with no usable code.
        if (!Common.asBool(mIdCode)) {
            String message = getString(R.string.error_comm_02, "04");
            EpayFragments.showErrorDialog(getActivity(), message);
            return;
        }

        mStage = Stage.IDENTIFY_QR;
    }

    /**
     * The scan itself runs in the host activity; its text returns through onEpayActivityRequest as
     * "epayActivity.requestData".
     */
    private void _action_scanQr() {
        sendEpayFragmentRequest("epayActivity.qrScan");
    }

    /**
     * A null scan, or a URI from which TermPay5.extractPay5Ref yields no reference, shows the
     * invalid-reference error and starts no lookup.
     */
    private void _action_scanQr_Result(String qrData) {
        String ref = null;
        if (qrData != null)
            ref = TermPay5.extractPay5Ref(Uri.parse(qrData));

        if (ref == null) {
            EpayFragments.showErrorDialog(getActivity(), R.string.error_pay5_loyal_invalid_ref_01);
            return;
        }

        _getTermPay5(ref);
    }

    private void _getTermPay5(final String ref) {
        // The loading check stops a second lookup from starting while one is running.
        if (ref == null || mIsDataLoading)
            return;

        mIsDataLoading = true;
        EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

        SimpleTask.Adapter listener = new SimpleTask.Adapter() {
            // Set by the success handler on the UI thread and read in onFinish; true means a
            // request went to the host, so the fragment skips its own refresh.
            private boolean _doRedirect;

            @Override
            public void onSuccess(Object... data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Safe.Hash response = (Safe.Hash) data[0];
                        _doRedirect = _getTermPay5_Success(response);
                    }
                });
            }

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
                mIsDataLoading = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);

                        if (_doRedirect)
                            return;

                        // onEpayResume runs the resume path again, which ends in
                        // _visibilityRefresh.
                        onEpayResume();
                    }
                });
            }
        };

        EpayData.User.CACHE.addTermPay5(getActivity(),
                ref, listener, getEpaySync());
    }

    /**
     * Returns true only when the response holds a TermPay5 under "data" and the check-paid request
     * has been sent. The codes "01" and "02" in error_generic_03 mark a missing response and
     * missing data.
     */
    private boolean _getTermPay5_Success(Safe.Hash response) {
        final String message;

        if (response == null) {
            message = getString(R.string.error_generic_03, "01");
            EpayFragments.showErrorDialog(getActivity(), message);
            return false;
        }

        TermPay5 data = response.R("data", TermPay5.class);
        if (data == null) {
            message = getString(R.string.error_generic_03, "02");
            EpayFragments.showErrorDialog(getActivity(), message);
            return false;
        }

        // if terminal present - send tx for check
        sendEpayFragmentRequest(new Safe.Hash(
                "epayActivity.requestType", TYPE_REQUEST_CHECK_PAID,
                "epayActivity.requestData", data.getId()));

        return true;
    }

    @Override
    public void onClick(View v) {
        _onInput(v, v.getId());
    }

    /**
     * Input during a load is only logged. After any handled click the view is redrawn to match the
     * new stage.
     */
    private void _onInput(View clickedView, final int rid) {
        if (mIsDataLoading) {
            EpayLog.warning(EpayLog.Head.ACTION, "skipped input while loading %s", this);
            return;
        }

        if (rid == R.id.img_pay5_loyal_identify_qr) {
            _action_cancelQr();
        } else if (rid == R.id.btn_pay5_loyal_identify_qr) {
            _action_identifyQr();
        } else if (rid == R.id.btn_pay5_loyal_identify_scan) {
            _action_scanQr();
        }

        _visibilityRefresh();
    }
}
