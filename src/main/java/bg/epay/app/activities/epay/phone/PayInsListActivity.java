/*
 * Shows the user's payment instruments through a list fragment and routes that fragment's
 * requests: balance checks are queued on a background balance task, a view request opens a detail
 * screen, and add or verify actions go either to an in-app screen or, when the matching permission
 * is not allowed, to a browser page. The toolbar options are built from EpayData.User.INFO, so
 * there are none until that info is present. The virtual-card entry appears only when the
 * "virtual_card" permission allows it. Before handing off to the browser, the activity records the
 * pending action in EpayData.App.LAST_ASYNC_DATA, sets a save flag and finishes itself.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.net.Uri;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.background.EpayBackgrounds;
import bg.epay.app.communication.EpayHttpParser;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.PayInsListFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayToolbar;

import java.util.ArrayList;
import java.util.List;

public class PayInsListActivity extends EpayNavigationActivity {
	@SuppressWarnings("Convert2Diamond")
	@Override
	protected Iterable<? extends EpayToolbar.DrawerItem> getEpayOptionsMenu() {
		// Returning null while user info is absent leaves the toolbar without options; otherwise
		// the add-card entry is always present.
		if (EpayData.User.INFO == null) {
			return null;
		}

		List<ActionMenu> menu = new ArrayList<ActionMenu>();
		menu.add(new ActionMenu(R.id.action_card_add, R.mipmap.ic_plus, R.string.action_card_add_01));
		UserInfo.Permission permVc = EpayData.User.INFO.getPermission("virtual_card");
		if (permVc != null && permVc.isAllowed()) {
			menu.add(new ActionMenu(R.id.action_virtual_card_add, R.mipmap.ic_request, R.string.action_virtual_card_add_01));
		}
		return menu;
	}

	@Override
	protected boolean onEpayOptionsMenuSelect(int id) {
		// Returns false for any other id, signalling that the selection was not handled here.
		if (id == R.id.action_card_add) {
			_redirectAddPayIns();
			return true;
		}
		else if (id == R.id.action_virtual_card_add) {
			_redirectAddVirtualCard();
			return true;
		}
		return false;
	}

	@Override
	protected EpayFragment initEpayFragment() {
		return new PayInsListFragment();
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean onEpayFragmentRequest(Safe.Hash rq) {
		// The base activity gets the first chance at every request, and only the requests it
		// declines are dispatched by type below.
		if (super.onEpayFragmentRequest(rq)) {
			return true;
		}

		String rqType = rq.R("epayActivity.requestType", String.class);
		if (rqType == null) {
			return false;
		}

		switch (rqType) {
			case "payInsListFragment.checkBalance": {
				// The array is cast unchecked to payment instruments, each one is queued, and a
				// single refresh follows the whole batch; a missing array is still reported as
				// handled.
				Safe.Array pins = rq.R("epayActivity.requestData", Safe.Array.class);
				if (pins != null) {
					for (PaymentInstrument pin : (Iterable<PaymentInstrument>) (Iterable) pins) {
						EpayBackgrounds.PAYINS_BALANCE.add(pin);
					}

					EpayBackgrounds.PAYINS_BALANCE.refresh();
				}
				return true;
			}
			case "payInsListFragment.pinsVerify": {
				String pinsId = rq.R("epayActivity.requestData", String.class);
				_redirectVerifyPayIns(pinsId);
				return true;
			}
			case "payInsListFragment.pinsView": {
				Intent intent = new Intent(this, PayInsViewActivity.class);
				intent.putExtra("payinsViewFragment.payinsId", rq.R("epayActivity.requestData", String.class));
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);

				return true;
			}
		}

		return false;
	}

	private void _redirectAddVirtualCard() {
		// Repeats the menu's permission test, so a virtual-card selection does nothing when the
		// permission is missing or not allowed at the time of the click.
		UserInfo.Permission permVc = EpayData.User.INFO.getPermission("virtual_card");
		if (permVc != null && permVc.isAllowed()) {
			EpayNavigationActivity.navigate(this, Constants.Navigation.VIRTUAL_CARD_ADD);
		}
	}

	private void _redirectAddPayIns() {
		// With "card_add_wv" allowed, card adding stays inside the app; otherwise the browser
		// fallback below is built.
		UserInfo.Permission permAdd = EpayData.User.INFO.getPermission("card_add_wv");
		if (permAdd != null && permAdd.isAllowed()) {
			EpayNavigationActivity.navigate(this, Constants.Navigation.CARD_ADD);
			return;
		}

		Safe.Hash params = new Safe.Hash();
		params.W("appid", EpayData.App.ID);
		params.W("deviceid", EpayData.Device.ID);
		params.W("token", EpayData.User.DATA.getToken());
		params.W("lang", EpayData.Device.LANG);

		String url = Constants.ENV.apiMobile + "/card/add" + EpayHttpParser.parseHash(params);
		// When the joined url has no '?', its first '&' is replaced with one, so
		// ".../card/add&appid=..." becomes ".../card/add?appid=..."; a url with neither character
		// is left unchanged.
		if (url.indexOf('?') == -1) {
			url = url.replaceFirst("&", "?");
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		// If no app can handle the view intent, an error dialog is shown and the activity stays
		// open with no async data recorded.
		if (!Common.validateIntent(this, intent)) {
			EpayFragments.showErrorDialog(this, R.string.avail_generic_01);
			EpayLog.error(EpayLog.Head.DEFAULT, "no browser to complete the action with");
			return;
		}

		// The async record, tagged with the user's local id, and bit 0x10 of the save flags are
		// set only once the intent is known to resolve and before the browser starts; the OR keeps
		// the other save bits.
		EpayData.App.LAST_ASYNC_DATA = new Safe.Hash("type", "epay.action.async.cardAdd", "user", EpayData.User.DATA.getLocalId());
		EpayData.App.save |= 0x10;

		startActivity(intent);
		finish();
	}

	private void _redirectVerifyPayIns(String pinsId) {
		// When "card_verify_wv" is allowed, the permission's own url is opened in WebPageActivity,
		// with the instrument id passed as the "ID" name/value pair; the other extras are flags
		// and a mode byte read by that activity.
		UserInfo.Permission permAdd = EpayData.User.INFO.getPermission("card_verify_wv");
		if (permAdd != null && permAdd.isAllowed()) {
			Intent intent = new Intent(this, WebPageActivity.class);
			intent.putExtra("webPageActivity.title", getString(R.string.nav_card_verify));
			intent.putExtra("webPageActivity.url", permAdd.getUrl());
			intent.putExtra("webPageActivity.params", new String[] {"ID", pinsId});
			intent.putExtra("webPageActivity.hasToken", true);
			intent.putExtra("webPageActivity.hasDpass", true);
			intent.putExtra("webPageActivity.jsUI", (byte) 3);
			startActivity(intent);
			return;
		}

		Safe.Hash params = new Safe.Hash();
		params.W("appid", EpayData.App.ID);
		params.W("deviceid", EpayData.Device.ID);
		params.W("token", EpayData.User.DATA.getToken());
		params.W("lang", EpayData.Device.LANG);
		// Unlike the add flow, the browser url also carries the instrument id.
		params.W("ID", pinsId);

		String url = Constants.ENV.apiMobile + "/card/verify" + EpayHttpParser.parseHash(params);
		if (url.indexOf('?') == -1) {
			url = url.replaceFirst("&", "?");
		}

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		if (!Common.validateIntent(this, intent)) {
			EpayFragments.showErrorDialog(this, R.string.avail_generic_01);
			EpayLog.error(EpayLog.Head.DEFAULT, "no browser to complete the action with");
			return;
		}

		// Same order as the add flow: the record and the save bit are set first, then the browser
		// opens and this screen closes.
		EpayData.App.LAST_ASYNC_DATA = new Safe.Hash("type", "epay.action.async.cardVerify", "user", EpayData.User.DATA.getLocalId());
		EpayData.App.save |= 0x10;

		startActivity(intent);
		finish();
	}
}
