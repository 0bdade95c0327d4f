/*
 * Lists the user's pending bills through a fragment and drives a three-state toolbar from its
 * requests. The pending and paying states share the select, deselect and processing-view actions,
 * while processing offers only a way back to the pending list. Toolbar picks and back presses are
 * forwarded to the fragment as requests, and mMenuType changes only when the fragment sends the
 * matching requests back. Other fragment requests open a bill's detail screen, queue bills on the
 * background pending check, or build a browser payment url that uses the "other" instrument,
 * record the async action and close the activity.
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
import bg.epay.app.data.epay.PendingBill;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.PendingBillsListFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

import java.util.ArrayList;
import java.util.List;

public class PendingBillsListActivity extends EpayNavigationActivity {
	/**
	 * Paying is entered only from pending through select-all and left only through deselect-all;
	 * menuPending and menuProcessing set their state from any other state.
	 */
	private final static byte MENU_PENDING = 1;
	private final static byte MENU_PAYING = 2;
	private final static byte MENU_PROCESSING = 3;

	/**
	 * Built once in the static block and shared by all instances; getEpayOptionsMenu returns these
	 * same list objects on every call.
	 */
	private final static Iterable<ActionMenu> ACTION_MENU_PENDING;
	private final static Iterable<ActionMenu> ACTION_MENU_PROCESSING;

	private byte mMenuType = MENU_PENDING;

	static {
		List<ActionMenu> menu = new ArrayList<>();
		// pending
		menu.add(new ActionMenu(R.id.action_select_all, R.mipmap.ic_select_all, R.string.action_select_all));
		menu.add(new ActionMenu(R.id.action_deselect_all, R.mipmap.ic_deselect_all, R.string.action_deselect_all));
		menu.add(new ActionMenu(R.id.action_processing_list, R.mipmap.ic_forward, R.string.action_processing_view));
		ACTION_MENU_PENDING = menu;

		menu = new ArrayList<>();
		// processing
		menu.add(new ActionMenu(R.id.action_pending_list, R.mipmap.ic_back, R.string.action_pending_view));
		ACTION_MENU_PROCESSING = menu;
	}

	@Override
	protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
		switch (mMenuType) {
			case MENU_PENDING:
			case MENU_PAYING:
				return ACTION_MENU_PENDING;
			case MENU_PROCESSING:
				return ACTION_MENU_PROCESSING;
		}

		// Not reached with the defined states, since mMenuType is only ever assigned one of the
		// three constants.
		return null;
	}

	@Override
	protected boolean onEpayOptionsMenuSelect(int id) {
		EpayActivity.FragmentBundle bundle = getEpayFragmentBundle();

		// Each toolbar id becomes a fragment request; the toolbar state itself is updated only
		// when the fragment calls back.
		if (id == R.id.action_select_all) {
			bundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "pendingBillsFragment.selectAll"));
			return true;
		}
		else if (id == R.id.action_deselect_all) {
			bundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "pendingBillsFragment.deselectAll"));
			return true;
		}
		else if (id == R.id.action_pending_list) {
			bundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "pendingBillsFragment.menuPending"));
			return true;
		}
		else if (id == R.id.action_processing_list) {
			bundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", "pendingBillsFragment.menuProcessing"));
			return true;
		}

		return false;
	}

	@Override
	public boolean onEpayBackPressed() {
		// In the paying state, back deselects everything instead of leaving; in processing, it
		// returns to the pending list; in pending, it defers to the base class.
		switch (mMenuType) {
			case MENU_PAYING:
				onEpayOptionsMenuSelect(R.id.action_deselect_all);
				return true;
			case MENU_PROCESSING:
				onEpayOptionsMenuSelect(R.id.action_pending_list);
				return true;
		}

		return super.onEpayBackPressed();
	}

	@Override
	protected EpayFragment initEpayFragment() {
		return new PendingBillsListFragment();
	}

	@SuppressWarnings("unchecked")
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
			case "pendingBillsFragment.menuPending": {
				mMenuType = MENU_PENDING;
				invalidateEpayOptionsMenu();
				return true;
			}
			case "pendingBillsFragment.menuProcessing": {
				mMenuType = MENU_PROCESSING;
				invalidateEpayOptionsMenu();
				return true;
			}
			case "pendingBillsFragment.selectAll": {
				// switch to payment selection menu
				if (mMenuType == MENU_PENDING) {
					mMenuType = MENU_PAYING;
					invalidateEpayOptionsMenu();
					return true;
				}

				// A select-all outside the pending state, for example while already paying, leaves
				// the state unchanged but still reaches the final return true.
				break;
			}
			case "pendingBillsFragment.deselectAll": {
				// switch to pending menu
				if (mMenuType == MENU_PAYING) {
					mMenuType = MENU_PENDING;
					invalidateEpayOptionsMenu();
				}

				// Outside the paying state this request changes nothing, yet it is also reported
				// as handled.
				break;
			}
			case "pendingBillsFragment.viewBill": {
				Intent intent = new Intent(this, PendingBillsViewActivity.class);
				intent.putExtra("pendingBillsViewFragment.billId", rq.R("epayActivity.requestData", String.class));
				intent.putExtra("pendingBillsViewFragment.billType", (byte) 0);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);

				return true;
			}
			case "pendingBillsFragment.payOther": {
				// A missing bill array is logged inside _redirectPayOther, and the request still
				// counts as handled.
				_redirectPayOther(rq.R("epayActivity.requestData", Safe.Array.class));
				return true;
			}
			case "pendingBillsFragment.checkPaid": {
				Safe.Array bills = rq.R("epayActivity.requestData", Safe.Array.class);
				if (bills != null) {
					for (PendingBill bill : (Iterable<PendingBill>) (Iterable) bills) {
						EpayBackgrounds.PENDING_CHECK.add(bill);
					}

					EpayBackgrounds.PENDING_CHECK.refresh();
					return true;
				}

				// With no bills the case breaks out and the method still returns true; only
				// unknown types reach the default false.
				break;
			}
			default:
				return false;
		}

		return true;
	}

	/**
	 * Builds a payment url for the given bills with the "other" payment instrument and opens it in
	 * a browser; a failure at any step logs an error or shows a dialog and leaves the activity
	 * open.
	 */
	private void _redirectPayOther(Safe.Array bills) {
		if (bills == null) {
			EpayLog.error(EpayLog.Head.DEFAULT, "pay other called with no bill data");
			return;
		}

		// A null result from createParamsHash is treated as unusable bill data and stops the flow.
		Safe.Hash params = PendingBill.createParamsHash(bills);
		if (params == null) {
			EpayLog.error(EpayLog.Head.DEFAULT, "pay other called with bogus bill data");
			return;
		}

		// The instrument and type fields are added to the bill parameters, followed by the same
		// four session fields the card add and verify flows send.
		params.W("pins", PaymentInstrument.OTHER.getId());
		params.W("type", "pay");
		params.W("appid", EpayData.App.ID);
		params.W("deviceid", EpayData.Device.ID);
		params.W("token", EpayData.User.DATA.getToken());
		params.W("lang", EpayData.Device.LANG);

		String url = Constants.ENV.apiMobile + "/payment" + EpayHttpParser.parseHash(params);
		// As in the card flows, the first '&' becomes '?' when the joined url has none.
		if (url.indexOf('?') == -1) {
			url = url.replaceFirst("&", "?");
		}

		// the full url and params carry the session token, so only the base is logged
		EpayLog.debug(EpayLog.Head.TEST, "TEST url [%s] prepared", Constants.ENV.apiMobile + "/payment");

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// No async data is recorded when no app can open the url.
		if (!Common.validateIntent(this, intent)) {
			EpayFragments.showErrorDialog(this, R.string.avail_generic_01);
			EpayLog.error(EpayLog.Head.DEFAULT, "no browser to complete the action with");
			return;
		}

		// The async record and the save bit are set before the browser opens and this screen
		// finishes, so both are in place when the app is left.
		EpayData.App.LAST_ASYNC_DATA = new Safe.Hash("type", "epay.action.async.payBills", "user", EpayData.User.DATA.getLocalId());
		EpayData.App.save |= 0x10;

		startActivity(intent);
		finish();
	}
}
