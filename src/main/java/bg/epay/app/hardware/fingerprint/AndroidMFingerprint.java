/*
 * Wraps the API 23 FingerprintManager behind the EpayFingerprint contract. checkAvailable runs a
 * fixed chain of checks (context, API level, permission, manager, hardware, enrolment, secure lock
 * screen) and maps the first failure to a Status. initialize clears the cached managers and stores
 * that result in _initRes. startListening rechecks availability, then starts one authentication
 * session whose CancellationSignal is kept in _cancelSignal and whose callback reports to the
 * Listener. isListening and stopListening both act on that shared signal, so a session counts as
 * active only until its signal is canceled.
 */
package bg.epay.app.hardware.fingerprint;

import static bg.epay.app.utils.EpayLog.Head.SYS_SECURITY;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import bg.epay.app.hardware.EpayFingerprint;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;

import javax.crypto.Cipher;

@RequiresApi (api = Build.VERSION_CODES.M)
public final class AndroidMFingerprint extends EpayFingerprint {

	//**********************************************************************************************
	// members
	//**********************************************************************************************

	private FingerprintManager _fingerprintManager;
	// Fetched lazily by checkAvailable and then reused; _reset drops both managers so the next
	// check fetches them again.
	private KeyguardManager _keyguardManager;
	// Signal of the most recent session; null before the first startListening, and a canceled
	// signal means no session is active.
	private CancellationSignal _cancelSignal;
	// Last result of checkAvailable or initialize; null means never initialized or just reset,
	// which getStatus reports as ECONFIG and startListening treats as a cue to run the full
	// initialize.
	private Status _initRes;

	//**********************************************************************************************
	// interface implementation
	//**********************************************************************************************

	@NonNull
	@Override
	public String getName() {return "Android Fingerprint";}

	@NonNull
	@Override
	public Status getStatus(
	) {
		return (_initRes == null ? Status.ECONFIG : _initRes);
	}

	@Override
	public Status checkAvailable(
	) {
		// Checks return on the first failure, so their order decides the status: a device lacking
		// both the permission and the hardware reports ESECURE, not EHARDWARE.
		Context context = getContext();
		if (context == null) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - no context!");
			return Status.ECONFIG;
		}
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - api version too low [%s]", android.os.Build.VERSION.SDK_INT);
			return Status.ECRYPTO;
		}
		if (!Common.validatePermissions(context, Manifest.permission.USE_FINGERPRINT)) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - no permissions");
			return Status.ESECURE;
		}
		// The assignment inside the condition asks the system for the manager only when none is
		// cached.
		if (_fingerprintManager == null && ((_fingerprintManager = context.getSystemService(FingerprintManager.class)) == null)) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - no fingerprint manager");
			return Status.ECRYPTO;
		}
		if (!_fingerprintManager.isHardwareDetected()) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init hardware - not detected");
			return Status.EHARDWARE;
		}
		if (!_fingerprintManager.hasEnrolledFingerprints()) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - no fingerprints");
			return Status.ESECURE;
		}
		if (_keyguardManager == null && ((_keyguardManager = context.getSystemService(KeyguardManager.class)) == null)) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - no keyguard manager");
			return Status.ECRYPTO;
		}
		// A keyguard that is not secure has no PIN, pattern or password lock, and that also counts
		// as ESECURE.
		if (!_keyguardManager.isKeyguardSecure()) {
			EpayLog.error(SYS_SECURITY, "fingerprint - error init software - not secure");
			return Status.ESECURE;
		}
		return Status.OK;
	}

	@NonNull
	@Override
	public Status initialize(
	) {
		// Resetting first cancels any running session and forces the managers to be fetched again
		// from the current context.
		_reset();
		EpayLog.debug(SYS_SECURITY, "fingerprint - begin init");
		_initRes = checkAvailable();
		if (_initRes != Status.OK) {
			return _initRes;
		}
		//success
		EpayLog.debug(SYS_SECURITY, "fingerprint - init completed successfully");
		return (_initRes = Status.OK);
	}

	private void _reset(
	) {
		// Cancels any active session before the managers it was started with are dropped.
		stopListening();
		_fingerprintManager = null;
		_keyguardManager = null;
		_initRes = null;
	}

	@Override
	public void startListening(
		@Nullable Cipher cipher, @NonNull final Listener listener
	) {
		// Only one session runs at a time; a second call cancels the first, and the first callback
		// then sees its own signal canceled and never notifies its listener.
		if (isListening()) {
			EpayLog.error(SYS_SECURITY, "fingerprint - already listening!");
			//interrupts current listening
			stopListening();
		}
		//check status
		if (_initRes == null) {
			// The first call runs the full initialize; later calls only rerun checkAvailable and
			// keep the cached managers.
			_initRes = initialize();
		} else {
			_initRes = checkAvailable();
		}
		if (_initRes != Status.OK) {
			// On failure the listener still receives start, fail and finish in that order,
			// synchronously; no signal is created, so isListening stays false.
			listener.onStart();
			listener.onFail(Result.FATAL, 0, null);
			listener.onFinish(Result.FATAL);
			return;
		}

		FingerprintManager.CryptoObject crypto = null;
		if (cipher != null) {
			crypto = new FingerprintManager.CryptoObject(cipher);
		}
		_cancelSignal = new CancellationSignal();
		FingerprintManager.AuthenticationCallback callback = new FingerprintManager.AuthenticationCallback() {
			// Per-session copies of the listener and signal, so events from an older session never
			// touch a newer _cancelSignal.
			private boolean isDone = false;
			private Listener resultListener = listener;
			private CancellationSignal signal = _cancelSignal;

			// Returns true when the event must be ignored, either because a result was already
			// delivered or because the session was canceled from outside. Otherwise it marks the
			// session done and cancels its signal, so the first event always ends the session.
			private boolean _doAndDone(
			) {
				EpayLog.debug(SYS_SECURITY, "fingerprint - auth finish - %s", this.signal);
				if (this.isDone) {
					EpayLog.warning(SYS_SECURITY, "fingerprint - auth finish - already done - skip");
					return true;
				}
				this.isDone = true;
				if (this.signal.isCanceled()) {
					EpayLog.warning(SYS_SECURITY, "fingerprint - auth finish - signal canceled - skip listener");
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
				EpayLog.error(SYS_SECURITY, "fingerprint - auth error [%s]", errorCode);
				this.resultListener.onFail(Result.ERROR, errorCode, errString);
				this.resultListener.onFinish(Result.ERROR);
			}

			// A help hint is treated as final: it ends the session and is reported as WARNING with
			// the help code.
			@Override
			public void onAuthenticationHelp(
				int helpCode, CharSequence helpString
			) {
				if (_doAndDone()) {
					return;
				}
				EpayLog.error(SYS_SECURITY, "fingerprint - auth warning [%s]", helpCode);
				this.resultListener.onFail(Result.WARNING, helpCode, helpString);
				this.resultListener.onFinish(Result.WARNING);
			}

			@Override
			public void onAuthenticationSucceeded(
				FingerprintManager.AuthenticationResult result
			) {
				if (_doAndDone()) {
					return;
				}
				EpayLog.debug(SYS_SECURITY, "fingerprint - auth success");
				// The cipher unlocked by the authentication; null when the session was started
				// without one.
				FingerprintManager.CryptoObject obj = result.getCryptoObject();
				Cipher cipher = (obj == null ? null : obj.getCipher());
				this.resultListener.onSuccess(Result.SUCCESS, cipher);
				this.resultListener.onFinish(Result.SUCCESS);
			}

			// A finger that was not recognized also ends the session, reported as FAIL with code
			// 0.
			@Override
			public void onAuthenticationFailed(
			) {
				if (_doAndDone()) {
					return;
				}
				EpayLog.error(SYS_SECURITY, "fingerprint - auth fail");
				this.resultListener.onFail(Result.FAIL, 0, null);
				this.resultListener.onFinish(Result.FAIL);
			}
		};

		EpayLog.debug(SYS_SECURITY, "fingerprint - start listening");
		_fingerprintManager.authenticate(crypto, _cancelSignal, 0, callback, null);
		// onStart is called only after authenticate has begun the session.
		listener.onStart();
	}

	@Override
	public void stopListening(
	) {
		// Does nothing when no session was started or its signal is already canceled.
		if (!this.isListening()) {
			EpayLog.warning(SYS_SECURITY, "fingerprint - already stopped! - %s", _cancelSignal);
			return;
		}
		EpayLog.debug(SYS_SECURITY, "fingerprint - stop listening - %s", _cancelSignal);
		_cancelSignal.cancel();
	}

	@Override
	public boolean isListening(
	) {
		// True only between startListening creating a signal and that signal being canceled,
		// either by stopListening or by the session's first event.
		return ((_cancelSignal != null) && (!_cancelSignal.isCanceled()));
	}
}
