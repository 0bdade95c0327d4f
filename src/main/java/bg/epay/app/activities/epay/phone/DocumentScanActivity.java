/*
 * Drives the toolbar and back key for a DocumentScanFragment that goes through front, back and
 * video steps. The fragment reports each step with a menu request, which stores it in mMenuType
 * and rebuilds the options menu. Steps two and three show a back item, and both that item and the
 * hardware back send a menuBack request to the fragment instead of leaving the activity.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.DocumentScanFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class DocumentScanActivity extends EpayNavigationActivity {
    private static final byte MENU_STEP1_FRONT = 1;
    private static final byte MENU_STEP2_BACK = 2;
    private static final byte MENU_STEP3_VIDEO = 3;
    private static final byte MENU_DONE = 4;
    /**
     * Current step, set to front on construction; only the fragment's requests change it
     * afterwards.
     */
    private byte mMenuType;

    public DocumentScanActivity() {
        mMenuType = MENU_STEP1_FRONT;
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new DocumentScanFragment();
    }


    /**
     * The step is read here, so every change of mMenuType must be followed by
     * invalidateEpayOptionsMenu, as each handler below does.
     */
    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        switch (mMenuType) {
            case MENU_STEP2_BACK:
            case MENU_STEP3_VIDEO:
                return ActionMenu.MENU_BACK;
            default:
                return null;
        }
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        // Fetched before the id check, so it is looked up even for ids this screen ignores.
        final EpayActivity.FragmentBundle epayFragment = getEpayFragmentBundle();

        if (itemId == R.id.action_back) {
            // The activity does not move the step itself; mMenuType stays as it is until a
            // menuStep request comes back from the fragment.
            epayFragment.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "documentScanFragment.menuBack"));
            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {
        switch (mMenuType) {
            case MENU_STEP2_BACK:
            case MENU_STEP3_VIDEO:
                // Reuses the menu handler, so back and the toolbar item send the same request, and
                // returning true keeps the base back handling from running.
                onEpayOptionsMenuSelect(R.id.action_back);
                return true;
            default:
                return super.onEpayBackPressed();
        }
    }

    @Override
    public boolean onEpayFragmentRequest(final Safe.Hash hRequest) {
        if (super.onEpayFragmentRequest(hRequest)) {
            return true;
        }

        final String requestType = hRequest.R("epayActivity.requestType", String.class);
        if (null == requestType) {
            return false;
        }

        // Each step case both stores the step and invalidates the menu; without the invalidate,
        // getEpayOptionsMenu would not be asked again for the new step.
        switch (requestType) {
            case "documentScanFragment.menuStep1Front":
                mMenuType = MENU_STEP1_FRONT;
                invalidateEpayOptionsMenu();
                return true;
            case "documentScanFragment.menuStep2Back":
                mMenuType = MENU_STEP2_BACK;
                invalidateEpayOptionsMenu();
                return true;
            case "documentScanFragment.menuStep3Video":
                mMenuType = MENU_STEP3_VIDEO;
                invalidateEpayOptionsMenu();
                return true;
            case "documentScanFragment.menuDone":
                // The done step invalidates the menu and turns on back protection. Back
                // then takes the base path, since the step is neither two nor three.
                mMenuType = MENU_DONE;
                invalidateEpayOptionsMenu();
                setEpayBackProtected(true);
                return true;
            default:
                return false;
        }
    }
}
