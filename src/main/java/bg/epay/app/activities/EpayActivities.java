/*
 * Static helpers for activity flow: choosing the screen to open after login, wrapping a context in
 * a chosen app language, and running startup work that registers for notifications before
 * signalling a listener. They read shared state from EpayData.User and EpayNotifications.CLIENT.
 */
package bg.epay.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import bg.epay.app.activities.epay.phone.HomeActivity;
import bg.epay.app.activities.epay.phone.TermsAgreementActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.notifications.EpayNotificationsClient;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.SimpleTask;

import java.util.Locale;

public final class EpayActivities {

    private EpayActivities() {
        // nothing to do here
    }

    // ------------------------------
    // SUPER
    // ------------------------------

    public static void navigate2HomeAfterLogin(final Activity context) {
        // Stays null unless an unseen term is found; the first unseen term in list order wins and
        // passes its id and URLs to the terms screen.
        Intent i = null;
        if (EpayData.User.INFO != null) {
            final IndexedList<UserInfo.Terms> terms = EpayData.User.INFO.getTerms();
            if (terms != null && !terms.isEmpty()) {
                for (final UserInfo.Terms term : terms) {
                    if (!term.areSeen()) {
                        i = new Intent(context, TermsAgreementActivity.class);
                        i.putExtra("termsAgreementActivity.id", term.getId());
                        i.putExtra("termsAgreementActivity.url", term.getTermsUrl());
                        i.putExtra("termsAgreementActivity.urlDeny", term.getTermsUrlDeny());
                        break;
                    }
                }
            }
        }
        if (i == null)
            i = new Intent(context, HomeActivity.class);
        // Clearing the task makes the chosen screen the only one in the back stack, so pressing
        // back does not return to login.
        i.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @SuppressWarnings("WeakerAccess")
    public static Context setLocale2Context(final Context context, String locale) {
        // A null or unrecognised locale leaves the context unchanged and only logs an error.
        if (locale == null) {
            EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "null locale passed on set - %s", context);
            return context;
        }

        // The locale is lowercased before lookup, and find returns the given null default when no
        // language matches.
        locale = locale.toLowerCase();
        final Constants.Language language = Constants.Language.find(locale, null);
        if (language == null) {
            EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "unknown locale used in set locale [%s] - %s", locale, context);
            return context;
        }

        final Locale first = new Locale(language.isoLang, language.isoCountry);
        // This also changes the process-wide default Locale, not just the returned context.
        Locale.setDefault(first);

        final Configuration config = new Configuration();
        config.setLocale(first);

        final Context second_context = context.createConfigurationContext(config);
        EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "locale set to [%s] - %s", locale, second_context);
        return second_context;
    }

    @SuppressWarnings("SameParameterValue")
    public static void executeEntryPointCode(final Activity host, final SimpleTask.Listener listener) {
        EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "execute entry point code for activity [%s]", host);

        EpayNotifications.initChannels(host);

        // onStart is always called first. onSuccess and onFinish follow either at once when no
        // client is set, or after registration finishes.
        listener.onStart();
        if (EpayNotifications.CLIENT == null) {
            EpayNotificationsClient.setToken_Error("ENULL: no notifications client selected");
            listener.onSuccess();
            listener.onFinish();
        }
        else
            EpayNotifications.CLIENT.register(host, false, new SimpleTask.Adapter() {
                // A registration failure is only logged; the listener still receives onSuccess
                // when the client reports onFinish.
                @Override
                public void onFail(final Object... args) {
                    EpayLog.warning(EpayLog.Head.SYS_ACTIVITY,"entry point notification client register failed!");
                }
                @Override
                public void onFinish(final Object... args) {
                    listener.onSuccess();
                    listener.onFinish();
                }
            });
    }
}
