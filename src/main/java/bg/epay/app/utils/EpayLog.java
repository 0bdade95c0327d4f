/*
 * Writes messages to the Android log under a tag chosen by the Head enum, and writes nothing at
 * all unless Constants.isDebug is true. Each public method formats its arguments printf-style with
 * an English locale, then splits the text into chunks of at most 1000 characters and prints each
 * chunk as its own log line. suppressed() adds a per-key limit of one message per second, and
 * ASSERT() logs a full stack trace without throwing.
 */
package bg.epay.app.utils;

import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Locale;
import java.util.Map;

public final class EpayLog {
    /**
     * Example: a 2500-character message is printed as three lines of 1000, 1000 and 500
     * characters.
     */
    private static final int SIZE_PER_CHUNK = 1000;

    /**
     * Each constant carries the tag string that is passed to Log.println for its messages.
     */
    public enum Head {
        @Deprecated DEFAULT("EPAY/default"),
        ACTION("EPAY/action"),
        SERVICE("EPAY/service"),
        TEST("EPAY/test"),
        @Deprecated SYS("EPAY/system"),
        SYS_CONFIG("EPAY/system/config"),
        SYS_COMM("EPAY/system/comm"),
        SYS_IMGS("EPAY/system/images"),
        SYS_ANIM("EPAY/system/animations"),
        SYS_SERVICE("EPAY/system/service"),
        SYS_ACTIVITY("EPAY/system/activity"),
        SYS_FRAGMENT("EPAY/system/fragment"),
        SYS_SECURITY("EPAY/system/security");

        private String tag;
        Head(String s) { tag = s; }
    }

    private EpayLog() {}

    // Last log time per key, used to throttle suppressed() to one message per second
    private static final Map<Integer, Long> _SUPTS = new ConcurrentHashMap<>();
    /**
     * Example: if key 7 last logged at uptime 5000 ms, a call at 5600 ms is dropped and a call at
     * 6000 ms logs, because 1000 is not less than 1000. The timestamp is stored before the debug
     * check in _msg, so throttling state updates even when nothing is printed.
     */
    public static void suppressed(Head h, int key, String s, Object... o) {
        long uptimeMillis = SystemClock.uptimeMillis();
        Long m = _SUPTS.get(key);
        if (m != null && uptimeMillis - m < 1000L) return;
        _SUPTS.put(key, uptimeMillis);
        _msg(Log.WARN, h, s, o);
    }
    public static void debug(Head h, String s, Object... o) {
        _msg(Log.DEBUG, h, s, o);
    }
    public static void error(Head h, String s, Object... o) {
        _msg(Log.ERROR, h, s, o);
    }
    public static void warning(Head h, String s, Object... o) {
        _msg(Log.WARN, h, s, o);
    }
    /**
     * Builds an AssertionError only to capture the current stack trace with the message attached,
     * logs it at ASSERT priority, and never throws it.
     */
    public static void ASSERT(Head h, String s, Object... o) {
        if (!Constants.isDebug) return;
        s = _formatArgs(s, o);
        _logChunks(Log.ASSERT, h, _formatChunks(Log.getStackTraceString(new AssertionError(s))));
    }

    // debug:
    private static void _msg(int msgType, Head h, String s, Object... o) {
        if (!Constants.isDebug) return;
        _logChunks(msgType, h, _formatChunks(_formatArgs(s, o)));
    }
    private static String _formatArgs(String s, Object... o) {
        // With no arguments the string is returned unformatted, so a literal '%' in it is safe.
        // With arguments, Locale.ENGLISH keeps number formatting the same on every device locale.
        if (o == null || o.length == 0) return s;
        return String.format(Locale.ENGLISH, s, o);
    }
    private static String[] _formatChunks(final String s) {
        String[] res;
        final int length = s.length();
        if (length > SIZE_PER_CHUNK) {
            // Ceiling division: for 2001 characters, (2001 + 999) / 1000 = 3 chunks.
            res = new String[(length + SIZE_PER_CHUNK - 1) / SIZE_PER_CHUNK];
            int _i = 0;
            for (int i = 0; i < res.length; i++) {
                _i = i * SIZE_PER_CHUNK;
                // The end index is clamped to length, so the last chunk may be shorter than
                // SIZE_PER_CHUNK.
                res[i] = s.substring(_i, _i + SIZE_PER_CHUNK > length ? length : _i + SIZE_PER_CHUNK);
            }
        } else {
            // Text of 1000 characters or fewer, including an empty string, yields a single chunk.
            res = new String[] { s };
        }
        return res;
    }
    private static void _logChunks(int msgType, Head h, String[] val) {
        for (String v : val) Log.println(msgType, h.tag, v);
    }
}
