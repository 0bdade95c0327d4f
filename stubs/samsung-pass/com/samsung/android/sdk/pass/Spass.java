// Stand-in for the Samsung Pass SDK class com.samsung.android.sdk.pass.Spass (the vendor jar is
// served by no package registry). Written from its caller, hardware/fingerprint/SamsungFingerprint,
// with only the members it calls.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class Spass {

    /** The fingerprint device feature; SamsungFingerprint asks for it with a literal 0. */
    public static final int DEVICE_FINGERPRINT = 0;

    public void initialize(Context context) {
    }

    /** The device has the fingerprint feature only while a finger is registered on it. */
    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT && SpassFingerprint.sRegistered;
    }
}
