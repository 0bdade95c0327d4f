// Stand-in for the Samsung Pass SDK class com.samsung.android.sdk.pass.SpassFingerprint (the vendor
// jar is served by no package registry). Written from its caller,
// hardware/fingerprint/SamsungFingerprint, with only the members it calls, plus static hooks with
// which a test registers a finger and presents it. The result codes are those SamsungFingerprint
// switches on; the SDK's own names for them are not known here.
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class SpassFingerprint {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_CANCELLED = 8;
    public static final int STATUS_FAILED = 16;

    public interface IdentifyListener {
        void onStarted();

        void onReady();

        void onCompleted();

        void onFinished(int code);
    }

    static volatile boolean sRegistered;
    private static IdentifyListener sIdentifying;

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return sRegistered;
    }

    /** One identification at a time; the answer comes later, on the main thread, as on a device. */
    public void startIdentify(IdentifyListener listener) {
        if (!sRegistered) {
            throw new IllegalStateException("no registered finger");
        }
        synchronized (SpassFingerprint.class) {
            if (sIdentifying != null) {
                throw new IllegalStateException("identify already in progress");
            }
            sIdentifying = listener;
        }
        _post(listener::onReady);
    }

    public void cancelIdentify() {
        _finish(STATUS_CANCELLED);
    }

    /** Test hook: registers a finger on the device, or removes it. */
    public static void registerFinger(boolean registered) {
        sRegistered = registered;
    }

    /**
     * Test hook: lays a finger on the sensor, the registered one or a wrong one. Returns false when
     * no identification was waiting for it.
     */
    public static boolean presentFinger(boolean registered) {
        return _finish(registered ? STATUS_SUCCESS : STATUS_FAILED);
    }

    private static boolean _finish(int code) {
        final IdentifyListener listener;
        synchronized (SpassFingerprint.class) {
            listener = sIdentifying;
            sIdentifying = null;
        }
        if (listener == null) {
            return false;
        }
        _post(() -> {
            if (code != STATUS_CANCELLED) {
                listener.onStarted();
            }
            listener.onFinished(code);
            listener.onCompleted();
        });
        return true;
    }

    private static void _post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
