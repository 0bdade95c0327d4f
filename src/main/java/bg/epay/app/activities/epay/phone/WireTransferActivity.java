/*
 * Drives the wire-transfer screen. It hosts a WireTransferFragment and reacts to the string-typed
 * requests that fragment sends. A one-byte menu state switches between two menus: the form, which
 * has no options menu, and the preview, which offers cancel. Cancel, and back while previewing,
 * both send a request to the fragment to return to the form. The activity can also open another
 * instrument's payment page in an external browser, and it hands a transfer to the app-wide
 * payment check when the fragment asks.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.net.Uri;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayHttpParser;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.WireTransfer;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.WireTransferFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class WireTransferActivity extends EpayNavigationActivity {

    private static final byte MENU_FORM    = 1;
    private static final byte MENU_PREVIEW = 2;

    private byte mMenuType = MENU_FORM;

    /**
     * Preview shows only the cancel action. Any other state falls through to the form case and
     * returns null.
     */
    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_PREVIEW: return ActionMenu.MENU_CANCEL;
            default:
            case MENU_FORM:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(int id) {

        EpayActivity.FragmentBundle bnd = getEpayFragmentBundle();

        if (id == R.id.action_cancel) {

            // Cancel does not set mMenuType here; it sends the form request through the fragment
            // bundle and always reports the id as handled.
            bnd.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "wireTransferFragment.menuForm"));

            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {

        // While previewing, back acts like cancel and is consumed, so the activity is not left. In
        // the form state the base class decides.
        if (mMenuType == MENU_PREVIEW) {

            onEpayOptionsMenuSelect(R.id.action_cancel);

            return true;
        }

        return super.onEpayBackPressed();
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new WireTransferFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash data) {

        // The base class gets first pick, and only requests it leaves unhandled reach the switch
        // below. A request with no type counts as not handled.
        if (super.onEpayFragmentRequest(data)) { return true; }

        String type = data.R("epayActivity.requestType", String.class);
        if (type == null) { return false; }

        switch (type) {
            case "wireTransferFragment.menuPreview": {

                mMenuType = MENU_PREVIEW;

                // Asks for the menu to be rebuilt so the new state's actions are shown.
                invalidateEpayOptionsMenu();

                return true;
            }
            // A view request is handled exactly like a form request.
            case "wireTransferFragment.menuView":
            case "wireTransferFragment.menuForm": {

                mMenuType = MENU_FORM;

                invalidateEpayOptionsMenu();

                return true;
            }
            case "wireTransferFragment.payOther": {

                String id = data.R("epayActivity.requestData2", String.class);
                Safe.Hash params = data.R("epayActivity.requestData", Safe.Hash.class);

                _redirectPayOther(id, params);

                return true;
            }
            case "wireTransferFragment.checkPaid": {

                /**
                 * Делегиране на прихващането към EpayBackground,
                 * който е глобален за цялото приложение.
                 */

                WireTransfer wire = data.R("epayActivity.requestData", WireTransfer.class);

                // A missing transfer is ignored, yet the request still counts as handled.
                if (wire != null) {

                    EpayBackgrounds.PAYMENT_CHECK.add(wire);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();

                    setEpayBackProtected(true);
                }
                return true;
            }
        }

        return false;
    }

    private void _redirectPayOther(String id, Safe.Hash params) {

        // Both the id and the parameters are required; without either, the call only logs and
        // returns.
        if ((id == null) || (params == null)) {

            EpayLog.error(EpayLog.Head.DEFAULT,"pay other called with no wire data [%s,%s]", id, params);

            return;
        }

        // With an empty exclude list, the new hash is built from every entry of params, and the
        // fixed keys below are written after that.
        String[] exclude = {};

        Safe.Hash p = new Safe.Hash(params, exclude);

        p.W("ID", id);
        p.W("PINS", PaymentInstrument.OTHER.getId());
        p.W("type", "send");
        p.W("appid", EpayData.App.ID);
        p.W("deviceid", EpayData.Device.ID);
        p.W("token", EpayData.User.DATA.getToken());
        p.W("lang", EpayData.Device.LANG);

        String url = Constants.ENV.apiMobile + "/payment" + EpayHttpParser.parseHash(p);

        // When the resulting URL has no '?', its first '&' becomes '?'.
        if (url.indexOf('?') == -1) {

            url = url.replaceFirst("&", "?");
        }

        // the expanded url carries the user token, so it is not logged
        EpayLog.debug(EpayLog.Head.TEST,"TEST url prepared for [%s]", id);

        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        // If no app can open the URL, an error dialog is shown and the activity stays open, with
        // nothing stored.
        if (!Common.validateIntent(this, intent)) {

            EpayFragments.showErrorDialog(this, R.string.avail_generic_01);

            EpayLog.error(EpayLog.Head.DEFAULT,"no browser to complete the action with");

            return;
        }

        // Alternating keys and values that describe the pending payment, carrying 'send' and the
        // wire id.
        Object[] data = {"type", "epay.action.async.payment", "user", EpayData.User.DATA.getLocalId(), "data", "send", "data2", id};

        EpayData.App.LAST_ASYNC_DATA = new Safe.Hash(data);

        // The OR keeps any bits already set in the save flags.
        EpayData.App.save |= 0x10;

        startActivity(intent);

        // The activity closes right after the browser is started, once the pending data and flag
        // are stored.
        finish();
    }
}
