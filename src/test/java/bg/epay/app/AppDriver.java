package bg.epay.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app as a user of a phone would: the launcher, the screens it hands on to, dialogs. */
public final class AppDriver {
    private AppDriver() {}

    /** Grants what a device grants an installed app without asking (INTERNET is a normal permission). */
    public static void grantInstallPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // and, as every device, it has an ANDROID_ID
        android.provider.Settings.Secure.putString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4c60");
    }

    private static stub.backend.Backend backend;

    /**
     * Starts the backend stand-in at the address of the app's LOCAL setting, unless one was
     * started alone there, and selects it.
     */
    public static void useBackend() {
        if (backend == null) {
            try {
                backend = new stub.backend.Backend(java.net.URI.create(System.getProperty("epay.local", "http://127.0.0.1:8790")).getPort());
                backend.start();
            } catch (java.net.BindException e) {
                // the stand-in started alone answers there
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        bg.epay.app.utils.Constants.ENV = bg.epay.app.utils.Constants.Environment.LOCAL;
    }

    /** Lets the main looper run for the given time, as the clock would. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Taps the launcher icon: the MAIN/LAUNCHER activity of the manifest is created and resumed. */
    public static Activity launch() {
        grantInstallPermissions();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launcher);
    }

    /** The app's task: the screens that are open, the top last, each with who started it for a result. */
    private static final List<ActivityController<? extends Activity>> STACK = new ArrayList<>();
    private static final List<Intent> FOR_RESULT = new ArrayList<>();
    /** Intents that the app handed to other apps. */
    public static final List<Intent> OUTSIDE = new ArrayList<>();

    public static Activity start(Intent intent) {
        STACK.clear();
        FOR_RESULT.clear();
        return push(intent, false);
    }

    /** The screen on top of the task. */
    public static Activity top() {
        return STACK.get(STACK.size() - 1).get();
    }

    private static Activity push(Intent intent, boolean forResult) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = STACK.size() - 1; i >= 0; i--) {
                    // a screen that is finishing is not brought back
                    if (STACK.get(i).get().getClass() != cls || STACK.get(i).get().isFinishing()) continue;
                    while (STACK.size() > i + 1) pop(false);
                    ActivityController<? extends Activity> found = STACK.get(i);
                    if (resumed(found.get())) found.pause();
                    found.newIntent(intent).resume();
                    idle(0);
                    return found.get();
                }
            }
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                while (!STACK.isEmpty()) pop(false);
            }
            if (!STACK.isEmpty()) STACK.get(STACK.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            if (STACK.size() > 0) STACK.get(STACK.size() - 1).stop();
            STACK.add(c);
            FOR_RESULT.add(forResult ? intent : null);
            idle(0);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void pop(boolean resumeBelow) {
        int top = STACK.size() - 1;
        ActivityController<? extends Activity> c = STACK.remove(top);
        Intent request = FOR_RESULT.remove(top);
        Activity gone = c.get();
        // only the screen in front is paused: the ones below it were paused when they were covered
        if (resumed(gone)) c.pause();
        if (resumeBelow && !STACK.isEmpty()) {
            ActivityController<? extends Activity> below = STACK.get(STACK.size() - 1);
            if (request != null) {
                shadowOf(below.get()).receiveResult(request, shadowOf(gone).getResultCode(), shadowOf(gone).getResultIntent());
            }
            below.restart().resume();
        }
        c.stop().destroy();
        idle(0);
    }

    /**
     * Goes on as the system would: screens that the top screen started are brought up, finished
     * screens are closed and their results delivered; returns the screen then on top.
     */
    public static Activity settle() {
        for (int guard = 0; guard < 50 && !STACK.isEmpty(); guard++) {
            Activity top = top();
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                // for another app (browser, dialer, the system's permission dialog): it opens there
                OUTSIDE.add(next);
                continue;
            }
            if (next != null) {
                boolean forResult = false;
                for (Object r; (r = shadowOf(top).getNextStartedActivityForResult()) != null; ) {
                    forResult |= ((org.robolectric.shadows.ShadowActivity.IntentForResult) r).intent == next;
                }
                push(next, forResult);
                continue;
            }
            if (top.isFinishing()) {
                pop(true);
                continue;
            }
            break;
        }
        return STACK.isEmpty() ? null : top();
    }

    /** Waits, with the clock running, until the condition holds (network answers arrive meanwhile). */
    public static void await(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; on screen " + (STACK.isEmpty() ? "nothing" : describe(top())));
            idle(50);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The screen that {@code from} started last, brought up; null when it started none. */
    public static Activity next(Activity from) {
        Activity top = settle();
        return top == from ? null : top;
    }

    /** From the launcher to the login screen, closing the dialog about Google Play services. */
    public static Activity launchToLogin() {
        Activity splash = launch();
        idle(1000);
        dismissDialog();
        return settle();
    }

    static String http(String url, String body) {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            try (java.io.InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Login screen, Register: the sign-in page opens in the app's web view. */
    public static Activity openRegistration(Activity login) {
        login.findViewById(R.id.btn_action_register).performClick();
        return settle();
    }

    /**
     * Acts as the sign-in page does (no page script runs here): the page is loaded from the
     * backend, the user's name and password are sent to it, and the page calls the app.
     */
    public static void signInOnPage(Activity web, String user, String password) {
        android.webkit.WebView page = web.findViewById(R.id.web_page);
        String html = http(shadowOf(page).getLastLoadedUrl(), null);
        if (!html.contains("password")) throw new AssertionError(html);
        String answer = http(bg.epay.app.utils.Constants.ENV.apiMobile + "/start/signin", "{\"username\":\"" + user + "\",\"password\":\"" + password
                + "\",\"key\":\"" + bg.epay.app.data.EpayData.App.LAST_AUTH_REG_KEY + "\",\"deviceid\":\"" + bg.epay.app.data.EpayData.Device.ID + "\"}");
        bg.epay.app.fragments.epay.WebPageFragment.EpayNativeJS js = (bg.epay.app.fragments.epay.WebPageFragment.EpayNativeJS)
                shadowOf(page).getJavascriptInterface(bg.epay.app.fragments.epay.WebPageFragment.JS_API_NATIVE);
        js.call(answer.contains("\"OK\"") ? "regUserAuthOk" : "regUserAuthAgain", null);
        idle(0);
    }

    /** Registers the demo user with the given PIN, from the launcher to the home screen. */
    public static Activity register(String pin) {
        useBackend();
        signInOnPage(openRegistration(launchToLogin()), "ivan.petrov", "Demo-2468");
        await(() -> settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity);
        typePin(top(), pin);
        typePin(top(), pin);
        await(() -> settle() instanceof bg.epay.app.activities.epay.phone.HomeActivity);
        return top();
    }

    /**
     * The app's process ends and starts anew, as after the system closed it: the screens are gone
     * and what the app keeps in memory is dropped; what it stored stays.
     */
    public static void restartProcess() {
        while (!STACK.isEmpty()) pop(false);
        dropMemory();
    }

    /** Drops what the app keeps in memory (its configuration, the user's data), as a new process has none of it. */
    static void dropMemory() {
        try {
            java.lang.reflect.Field loaded = bg.epay.app.data.EpayData.class.getDeclaredField("CONFIG_LOADED");
            loaded.setAccessible(true);
            loaded.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        bg.epay.app.data.EpayData.User.DATA = null;
        bg.epay.app.data.EpayData.User.INFO = null;
    }

    /** Types a PIN on the PIN dialog's keyboard, one digit at a time. */
    public static void typePin(Activity activity, String pin) {
        android.widget.EditText field = activity.findViewById(R.id.txf_pin_dummy);
        for (char c : pin.toCharArray()) field.append(String.valueOf(c));
        idle(0);
    }

    /** Dismisses the dialog on top, as the back key would; returns whether one was showing. */
    public static boolean dismissDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.dismiss();
        idle(0);
        return true;
    }

    /** The texts that a person sees on the screen, in view order. */
    public static List<String> shownTexts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) out.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** One line per screen: its class and what it shows. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + ": " + shownTexts(activity);
    }

    /**
     * A link opened from another app or a notification: the app's screen for it comes up on top of
     * the task (the dialog about Google Play services closed).
     */
    public static Activity openLink(String uri) {
        return openLink(uri, true);
    }

    /** The button (or other text view) that shows this text on the screen, or null. */
    public static TextView viewWithText(Activity activity, String text) {
        List<View> all = new ArrayList<>();
        all.add(activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            View v = all.get(i);
            if (v.isShown() && v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
            if (v instanceof ViewGroup) for (int j = 0; j < ((ViewGroup) v).getChildCount(); j++) all.add(((ViewGroup) v).getChildAt(j));
        }
        return null;
    }

    /** The app on another phone: the process ends and what it stored is gone (the backend stays). */
    public static void anotherPhone() {
        restartProcess();
        RuntimeEnvironment.getApplication().getSharedPreferences("EPayMobile", 0).edit().clear().commit();
    }

    // --- issue 11: forms, dialogs and the drawer ---

    /** Opens the drawer's item of the navigation on the screen (home or another with the drawer). */
    public static Activity openFromDrawer(Activity screen, bg.epay.app.utils.Constants.Navigation nav) {
        // the home screen's cards carry the same ids: the item is looked up in the drawer
        View item = screen.findViewById(R.id.layout_toolbar_drawer).findViewById(nav.id);
        if (item == null) throw new AssertionError("no drawer item " + nav + " on " + describe(screen));
        item.performClick();
        idle(0);
        return settle();
    }

    /** Types the text into the field, as the keyboard would: the field gets the focus first. */
    public static void type(Activity screen, int fieldId, String text) {
        android.widget.EditText field = screen.findViewById(fieldId);
        field.requestFocus();
        field.setText(text);
        idle(0);
    }

    /** Taps the view with this id on the screen. */
    public static void tap(Activity screen, int id) {
        View v = screen.findViewById(id);
        if (v == null) throw new AssertionError("no view " + id + " on " + describe(screen));
        v.performClick();
        idle(0);
    }

    /** The dialog on top, when one shows. */
    public static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts that the dialog on top shows; empty when none shows. */
    public static List<String> dialogTexts() {
        List<String> out = new ArrayList<>();
        Dialog d = dialog();
        if (d != null) collect(d.getWindow().getDecorView(), out);
        return out;
    }

    /** Taps a button of the dialog on top (DialogInterface.BUTTON_POSITIVE, ...). */
    public static void tapDialogButton(int which) {
        android.app.AlertDialog d = (android.app.AlertDialog) dialog();
        if (d == null) throw new AssertionError("no dialog");
        d.getButton(which).performClick();
        idle(0);
    }

    /** Taps the entry of the list on the dialog on top that shows this text. */
    public static void pickInDialog(String text) {
        Dialog d = dialog();
        if (d == null) throw new AssertionError("no dialog to pick " + text);
        if (!tapItem(d.getWindow().getDecorView(), text)) throw new AssertionError("no " + text + " in " + dialogTexts());
        idle(0);
    }

    /** Taps the entry of a list on the screen that shows this text. */
    public static void pickInList(Activity screen, String text) {
        if (!tapItem(screen.getWindow().getDecorView(), text)) throw new AssertionError("no " + text + " in " + describe(screen));
        idle(0);
    }

    private static boolean tapItem(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof android.widget.AdapterView) {
            android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collect(list.getChildAt(i), texts);
                if (texts.contains(text)) {
                    int pos = list.getFirstVisiblePosition() + i;
                    View row = list.getChildAt(i);
                    // a view in the row that listens to taps takes them; else the list does
                    if (!tapListener(row)) list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                    return true;
                }
            }
            return false;
        }
        // the innermost clickable view that shows the text
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) if (tapItem(g.getChildAt(i), text)) return true;
        }
        if (view.isClickable()) {
            List<String> texts = new ArrayList<>();
            collect(view, texts);
            if (texts.contains(text)) { view.performClick(); return true; }
        }
        return false;
    }

    private static boolean tapListener(View view) {
        if (view.hasOnClickListeners()) { view.performClick(); return true; }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (tapListener(((ViewGroup) view).getChildAt(i))) return true;
        return false;
    }

    /** The state of the backend stand-in started here (balances, histories, requests). */
    public static com.google.gson.JsonObject backendState() {
        try {
            java.lang.reflect.Field f = stub.backend.Backend.class.getDeclaredField("state");
            f.setAccessible(true);
            return (com.google.gson.JsonObject) f.get(backend);
        } catch (ReflectiveOperationException | NullPointerException e) {
            throw new AssertionError("no backend stand-in started here", e);
        }
    }

    /** The backend's balance of a user's (by KIN) instrument. */
    public static long balance(String kin, String instrumentId) {
        for (com.google.gson.JsonElement u : backendState().getAsJsonArray("users")) {
            if (!u.getAsJsonObject().getAsJsonObject("userinfo").get("KIN").getAsString().equals(kin)) continue;
            for (com.google.gson.JsonElement i : u.getAsJsonObject().getAsJsonArray("payment_instruments"))
                if (i.getAsJsonObject().get("ID").getAsString().equals(instrumentId)) return i.getAsJsonObject().get("BALANCE").getAsLong();
        }
        throw new AssertionError("no instrument " + instrumentId + " of " + kin);
    }

    /** The newest row of a user's (by KIN) history on the backend. */
    public static com.google.gson.JsonObject history(String kin) {
        for (com.google.gson.JsonElement u : backendState().getAsJsonArray("users"))
            if (u.getAsJsonObject().getAsJsonObject("userinfo").get("KIN").getAsString().equals(kin))
                return u.getAsJsonObject().getAsJsonArray("history").get(0).getAsJsonObject();
        throw new AssertionError("no user " + kin);
    }

    /** The back key on the screen on top; returns the screen then on top. */
    public static Activity pressBack() {
        top().onBackPressed();
        idle(0);
        return settle();
    }

    /** Puts an app on the phone that handles the action for the MIME type (a share target, ...). */
    public static void installApp(String action, String mimeType) {
        android.content.ComponentName c = new android.content.ComponentName("org.example.other", "org.example.other.Main");
        org.robolectric.shadows.ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(c);
        android.content.IntentFilter filter = new android.content.IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            if (mimeType != null) filter.addDataType(mimeType);
        } catch (android.content.IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(c, filter);
    }

    /** Types into a field of the dialog on top (a CVC, a declaration). */
    public static void typeInDialog(int fieldId, String text) {
        Dialog d = dialog();
        if (d == null) throw new AssertionError("no dialog to type " + text);
        ((TextView) d.findViewById(fieldId)).setText(text);
        idle(0);
    }

    /** Taps the view with this id in the row of a list on the screen that shows the text. */
    public static void tapInRow(Activity screen, String text, int viewId) {
        View row = row(screen.getWindow().getDecorView(), text);
        if (row == null || row.findViewById(viewId) == null) throw new AssertionError("no row " + text + " in " + describe(screen));
        row.findViewById(viewId).performClick();
        idle(0);
    }

    private static View row(View view, String text) {
        if (!view.isShown() || !(view instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) view;
        for (int i = 0; i < g.getChildCount(); i++) {
            if (view instanceof android.widget.AdapterView) {
                List<String> texts = new ArrayList<>();
                collect(g.getChildAt(i), texts);
                if (texts.contains(text)) return g.getChildAt(i);
            } else {
                View found = row(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The system's permission dialog on the screen: the user allows the permission it asks for. */
    public static void allowPermission(Activity screen, String permission) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(screen).getLastRequestedPermission();
        if (r == null || !java.util.Arrays.asList(r.requestedPermissions).contains(permission)) throw new AssertionError("no request for " + permission);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        int[] granted = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, granted);
        idle(0);
    }

    /** The intent for another app with this action that the app handed over last, or null. */
    public static Intent outside(String action) {
        for (int i = OUTSIDE.size() - 1; i >= 0; i--) if (action.equals(OUTSIDE.get(i).getAction())) return OUTSIDE.get(i);
        return null;
    }

    /** The other app that the screen started for a result with this action answers with OK and the data. */
    public static void answerFromOutside(Activity screen, String action, Intent data) {
        shadowOf(screen).receiveResult(outside(action), Activity.RESULT_OK, data);
        idle(0);
    }

    /** Starts the backend stand-in anew from its seed data, so a test finds the seeded bills unpaid. */
    public static void freshBackend() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        useBackend();
    }

    /** Registers the given user of the stand-in with the PIN; returns the screen after the login (home, or new terms). */
    public static Activity registerAs(String user, String password, String pin) {
        freshInstall();
        useBackend();
        signInOnPage(openRegistration(launchToLogin()), user, password);
        await(() -> settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity);
        typePin(top(), pin);
        typePin(top(), pin);
        await(() -> !(settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity) && !(top() instanceof bg.epay.app.activities.epay.phone.LoginActivity));
        return top();
    }

    /** The dialog on top, if one is showing. */
    public static android.app.AlertDialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof android.app.AlertDialog && dialog.isShowing() ? (android.app.AlertDialog) dialog : null;
    }

    /** From the launcher, logs the stored user in with the PIN; returns the screen after the login. */
    public static Activity logIn(String pin) {
        Activity login = launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        await(() -> settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity);
        typePin(top(), pin);
        await(() -> !(settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity) && !(top() instanceof bg.epay.app.activities.epay.phone.LoginActivity));
        return top();
    }

    /** A newly installed app: what an earlier test left in the process's memory is dropped (its storage is new). */
    public static void freshInstall() {
        STACK.clear();
        FOR_RESULT.clear();
        dropMemory();
        bg.epay.app.data.EpayData.User.TEMP = null;
    }

    /** From the launcher, types the PIN for the stored user; the server refuses it: back on the login screen, the error closed. */
    public static Activity logInExpectingRefusal(String pin) {
        Activity login = launchToLogin();
        login.findViewById(R.id.btn_action_login).performClick();
        await(() -> settle() instanceof bg.epay.app.activities.epay.phone.AuthUserActivity);
        typePin(top(), pin);
        await(() -> settle() == login && dismissDialog());
        return top();
    }

    /**
     * A link of the app's scheme is opened, as from a notification or the browser: over the app's
     * screens when overApp, else as the first screen of a new start. The router's splash is passed.
     */
    public static Activity openLink(String uri, boolean overApp) {
        grantInstallPermissions();
        Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri));
        Application app = RuntimeEnvironment.getApplication();
        intent.setPackage(app.getPackageName());
        android.content.pm.ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        intent.setComponent(new android.content.ComponentName(ri.activityInfo.packageName, ri.activityInfo.name));
        if (overApp) push(intent, false);
        else start(intent);
        idle(1000);
        // the router, as the launcher, asks about Google Play services
        dismissDialog();
        return settle();
    }

    /** The phone has a web browser: web addresses open there. */
    public static void installBrowser() {
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(pm).addActivityIfNotPresent(browser);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(pm).addIntentFilterForActivity(browser, filter);
    }

    /** The user leaves the app (home key) for the given time and comes back to it. */
    public static Activity backgroundFor(long millis) {
        ActivityController<? extends Activity> top = STACK.get(STACK.size() - 1);
        top.pause().stop();
        idle(millis);
        top.restart().resume();
        idle(0);
        return settle();
    }

    /** Whether the screen is in front (resumed and not paused since). */
    static boolean resumed(Activity activity) {
        try {
            java.lang.reflect.Field f = Activity.class.getDeclaredField("mResumed");
            f.setAccessible(true);
            return f.getBoolean(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The stand-in's user on a phone of its own calls the endpoint (under apiBase) with these JSON fields,
     * as its app does: the device is registered (sign-in, code, token), then the call; returns the answer.
     */
    public static String callAs(String user, String password, String path, String fields) {
        String device = "phone-" + user, key = "key-" + System.nanoTime(), base = bg.epay.app.utils.Constants.ENV.apiBase;
        http(bg.epay.app.utils.Constants.ENV.apiMobile + "/start/signin", "{\"username\":\"" + user + "\",\"password\":\"" + password
                + "\",\"key\":\"" + key + "\",\"deviceid\":\"" + device + "\"}");
        String code = com.google.gson.JsonParser.parseString(http(base + "/api/code/get", "{\"key\":\"" + key + "\",\"deviceid\":\"" + device + "\"}"))
                .getAsJsonObject().get("code").getAsString();
        com.google.gson.JsonObject token = com.google.gson.JsonParser.parseString(http(base + "/api/token/get",
                "{\"code\":\"" + code + "\",\"deviceid\":\"" + device + "\"}")).getAsJsonObject();
        return http(base + path, "{\"token\":\"" + token.get("TOKEN").getAsString() + "\",\"userid\":\"" + token.get("KIN").getAsString()
                + "\",\"deviceid\":\"" + device + "\"," + fields + "}");
    }
}
