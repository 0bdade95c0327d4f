package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.WebPageFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

import java.util.Collections;

/**
 * Hosts WebPageFragment, which reads the webPageActivity.* extras; only the title is read here.
 * Like the Dpass screens, it needs no user when opened logged out (the registration page). The
 * Dpass action shows or hides the pass over the page.
 */
public class WebPageActivity extends EpayNavigationActivity {

    public static final String KEY_ARG_STRING_TITLE = "webPageActivity.title";

    private static final byte MENU_NONE         = 0;
    private static final byte MENU_DPASS        = 1;
    private static final byte MENU_DPASS_SHOWN  = 2;

    private static final Iterable<ActionMenu> MENU_ACTION_DPASS = Collections.singletonList(
            new ActionMenu(R.id.action_dpass, R.mipmap.dpass_logo_small, R.string.nav_dpass));

    private byte mAuthType;
    private byte mMenuType = MENU_NONE;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (EpayData.User.isLogged()) {
            mAuthType = 2;
        } else {
            mAuthType = 0;
            setEpayMenuAsUpEnabled(null);
        }

        // File inputs of the page are answered through the picture and video pickers.
        _initLauncher_Image();
        _initLauncher_Video();

        Bundle args = getArguments();
        if (args != null && args.getString(KEY_ARG_STRING_TITLE) != null) {
            setEpayTitle(args.getString(KEY_ARG_STRING_TITLE));
        }
    }

    @Override
    protected byte isEpayAuthorized() {
        return mAuthType;
    }

    @Override
    protected int getEpayActivityLayout() {
        if (EpayData.User.isLogged()) {
            return super.getEpayActivityLayout();
        } else {
            return R.layout.layout_toolbar_activity;
        }
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new WebPageFragment();
    }

    @Override
    protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
        return mMenuType == MENU_NONE ? null : MENU_ACTION_DPASS;
    }

    @Override
    protected boolean onEpayOptionsMenuSelect(final int itemId) {
        // The fragment opens the pass choice or hides the pass, and answers with showDpass or
        // menuDpass, which set the menu state.
        if (itemId == R.id.action_dpass) {
            getEpayFragmentBundle().onEpayActivityRequest(mMenuType == MENU_DPASS_SHOWN
                    ? WebPageFragment.TYPE_REQUEST_HIDE_DPASS : WebPageFragment.TYPE_REQUEST_SHOW_DPASS);
            return true;
        }

        return false;
    }

    @Override
    public boolean onEpayBackPressed() {
        // Back first hides a shown pass.
        if (mMenuType == MENU_DPASS_SHOWN) {
            onEpayOptionsMenuSelect(R.id.action_dpass);
            return true;
        }

        return super.onEpayBackPressed();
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

        switch (requestType) {
            case WebPageFragment.TYPE_REQUEST_REG_CONTINUE:
                // The page has set EpayRegister.CONTINUE_ACTION. The login screen below continues
                // the registration on its resume. This may come from the page's JS thread.
                runOnUiThread(() -> {
                    final Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra(LoginActivity.KEY_ARG_BOOL_REG_CONTINUE, true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                });
                return true;
            case WebPageFragment.TYPE_REQUEST_MENU_DPASS:
                mMenuType = MENU_DPASS;
                invalidateEpayOptionsMenu();
                return true;
            case WebPageFragment.TYPE_REQUEST_SHOW_DPASS:
                mMenuType = MENU_DPASS_SHOWN;
                invalidateEpayOptionsMenu();
                return true;
            case WebPageFragment.TYPE_REQUEST_HIDE_DPASS:
                mMenuType = MENU_NONE;
                invalidateEpayOptionsMenu();
                return true;
            case WebPageFragment.TYPE_REQUEST_SHOW_APPROVER:
                // The approver opens over the page, as from the home screen.
                startActivity(new Intent(this, ApproverDialogActivity.class));
                return true;
            default:
                return false;
        }
    }
}
