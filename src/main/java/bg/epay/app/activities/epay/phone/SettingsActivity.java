/*
 * Hosts only the settings fragment, built through the id-taking initEpayFragment overload, with no
 * request handling of its own.
 */
package bg.epay.app.activities.epay.phone;

import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.SettingsFragment;

public class SettingsActivity extends EpayNavigationActivity {

    @Override protected EpayFragment initEpayFragment(int id) { return new SettingsFragment(); }
}
