/*
 * The activity keeps one piece of state, mMenuType, which picks the toolbar actions: none in the
 * form state and cancel in the preview state. Only onEpayFragmentRequest changes that state, when
 * the fragment sends a menu request. After each change it calls invalidateEpayOptionsMenu so the
 * toolbar is rebuilt. Cancel and back send a request to the fragment instead of changing the state
 * directly. A check-paid request queues the wire with the background payment check.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.epay.WireTransfer;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.SupplyMicroFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

/**
 * Screen for topping up a micro account, opened from the instrument view with the account under
 * supplyMicroFragment.microData. As with a wire transfer, the preview shows cancel, which, like
 * back, returns to the form.
 */
public class SupplyMicroActivity extends EpayNavigationActivity {

    private static final byte MENU_FORM    = 1;
    private static final byte MENU_PREVIEW = 2;

    /**
     * Starts as MENU_FORM, so no actions show until the fragment asks for the preview menu.
     */
    private byte mMenuType = MENU_FORM;

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        // Any state other than MENU_PREVIEW falls to the default branch and returns null.
        switch (mMenuType) {
            case MENU_PREVIEW: return ActionMenu.MENU_CANCEL;
            default:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(int id) {

        EpayActivity.FragmentBundle bnd = getEpayFragmentBundle();

        if (id == R.id.action_cancel) {

            // The form request goes to the fragment; mMenuType stays MENU_PREVIEW until a menu
            // request comes back through onEpayFragmentRequest.
            bnd.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", SupplyMicroFragment.TYPE_REQUEST_MENU_FORM));

            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {

        if (mMenuType == MENU_PREVIEW) {

            // Back in preview takes the same path as cancel. Returning true keeps super from also
            // handling back.
            onEpayOptionsMenuSelect(R.id.action_cancel);

            return true;
        }

        return super.onEpayBackPressed();
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new SupplyMicroFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash data) {

        // The base class gets the request first, and only requests it leaves unhandled reach the
        // switch below.
        if (super.onEpayFragmentRequest(data)) { return true; }

        String type = data.R("epayActivity.requestType", String.class);
        // A request without a type is left unhandled.
        if (type == null) { return false; }

        switch (type) {
            case SupplyMicroFragment.TYPE_REQUEST_MENU_PREVIEW: {

                mMenuType = MENU_PREVIEW;

                invalidateEpayOptionsMenu();

                return true;
            }
            // The view state uses the same empty menu as the form.
            case SupplyMicroFragment.TYPE_REQUEST_MENU_VIEW:
            case SupplyMicroFragment.TYPE_REQUEST_MENU_FORM: {

                mMenuType = MENU_FORM;

                invalidateEpayOptionsMenu();

                return true;
            }
            case SupplyMicroFragment.TYPE_REQUEST_CHECK_PAID: {

                WireTransfer wire = data.R("epayActivity.requestData", WireTransfer.class);

                // A missing wire still counts as handled, but nothing is queued for checking.
                if (wire != null) {

                    // The wire is added before refresh is called, so the refresh already includes
                    // it.
                    EpayBackgrounds.PAYMENT_CHECK.add(wire);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();

                    setEpayBackProtected(true);
                }
                return true;
            }
        }

        // Unknown request types are reported as unhandled.
        return false;
    }
}
