/*
 * Checks the history statement and one entry's screen: the intents handed to other apps to call
 * and mail the entry's correspondent, a merchant entry with no contacts, and the screen surviving
 * recreation. The static helpers walk view trees as a user sees them. rowWith finds a list row by
 * exact text, clickable descends to the view holding the click listener, and contains matches text
 * anywhere below a view. lastOutside reads the intents recorded in AppDriver.OUTSIDE, newest
 * first. installDialerAndMail must run before the taps, because it registers the activities that
 * the dial and send intents resolve to.
 */
package bg.epay.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import bg.epay.app.activities.epay.phone.HistoryListActivity;
import bg.epay.app.activities.epay.phone.HistoryViewActivity;
import bg.epay.app.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** History: the statement from the stand-in's ledger, one entry, calling and mailing its correspondent. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void statementShowsEntryAndReachesItsCorrespondent() {
        installDialerAndMail();
        Activity list = AppDriver.openFromDrawer(AppDriver.register("135790"), Constants.Navigation.HISTORY);
        assertEquals(HistoryListActivity.class, list.getClass());
        AppDriver.await(() -> AppDriver.shownTexts(list).contains("Наем ноември"));

        Activity view = tapRow(list, "Наем ноември");
        assertEquals(HistoryViewActivity.class, view.getClass());
        assertTrue(AppDriver.describe(view), AppDriver.shownTexts(view).contains("Мария Георгиева"));

        view.findViewById(R.id.c_act_contact_call).performClick();
        AppDriver.settle();
        // The whole OUTSIDE list is the failure message, so a mismatch shows every intent that was
        // handed out.
        assertEquals(AppDriver.OUTSIDE.toString(), "tel:0899765432", lastOutside(Intent.ACTION_DIAL).getDataString());
        view.findViewById(R.id.c_act_contact_mail).performClick();
        AppDriver.settle();
        // EXTRA_EMAIL holds an array of recipients; only its first element is checked.
        assertEquals("maria.georgieva@example.org", lastOutside(Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // a merchant's entry has no contacts to call
        view.onBackPressed();
        Activity merchant = tapRow(AppDriver.settle(), "Ток 10.2026");
        assertTrue(AppDriver.describe(merchant), AppDriver.shownTexts(merchant).contains("Абонатен номер 3000123"));
        // OUTSIDE is counted before and after the call tap. An unchanged size shows that no intent
        // was handed out for a merchant entry.
        int handed = AppDriver.OUTSIDE.size();
        merchant.findViewById(R.id.c_act_contact_call).performClick();
        AppDriver.settle();
        assertEquals(handed, AppDriver.OUTSIDE.size());

        // the phone is turned: the screen is made anew and still shows the entry
        merchant.recreate();
        AppDriver.idle(0);
        // settle is read again because recreate replaces the activity with a new instance.
        Activity turned = AppDriver.settle();
        assertEquals(HistoryViewActivity.class, turned.getClass());
        assertTrue(AppDriver.describe(turned), AppDriver.shownTexts(turned).contains("Абонатен номер 3000123"));
    }

    // --- as a user does it

    /** Taps the row of a list on screen that shows this text. */
    static Activity tapRow(Activity screen, String text) {
        View row = rowWith(screen.getWindow().getDecorView(), text);
        // performClick returns false when no listener ran, so a row that is found but cannot be
        // clicked also fails the assert.
        assertTrue(text + " on " + AppDriver.describe(screen), row != null && row.performClick());
        return AppDriver.settle();
    }

    static View rowWith(View view, String text) {
        // Rows are matched only among the direct children of an AbsListView. A list with no
        // matching child falls through and is searched like any other group.
        if (view instanceof android.widget.AbsListView) {
            ViewGroup list = (ViewGroup) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                if (contains(list.getChildAt(i), text)) return clickable(list.getChildAt(i));
            }
        }
        // Groups that are not shown are not descended into. A plain view that is not a matching
        // row ends the search with null.
        if (view instanceof ViewGroup && view.isShown()) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = rowWith(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row's view that has the click listener (a row may be wrapped in a container). */
    private static View clickable(View row) {
        // A leaf, or a view with its own listener, is the answer. Otherwise the answer is the
        // first descendant, in child order, that has a listener, or the row itself when none has
        // one.
        if (row.hasOnClickListeners() || !(row instanceof ViewGroup)) return row;
        ViewGroup group = (ViewGroup) row;
        for (int i = 0; i < group.getChildCount(); i++) {
            View inner = clickable(group.getChildAt(i));
            if (inner.hasOnClickListeners()) return inner;
        }
        return row;
    }

    static boolean contains(View view, String text) {
        // Matches the whole text exactly, not a substring, and also looks inside children that are
        // hidden.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (contains(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The last intent with this action that the app handed to another app. */
    static Intent lastOutside(String action) {
        // Walks from the end, so the newest matching intent wins. With no match, the error lists
        // every intent handed out and the screen on top.
        for (int i = AppDriver.OUTSIDE.size() - 1; i >= 0; i--) {
            if (action.equals(AppDriver.OUTSIDE.get(i).getAction())) return AppDriver.OUTSIDE.get(i);
        }
        throw new AssertionError(action + " not among " + AppDriver.OUTSIDE + "; on " + AppDriver.describe(AppDriver.top()));
    }

    /** The phone has a dialer and a mail app. */
    static void installDialerAndMail() {
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        ComponentName mailer = new ComponentName("com.example.mail", "com.example.mail.Compose");
        pm.addActivityIfNotPresent(dialer);
        pm.addActivityIfNotPresent(mailer);
        // Implicit intents resolve only to filters with the DEFAULT category; the dial filter also
        // needs the tel scheme that the call uses.
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        dial.addDataScheme("tel");
        pm.addIntentFilterForActivity(dialer, dial);
        try {
            IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "message/rfc822");
            send.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(mailer, send);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
    }
}
