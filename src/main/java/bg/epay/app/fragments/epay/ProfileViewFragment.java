/*
 * Shows the profile settings menu as a list of rows, each an int array of {navigation id, icon
 * resource, label resource}. The rows are rebuilt on every resume, and some appear only when the
 * user's groups or permissions allow them. A tap reads the row's navigation id from the view tag.
 * Most ids are passed to the host as a request string, while language change, user change and
 * deauthorization run their own dialogs or network calls here. mBlockInput is shared by these
 * flows: it is set while a relogin or deauthorization is running, and onClick ignores taps until
 * it is cleared.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the click listener of every menu row, so onClick is the single dispatch
 * point for the whole menu.
 */
public class ProfileViewFragment extends EpayFragment implements View.OnClickListener
{
	// internal constants
	private static final int NAV_PIC_CHANGE = 1;
	/**
	 * Each NAV_ value is stored in element 0 of a row and in the row view's tag, and onClick
	 * matches it back. The values must stay distinct, and none may be -1, which onClick uses as
	 * the "no tag" fallback.
	 */
	private static final int NAV_PIN_CHANGE = 2;
	private static final int NAV_FP_CHANGE = 3;
	private static final int NAV_NFC_CHANGE = 4;
	private static final int NAV_LANG_CHANGE = 5;
	private static final int NAV_BLOCKED_CORRS = 6;
	private static final int NAV_HELP = 7;
	private static final int NAV_CONTACT = 8;
	private static final int NAV_USER_CHANGE = 9;
	private static final int NAV_DEAUTHORIZE = 10;
	private static final int NAV_UPDATE_PROFILE = 11;
	private static final int NAV_ONLINE_IDENT = 12;

	// view request types
	public static final String TYPE_REQUEST_PIC_CHANGE = "profileViewFragment.requestPicAdd";
	/**
	 * These strings are passed to sendEpayFragmentRequest, so whatever handles the requests must
	 * use the same literals.
	 */
	public static final String TYPE_REQUEST_PIN_CHANGE = "profileViewFragment.requestPinChange";
	public static final String TYPE_REQUEST_FP_CHANGE = "profileViewFragment.requestFpChange";
	public static final String TYPE_REQUEST_NFC_CHANGE = "profileViewFragment.requestNfcChange";
	public static final String TYPE_REQUEST_BLOCKED_CORRS = "profileViewFragment.requestBlockedCorrs";
	public static final String TYPE_REQUEST_HELP = "profileViewFragment.requestHelp";
	public static final String TYPE_REQUEST_CONTACT = "profileViewFragment.requestContact";
	public static final String TYPE_REQUEST_USER_CHANGE = "profileViewFragment.requestUserChange";
	public static final String TYPE_REQUEST_DEAUTHORIZE = "profileViewFragment.requestDeauthorize";
	public static final String TYPE_REQUEST_UPDATE_PROFILE = "profileViewFragment.requestUpdateProfile";
	public static final String TYPE_REQUEST_ONLINE_IDENT = "profileViewFragment.requestOnlineIdent";
	public static final String TYPE_REQUEST_PAYINS_VIEW = "profileViewFragment.requestPayIns";

	// fragment properties
	private List<int[]> mListData;
	/**
	 * mList displays mListData through the inflater set up in onCreateView.
	 */
	private ListView mList;
	/**
	 * The loading overlay is shown only while the relogin after a language change is running.
	 */
	private View mLayoutLoading;
	/**
	 * Set to true before a relogin or deauthorization request starts, and cleared in that
	 * request's onFinish.
	 */
	private boolean mBlockInput;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		//######################################

		mBlockInput = false;
		// The list is created once and is never replaced. onCreateView hands this same object to
		// dynamicListViewLoad, and _listVisibilityRefresh clears and refills it in place before
		// calling refreshListView.
		mListData = new ArrayList<>();

		//######################################
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View layout = inflater.inflate(R.layout.fragment_profile_view, container, false);
		//######################################

		mLayoutLoading = layout.findViewById(R.id.layout_user_profile_loading);
		// Stays invisible until _changeLang_relogUser animates it in.
		mLayoutLoading.setVisibility(View.INVISIBLE);

		//######################################

		mList = (ListView) layout.findViewById(R.id.list_user_profile_menu);
		// The list starts invisible, and each resume refills it and then calls accordionView on
		// it.
		mList.setVisibility(View.INVISIBLE);
		// Binds each row by setting its icon from data[1] and its label from data[2], and by
		// storing data[0] as the tag that onClick reads. Rows whose data is null are left unbound.
		EpayWidgets.dynamicListViewLoad(mList, mListData, R.layout.item_profile_menu, new EpayWidgets.Inflater<int[]>()
		{
			@Override
			public void inflate(View view, int[] data, int rowIndex, boolean isLoading)
			{
				//################################

				if (data == null) return;

				//################################

				ImageView icon = (ImageView) view.findViewById(R.id.img_profile_menu_icon);
				TextView name = (TextView) view.findViewById(R.id.lbl_profile_menu_name);

				//################################

				view.setTag(data[0]);
				view.setOnClickListener(ProfileViewFragment.this);
				icon.setImageResource(data[1]);
				name.setText(data[2]);

				//################################
			}
		});

		//######################################

		return layout;
	}

	@Override
	public void onEpayResume()
	{
		// Rebuilding the rows on every resume means that any change in groups or permissions since
		// the last visit shows up in the menu.
		super.onEpayResume();
		//######################################

		_listVisibilityRefresh();

		//######################################
	}

	//
	// base functionality
	//

	private void _listVisibilityRefresh()
	{
		//######################################

		boolean useNfc = EpayData.User.INFO.hasGroups(false, 99);

		//######################################

		mListData.clear();
		// A missing permission (null) and a permission that is present but not allowed are treated
		// the same way: the row is left out.
		UserInfo.Permission updProf = EpayData.User.INFO.getPermissionFirst("upgrade_profile_wv");
		UserInfo.Permission onlineIdent = EpayData.User.INFO.getPermissionFirst("online_ident_wv");

		//######################################

		mListData.add(new int[]{NAV_PIC_CHANGE, R.mipmap.ic_pic_change, R.string.label_pic_change});
		// The fixed rows come first and always appear. Insertion order is display order.
		mListData.add(new int[]{NAV_PIN_CHANGE, R.mipmap.ic_secure, R.string.label_pin_change});
		mListData.add(new int[]{NAV_FP_CHANGE, R.mipmap.ic_finger, R.string.set_lbl_use_fingerprint});

		// Nine rows always appear. The NFC row and the two permission rows are optional, so the
		// menu holds between 9 and 12 rows; for example, NFC plus only the update-profile
		// permission gives 11.
		if (useNfc) {
			mListData.add(new int[]{NAV_NFC_CHANGE, R.mipmap.ic_nfc, R.string.set_lbl_use_nfc});
		}

		mListData.add(new int[]{NAV_LANG_CHANGE, R.mipmap.ic_lang_change, R.string.label_lang_change});
		mListData.add(new int[]{NAV_BLOCKED_CORRS, R.mipmap.ic_user_block, R.string.nav_blocked_corrs});
		mListData.add(new int[]{NAV_HELP, R.mipmap.ic_help, R.string.label_help});
		mListData.add(new int[]{NAV_CONTACT, R.mipmap.ic_call, R.string.label_contact_us});
		mListData.add(new int[]{NAV_USER_CHANGE, R.mipmap.ic_user_change, R.string.label_user_change});
		mListData.add(new int[]{NAV_DEAUTHORIZE, R.mipmap.ic_deauthorize, R.string.label_deauth_device});

		if (updProf != null && updProf.isAllowed()) {
			// The icon and label for this row come from Constants.Navigation instead of direct R
			// references.
			mListData.add(new int[]{NAV_UPDATE_PROFILE, Constants.Navigation.UPDATE_PROFILE.iconBig, Constants.Navigation.UPDATE_PROFILE.nameRes});
		}

		if (onlineIdent != null && onlineIdent.isAllowed()) {
			mListData.add(new int[]{NAV_ONLINE_IDENT, Constants.Navigation.ONLINE_IDENT.iconBig, Constants.Navigation.ONLINE_IDENT.nameRes});
		}

		//######################################

		EpayWidgets.refreshListView(mList);
		// The refresh must run after the list has been refilled, so that the rows reflect the new
		// contents of mListData.
		EpayWidgets.accordionView(mList, 300, 300);

		//######################################
	}

	private void _changeLang()
	{
		//######################################

		EpayFragments.showLangSelectDialog(getActivity(), new SimpleTask.Adapter()
		{
			@Override
			public void onSuccess(Object... data)
			{
				// The dialog passes the selected language code in data[0].
				String selectedLang = (String) data[0];

				// A null selection, or one equal to the current language, returns without
				// relogging.
				if (selectedLang == null || !Common.Validation.isDifferent(EpayData.Device.LANG, selectedLang)) {
					return;
				}

				EpayData.Device.LANG = selectedLang;
				// This sets bit 2 of the save flags and keeps the other bits; for example, 1
				// becomes 3.
				EpayData.Device.save |= 2;
				// The language is stored before the relogin, so both the success path and the
				// failure path restart with the new value.
				_changeLang_relogUser();
			}
		});

		//######################################
	}

	private void _changeLang_relogUser()
	{
		//######################################

		mBlockInput = true;
		// Input is blocked and the overlay is shown before the relogin starts, so no other menu
		// action can run alongside it.
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);
		EpayData.User.relog(getEpaySync(), new SimpleTask.Adapter()
		{
			@Override
			public void onSuccess(final Object... args)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Callbacks may arrive off the UI thread, so every UI step here is posted
						// through runOnUiThread.
						sendEpayFragmentRequest("epayActivity.restart");
					}
				});
			}

			@Override
			public void onFail(final Object... args)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// On failure, args[0] is expected to be the error response as a Safe.Hash.
						Safe.Hash errData = (Safe.Hash) args[0];
						EpayFragments.showComResponseErrorDialog(getActivity(), errData, null, true, new SimpleTask.Adapter()
						{
							@Override
							public void onFinish(Object... data)
							{
								// Even after a failed relogin, the activity restarts once the
								// error dialog finishes.
								sendEpayFragmentRequest("epayActivity.restart");
							}
						});
					}
				});
			}

			@Override
			public void onFinish(Object... args)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// onFinish unblocks input and hides the overlay, whichever way the relogin
						// ended.
						mBlockInput = false;
						EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
					}
				});
			}
		});

		//######################################
	}

	/**
	 * The user must confirm a warning dialog before the user-change request is sent to the host.
	 */
	private void _userChange()
	{
		//######################################

		EpayFragments.showMainDialog(
				getActivity(),
				(byte) 2,
				R.string.message_change_user_warn,
				R.string.action_ok_01,
				R.string.action_cancel_01,
				new SimpleTask.Adapter()
				{
					@Override
					public void onSuccess(Object... data)
					{
						sendEpayFragmentRequest(TYPE_REQUEST_USER_CHANGE);
					}
				});

		//######################################
	}

	/**
	 * The user must confirm a warning first; the permission check and the network call happen only
	 * in _deauthorizeConfirm.
	 */
	private void _deauthorize()
	{
		//######################################

		EpayFragments.showMainDialog(
				getActivity(),
				(byte) 2,
				R.string.message_deauth_warn,
				R.string.action_ok_01,
				R.string.action_cancel_01,
				new SimpleTask.Adapter()
				{
					@Override
					public void onSuccess(Object... data)
					{
						_deauthorizeConfirm();
					}
				});

		//######################################
	}

	private void _deauthorizeConfirm()
	{
		//######################################

		UserInfo.Permission prp = EpayData.User.INFO.getPermission("deauthorize");

		// Without an allowed "deauthorize" permission, an error dialog is shown and no request is
		// made or blocked.
		if (prp == null || !prp.isAllowed()) {
			EpayFragments.showErrorDialog(getActivity(), R.string.error_permission_01);
			return;
		}

		//######################################

		mBlockInput = true;
		// Sends to the URL that the permission carries, with no body. The host hears
		// TYPE_REQUEST_DEAUTHORIZE only after the server call succeeds.
		EpayCom.send(prp.getUrl(), null, new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						sendEpayFragmentRequest(TYPE_REQUEST_DEAUTHORIZE);
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> request)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A communication error leaves the device authorized and shows a generic
						// error.
						EpayFragments.showErrorDialog(getActivity(), R.string.error_comm_01);
					}
				});
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request)
			{
				// Clears the block so the menu accepts taps again, on success and on error alike.
				mBlockInput = false;
			}
		}, getEpaySync());

		//######################################
	}

	//
	// events
	//

	@Override
	public void onClick(View v)
	{
		//######################################

		if (mBlockInput) {
			// Taps that arrive during a relogin or deauthorization are logged and dropped.
			EpayLog.debug(EpayLog.Head.DEFAULT, "profile click skipped - input is blocked");
			return;
		}

		//######################################

		int navType = Safe.cast(v.getTag(), Integer.class, -1);

		//######################################
		// entry point of navigation - everything goes from here

		switch (navType) {
			// A tag that is missing or is not an Integer gives -1, which matches no case, so the
			// tap does nothing.
			case NAV_PIC_CHANGE:
				sendEpayFragmentRequest(TYPE_REQUEST_PIC_CHANGE);
				break;
			case NAV_PIN_CHANGE:
				sendEpayFragmentRequest(TYPE_REQUEST_PIN_CHANGE);
				break;
			case NAV_FP_CHANGE:
				sendEpayFragmentRequest(TYPE_REQUEST_FP_CHANGE);
				break;
			case NAV_NFC_CHANGE:
				sendEpayFragmentRequest(TYPE_REQUEST_NFC_CHANGE);
				break;
			case NAV_LANG_CHANGE:
				// Language change, user change and deauthorization run local dialogs first; every
				// other id is forwarded straight to the host.
				_changeLang();
				break;
			case NAV_BLOCKED_CORRS:
				sendEpayFragmentRequest(TYPE_REQUEST_BLOCKED_CORRS);
				break;
			case NAV_HELP:
				sendEpayFragmentRequest(TYPE_REQUEST_HELP);
				break;
			case NAV_USER_CHANGE:
				_userChange();
				break;
			case NAV_CONTACT:
				sendEpayFragmentRequest(TYPE_REQUEST_CONTACT);
				break;
			case NAV_DEAUTHORIZE:
				_deauthorize();
				break;
			case NAV_UPDATE_PROFILE:
				sendEpayFragmentRequest(TYPE_REQUEST_UPDATE_PROFILE);
				break;
			case NAV_ONLINE_IDENT:
				sendEpayFragmentRequest(TYPE_REQUEST_ONLINE_IDENT);
				break;
		}

		//######################################
	}
}
