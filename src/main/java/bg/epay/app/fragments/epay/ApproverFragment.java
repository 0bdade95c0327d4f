/*
 * Walks the user through pending approver confirmations one at a time, taken from a shared cache
 * list. Each resume shows the confirmation held in mCurrent again, or removes the next one from
 * the head of EpayData.User.CACHE.APPROVER_CONFIRMS, or asks the host to go home when the list is
 * empty. The user approves, optionally by tapping a challenge string, or denies. Either choice
 * sends the confirmation id to the URL of the matching user permission. Every outcome ends in
 * _redirectCycleListener, directly or through a dialog, which moves on to the next confirmation.
 * mIsLoading blocks further clicks while a request is in flight.
 */
package bg.epay.app.fragments.epay;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.ApproverConfirm;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class ApproverFragment extends EpayFragment
		implements View.OnClickListener {

	//===================================================================================//

	public static final String TYPE_REQUEST_HOME = "approverFragment.requestNewTaskHome";

	//===================================================================================//

	public boolean init_isDialog;

	//===================================================================================//

	public static boolean matchUri(Uri uri) {
		// A match needs the https scheme, a host containing the portal name, and a path that
		// passes Common.asBool and contains "confirmation"; a missing scheme or host fails before
		// the path is read.
		String scheme, host, path;
		if ((scheme = uri.getScheme()) == null || (host = uri.getHost()) == null) {
			return false;
		}
		path = uri.getPath();
		return scheme.contentEquals("https")
				&& host.contains("pay-portal.example")
				&& Common.asBool(path)
				&& path.contains("confirmation");
	}

	//===================================================================================//

	private boolean mIsLoading;

	/**
	 * The confirmation on screen, already removed from the cache list. It is set to null after a
	 * successful answer so that the next cycle takes a new one.
	 */
	private ApproverConfirm mCurrent;

	//-----------------------------------------------------------------------------------//

	private View mLayoutForm;
	private View mLayoutActions;
	private View mLayoutLoading;

	//===================================================================================//

	public ApproverFragment() {
		super();
		// Read by onCreateView to choose the dialog layout over the fragment layout, so it must be
		// set before the view is created.
		init_isDialog = false;
	}

	//===================================================================================//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mIsLoading = false;
		mCurrent = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(
				init_isDialog ? R.layout.dialog_approver_confirm : R.layout.fragment_approver_confirm,
				container, false);

		// All three panels start invisible. _visibilityRefresh fades the form and the actions in,
		// and the loading panel shows only while a request runs.
		mLayoutForm = view.findViewById(R.id.layout_approver_confirm_form);
		mLayoutForm.setVisibility(View.INVISIBLE);

		mLayoutActions = view.findViewById(R.id.layout_approver_confirm_actions);
		mLayoutActions.setVisibility(View.INVISIBLE);

		mLayoutLoading = view.findViewById(R.id.layout_approver_confirm_loading);
		mLayoutLoading.setVisibility(View.INVISIBLE);

		return view;
	}

	//===================================================================================//

	private void _cyclePending() {
		if (EpayData.User.CACHE.APPROVER_CONFIRMS.isEmpty()) {
			_continueToApp();
		} else {
			// remove(0) takes from the head, so confirmations appear in list order and a taken one
			// leaves the shared list.
			mCurrent = EpayData.User.CACHE.APPROVER_CONFIRMS.remove(0);
			_visibilityRefresh();
		}
	}

	private void _visibilityRefresh() {
		if (mCurrent == null) {
			mLayoutForm.setVisibility(View.GONE);
			mLayoutActions.setVisibility(View.GONE);
			return;
		}

		String         message    = mCurrent.getMessage();
		String[]       challenges = mCurrent.getChallenges();
		TextView       lblMessage = (TextView) mLayoutForm.findViewById(R.id.lbl_approver_confirm_message);
		LinearLayout   layoutChal = (LinearLayout) mLayoutForm.findViewById(R.id.layout_approver_confirm_challenge);
		View           btnDeny    = mLayoutActions.findViewById(R.id.btn_approver_confirm_deny);
		View           btnApprove = mLayoutActions.findViewById(R.id.btn_approver_confirm_approve);

		lblMessage.setText(message);
		btnDeny.setOnClickListener(this);
		// Cleared first so that a refresh does not stack challenge buttons from the previous
		// confirmation.
		layoutChal.removeAllViews();

		// Without challenges a plain approve button is shown. With them, the approve button is
		// hidden and each challenge string becomes its own button whose tag holds that string,
		// which onClick sends as the chosen challenge.
		if (challenges == null) {
			btnApprove.setVisibility(View.VISIBLE);
			btnApprove.setOnClickListener(this);
			layoutChal.setVisibility(View.GONE);
		} else {
			btnApprove.setVisibility(View.GONE);
			btnApprove.setOnClickListener(null);
			layoutChal.setVisibility(View.VISIBLE);
			for (String ch : challenges) {
				TextView btnChallenge = (TextView) View.inflate(getActivity(), R.layout.item_button_list_02, null);
				btnChallenge.setText(ch);
				btnChallenge.setTag(ch);
				btnChallenge.setOnClickListener(this);
				layoutChal.addView(btnChallenge);
				// -1 and -2 are MATCH_PARENT and WRAP_CONTENT: each button takes the full width
				// and its own height, with a 3 pixel gap below.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
				params.bottomMargin = 3;
				btnChallenge.setLayoutParams(params);
			}
		}

		EpayWidgets.animateVisibility(mLayoutForm, View.VISIBLE, 72, 300);
		EpayWidgets.animateVisibility(mLayoutActions, View.VISIBLE, 66, 300);
	}

	private void _currentConfirm_Approve(String challenge) {
		if (mIsLoading) {
			return;
		}

		EpayFragments.dismissMainDialog(getActivity());

		UserInfo.Permission perm;
		Safe.Hash data;

		// The endpoint URL comes from the user's confirmation_approve permission.
		perm = EpayData.User.INFO.getPermission("confirmation_approve");
		data = new Safe.Hash();
		data.W("id", mCurrent.getId());
		if (challenge != null) {
			data.W("challenge", challenge);
		}

		// Set before sending so that clicks return early until onFinish clears it on the UI
		// thread.
		mIsLoading = true;
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

		EpayCom.send(perm.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> f) {
				ApproverFragment.this.runOnUiThread(() -> {
					mCurrent = null;
					// A false return means no dialog took the listener, so the next confirmation
					// is loaded at once; otherwise the dialog passes control to the listener.
					if (!EpayFragments.showComResponseErrorDialog(ApproverFragment.this.getActivity(),
							f.getResponse(), null, false, _redirectCycleListener)) {
						_redirectCycleListener.onFinish();
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> f) {
				// A failed send shows an error dialog with code 01 and continues through the same
				// listener, with mCurrent left unchanged.
				ApproverFragment.this.runOnUiThread(() -> EpayFragments.showErrorDialog(ApproverFragment.this.getActivity(),
						ApproverFragment.this.getString(R.string.error_comm_02, "01"), _redirectCycleListener));
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> f) {
				ApproverFragment.this.runOnUiThread(() -> {
					// Runs through runOnUiThread like the other callbacks, so the loading panel
					// and mIsLoading are changed on the UI thread.
					EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
					mIsLoading = false;
				});
			}
		}, getEpaySync());
	}

	/**
	 * Follows the same flow as approval, using the confirmation_deny permission, no challenge and
	 * error code 02.
	 */
	private void _currentConfirm_Deny() {
		if (mIsLoading) {
			return;
		}

		EpayFragments.dismissMainDialog(getActivity());

		UserInfo.Permission perm;
		Safe.Hash data;

		perm = EpayData.User.INFO.getPermission("confirmation_deny");
		data = new Safe.Hash();
		data.W("id", mCurrent.getId());

		mIsLoading = true;
		EpayWidgets.animateVisibility(mLayoutLoading, View.VISIBLE, 32, 300);

		EpayCom.send(perm.getUrl(), data, new EpayCom.Listener<Safe.Hash>() {
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> f) {
				ApproverFragment.this.runOnUiThread(() -> {
					mCurrent = null;
					if (!EpayFragments.showComResponseErrorDialog(ApproverFragment.this.getActivity(),
							f.getResponse(), null, false, _redirectCycleListener)) {
						_redirectCycleListener.onFinish();
					}
				});
			}

			@Override
			public void onError(EpayCom.Request<Safe.Hash> f) {
				ApproverFragment.this.runOnUiThread(() -> EpayFragments.showErrorDialog(ApproverFragment.this.getActivity(),
						ApproverFragment.this.getString(R.string.error_comm_02, "02"), _redirectCycleListener));
			}

			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> f) {
				ApproverFragment.this.runOnUiThread(() -> {
					EpayWidgets.animateVisibility(mLayoutLoading, View.INVISIBLE, 32, 300);
					mIsLoading = false;
				});
			}
		}, getEpaySync());
	}

	private void _continueToApp() {
		// Hands control to the host activity with the home request type; the fragment itself does
		// not navigate.
		sendEpayFragmentRequest(TYPE_REQUEST_HOME);
	}

	//===================================================================================//

	private final SimpleTask.Listener _redirectCycleListener = new SimpleTask.Adapter() {
		@Override
		public void onFinish(Object... data) {
			// The shared end point of every answer path and dialog: it shows the next pending
			// confirmation or leaves for home.
			_cyclePending();
		}
	};

	//===================================================================================//

	@Override
	public void onEpayResume() {
		super.onEpayResume();
		// A confirmation still on screen is shown again. Otherwise the next pending one is taken,
		// or the app leaves for home if none remain.
		if (mCurrent == null) {
			_cyclePending();
		} else {
			_visibilityRefresh();
		}
		EpayNotifications.cancel(getActivity(), 701);
	}

	@Override
	public void onClick(View v) {
		// Ignores every tap, including challenge buttons, while a request is in flight.
		if (mIsLoading) {
			return;
		}
		String challenge;
		// Only challenge buttons carry a String tag. Fixed buttons fall through to the id checks.
		challenge = Safe.cast(v.getTag(), String.class);
		if (challenge != null) {
			_currentConfirm_Approve(challenge);
		} else {
			if (v.getId() == R.id.btn_approver_confirm_approve) {
				_currentConfirm_Approve(null);
			} else if (v.getId() == R.id.btn_approver_confirm_deny) {
				_currentConfirm_Deny();
			}
		}
	}

}
