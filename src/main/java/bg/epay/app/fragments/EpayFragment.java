/*
 * Base class for fragments hosted by the app's activity. It keeps the host only while it is an
 * EpayActivity, and it forwards verification, delayed UI work, the sync object, permission checks
 * and fragment requests to that host. While detached, each helper does nothing or returns a
 * fallback. The onEpay hooks are empty defaults for subclasses to override. Arguments that a
 * subclass returns from keepArguments are written to the saved state and merged back into the
 * restored arguments in onCreate, so a subclass that overrides onCreate must call super before it
 * reads its arguments.
 */
package bg.epay.app.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import bg.epay.app.activities.EpayActivity;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpaySync;
import bg.epay.app.utils.Safe;

public abstract class EpayFragment extends Fragment {

	/** Saved state key of the arguments that a recreated fragment gets back. */
	private static final String KEY_KEPT_ARGUMENTS = "epayFragment.keptArguments";

	/**
	 * Set in onAttach only when the host is an EpayActivity and cleared in onDetach, so every
	 * helper below checks it for null.
	 */
	private EpayActivity mActivity;

	//===================================================================================//

	public boolean onEpayBackPressed() {
		return false;
	}

	public void onEpayResume() {
	}

	public void onEpayPause() {
	}

	public void onEpayNewIntent(Intent intent) {
	}

	public boolean onEpayActivityRequest(Safe.Hash data) {
		EpayLog.debug(EpayLog.Head.SYS_FRAGMENT, "activityRequest: %s - %s", this.getClass(), data);
		return false;
	}

	/**
	 * For a fragment that clears its arguments once read: the arguments that open what it shows
	 * now. A recreated fragment is restored with its emptied arguments and gets these put back.
	 * Null keeps none.
	 */
	protected Bundle keepArguments() {
		return null;
	}

	//===================================================================================//

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof EpayActivity) {
			mActivity = (EpayActivity) activity;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The merge needs both a saved bundle and existing arguments, so a fragment created
		// without arguments gets nothing back.
		final Bundle kept = savedInstanceState == null ? null : savedInstanceState.getBundle(KEY_KEPT_ARGUMENTS);
		if (kept != null && getArguments() != null) getArguments().putAll(kept);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		final Bundle kept = keepArguments();
		if (kept != null) outState.putBundle(KEY_KEPT_ARGUMENTS, kept);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mActivity = null;
	}

	@Deprecated
	@Override
	public void onResume() {
		super.onResume();
	}

	@Deprecated
	@Override
	public void onPause() {
		super.onPause();
	}

	//===================================================================================//

	protected final void runAfterEpayVerify(Runnable task) {
		if (task != null && mActivity != null) {
			mActivity.runAfterEpayVerify(task);
		}
	}

	protected final void runOnUiThread(Runnable task) {
		this.runOnUiThread(task, 0);
	}

	/**
	 * A delay of zero or less goes through Activity.runOnUiThread. A positive delay uses the
	 * EpayActivity's own delayed runner when there is one, and otherwise a Handler on the main
	 * looper.
	 */
	protected final void runOnUiThread(Runnable task, int delay) {
		Activity activity = getActivity();
		if (activity == null) {
			EpayLog.error(EpayLog.Head.SYS_FRAGMENT, "activity is null in fragment! [%s]", this);
			return;
		}
		if (delay <= 0) {
			activity.runOnUiThread(task);
		} else {
			if (mActivity != null) { // if attached to an EpayActivity - use its own implementation
				mActivity.runOnUiThread(task, delay);
			} else {
				Handler handler = new Handler(activity.getMainLooper());
				handler.postDelayed(task, delay);
			}
		}
	}

	protected final EpaySync getEpaySync() {
		return mActivity != null ? mActivity.getEpaySync() : null;
	}

	@Deprecated
	protected final boolean isEpayVerified() {
		// Reports false while detached.
		return mActivity != null ? mActivity.isEpayVerified() : false;
	}

	protected final EpayActivity getEpayActivity() {
		return mActivity;
	}

	protected final void sendEpayFragmentRequest(String request) {
		if (mActivity != null) {
			mActivity.onEpayFragmentRequest(request);
		}
	}

	protected final void sendEpayFragmentRequest(Safe.Hash data) {
		if (mActivity != null) {
			mActivity.onEpayFragmentRequest(data);
		}
	}

	protected final boolean isEpayMissingPermissions(String... permissions) {
		// A detached fragment reports every requested permission as missing.
		return mActivity != null ? mActivity.isEpayMissingPermissions(null, false, permissions) : true;
	}

}
