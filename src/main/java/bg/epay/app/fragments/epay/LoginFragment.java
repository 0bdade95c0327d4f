/*
 * The login screen shows QR scan and dpass actions, plus either a register or a login button
 * depending on whether any users are stored. Each tap is forwarded to the hosting activity as a
 * named request through sendEpayFragmentRequest. Results come back through onEpayActivityRequest:
 * a successful login dialog starts the user login task, and a scanned QR string is matched against
 * several formats. Matched payment codes, paylogin data or approver links are written to
 * EpayData.User.TEMP under a redirect key, and then the login dialog is requested. While login
 * runs, mIsLoading blocks input and visibility refreshes.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.data.epay.Paylogin;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class LoginFragment extends EpayFragment implements View.OnClickListener {

	/**
	 * Request types sent to the activity; TYPE_REQUEST_LOGIN is also matched again when the dialog
	 * result comes back in onEpayActivityRequest.
	 */
	public static final String
			TYPE_REQUEST_HOME = "loginFragment.requestNewTaskHome",
			TYPE_REQUEST_LOGIN = "loginFragment.requestLoginDialog",
			TYPE_REQUEST_REGISTER = "loginFragment.requestRegisterDialog",
			TYPE_REQUEST_DPASS = "loginFragment.requestDpassDialog",
			TYPE_REQUEST_LANG_CHANGE = "loginFragment.requestLangChangeDialog";

	/**
	 * Argument keys read once in onEpayResume; the argument bundle is cleared right after they are
	 * read.
	 */
	public static final String
			KEY_ARG_STRING_10DIGIT_CODE = "loginFragment.redirect.code10d",
			KEY_ARG_BOOL_SHOW_DIALOG = "loginFragment.showDialog";

	/**
	 * True from the start of the login task until its onFinish; while set, _onInput ignores every
	 * tap and _visibilityRefresh does nothing, so the loading overlay stays in front.
	 */
	private boolean mIsLoading;
	private View
			mLayoutTopActions,
			mLayoutBottomActions,
			mLayoutBottomActionsToken,
			mLayoutBottomActionsNoToken,
			mLayoutLoading;

	//  |****************************************************************************************  |
	//  |  Fragment basic state management - create and show                                        |
	//  |****************************************************************************************  |


	@Override
	public void onCreate (Bundle savedState) {
		super.onCreate(savedState);

		mIsLoading = false;
	}


	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
		View view = inflater.inflate(R.layout.fragment_login_screen, parent, false);

		// Every container starts invisible and only _visibilityRefresh reveals them, so a resume
		// that takes the redirect path leaves the screen empty behind the login dialog.
		mLayoutTopActions = view.findViewById(R.id.layout_login_top);
		mLayoutTopActions.setVisibility(View.INVISIBLE);
		mLayoutBottomActions = view.findViewById(R.id.layout_login_bottom);
		mLayoutBottomActions.setVisibility(View.INVISIBLE);
		mLayoutBottomActionsToken = mLayoutBottomActions.findViewById(R.id.layout_login_bottom_has_token);
		mLayoutBottomActionsToken.setVisibility(View.INVISIBLE);
		mLayoutBottomActionsNoToken = mLayoutBottomActions.findViewById(R.id.layout_login_bottom_no_token);
		mLayoutBottomActionsNoToken.setVisibility(View.INVISIBLE);
		mLayoutLoading = view.findViewById(R.id.layout_login_loading);
		mLayoutLoading.setVisibility(View.INVISIBLE);

		final TextView
			lblAppVersion = mLayoutBottomActions.findViewById(R.id.lbl_app_version),
			btnActionEnvChange = view.findViewById(R.id.btn_action_env_change),
			btnActionLangChange = mLayoutBottomActions.findViewById(R.id.btn_action_lang_change);

		btnActionLangChange.setOnClickListener(this);
		btnActionEnvChange.setOnClickListener(this);
		lblAppVersion.setText(getString(R.string.label_version, EpayData.Device.APP_VERSION));

		// DEBUG
		if (Constants.isDebug) {
			// The environment switch is shown only in debug builds and is labelled with the
			// current environment name; _envChangeDialog repeats the debug check.
			btnActionEnvChange.setVisibility(View.VISIBLE);
			btnActionEnvChange.setText(Constants.ENV.name());
		} else {
			btnActionEnvChange.setVisibility(View.GONE);
		}
		// !DEBUG

		return view;
	}


	@Override
	public void onEpayResume () {
		super.onEpayResume();

		boolean showDialog = false;
		final Bundle data = this.getArguments();

		if (data != null && !data.isEmpty()) {
			final String redirectCode10D = data.getString(KEY_ARG_STRING_10DIGIT_CODE);
			showDialog = data.getBoolean(KEY_ARG_BOOL_SHOW_DIALOG, false);
			// Clearing the arguments makes the redirect and the auto dialog one-shot, so a later
			// resume just refreshes the screen.
			data.clear();

			// With a redirect code, the method returns before _visibilityRefresh and ignores
			// showDialog; _onPrepareRedirect opens the login dialog itself.
			if (redirectCode10D != null) {
				_onPrepareRedirect("homeFragment.redirect.code10d", redirectCode10D);
				return;
			}
		}

		_visibilityRefresh();

		// Opens the login dialog as if the login button were tapped, so it is skipped while a
		// login is already loading.
		if (showDialog)
			_onInput(R.id.btn_action_login);
	}


	@Override
	public boolean onEpayActivityRequest (final Safe.Hash packet) {
		// The superclass gets the packet first; a true result means it was already consumed there.
		if (super.onEpayActivityRequest(packet))
			return true;

		final String requestType = packet.R("epayActivity.requestType", String.class);

		if (requestType == null)
			return false;

		// Only login and QR scan results are handled here; any other request type returns false.
		switch (requestType) {
			case TYPE_REQUEST_LOGIN:
				_onLoginResult(packet);
				return true;

			case "epayActivity.qrScan":
				_onQRScanResult(packet.R("epayActivity.requestData", String.class));
				return true;
		}

		return false;
	}


	/**
	 * The bottom layout is chosen by EpayData.App.USERS: null or empty shows register, anything
	 * else shows login, and only the visible button of that pair keeps this fragment as listener.
	 */
	private void _visibilityRefresh () {
		if (mIsLoading)
			return;

		final View
				btnActQRScan = mLayoutTopActions.findViewById(R.id.btn_action_qr_scan),
				btnActDpass = mLayoutTopActions.findViewById(R.id.btn_action_dpass),
				btnActRegister = mLayoutBottomActionsNoToken.findViewById(R.id.btn_action_register),
				btnActLogin = mLayoutBottomActionsToken.findViewById(R.id.btn_action_login);

		final boolean noUsers = EpayData.App.USERS == null || EpayData.App.USERS.isEmpty();

		mLayoutTopActions.setVisibility(View.VISIBLE);
		mLayoutBottomActions.setVisibility(View.VISIBLE);

		btnActQRScan.setOnClickListener(this);
		btnActDpass.setOnClickListener(this);

		if (noUsers) {
			mLayoutBottomActionsNoToken.setVisibility(View.VISIBLE);
			mLayoutBottomActionsToken.setVisibility(View.INVISIBLE);

			btnActRegister.setOnClickListener(this);
			btnActLogin.setOnClickListener(null);

		} else {
			mLayoutBottomActionsNoToken.setVisibility(View.INVISIBLE);
			mLayoutBottomActionsToken.setVisibility(View.VISIBLE);

			btnActRegister.setOnClickListener(null);
			btnActLogin.setOnClickListener(this);
		}
	}


	//  |****************************************************************************************  |
	//  |  Dialog result handlers                                                                   |
	//  |****************************************************************************************  |


	private void _onLoginResult (final Safe.Hash packet) {
		// A missing result defaults to RESULT_CANCELED, and only RESULT_OK leads to any action.
		final int result = packet.R("epayActivity.requestResult", Integer.class, Activity.RESULT_CANCELED);
		final String data = packet.R("epayActivity.requestData", String.class);

		switch (result) {
			case Activity.RESULT_OK:
				// RESULT_OK with null data means a plain login; the register action string
				// switches to registration; any other string shows a generic error.
				if (data != null) {
					switch (data) {
						case "epay.action.user.register":
							_onLoginDoRegister(); break;

						default:
							EpayFragments.showErrorDialog(getActivity(), R.string.error_generic_01);
					}
				} else {
					_onLoginDoLogin();
				}
				break;
		}
	}


	private void _onLoginDoRegister () {
		this.sendEpayFragmentRequest(TYPE_REQUEST_REGISTER);
	}


	/**
	 * Shows the loading overlay and sets mIsLoading before the task starts, so taps during the
	 * request are dropped by _onInput.
	 */
	private void _onLoginDoLogin () {
		EpayWidgets.animateVisibility(
				mLayoutLoading,
				View.VISIBLE,
				32, 300);

		mIsLoading = true;

		EpayData.User.login(this.getEpaySync(), new SimpleTask.Adapter() {
			@Override
			public void onSuccess (Object... o) {
				// A successful login asks the activity for a new home task.
				_onLoginDoRedirect();
			}

			@Override
			public void onFail (final Object... o) {
				runOnUiThread(new Runnable() {
					@Override
					public void run () {
						// The failure callback expects its first argument to be the Safe.Hash
						// describing the error response.
						final Safe.Hash errorHash = (Safe.Hash) o[0];
						EpayFragments.showComResponseErrorDialog(getActivity(), errorHash, null, false);
					}
				});
			}

			@Override
			public void onFinish (Object... o) {
				// The flag is cleared before the overlay fades out; the action layouts are not
				// refreshed again here.
				mIsLoading = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run () {
						EpayWidgets.animateVisibility(
								mLayoutLoading,
								View.INVISIBLE,
								32, 300);
					}
				});
			}
		});

	}


	private void _onLoginDoRedirect () {
		this.sendEpayFragmentRequest(TYPE_REQUEST_HOME);
	}


	/**
	 * Creates TEMP lazily, stores the value under the key, then requests the login dialog through
	 * _onInput; while loading, the value is still stored but no dialog opens.
	 */
	private void _onPrepareRedirect (final String key, final Object value) {
		if (EpayData.User.TEMP == null)
			EpayData.User.TEMP = new Safe.Hash();

		EpayData.User.TEMP.W(key, value);

		EpayLog.debug(EpayLog.Head.ACTION, "stored %s [%s] for after login", key, value);
		_onInput(R.id.btn_action_login);
	}


	//  |****************************************************************************************  |
	//  |  Action result handlers                                                                   |
	//  |****************************************************************************************  |


	private void _onQRScanResult (final String data) {
		if (data == null)
			return;

		final Uri dataUri = Uri.parse(data);
		String code;
		Paylogin plg;
		DpassData dd;

		// The first matching parser wins, in the order 10-digit code, pay5 reference, dpass
		// profile, paylogin, approver link, so a URI matching several formats takes the earliest
		// branch.
		if ((code = Code10D.extract10Digits(dataUri)) != null) {
			// The code is copied to a final local because the variable code is reassigned by later
			// branches and the anonymous adapter needs an effectively final value.
			final String code10D = code;
			EpayFragments.showQuestionDialog(getActivity(), getString(R.string.message_10d_payment_warn_01, code),
					new SimpleTask.Adapter() {
						@Override
						public void onSuccess (Object... o) {
							_onPrepareRedirect("homeFragment.redirect.code10d", code10D);
						}
					});

		} else if ((code = TermPay5.extractPay5Ref(dataUri)) != null) {
			final String finalCode = code;
			EpayFragments.showQuestionDialog(getActivity(), getString(R.string.message_pay5_payment_warn_01, code),
					new SimpleTask.Adapter() {
						@Override
						public void onSuccess (Object... o) {
							_onPrepareRedirect("homeFragment.redirect.termpay5", finalCode);
						}
					});

		}  else if ((dd = DpassData.parse(dataUri)) != null) {
			EpayFragments.showQuestionDialog(getActivity(), getString(R.string.message_dpass_profile_add_warn_01,
							dd.getName(), dd.getIssuer()),
					new SimpleTask.Adapter() {
						@Override
						public void onSuccess (Object... o) {
							// A false result from addDpass leads to the profile-exists error
							// instead of the success message.
							if (EpayData.App.addDpass(dd))
								EpayFragments.showSuccessDialog(getActivity(), R.string.message_dpass_profile_add_01);
							else
								EpayFragments.showErrorDialog(getActivity(), R.string.error_dpass_profile_exists_01);
						}
					});

		} else if ((plg = Paylogin.extractPaylogin(dataUri)) != null) {
			EpayFragments.showQuestionDialog(getActivity(), getString(R.string.message_paylogin_add_warn_01),
					new SimpleTask.Adapter() {
						@Override
						public void onSuccess (Object... o) {
							_onPrepareRedirect("homeFragment.redirect.paylogin", plg);
						}
					});

		} else if (ApproverFragment.matchUri(dataUri)) {
			// The userid query parameter selects a stored user only when it passes the KIN check;
			// the approver redirect is stored in either case.
			final String objectId = dataUri.getQueryParameter("userid");

			if (Common.Validation.isKIN(objectId))
				EpayData.App.setUserByKIN(objectId, false);

			_onPrepareRedirect("homeFragment.redirect.approver", true);

		} else {
			// Any string that no parser accepts is logged with its content and reported as invalid
			// data.
			EpayLog.error(EpayLog.Head.DEFAULT, "meaningless scanned string - %s", data);
			EpayFragments.showErrorDialog(getActivity(), R.string.error_common_invalid_data_01);
		}
	}


	//  |****************************************************************************************  |
	//  |  GUI Event handlers                                                                       |
	//  |****************************************************************************************  |


	private void _envChangeDialog () {
		// Repeats the debug check because this method is also reachable through _onInput with the
		// env button id.
		if (!Constants.isDebug)
			return;

		EpayLog.debug(EpayLog.Head.SYS, "environment change request - current is [%s]", Constants.ENV);
		EpayFragments.showSimpleChoiceDialog(getActivity(), Constants.Environment.values(), new SimpleTask.Chooser() {
			@Override
			public void onChoice (int opt) {
				// The chosen index is used to read Constants.Environment.values(), which is the
				// same array the choice dialog was given, so option n maps to the n-th
				// environment.
				Constants.ENV = Constants.Environment.values()[opt];
				// ORs bit 0x20 into the save flags, keeping any bits already set.
				EpayData.App.save |= 0x20;

				EpayLog.debug(EpayLog.Head.SYS, "environment set to [%s]", Constants.ENV);

				final View v = getView();

				// The choice may arrive after the fragment's view is gone, in which case only the
				// label update is skipped.
				if (v == null)
					return;

				final TextView btnEnvSwitch = v.findViewById(R.id.btn_action_env_change);
				btnEnvSwitch.setText(Constants.ENV.name());
			}
		});
	}


	//  |****************************************************************************************  |
	//  |  GUI Event handlers                                                                       |
	//  |****************************************************************************************  |


	@Override
	public void onClick (View v) {
		// Every click is routed through _onInput by view id, so the loading guard applies to all
		// buttons.
		_onInput(v.getId());
	}


	/**
	 * Maps view ids to requests; an id with no branch is ignored.
	 */
	private void _onInput (final int viewId) {
		if (mIsLoading)
			return;

		if (viewId == R.id.btn_action_login) {
			this.sendEpayFragmentRequest(TYPE_REQUEST_LOGIN);

		} else if (viewId == R.id.btn_action_register) {
			this.sendEpayFragmentRequest(TYPE_REQUEST_REGISTER);

		} else if (viewId == R.id.btn_action_dpass) {
			this.sendEpayFragmentRequest(TYPE_REQUEST_DPASS);

		} else if (viewId == R.id.btn_action_qr_scan) {
			this.sendEpayFragmentRequest("epayActivity.qrScan");

		} else if (viewId == R.id.btn_action_lang_change) {
			this.sendEpayFragmentRequest(TYPE_REQUEST_LANG_CHANGE);

		} else if (viewId == R.id.btn_action_env_change) {
			_envChangeDialog();
		}
	}


}
