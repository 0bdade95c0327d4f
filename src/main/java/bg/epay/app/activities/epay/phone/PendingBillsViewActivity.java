/*
 * Hosts the pending-bills fragment and carries out what it asks for: paying a bill through the
 * browser, queuing a paid-status check, and switching the toolbar between a plain view and a
 * preview with a cancel item. The fragment drives state through onEpayFragmentRequest, and
 * mMenuType changes only there; the cancel item and the back press only ask the fragment to return
 * to view mode. Paying builds a /payment URL from the bill plus app, device, user and language
 * values, records what was paid in EpayData.App.LAST_ASYNC_DATA, opens the browser and closes this
 * screen.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayHttpParser;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.PendingBill;
import bg.epay.app.data.epay.PendingPayment;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.PendingBillsViewFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class PendingBillsViewActivity extends EpayNavigationActivity {

    private static final byte MENU_VIEW = 1;
    private static final byte MENU_PREVIEW = 2;
    /**
     * Starts in view mode; read by the menu builder and by back-press handling.
     */
    private byte mMenuType = MENU_VIEW;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setEpayMenuAsUpEnabled(true);
    }

    @Override protected int getEpayActivityLayout() { return R.layout.layout_toolbar_activity; }

    /**
     * Only preview mode gets an options menu, the cancel item; any other mode returns null.
     */
    @Override protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_PREVIEW:  return EpayNavigationActivity.ActionMenu.MENU_CANCEL;
            default:            return null;
        }
    }

    @Override protected boolean onEpayOptionsMenuSelect(int id) {
        EpayActivity.FragmentBundle fragmentBundle = this.getEpayFragmentBundle();

        // Cancel does not change mMenuType itself; it asks the fragment for view mode, and the
        // switch happens when the fragment sends the matching menuView request back.
        if (id == R.id.action_cancel) {
            fragmentBundle.onEpayActivityRequest(
                    new Safe.Hash(
                            "epayActivity.requestType",
                            "pendingBillsViewFragment.menuView"));

            return true;
        }

        return false;
    }

    @Override public boolean onEpayBackPressed() {
        // In preview, back acts like the cancel item and is consumed, so the screen stays open; in
        // view mode the base class handles it.
        if (mMenuType == MENU_PREVIEW) {
            this.onEpayOptionsMenuSelect(R.id.action_cancel);

            return true;
        }

        return super.onEpayBackPressed();
    }

    @Override protected EpayFragment initEpayFragment() {
        return new PendingBillsViewFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        // Requests the base class handles take priority; a null request type is reported as not
        // handled.
        if (super.onEpayFragmentRequest(request)) {
            return true;
        }

        String type = request.R("epayActivity.requestType", String.class);

        if (type == null) {
            return false;
        }
        switch (type) {
            case "pendingBillsViewFragment.payOther": {
                this.redirectPayOther(
                        request.R("epayActivity.requestData", PendingPayment.class) );
                return true;
            }
            case "pendingBillsViewFragment.checkPaid": {
                // The check is queued first, then back protection is set.
                this._startPayCheckService(request);
                this.setEpayBackProtected(true);
                return true;
            }
            case "pendingBillsViewFragment.menuView": {
                mMenuType = MENU_VIEW;
                this.invalidateEpayOptionsMenu();
                return true;
            }
            case "pendingBillsViewFragment.menuPreview": {
                mMenuType = MENU_PREVIEW;
                this.invalidateEpayOptionsMenu();
                return true;
            }
        }
        return false;
    }





    /**
     * Routes the request's payment to a background checker by its type: a PendingBill goes to
     * PENDING_CHECK, a Code10D or TermPay5 goes to PAYMENT_CHECK, each followed by refresh. A null
     * payment is logged; any other PendingPayment type is ignored without a log.
     */
    private void _startPayCheckService(Safe.Hash request) {
        PendingPayment data = request.R("epayActivity.requestData", PendingPayment.class);

        if (data == null) {
            EpayLog.error(
                    EpayLog.Head.DEFAULT, "bills is null for check paid");
        } else if (data instanceof PendingBill) {
            EpayBackgrounds.PENDING_CHECK.add((PendingBill)data);
            EpayBackgrounds.PENDING_CHECK.refresh();
        } else if (data instanceof Code10D) {
            EpayBackgrounds.PAYMENT_CHECK.add(data);
            EpayBackgrounds.PAYMENT_CHECK.refresh();
        } else if (data instanceof TermPay5) {
            EpayBackgrounds.PAYMENT_CHECK.add(data);
            EpayBackgrounds.PAYMENT_CHECK.refresh();
        }
    }

    private void redirectPayOther(PendingPayment bill) {
        // generate operation type and data if needed
        Safe.Hash   args = null;
        String      type = null;
        String      barcode = null;
        Byte        token = null;

        if (bill == null) {
            // internal error, must not happen
            EpayLog.error(
                    EpayLog.Head.DEFAULT, "pay other called with no bill data");
            return;
        }

        // Only Code10D and PendingBill produce args: a Code10D sends its code under type 10digits
        // with no token, while a PendingBill sends a params hash built from a one-element array of
        // itself under type pay, with its id as barcode and its type byte as token.
        if (bill instanceof Code10D) {
            barcode = ((Code10D)bill)._getCode();
            args    = new Safe.Hash();
            args.W("code", barcode);
            type    = "10digits";
        } else if (bill instanceof PendingBill) {
            barcode = bill.getId();
            token   = ((PendingBill)bill).getType();
            args    = PendingBill.createParamsHash(
                    new Safe.Array(new Object[] { bill }) );
            type    = "pay";
        }

        // bogus args check
        if (args == null) {
            // internal error, must not happen
            EpayLog.error(
                    EpayLog.Head.DEFAULT, "pay other called with bogus bill data");
            return;
        }

        // The same six common keys are added for both bill kinds.
        args.W("pins", PaymentInstrument.OTHER.getId());
        args.W("type", type);
        args.W("appid", EpayData.App.ID);
        args.W("deviceid", EpayData.Device.ID);
        args.W("token", EpayData.User.DATA.getToken());
        args.W("lang", EpayData.Device.LANG);

        String url = Constants.ENV.apiMobile + "/payment" + EpayHttpParser.parseHash(args);

        // When the generated query holds no '?', the first '&' is turned into one, so for example
        // /payment&code=1&type=10digits becomes /payment?code=1&type=10digits; a URL that already
        // has a '?' is left as it is.
        if (url.indexOf('?') == -1) url = url.replaceFirst("&", "?");

        // the full url and args carry the user token, so only the endpoint is logged
        EpayLog.debug(EpayLog.Head.TEST, "TEST url [%s]", Constants.ENV.apiMobile + "/payment");

        Uri uri = Uri.parse(url);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);

        // Without an app to open the URL, an error dialog is shown and the method returns before
        // anything is recorded, so LAST_ASYNC_DATA keeps its previous value.
        if (!Common.validateIntent(this, i)) {
            EpayFragments.showErrorDialog(this, R.string.avail_generic_01);
            EpayLog.error(EpayLog.Head.DEFAULT, "no browser to complete the action with");
            return;
        }

        // Records the payment kind, the user's local id, the type, barcode and token (null for a
        // Code10D) before leaving the app, and sets bit 0x10 of the save flags without clearing
        // other bits.
        EpayData.App.LAST_ASYNC_DATA = new Safe.Hash(new Object[] {
                        "type",          "epay.action.async.payment",
                        "user",          EpayData.User.DATA.getLocalId(),
                        "data",          type,
                        "data2",         barcode,
                        "data3",         token });
        EpayData.App.save   |= 0x10;

        // finish() removes this screen from the back stack, so returning from the browser does not
        // land on it again.
        this.startActivity(i);
        this.finish();
    }
}
