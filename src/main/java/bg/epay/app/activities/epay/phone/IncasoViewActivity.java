/*
 * Shows one incaso record and lets its fragment drive three things. It registers or drops the
 * record with the background payment check, switches the toolbar between no menu and a share menu,
 * and shares the record's payment code as text. The menu state lives in mMenuType; fragment
 * requests change it and call invalidateEpayOptionsMenu so that getEpayOptionsMenu is asked again.
 * The share button sends a codeShare request down to the fragment, and a codeShare request coming
 * back up with an IncasoInt payload builds and sends the share intent.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.IncasoViewFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class IncasoViewActivity extends EpayNavigationActivity {

    /**
     * Menu states: DONE shows no options menu, PROCESSING shows the share action.
     */
    private static final byte MENU_DONE = 0x01;
    private static final byte MENU_PROCESSING = 0x02;

    /**
     * Starts at DONE, so no share action appears until the fragment sends menuProcessing.
     */
    private byte mMenuType = MENU_DONE;

    @Override
    protected int getEpayActivityLayout() {
        return R.layout.layout_toolbar_activity;
    }

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_DONE:
                return null;
            case MENU_PROCESSING:
                return ActionMenu.MENU_SHARE;
        }
        // Any value outside the two states also gives no menu.
        return null;
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(int item) {
        FragmentBundle fb = getEpayFragmentBundle();
        if (item == R.id.action_share) {
            // The tap carries no data; the fragment is asked to supply the record by sending
            // codeShare back up.
            fb.onEpayActivityRequest(new Safe.Hash(
                    "epayActivity.requestType", "incasoViewFragment.codeShare"
            ));
        } else return false;
        return true;
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new IncasoViewFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setEpayMenuAsUpEnabled(true);
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "incasoViewFragment.checkAdd": {
                IncasoInt data = request.R("epayActivity.requestData", IncasoInt.class);
                if (data != null) {
                    // Adding and then calling refresh starts checking the new record at once. A
                    // null payload is ignored, but the request still counts as handled.
                    EpayBackgrounds.PAYMENT_CHECK.add(data);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();
                }
                return true;
            }
            case "incasoViewFragment.checkRemove": {
                IncasoInt data = request.R("epayActivity.requestData", IncasoInt.class);
                if (data != null)
                    EpayBackgrounds.PAYMENT_CHECK.remove(data);
                return true;
            }
            case "incasoViewFragment.codeShare": {
                // A null payload is passed on as-is and stopped by the null check in _codeShare.
                _codeShare(request.R("epayActivity.requestData", IncasoInt.class));
                return true;
            }
            case "incasoViewFragment.menuProcessing": {
                mMenuType = MENU_PROCESSING;
                invalidateEpayOptionsMenu();
                return true;
            }
            case "incasoViewFragment.menuDone": {
                mMenuType = MENU_DONE;
                invalidateEpayOptionsMenu();
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a text share from the record's code URI, the user name and the amount formatted with
     * its currency. The text is filled into two string resources and sent with ACTION_SEND. It
     * stops with a logged error if data is null or build10Digits returns null.
     */
    private void _codeShare(IncasoInt data) {
        if (data == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "code share missing data");
            return;
        }
        Uri codeUri = Code10D.build10Digits(data.getCode(), false);
        if (codeUri == null) {
            EpayLog.error(EpayLog.Head.DEFAULT, "error building share uri");
            return;
        }
        String name = EpayData.User.DATA.getUserName();
        String amount = Common.Currency.toFormatEx(this, data.getCurrency(), data.getAmount());
        String strSubject = getString(R.string.label_share_code_01, name);
        String strMessage = getString(R.string.message_share_code_01, data.getCode(),
                name, amount, data.getDescription(), codeUri.toString());

        EpayLog.debug(EpayLog.Head.DEFAULT, "sending share strings - [%s][%s]", strSubject, strMessage);

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_SUBJECT, strSubject);
        i.putExtra(Intent.EXTRA_TEXT, strMessage);
        // When Common.validateIntent rejects the intent, an error dialog is shown instead of
        // starting it.
        if (!Common.validateIntent(this, i)) {
            EpayFragments.showErrorDialog(this, R.string.avail_share_01);
        } else {
            startActivity(i);
        }
    }
}
