package bg.epay.app.activities.epay.phone;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.data.epay.VignetteDeposit;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.VignetteFormFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

/**
 * Screen for buying a vignette. The category list and the paid view show no actions. The form
 * shows back, which returns to the categories, and the preview shows cancel, which returns to the
 * form; back does the same as the action shown.
 */
public class VignetteFormActivity extends EpayNavigationActivity {

    private static final byte MENU_CATEGORY = 1;
    private static final byte MENU_FORM     = 2;
    private static final byte MENU_PREVIEW  = 3;

    private byte mMenuType = MENU_CATEGORY;

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_FORM: return ActionMenu.MENU_BACK;
            case MENU_PREVIEW: return ActionMenu.MENU_CANCEL;
            default:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(int id) {

        EpayActivity.FragmentBundle bnd = getEpayFragmentBundle();

        // The menu type changes only when the fragment answers with its next menu request.
        if (id == R.id.action_back) {

            bnd.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", VignetteFormFragment.TYPE_REQUEST_MENU_BACK));

            return true;
        }
        if (id == R.id.action_cancel) {

            bnd.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", VignetteFormFragment.TYPE_REQUEST_MENU_FORM));

            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {

        switch (mMenuType) {
            case MENU_FORM:
                onEpayOptionsMenuSelect(R.id.action_back);
                return true;
            case MENU_PREVIEW:
                onEpayOptionsMenuSelect(R.id.action_cancel);
                return true;
            default:
                return super.onEpayBackPressed();
        }
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new VignetteFormFragment();
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash data) {

        if (super.onEpayFragmentRequest(data)) { return true; }

        String type = data.R("epayActivity.requestType", String.class);
        if (type == null) { return false; }

        switch (type) {
            // The paid view has no actions, like the category list.
            case VignetteFormFragment.TYPE_REQUEST_MENU_VIEW:
            case VignetteFormFragment.TYPE_REQUEST_MENU_CATEGORY: {

                mMenuType = MENU_CATEGORY;

                invalidateEpayOptionsMenu();

                return true;
            }
            case VignetteFormFragment.TYPE_REQUEST_MENU_FORM: {

                mMenuType = MENU_FORM;

                invalidateEpayOptionsMenu();

                return true;
            }
            case VignetteFormFragment.TYPE_REQUEST_MENU_PREVIEW: {

                mMenuType = MENU_PREVIEW;

                invalidateEpayOptionsMenu();

                return true;
            }
            case VignetteFormFragment.TYPE_REQUEST_CHECK_PAID: {

                VignetteDeposit deposit = data.R("epayActivity.requestData", VignetteDeposit.class);

                // A missing deposit still counts as handled, but nothing is queued for checking.
                if (deposit != null) {

                    EpayBackgrounds.PAYMENT_CHECK.add(deposit);
                    EpayBackgrounds.PAYMENT_CHECK.refresh();

                    setEpayBackProtected(true);
                }
                return true;
            }
        }

        return false;
    }
}
