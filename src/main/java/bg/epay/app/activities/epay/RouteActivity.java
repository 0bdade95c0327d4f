/*
 * Splash-screen router for links that open the app. On its first resume it shows the loading view,
 * runs the shared entry-point code, and finishes if that fails. On success it inspects the
 * intent's URI. An epaybg URI without a 10-digit code is handled as an action: first a stored
 * async result is tried, then navigation by host, and otherwise login. Any other launch goes to
 * login, carrying the extracted code if there is one. Every path ends by finishing this activity.
 */
package bg.epay.app.activities.epay;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import bg.epay.app.EpayApplication;
import bg.epay.app.R;
import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.activities.epay.phone.PendingBillsViewActivity;
import bg.epay.app.activities.epay.phone.WireTransferActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class RouteActivity extends EpayActivity {

    /**
     * 10-digit code extracted from an epaybg URI. It is forwarded to login and stays null for
     * every other launch.
     */
    private String mParam10Digits;

    private View mLayoutLoading;

    @Override
    protected byte isEpayAuthorized() {
        return 0;
    }

    @Override
    protected int getEpayActivityLayout() {
        return R.layout.fragment_splash_screen;
    }

    /**
     * Guards routing so it starts once, even though onEpayResume runs on every return to this
     * screen.
     */
    private boolean mIsFirstResume;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mParam10Digits = null;

        mLayoutLoading = findViewById(R.id.layout_splash_loading);
        mLayoutLoading.setVisibility(View.INVISIBLE);

        mIsFirstResume = true;
    }

    @Override
    protected void onEpayResume() {
        super.onEpayResume();

        if (mIsFirstResume) {
            mIsFirstResume = false;
            _beginAction();
        }
    }


    ////
    // activity implementation
    ////

    private void _beginAction() {
        EpayWidgets.animateVisibility(mLayoutLoading,
                View.VISIBLE, 34,
                300, 300
        );

        // The entry-point check is queued through EpayActivity's runOnUiThread overload, after the
        // loading view starts to appear.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _entryPoint();
            }
        }, 1000);
    }

    private void _entryPoint() {
        // Both outcomes are posted back to the UI thread before any screen is started or this
        // activity finishes.
        EpayActivities.executeEntryPointCode(this, new SimpleTask.Adapter() {
            @Override
            public void onFail(Object... result) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _continueToExit();
                    }
                });
            }
            @Override
            public void onSuccess(Object... result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _checkForAction();
                    }
                });
            }
        });
    }

    private void _checkForAction() {
        final Intent intent = this.getIntent();
        if (intent != null) {
            Uri intentAction = intent.getData();

            EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "route activity checks for action [%s]", intentAction);

            if (intentAction != null) {
                String scheme = intentAction.getScheme();
                // The code is extracted only for the epaybg scheme. If a code is found, scheme
                // handling is skipped and login receives the code. If none is found, the URI is
                // handled as an action. URIs with any other scheme go straight to login.
                if (scheme != null && scheme.contentEquals("epaybg")
                        && (mParam10Digits = Code10D.extract10Digits(intentAction)) == null) {
                    // handle by client method:
                    _handleSchemeAction(intentAction);
                    return;
                }
            }
        }

        // can continue with business logic
        _continueToLogin();
    }

    private void _handleSchemeAction(Uri data) {
        // Order matters: a stored async result wins over host navigation, and login is the
        // fallback when neither applies.
        if (_redirectAfterAsync(data)) {
            // do not call anything after!
        }
        else if (_handleNavAction(data)) {
            // do not call anything after!
        }
        else {
            // continue with normal flow
            _continueToLogin();
        }
    }

    private boolean _handleNavAction(Uri data) {
        String host = data.getHost();
        // A URI with no host cannot be routed, so the flow falls back to login.
        if (host == null) {
            return false;
        }

        Constants.Navigation route;
        // For these hosts, finishing reveals the app screen already below this one. If this is the
        // only live Epay activity, the host is looked up as a route instead.
        switch (host) {
            case "view":
            case "return":
            case "3dsecres":
                // won't navigate if no more activities up in the stack
                if (((EpayApplication) getApplication()).getEpayAliveActivities() == 1) {
                    break;
                }
                finish();
                return true;
        }
        // Maps the host to a navigation route. Null means the host is unknown, and the caller then
        // goes to login.
        route = Constants.Navigation.route(host);

        if (route != null) {

            // approver check specifics
            if (route == Constants.Navigation.APPROVER) {
                // When no user is loaded, the userid query parameter selects the user, but only if
                // it passes the KIN check.
                if (EpayData.User.INFO == null) {
                    String uri_kin = data.getQueryParameter("userid");
                    if (Common.Validation.isKIN(uri_kin)) {
                        EpayData.App.setUserByKIN(uri_kin, false);
                    }
                }
            }

            // Clears any activities above the target in the stack, so the destination is shown
            // fresh.
            EpayNavigationActivity.navigate(this, route, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            finish();
            return true;
        }

        // exit point
        return false;
    }

    @Deprecated
    private boolean _redirectAfterAsync(Uri data) {
        // Keys of the extra values stored with an async result.
        final String ASYNC_USE_EXTRA_DATA = "data";
        final String ASYNC_USE_EXTRA_DATA_2 = "data2";
        final String ASYNC_USE_EXTRA_DATA_3 = "data3";
        final String ASYNC_USE_EXTRA_USER = "user";

        final Safe.Hash hash = EpayData.App.LAST_ASYNC_DATA;
        if (hash == null) {
            return false;
        }

        // The stored result is cleared before any checks, so it is acted on at most once, even
        // when it is rejected below.
        EpayData.App.LAST_ASYNC_DATA = null;
        EpayData.App.save |= 0x10;

        final String type = hash.R("type", String.class);
        // A stored result without a type is ignored, and normal routing continues.
        if (type == null) {
            return false;
        }

        final Long user = hash.P(ASYNC_USE_EXTRA_USER, Long.class);
        // A result saved for a different local user than the one loaded now is not shown.
        if (EpayData.User.DATA != null && (EpayData.User.DATA.getLocalId() != user.longValue())) {
            return false;
        }

        // Payment results open a specific screen. Bill, card-verify and card-add results open
        // their list screens. Unknown types fall through to host navigation.
        switch (type) {

            case "epay.action.async.payBills":
                EpayNavigationActivity.navigate(this, Constants.Navigation.PENDING_BILLS);
                break;
            case "epay.action.async.payment":
                String d1 = hash.R(ASYNC_USE_EXTRA_DATA, String.class);
                String d2 = hash.R(ASYNC_USE_EXTRA_DATA_2, String.class);
                Object d3 = hash.R(ASYNC_USE_EXTRA_DATA_3);
                // A payment result needs both its type and its payload. Without them host
                // navigation is tried instead.
                if (d1 == null || d2 == null) {
                    return false;
                }
                _asyncCheckPayment(d1, d2, d3);
                break;
            case "epay.action.async.cardVerify":
            case "epay.action.async.cardAdd":
                EpayNavigationActivity.navigate(this, Constants.Navigation.PAYMENT_INSTRUMENTS);
                break;

            default:
                return false;
        }

        // everything is executed, and this activity should finish!
        finish();
        return true;
    }

    /**
     * Opens the screen matching the payment type of an async result.
     *
     * @param data the payment type ("pay", "send" or "10digits")
     * @param data2 the bill id, wire data or bill code passed to the opened screen
     * @param data3 the bill type of a "pay" result
     */
    private void _asyncCheckPayment(String data, final String data2, Object data3) {
        Intent action;
        switch (data) {

            case "pay":
                action = new Intent(this, PendingBillsViewActivity.class);
                action.putExtra("pendingBillsViewFragment.billId", data2);
                // Maps the stored bill type to the screen's bill type: 1 becomes 0, 3 becomes 1,
                // and everything else becomes -1, including a missing or unparseable value, which
                // parses as 0. The "10digits" case uses 2.
                byte type = Safe.parse(data3, Byte.class, Byte.valueOf((byte) 0)).byteValue();
                switch (type) {
                    case 1:
                        type = 0;
                        break;
                    case 3:
                        type = 1;
                        break;
                    default:
                        type = -1;
                }
                action.putExtra("pendingBillsViewFragment.billType", type);
                break;

            case "send":
                action = new Intent(this, WireTransferActivity.class);
                action.putExtra("wireTransferFragment.wireData", data2);
                break;

            case "10digits":
                action = new Intent(this, PendingBillsViewActivity.class);
                action.putExtra("pendingBillsViewFragment.billCode", data2);
                action.putExtra("pendingBillsViewFragment.billType", (byte) 2);
                break;

            default:
                // Unknown payment types start no screen, and the caller still finishes.
                return;
        }

        // Keeps the opened result screen out of the recent-apps list.
        action.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(action);
    }


    ////
    // internal methods
    ////
    private void _continueToLogin() {
        // Login is asked to show its dialog, and it also receives the 10-digit code when one was
        // extracted.
        Intent intent = new Intent(this, LoginActivity.class);
        if (mParam10Digits != null) {
            intent.putExtra("loginFragment.redirect.code10d", mParam10Digits);
        }
        intent.putExtra("loginFragment.showDialog", true);
        startActivity(intent);
        finish();
    }

    private void _continueToExit() {
        // Reached when the entry-point code fails.
        finish();
    }

}
