package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import bg.epay.app.activities.epay.phone.BlockedCorrListActivity;
import bg.epay.app.activities.epay.phone.ProfileViewActivity;
import bg.epay.app.utils.Constants;

import com.google.gson.JsonArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Lists the blocked senders from the profile, selects one and unblocks it. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp")   // a tall phone: the whole profile menu on one screen
public class BlockedTest {

    @Before
    public void freshProcess() {
        // what an earlier test in this process left in memory goes, as after the app's process ends
        AppDriver.restartProcess();
    }

    @Test
    public void unblocksASelectedSender() {
        Activity home = AppDriver.register("135790");
        Activity profile = AppDriver.openFromDrawer(home, Constants.Navigation.PROFILE);
        assertEquals(ProfileViewActivity.class, profile.getClass());
        String row = profile.getString(R.string.nav_blocked_corrs);
        AppDriver.await(() -> AppDriver.shownTexts(profile).contains(row));
        AppDriver.pickInList(profile, row);
        Activity blocked = AppDriver.settle();
        assertEquals(BlockedCorrListActivity.class, blocked.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(blocked).contains("Петър Димитров"));

        AppDriver.tapInRow(blocked, "Петър Димитров", R.id.layout_blocked_corr_select);
        AppDriver.tap(blocked, R.id.btn_blocked_corrs_delete);
        AppDriver.tapDialogButton(DialogInterface.BUTTON_POSITIVE);

        AppDriver.await(() -> !AppDriver.shownTexts(blocked).contains("Петър Димитров"));
        JsonArray left = AppDriver.backendState().getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonArray("blocked");
        assertTrue(left.toString(), left.isEmpty());
    }
}
