/*
 * Tracks how many activities exist and how many are in the foreground through lifecycle callbacks
 * registered in onCreate. It uses the time of the last pause to log the user out when the app
 * comes back after the configured lock delay. The same callbacks lock the orientation of each new
 * activity and set or clear FLAG_SECURE on every resume, according to the activity and the user's
 * screenshot setting. onCreate also fills the shared hardware provider lists and resets the
 * notifications client, so a subclass that adds providers or a client must do it after calling
 * super.onCreate.
 */
package bg.epay.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import bg.epay.app.activities.EpayActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.hardware.camera.AndroidCamera;
import bg.epay.app.hardware.camera.AndroidCamera2;
import bg.epay.app.hardware.fingerprint.AndroidMFingerprint;
import bg.epay.app.hardware.fingerprint.AndroidQBiometric;
import bg.epay.app.hardware.nfc.ACSUSBNFC;
import bg.epay.app.hardware.nfc.AndroidKNFC;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.EpayLog;

public class EpayApplication extends Application {

    // ------------------------------
    // INTERNAL ACTIVITY TRACKERS
    // ------------------------------

    @Deprecated
    private int numActiveActivities;
    /**
     * Incremented on each activity creation and decremented on each destruction, so it counts
     * activities still alive in any state.
     */
    private int numAliveActivities;
    /**
     * lastPause holds the uptime in milliseconds of the most recent pause; 0 means no activity has
     * paused yet, which validateEpayUser treats as nothing to check.
     */
    private long lastPause, lastResume;

    /**
     * Null until the first activity is created, then set to SCREEN_ORIENTATION_LOCKED and applied
     * to every activity created afterwards.
     */
    private Integer lastOrientation;

    // ------------------------------
    // GETTERS
    // ------------------------------

    public int getEpayAliveActivities() {
        return this.numAliveActivities;
    }

    /**
     * Counts resumed minus paused activities; validateEpayUser still relies on it being 0 to
     * detect that the app was in the background.
     */
    @Deprecated
    public int getEpayActiveActivities() {
        return this.numActiveActivities;
    }

    // ------------------------------
    // VALIDATORS
    // ------------------------------

    public boolean validateEpayUser(final Context context, final Long onMoment) {
        // Checks only when no activity is resumed and at least one pause has happened, and returns
        // true otherwise. The resume callback calls this before incrementing the counter, so on a
        // return from the background the count is still 0.
        if (this.numActiveActivities == 0 && this.lastPause > 0) {
            final int delay = EpayData.User.getSettings().lockDelay;
            // A delay under 5000 ms turns the timeout check off entirely.
            if (delay >= 5000) {
                // A null onMoment means now, and uptimeMillis is the same clock used for
                // lastPause. Example: paused at 10000 and resumed at 70000 with a 60000 delay
                // gives a diff of 60000, which reaches the delay and logs the user out.
                final long lastPause = onMoment == null ? SystemClock.uptimeMillis() : onMoment;
                final int diff = (int)(lastPause - this.lastPause);
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "activity at stats 0 will check diff %d (%d) [%s]", diff, delay, context);
                if (diff >= delay) {
                    EpayData.User.logout(false);
                    EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "activity logs out the user on resume [%s]", context);
                    return false;
                }
            }
            else
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "activity at stats 0 will not check for diff [%s]", delay);
        }
        return true;
    }

    // ------------------------------
    // OVERRIDES
    // ------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        this.lastPause = this.lastResume = 0;
        this.numAliveActivities =
        this.numActiveActivities = 0;

        // These callbacks fire for every activity in the process, so the counters and window flags
        // apply app-wide.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                EpayApplication.this.numAliveActivities ++;
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY,"activity created - stats %d [%s]", EpayApplication.this.numAliveActivities, activity);
                if (EpayApplication.this.lastOrientation == null)
                    EpayApplication.this.lastOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                activity.setRequestedOrientation(EpayApplication.this.lastOrientation);
            }
            @Override
            public void onActivityStarted(Activity activity) {
                // nothing to do here
            }
            @Override
            public void onActivityResumed(Activity activity) {
                // One timestamp serves both the lock check and lastResume, so both see the same
                // moment.
                final long onMoment = SystemClock.uptimeMillis();
                EpayApplication.this.validateEpayUser(activity, onMoment);

                EpayApplication.this.numActiveActivities ++;
                EpayApplication.this.lastResume = onMoment;
                // Secure screens always get FLAG_SECURE; other activities are left unsecured only
                // when the settings explicitly allow screenshots.
                if (activity instanceof EpayActivity && ((EpayActivity)activity).isEpayScreenSecure())
                    ((EpayActivity)activity).getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else
                if (EpayData.User.getSettings()._allowScreenshots)
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                else // make sure that a non defined value on EpaySettings result in a secure activity
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY,"activity resumed - stats %d [%s]", EpayApplication.this.numActiveActivities, activity);
            }
            @Override
            public void onActivityPaused(Activity activity) {
                EpayApplication.this.numActiveActivities --;
                // This pause time is the reference from which validateEpayUser measures the lock
                // delay.
                EpayApplication.this.lastPause = SystemClock.uptimeMillis();
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY,"activity paused - stats %d [%s]", EpayApplication.this.numActiveActivities, activity);
            }
            @Override
            public void onActivityStopped(Activity activity) {
                // nothing to do here
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // nothing to do here
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
                EpayApplication.this.numAliveActivities --;
                EpayLog.debug(EpayLog.Head.SYS_ACTIVITY,"activity destroyed - stats %d [%s]", EpayApplication.this.numAliveActivities, activity);
            }
        });

        // --------------------------------
        // MAKE SURE TO REGISTER INTERNAL
        // --------------------------------

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            EpayHardware.PROVIDERS_FINGERPRINT.add(new AndroidQBiometric());
        // On Android Q and later, both the biometric and the older fingerprint provider are added,
        // with the biometric one first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            EpayHardware.PROVIDERS_FINGERPRINT.add(new AndroidMFingerprint());

        EpayHardware.PROVIDERS_NFC.add(new AndroidKNFC());
        EpayHardware.PROVIDERS_NFC.add(new ACSUSBNFC());

        EpayHardware.PROVIDERS_CAMERA.add(new AndroidCamera());
        EpayHardware.PROVIDERS_CAMERA.add(new AndroidCamera2());

        // The base app has no notifications client; EpayApplicationGoogle assigns one after this
        // runs.
        EpayNotifications.CLIENT = null;
    }

    /**
     * Maps the configuration orientation and the display rotation to a fixed screen orientation.
     * Landscape or square gives landscape for rotation 0 or 90 and reverse landscape for 180 or
     * 270, and any other orientation follows the same pattern with portrait. An unmatched rotation
     * falls back to the non-reverse value.
     */
    private static int _getCurrentOrientation(final Activity context) {
        final Configuration cfg = context.getResources().getConfiguration();
        final int orientation = cfg.orientation;
        final int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
            case Configuration.ORIENTATION_SQUARE:
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
                return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

            case Configuration.ORIENTATION_PORTRAIT:
            default:
                switch (rotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_90:
                        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    case Surface.ROTATION_180:
                    case Surface.ROTATION_270:
                        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                }
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }
    }
}
