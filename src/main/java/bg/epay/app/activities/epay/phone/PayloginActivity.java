/*
 * Hosts the pay-login fragment and keeps a two-state toolbar in step with it. In the preview state
 * a cancel action is shown, and both that action and the back key send a "menuForm" request to the
 * fragment instead of leaving. mMenuType changes only when the fragment sends a menu request back
 * to the activity. A "checkPaid" request queues its data on the background payment check and turns
 * on back protection.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.PayloginFragment;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

public class PayloginActivity extends EpayNavigationActivity {
	/**
	 * Menu states: the form state, which mMenuType starts in, has no toolbar options, and the
	 * preview state shows the cancel action.
	 */
	private static final byte MENU_FORM = 1;
	private static final byte MENU_PREVIEW = 2;

	private byte mMenuType = MENU_FORM;

	@Override
	protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
		if (mMenuType != MENU_PREVIEW) {
			return null;
		}

		return ActionMenu.MENU_CANCEL;
	}

	@Override
	protected boolean onEpayOptionsMenuSelect(int id) {
		EpayActivity.FragmentBundle bundle = getEpayFragmentBundle();
		if (id == R.id.action_cancel) {
			// mMenuType is not changed here; it switches only when a menu request arrives through
			// onEpayFragmentRequest.
			bundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "payloginFragment.menuForm"));
			return true;
		}
		return false;
	}

	@Override
	public boolean onEpayBackPressed() {
		if (mMenuType == MENU_PREVIEW) {
			onEpayOptionsMenuSelect(R.id.action_cancel);
			return true;
		}

		return super.onEpayBackPressed();
	}

	@Override
	protected EpayFragment initEpayFragment() {
		return new PayloginFragment();
	}

	@Override
	public boolean onEpayFragmentRequest(Safe.Hash rq) {
		if (super.onEpayFragmentRequest(rq)) {
			return true;
		}

		String rqType = rq.R("epayActivity.requestType", String.class);
		if (rqType == null) {
			return false;
		}

		switch (rqType) {
			case "payloginFragment.menuPreview": {
				mMenuType = MENU_PREVIEW;
				invalidateEpayOptionsMenu();
				return true;
			}
			case "payloginFragment.menuForm": {
				mMenuType = MENU_FORM;
				invalidateEpayOptionsMenu();
				return true;
			}
			// The view request selects the form state too, so the cancel option is hidden in it.
			case "payloginFragment.menuView": {
				mMenuType = MENU_FORM;
				invalidateEpayOptionsMenu();
				return true;
			}
			case "payloginFragment.checkPaid": {
				Object data = rq.R("epayActivity.requestData", Object.class);
				// A null payload is ignored but still counts as handled; otherwise the check is
				// queued, a refresh is started, and back protection is turned on.
				if (data != null) {
					EpayBackgrounds.PAYMENT_CHECK.add(data);
					EpayBackgrounds.PAYMENT_CHECK.refresh();
					setEpayBackProtected(true);
				}
				return true;
			}
		}

		return false;
	}
}
