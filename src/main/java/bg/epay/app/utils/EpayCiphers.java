/*
 * Builds and runs AES ciphers from three key sources. getCipher_PIN pads a key from a PIN string
 * and takes its IV from the device ID. getCipher_Keystore uses a key held in the Android keystore.
 * getCipher_EPCard tiles a key from a BSSID string and takes a caller-given IV. Bytes cross the
 * API as Base64: URL-safe without wrapping for IVs and tokens, and default flags for the dpass
 * text. processDpass gets its PIN from device manufacturer and model through the nested
 * StringEncrypter, whose own deprecated methods run the same AES/CTR scheme through the "BC"
 * provider. The m methods wrap constructors of platform types such as
 * BiometricPrompt.CryptoObject.
 */
package bg.epay.app.utils;

import android.app.NotificationChannel;
import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import bg.epay.app.data.EpayData;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EpayCiphers {
    /**
     * Keystore type and provider name of the Android keystore.
     */
    private static final String KEY_STORE_TYPE           = "AndroidKeyStore";
    /**
     * Alias that getCipher_Keystore uses when it is given a null alias.
     */
    private static final String KEY_ALIAS_DEFAULT        = "epayKeyCheck";

    private EpayCiphers() {}

    /**
     * Returns len random bytes as Base64; generateIV(16) yields 24 characters, ending in two '='
     * because NO_PADDING is not set.
     */
    public static String generateIV(int len) {
        byte[] bytes = new byte[len];
        new SecureRandom().nextBytes(bytes);

        return encodeIV(bytes);
    }

    /**
     * Uses the same flags as decodeIV and processToken, so strings made here decode there
     * unchanged.
     */
    public static String encodeIV(byte[] iv) {
        return Base64.encodeToString(iv, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static byte[] decodeIV(String iv) {
        return Base64.decode(iv, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * The key is the PIN's bytes cut or zero-padded to 32 (AES-256), and the IV is the device ID's
     * bytes cut or zero-padded to 16. In CTR mode encryption and decryption apply the same
     * keystream XOR, so output length equals input length and data decrypts with the same PIN and
     * device ID. A null pin throws NullPointerException in _getBytes.
     */
    public static Cipher getCipher_PIN(int mode,String pin) throws NoSuchPaddingException,NoSuchAlgorithmException,NoSuchProviderException,InvalidAlgorithmParameterException,InvalidKeyException {
        SecretKeySpec    secretKey   = new SecretKeySpec(_getBytes(32/*bytes*/,pin,/*repeat*/false), "AES"/*alg*/);
        IvParameterSpec  iv          = new IvParameterSpec(_getBytes(16/*bytes*/,EpayData.Device.ID,/*repeat*/false));

        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, secretKey, iv);

        return cipher;
    }

    private static byte[] _getBytes(int len,String src,boolean repeat) {
        // getBytes uses the platform default charset, so a non-ASCII character can take several
        // bytes.
        byte[] bytes          = src.getBytes();
        byte[] result         = new byte[len];

        // Tiles src until len bytes are filled. For len 32 and a 10-byte src, copies land at
        // offsets 0, 10 and 20, then lastOffset 40 exceeds 32, so only the first 2 bytes go at
        // offset 30.
        if (repeat) {
            int    offset     = 0;
            int    lastOffset;

            do {
                lastOffset    = offset + bytes.length;
                if (lastOffset > len) {
                    System.arraycopy(bytes, 0, result, offset, len-offset);
                    break;
                }

                System.arraycopy(bytes, 0, result, offset, bytes.length);
                // The length check ends the loop when src is empty, since offset would otherwise
                // never grow.
                if (lastOffset == len || bytes.length == 0) {
                    break;
                }

                offset += bytes.length;
            } while (true);
        } else {
            // Without repeat, src is cut to len, or the rest of result stays zero.
            int    lastOffset = Math.min(len, bytes.length);
            System.arraycopy(bytes, 0, result, 0, lastOffset);
        }

        return result;
    }

    /**
     * Returns an AES/CBC/PKCS7 cipher whose key lives in the Android keystore, creating the key
     * when needed. A non-null keyAlias reuses its key unless forceNew is set, and an unrecoverable
     * key counts as missing. A null keyAlias forces encrypt mode and the default alias, and
     * because secretKey then stays null, a new key is generated there on every such call. Decrypt
     * mode needs an existing key, forceNew false and the Base64 IV kept from encryption; encrypt
     * mode ignores iv.
     */
    public static Cipher getCipher_Keystore(Integer mode,String keyAlias,String iv,boolean forceNew,boolean requireAuth,boolean invalidateOnFingerAdd) throws KeyStoreException,CertificateException,NoSuchAlgorithmException,IOException,NoSuchProviderException,InvalidAlgorithmParameterException,NoSuchPaddingException,InvalidKeyException {
        SecretKey       secretKey  = null;
        KeyStore        keyStore   = KeyStore.getInstance(KEY_STORE_TYPE/*type*/);
        keyStore.load(null/*param*/);

        if (keyAlias != null) {
            try {
                secretKey = (SecretKey)keyStore.getKey(keyAlias, null);
            } catch (UnrecoverableKeyException uke) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY,"cipher - secret key [%s] is unrecoverable (%s) - set null and continue",keyAlias,uke.getMessage());
                secretKey= null;
            }

            // A null mode defaults to encrypt only here; in the else branch any mode passed in is
            // overridden.
            if (mode == null) {
                mode  = Cipher.ENCRYPT_MODE;
            }
        } else {
            mode      = Cipher.ENCRYPT_MODE;
            keyAlias  = KEY_ALIAS_DEFAULT;
        }

        if (secretKey != null && !forceNew) {
            EpayLog.debug(EpayLog.Head.SYS_SECURITY,"cipher - secret key [%s] already exists - use it",keyAlias);
        } else {
            // A freshly generated key cannot decrypt earlier data, so decrypting without a stored
            // key, or with forceNew set, fails here with InvalidKeyException.
            if (mode == Cipher.DECRYPT_MODE) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY,"cipher - secret key [%s] is null and mode is decrypt - error",keyAlias);
                throw new InvalidKeyException("key missing or invalidated - decrypt not possible");
            }

            if (secretKey == null) {
                EpayLog.debug(EpayLog.Head.SYS_SECURITY,"cipher - secret key [%s] is null - create a new one",keyAlias);
            } else {
                EpayLog.debug(EpayLog.Head.SYS_SECURITY,"cipher - secret key [%s] not null, but a new one is requested",keyAlias);
            }

            // requireAuth makes the key usable only after the user authenticates. On API 24 and
            // up, invalidateOnFingerAdd decides whether enrolling new biometrics invalidates the
            // key.
            KeyGenParameterSpec.Builder specBuilder = new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT);
            specBuilder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            specBuilder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            specBuilder.setUserAuthenticationRequired(requireAuth);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                specBuilder.setInvalidatedByBiometricEnrollment(invalidateOnFingerAdd);
            }

            // The key is generated inside the keystore under keyAlias, so later calls with the
            // same alias find it through getKey.
            KeyGenerator    keyGen       = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE_TYPE);
            keyGen.init(specBuilder.build());

            secretKey = keyGen.generateKey();
        }

        Cipher           cipher     = Cipher.getInstance(String.format(Locale.ENGLISH,"%s/%s/%s", KeyProperties.KEY_ALGORITHM_AES, KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7));
        AlgorithmParameterSpec spec      = null;

        // mode is unboxed here. In encrypt mode spec stays null, so the keystore picks a random IV
        // that the caller must read from cipher.getIV() and keep for decryption. Any mode other
        // than encrypt or decrypt throws.
        switch (mode) {
            case Cipher.ENCRYPT_MODE :
                break;

            case Cipher.DECRYPT_MODE :
                spec = new IvParameterSpec(decodeIV(iv));
                break;

            default:
                EpayLog.error(EpayLog.Head.SYS_SECURITY,"cipher - cipher mode missing - error");
                throw new InvalidAlgorithmParameterException("cipher mode not specified");
        }

        cipher.init(mode, secretKey, spec);
        return cipher;
    }

    /**
     * The key is the BSSID string's bytes repeated to 32: a 17-byte BSSID fills 17 bytes, then its
     * first 15 again. The IV is decoded from iv. GCM checks an authentication tag on decryption,
     * so a wrong BSSID or IV makes doFinal throw instead of returning wrong bytes.
     */
    public static Cipher getCipher_EPCard(int mode,String bssid,String iv) throws NoSuchPaddingException,NoSuchAlgorithmException,NoSuchProviderException,InvalidAlgorithmParameterException,InvalidKeyException {
        SecretKeySpec    secretKey   = new SecretKeySpec(_getBytes(32/*bytes*/,bssid,/*repeat*/true), "AES"/*alg*/);
        IvParameterSpec  vector      = new IvParameterSpec(decodeIV(iv));

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, secretKey, vector);

        return cipher;
    }

    /**
     * Decodes token from URL-safe Base64, runs doFinal in whatever mode the cipher was initialized
     * with, and re-encodes the result the same way; the caller's init decides whether this
     * encrypts or decrypts.
     */
    public static String processToken(Cipher cipher,String token) throws BadPaddingException,IllegalBlockSizeException {
        byte[] tokenBytes = Base64.decode(token, Base64.URL_SAFE | Base64.NO_WRAP);
        byte[] encrypted  = cipher.doFinal(tokenBytes);

        return Base64.encodeToString(encrypted, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * With decode true, reads Base64 and returns the decrypted text; with false, encrypts and
     * returns Base64, both with default flags unlike processToken. The PIN is the device string
     * from _getSecretKey, so the result depends only on device manufacturer, model and ID. Any
     * failure, including a null toProcess, is logged and gives null.
     */
    public static String processDpass(boolean decode,String toProcess) {
        String key;

        try {
            key  = StringEncrypter._getSecretKey();
            if (decode) {
                byte[] processed = Base64.decode(toProcess, Base64.DEFAULT);
                byte[] result    = getCipher_PIN(Cipher.DECRYPT_MODE/*mode*/,key/*pin*/).doFinal(processed);

                return new String(result);
            } else {
                byte[] processed = toProcess.getBytes();
                byte[] result    = getCipher_PIN(Cipher.ENCRYPT_MODE/*mode*/,key/*pin*/).doFinal(processed);

                return Base64.encodeToString(result, Base64.DEFAULT);
            }
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY,"cipher - error process dpass cipher - %s",e);
            return null;
        }
    }

    /**
     * AES/CTR with the key from _generateKey and the IV from _generateIv. As CTR XORs a keystream,
     * _encrypt and _decrypt produce the same bytes for the same key, IV and input.
     */
    @Deprecated
    private static final class StringEncrypter {
        @Deprecated
        public static String encryptToken(String toEncrypt,String key) {
            byte[] encrypted = _encrypt(Base64.decode(toEncrypt, Base64.URL_SAFE | Base64.NO_WRAP)/*text*/,_generateKey(key)/*key*/);
            return Base64.encodeToString(encrypted,Base64.URL_SAFE | Base64.NO_WRAP);
        }

        @Deprecated
        public static String decryptToken(String toDecrypt,String key) {
            // The result is re-encoded as URL-safe Base64, not turned into a String, so the caller
            // gets encoded bytes back.
            byte[] encrypted = _decrypt(Base64.decode(toDecrypt, Base64.URL_SAFE | Base64.NO_WRAP)/*text*/,_generateKey(key)/*key*/);
            return Base64.encodeToString(encrypted,Base64.URL_SAFE | Base64.NO_WRAP);
        }

        @Deprecated
        public static String encryptProfiles(String toEncrypt) {
            // Uses the same device key as processDpass, and _generateKey and _generateIv match
            // getCipher_PIN's padding, so encryptProfiles and processDpass(false, ...) derive the
            // same key and IV.
            String key    = _getSecretKey();
            byte[] encrypted = _encrypt(toEncrypt.getBytes(),_generateKey(key));
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        }

        @Deprecated
        public static String decryptProfiles(String toDecrypt) {
            String key    = _getSecretKey();
            byte[] decrypt= _decrypt(Base64.decode(toDecrypt, Base64.DEFAULT), _generateKey(key));

            return new String(decrypt);
        }

        private static String _getSecretKey() {
            // Manufacturer appears twice, so manufacturer "A" and model "B" give "ABA" before
            // encoding. DEFAULT flags end the Base64 text with a newline, and only the first 32
            // bytes of that text become the AES key.
            String keyStr     = String.format("%s%s%s",EpayData.Device.MANUFACTURER,EpayData.Device.MODEL,EpayData.Device.MANUFACTURER);
            return Base64.encodeToString(keyStr.getBytes(), Base64.DEFAULT);
        }

        private static byte[] _generateKey(String originalKey) {
            // Same result as _getBytes(32, originalKey, false): cut to 32 bytes or zero-padded.
            byte[] key    = originalKey.getBytes();
            byte[] key2   = new byte[32];

            if (key.length > key2.length) {
                System.arraycopy(key, 0, key2, 0, key2.length);
            } else {
                System.arraycopy(key, 0, key2, 0, key.length);
            }

            return key2;
        }

        private static IvParameterSpec _generateIv() {
            // Same result as _getBytes(16, EpayData.Device.ID, false).
            byte[] iv     = EpayData.Device.ID.getBytes();
            byte[] iv2    = new byte[16];

            if (iv.length > iv2.length) {
                System.arraycopy(iv, 0, iv2, 0, iv2.length);
            } else {
                System.arraycopy(iv, 0, iv2, 0, iv.length);
            }

            return new IvParameterSpec(iv2);
        }

        /**
         * Returns null instead of throwing on any failure, such as the "BC" provider being
         * unavailable.
         */
        private static byte[] _encrypt(byte[] text,byte[] key) {
            try {
                IvParameterSpec   iv        = _generateIv();
                SecretKeySpec     secretKey = new SecretKeySpec(key, "AES");

                Cipher            cipher    = Cipher.getInstance("AES/CTR/NoPadding", "BC");
                cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);

                return cipher.doFinal(text);
            } catch (Exception e) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY,"could not encrypt string - %s",e);
                return null;
            }
        }

        /**
         * Mirrors _encrypt in DECRYPT_MODE with the same key and IV derivation.
         */
        private static byte[] _decrypt(byte[] text,byte[] key) {
            try {
                IvParameterSpec   iv        = _generateIv();
                SecretKeySpec     secretKey = new SecretKeySpec(key, "AES");

                Cipher            cipher    = Cipher.getInstance("AES/CTR/NoPadding", "BC");
                cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

                return cipher.doFinal(text);
            } catch (Exception e) {
                EpayLog.error(EpayLog.Head.SYS_SECURITY,"could not decrypt string - %s",e);
                return null;
            }
        }
    }

    /**
     * Each m overload returns a new instance of one platform type built from its arguments:
     * NotificationChannel, BiometricPrompt.Builder, the two CryptoObject kinds and
     * KeyGenParameterSpec.Builder.
     */
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ BiometricPrompt.Builder m(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    /**
     * Wraps a cipher so it can be handed to BiometricPrompt authentication.
     */
    public static /* synthetic */ BiometricPrompt.CryptoObject m(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    /**
     * The name m$1 keeps this method apart from m(Cipher), which takes the same parameter type and
     * so cannot be overloaded by it.
     */
    public static /* synthetic */ FingerprintManager.CryptoObject m$1(Cipher cipher) {
        return new FingerprintManager.CryptoObject(cipher);
    }

    public static /* synthetic */ KeyGenParameterSpec.Builder m(String str, int i) {
        return new KeyGenParameterSpec.Builder(str, i);
    }

    /**
     * Takes nothing and does nothing.
     */
    public static /* synthetic */ void m() {
    }
}
