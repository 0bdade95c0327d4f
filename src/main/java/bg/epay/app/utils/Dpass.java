/*
 * Computes six-digit time-based codes from a Base32 secret in the TOTP style. Time is cut into
 * 30-unit steps, the step counter is signed with HMAC-SHA1 keyed by the decoded secret, and
 * _unpack truncates the hash to a number. getCode returns a Code with the digits and the start of
 * its step, or null if any step throws.
 */
package bg.epay.app.utils;

import bg.epay.app.utils.external.Base32;

import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class Dpass {
    public static final int TIME_INTERVAL         = 30;

    public static final String ALG_SHA1           = "HMACSHA1";
    public static final String KEY_RAW            = "RAW";

    private Dpass() {}

    public static Code getCode(String secret,long t,int factor) {
        // Shifts t by factor steps, then rounds down: t=100 and factor=0 give tick 3 and validAt
        // 90, while factor=1 gives (100+30)/30=4, the next step.
        long tick = (t + TIME_INTERVAL * factor) / TIME_INTERVAL;
        int  code = 0;

        try {
            byte[] tickBytes = new byte[8];
            EpayUtils.conv_long2bytes(tick, tickBytes, 0/*byteOffset*/);

            byte[] key         = Base32.decode(secret);
            SecretKey secretKey= new SecretKeySpec(key, KEY_RAW);
            Mac       mac      = Mac.getInstance(ALG_SHA1);

            mac.init(secretKey);
            byte[] hash        = mac.doFinal(tickBytes);

            code = _unpack(hash);
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS_SECURITY,"error getting dpass code - %s",e);
            return null;
        }

        // %06d zero-pads, so 4321 becomes "004321".
        String sCode = String.format(Locale.ENGLISH,"%06d",code);
        return new Code(sCode, tick * TIME_INTERVAL);
    }

    private static int _unpack(byte[] hash) {
        // The low 4 bits of the last byte pick an offset from 0 to 15, and a 20-byte SHA-1 hash
        // leaves room for the 4 bytes read. Masking the first of them with 0x7f keeps binary
        // non-negative, so the remainder lies in 0..999999.
        int offset      = hash[hash.length - 1] & 0xF;
        int binary      =
                ((hash[offset]     & 0x7f) << 24) |
                ((hash[offset + 1] & 0xff) << 16) |
                ((hash[offset + 2] & 0xff) << 8 ) |
                ((hash[offset + 3] & 0xff));

        return binary % 1000000;
    }

    public static final class Code {
        private String  mCode;
        private long    mValidAt;

        @Override public String toString() {
            return mCode;
        }

        private Code(String code,long validAt) {
            this.mCode  = code;
            this.mValidAt= validAt;
        }

        /**
         * For validAt 90 the window reported is 60 to 120, in the same unit as t.
         */
        public long getValidFrom() {
            return mValidAt - Dpass.TIME_INTERVAL;
        }

        public long getValidTo() {
            return mValidAt + Dpass.TIME_INTERVAL;
        }

        public long getValidAt() {
            return mValidAt;
        }
    }
}
