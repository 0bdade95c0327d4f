/*
 * Extends the base application with the Samsung fingerprint provider and the FCM notifications
 * client, both set after super.onCreate, which would otherwise reset the client to null.
 */
package bg.epay.app;

import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.hardware.fingerprint.SamsungFingerprint;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.notifications.FCMNotificationsClient;

public final class EpayApplicationGoogle extends EpayApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        EpayHardware.PROVIDERS_FINGERPRINT.add(new SamsungFingerprint());

        EpayNotifications.CLIENT = new FCMNotificationsClient();
    }
}
