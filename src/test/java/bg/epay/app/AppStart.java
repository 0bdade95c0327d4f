package bg.epay.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: runs the app as a phone's launcher would, against the backend
 * stand-in, and prints each screen that it reaches. Not part of the test run; started with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.useBackend();
        Activity screen = AppDriver.launch();
        System.out.println("screen " + AppDriver.describe(screen));
        AppDriver.idle(1000);
        while (AppDriver.dismissDialog()) System.out.println("dialog closed (no Google Play services on this host)");
        for (Activity next = AppDriver.next(screen); next != null; next = AppDriver.next(screen = next)) {
            AppDriver.idle(1000);
            System.out.println("screen " + AppDriver.describe(next));
        }
    }
}
