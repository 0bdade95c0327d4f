package bg.epay.app.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.security.keystore.KeyGenParameterSpec;

import javax.crypto.Cipher;

public final /* synthetic */ class EpayCiphers$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ BiometricPrompt.Builder m(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static /* synthetic */ BiometricPrompt.CryptoObject m(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static /* synthetic */ FingerprintManager.CryptoObject m$1(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    public static /* synthetic */ void m() {
    }
}
