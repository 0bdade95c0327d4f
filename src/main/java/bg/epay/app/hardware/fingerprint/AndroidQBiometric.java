/*
 * Provides the same EpayFingerprint contract through the system BiometricPrompt dialog.
 * checkAvailable first requires bit 0 of the device flags, then the API level, the permission and
 * a BiometricManager, and maps canAuthenticate to a Status. initialize resets state and caches
 * that result in _initRes. startListening rechecks availability, builds a prompt with the app name
 * and a cancel button, and starts one session tied to _cancelSignal. Its callback and the cancel
 * button report to the Listener on the main executor. isListening and stopListening share that
 * signal, so any path that cancels it ends the session.
 */
package bg.epay.app.hardware.fingerprint;

import static bg.epay.app.utils.EpayLog.Head.SYS_SECURITY;

import android.Manifest;
import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.hardware.EpayFingerprint;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

@RequiresApi (api = Build.VERSION_CODES.Q)
public final class AndroidQBiometric extends EpayFingerprint {

	//**********************************************************************************************
	// members
	//**********************************************************************************************

	private BiometricManager _biometricManager;
	// Signal of the most recent session; null before the first startListening, and a canceled
	// signal means no session is active.
	private CancellationSignal _cancelSignal;
	// Null means never initialized or just reset, which getStatus reports as ECONFIG and
	// startListening answers with a full initialize.
	private Status _initRes;

	//**********************************************************************************************
	// interface implementation
	//**********************************************************************************************

	@NonNull
	@Override
	public String getName() {return "Android Biometric";}

	@NonNull
	@Override
	public Status getStatus(
	) {
		return (_initRes == null ? Status.ECONFIG : _initRes);
	}

	@Override
	public Status checkAvailable(
	) {
		Context context = getContext();
		// Checks return on the first failure, so their order decides which status is reported.
		if (context == null) {
			EpayLog.error(SYS_SECURITY, "biometric - error init software - no context!");
			return Status.ECONFIG;
		}
		//biometrics must be enabled in the device flags
		if ((EpayData.Device.FLAGS & 1) == 0) {
			// The flag is checked before the API level and the permission, so a cleared bit yields
			// DISABLED on any device.
			EpayLog.warning(SYS_SECURITY, "biometric - user disabled");
			return Status.DISABLED;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			EpayLog.error(SYS_SECURITY, "biometric - error init software - api version too low [%s]", Build.VERSION.SDK_INT);
			return Status.ECRYPTO;
		}
		if (!Common.validatePermissions(context, Manifest.permission.USE_BIOMETRIC)) {
			EpayLog.error(SYS_SECURITY, "biometric - error init software - no permissions");
			return Status.ESECURE;
		}
		// The manager is fetched only when none is cached; _reset clears it.
		if (_biometricManager == null && ((_biometricManager = context.getSystemService(BiometricManager.class)) == null)) {
			EpayLog.error(SYS_SECURITY, "biometric - error init software - no biometric manager");
			return Status.ECRYPTO;
		}
		// Any canAuthenticate code other than the three listed maps to ECONFIG without a log
		// entry.
		switch (_biometricManager.canAuthenticate()) {
			case BiometricManager.BIOMETRIC_SUCCESS:
				return Status.OK;
			case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
				EpayLog.error(SYS_SECURITY, "biometric - error init hardware - not detected");
				return Status.EHARDWARE;
			case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
				EpayLog.error(SYS_SECURITY, "biometric - error init software - no biometrics");
				return Status.ESECURE;
			default:
				return Status.ECONFIG;
		}
	}

	@NonNull
	@Override
	public Status initialize(
	) {
		// Resetting first cancels any running session and forces a fresh manager lookup.
		_reset();
		EpayLog.debug(SYS_SECURITY, "biometric - begin init");
		_initRes = checkAvailable();
		if (_initRes != Status.OK) {
			return _initRes;
		}
		//success
		EpayLog.debug(SYS_SECURITY, "biometric - init completed successfully");
		return (_initRes = Status.OK);
	}

	private void _reset(
	) {
		stopListening();
		_biometricManager = null;
		_initRes = null;
	}

	@Override
	public void startListening(
		@Nullable Cipher cipher, @NonNull final Listener listener
	) {
		// Only one session runs at a time; the interrupted session's callback finds its signal
		// canceled and stays silent.
		if (isListening()) {
			EpayLog.error(SYS_SECURITY, "biometric - already listening!");
			//interrupts current listening
			stopListening();
		}
		//check status
		if (_initRes == null) {
			// The first call runs the full initialize; later calls only rerun checkAvailable.
			_initRes = initialize();
		} else {
			_initRes = checkAvailable();
		}
		if (_initRes != Status.OK) {
			// On failure the listener still gets start, fail and finish synchronously, and no
			// prompt is shown.
			listener.onStart();
			listener.onFail(Result.FATAL, 0, null);
			listener.onFinish(Result.FATAL);
			return;
		}

		BiometricPrompt.CryptoObject crypto = null;
		if (cipher != null) {
			crypto = new BiometricPrompt.CryptoObject(cipher);
		}
		_cancelSignal = new CancellationSignal();
		BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback() {
			// Per-session copies, so a late event from an older prompt cannot affect a newer
			// session.
			private boolean isDone = false;
			private Listener resultListener = listener;
			private CancellationSignal signal = _cancelSignal;

			// Returns true when the event must be dropped, either because a result was already
			// delivered or because the signal was canceled elsewhere. Otherwise it marks the
			// session done and cancels the signal, so the first event ends the session.
			private boolean _doAndDone(
			) {
				EpayLog.debug(SYS_SECURITY, "biometric - auth finish - %s", this.signal);
				if (this.isDone) {
					EpayLog.warning(SYS_SECURITY, "biometric - auth finish - already done - skip");
					return true;
				}
				this.isDone = true;
				if (this.signal.isCanceled()) {
					EpayLog.warning(SYS_SECURITY, "biometric - auth finish - signal canceled - skip listener");
					return true;
				}
				this.signal.cancel();
				return false;
			}

			@Override
			public void onAuthenticationError(
				int errorCode, CharSequence errString
			) {
				if (_doAndDone()) {
					return;
				}
				EpayLog.error(SYS_SECURITY, "biometric - auth error [%s]", errorCode);
				this.resultListener.onFail(Result.ERROR, errorCode, errString);
				this.resultListener.onFinish(Result.ERROR);
			}

			@Override
			public void onAuthenticationHelp(
				int helpCode, CharSequence helpString
			) {
				// A help hint ends the session and is reported as WARNING.
				if (_doAndDone()) {
					return;
				}
				EpayLog.error(SYS_SECURITY, "biometric - auth warning [%s]", helpCode);
				this.resultListener.onFail(Result.WARNING, helpCode, helpString);
				this.resultListener.onFinish(Result.WARNING);
			}

			@Override
			public void onAuthenticationSucceeded(
				BiometricPrompt.AuthenticationResult result
			) {
				if (_doAndDone()) {
					return;
				}
				EpayLog.debug(SYS_SECURITY, "biometric - auth success");
				BiometricPrompt.CryptoObject obj = result.getCryptoObject();
				Cipher cipher = (obj == null ? null : obj.getCipher());
				this.resultListener.onSuccess(Result.SUCCESS, cipher);
				this.resultListener.onFinish(Result.SUCCESS);
			}

			@Override
			public void onAuthenticationFailed(
			) {
				// A biometric that was not recognized ends the session as FAIL with code 0.
				if (_doAndDone()) {
					return;
				}
				EpayLog.error(SYS_SECURITY, "biometric - auth fail");
				this.resultListener.onFail(Result.FAIL, 0, null);
				this.resultListener.onFinish(Result.FAIL);
			}
		};

		EpayLog.debug(SYS_SECURITY, "biometric - start listening");
		Context context = getContext();
		// checkAvailable has just confirmed that the context is not null; the main executor
		// delivers both the callbacks and the cancel-button action.
		Executor executor = context.getMainExecutor();
		//prepare biometric prompt
		BiometricPrompt.Builder builder = new BiometricPrompt.Builder(context);
		builder.setTitle(context.getString(R.string.app_name));
		builder.setConfirmationRequired(false);
		// No extra confirmation step and no device PIN fallback, so only the biometric can
		// complete the prompt.
		builder.setDeviceCredentialAllowed(false);
		// stopListening runs first so the signal is canceled; any error the prompt then raises for
		// that cancellation is dropped by _doAndDone, and the listener sees only this WARNING
		// pair.
		builder.setNegativeButton(context.getString(R.string.action_cancel_01), executor, (dialog, which) -> {
			stopListening();
			listener.onFail(Result.WARNING, 0, null);
			listener.onFinish(Result.WARNING);
		});
		BiometricPrompt prompt = builder.build();
		//show the prompt
		if (crypto == null) {
			// Without a cipher the overload that takes no CryptoObject is used, and onSuccess then
			// receives a null cipher.
			prompt.authenticate(_cancelSignal, executor, callback);
		} else {
			prompt.authenticate(crypto, _cancelSignal, executor, callback);
		}
		listener.onStart();
	}

	@Override
	public void stopListening(
	) {
		// Does nothing when no session exists or its signal is already canceled.
		if (!this.isListening()) {
			EpayLog.warning(SYS_SECURITY, "biometric - already stopped! - %s", _cancelSignal);
			return;
		}
		EpayLog.debug(SYS_SECURITY, "biometric - stop listening - %s", _cancelSignal);
		_cancelSignal.cancel();
	}

	@Override
	public boolean isListening(
	) {
		// True only from the creation of a session's signal until it is canceled.
		return ((_cancelSignal != null) && (!_cancelSignal.isCanceled()));
	}
}
