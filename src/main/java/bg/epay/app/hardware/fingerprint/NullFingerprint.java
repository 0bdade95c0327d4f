/*
 * Reports fingerprint authentication as permanently unavailable: every status query returns
 * EHARDWARE, canAuthKeys is false, and startListening fails the listener at once.
 */
package bg.epay.app.hardware.fingerprint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.epay.app.hardware.EpayFingerprint;

import javax.crypto.Cipher;

public final class NullFingerprint extends EpayFingerprint {

	//**********************************************************************************************
	// interface implementation
	//**********************************************************************************************

	@NonNull
	@Override
	public String getName() {return "Not available";}

	@NonNull
	@Override
	public Status getStatus(
	) {
		return Status.EHARDWARE;
	}

	@Override
	public Status checkAvailable(
	) {
		return Status.EHARDWARE;
	}

	@NonNull
	@Override
	public Status initialize(
	) {
		return Status.EHARDWARE;
	}

	@Override
	public boolean canAuthKeys() {
		return false;
	}

	@Override
	public void startListening(
		@Nullable Cipher cipher, @NonNull Listener listener
	) {
		// Unlike the other backends, no onStart precedes the FATAL fail and finish, and no session
		// or signal is created, so stopListening has nothing to cancel.
		listener.onFail(Result.FATAL, 0, null);
		listener.onFinish(Result.FATAL);
	}

	@Override
	public void stopListening(
	) {
	}

	@Override
	public boolean isListening(
	) {
		return false;
	}
}
