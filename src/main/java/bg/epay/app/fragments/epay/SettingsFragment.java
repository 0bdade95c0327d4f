/*
 * Shows the user's settings in a form and saves changes back. On resume it fills the controls from
 * the stored settings; on pause it writes them back and flags a save only if something changed.
 * The lock-delay spinner's positions map to milliseconds through two helper methods, which must
 * stay in step with the option list built in _initLockDelay. Outside production, a debug block
 * binds switches to Constants.isDebug and bits 1, 2 and 4 of Constants.testFlags, and a text field
 * to the default currency. Its test buttons reach notification, NFC and fiscal tests through
 * onClick, and onEpayPause stops any NFC or fiscal listening those tests started.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import bg.epay.app.R;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.hardware.EpayFiscal;
import bg.epay.app.hardware.EpayHardware;
import bg.epay.app.hardware.EpayNFC;
import bg.epay.app.hardware.fiscal.DATECSFiscal;
import bg.epay.app.notifications.EpayNotifications;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayImageView;

/**
 * The fragment is its own click listener, so one onClick method handles all of the debug test
 * buttons by view id.
 */
public class SettingsFragment extends EpayFragment implements View.OnClickListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated without attaching to the container, because the fragment returns it
        // to its host.
        final View layout = inflater.inflate(R.layout.fragment_app_settings, container, false);
        final Spinner spinner = layout.findViewById(R.id.spinner_settings_lock_delay);

        // The adapter is attached only once, here; onEpayResume later sets the selection by
        // position, which needs these options already in place.
        _initLockDelay(spinner);

        return layout;
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();

        // getView is null when no view exists yet or it has been destroyed, so there are no
        // controls to fill.
        final View layout = getView();
        if (layout == null)
        {
            return;
        }

        // The settings object is read here and later edited in place by onEpayPause, not replaced.
        final UserData.Settings settings = EpayData.User.getSettings();
        {
            // The stored delay is rounded down to the nearest option, so 20000 ms selects position
            // 3 (15 seconds).
            final View child = layout.findViewById(R.id.layout_settings_lock_delay);
            child.setVisibility(View.VISIBLE);
            ((Spinner)child.findViewById(R.id.spinner_settings_lock_delay)).setSelection(_getLockDelayInPos(settings.lockDelay));
        }
        {
            final View child = layout.findViewById(R.id.layout_settings_animations);
            child.setVisibility(View.VISIBLE);
            ((Switch)child.findViewById(R.id.switch_settings_animations)).setChecked(settings.hasAnimations);
        }
        {
            final View child = layout.findViewById(R.id.layout_settings_screenshots);
            child.setVisibility(View.VISIBLE);
            ((Switch)child.findViewById(R.id.switch_settings_screenshots)).setChecked(settings._allowScreenshots);
        }
        {
            final View child = layout.findViewById(R.id.layout_settings_debug);
            // The debug block shows only outside production. Its three test switches show bits 1,
            // 2 and 4 of testFlags, and its click listeners are attached again on every resume.
            if ( Constants.ENV != Constants.Environment.PRODUCTION )
            {
                child.setVisibility(View.VISIBLE);
                child.findViewById(R.id.btn_settings_notification_display_test).setOnClickListener(this);
                child.findViewById(R.id.btn_settings_nfc_test).setOnClickListener(this);
                child.findViewById(R.id.btn_settings_fiscal_messages_test).setOnClickListener(this);

                ((Switch)child.findViewById(R.id.switch_settings_debug)).setChecked(Constants.isDebug);
                ((Switch)child.findViewById(R.id.switch_settings_test_01)).setChecked(Safe.hasFlags(Constants.testFlags, 1));
                ((Switch)child.findViewById(R.id.switch_settings_test_02)).setChecked(Safe.hasFlags(Constants.testFlags, 2));
                ((Switch)child.findViewById(R.id.switch_settings_test_03)).setChecked(Safe.hasFlags(Constants.testFlags, 4));

                ((EditText)child.findViewById(R.id.txf_settings_test_01)).setText(Common.Currency.DEFAULT);
                ((EditText)child.findViewById(R.id.txf_settings_nfc_test_01)).setText("DM.WALLET.001");
            }
            else
            {
                // In production the block is hidden and two of the test buttons lose their
                // listeners.
                child.setVisibility(View.GONE);
                child.findViewById(R.id.btn_settings_notification_display_test).setOnClickListener(null);
                child.findViewById(R.id.btn_settings_nfc_test).setOnClickListener(null);
            }
        }
    }

    @Override
    public void onEpayPause()
    {
        super.onEpayPause();

        final View layout = getView();
        if (layout == null)
        {
            return;
        }

        // A copy is taken before any field is overwritten, so isDifferent can later compare the
        // old and new values.
        final UserData.Settings settings = EpayData.User.getSettings();
        final UserData.Settings copy = settings.copy();

        {
            final Spinner spinner = layout.findViewById(R.id.spinner_settings_lock_delay);
            // The spinner position becomes milliseconds, so position 5 stores 60000.
            settings.lockDelay = _getLockDelayInMS(spinner.getSelectedItemPosition());
        }
        {
            final Switch switchItem = layout.findViewById(R.id.switch_settings_animations);
            settings.hasAnimations = switchItem.isChecked();
        }
        {
            final Switch switchItem = layout.findViewById(R.id.switch_settings_screenshots);
            settings._allowScreenshots = switchItem.isChecked();
        }
        {
            // This uses the same environment check as onEpayResume, so debug values are read back
            // only from controls that were shown.
            if (Constants.ENV != Constants.Environment.PRODUCTION)
            {
                Switch switchItem = layout.findViewById(R.id.switch_settings_debug);
                Constants.isDebug = switchItem.isChecked();

                switchItem = layout.findViewById(R.id.switch_settings_test_01);
                // toggleFlags sets or clears one bit according to the switch state. With testFlags
                // at 0 and only the first switch on, the three calls leave it at 1.
                Constants.testFlags = Safe.toggleFlags(Constants.testFlags, 1, switchItem.isChecked());

                switchItem = layout.findViewById(R.id.switch_settings_test_02);
                Constants.testFlags = Safe.toggleFlags(Constants.testFlags, 2, switchItem.isChecked());

                switchItem = layout.findViewById(R.id.switch_settings_test_03);
                Constants.testFlags = Safe.toggleFlags(Constants.testFlags, 4, switchItem.isChecked());

                final EditText editText = layout.findViewById(R.id.txf_settings_test_01);
                // The currency field's text is stored as typed, without any checking.
                Common.Currency.DEFAULT = editText.getText().toString();
            }
            else
            {
                // In production the debug state is forced off, all test flags are cleared and the
                // currency goes back to "BGN", whatever any earlier run set.
                Constants.isDebug = false;
                Constants.testFlags = 0;

                Common.Currency.DEFAULT = "BGN";
            }
        }

        // Only the settings fields are compared, so changing only debug flags or currency does not
        // mark a save.
        if (settings.isDifferent(copy))
        {
            EpayLog.debug(EpayLog.Head.DEFAULT, "settings changed - save");
            // Bit 4 is ORed into App.save, so any other pending save bits are kept.
            EpayData.App.save |= 4;
        }
        else
        {
            EpayLog.debug(EpayLog.Head.DEFAULT, "settings did not change - no save");
        }

        // stop any listeners
        final EpayNFC nfc = EpayHardware.getNFCImpl(getActivity());
        if (nfc.isListening())
        {
            nfc.stopListening();
        }

        if (mFiscalTest != null && mFiscalTest.isListening())
        {
            mFiscalTest.stopListening();
        }
    }

    /**
     * The order of the options sets the spinner positions 0 to 6 that _getLockDelayInMS and
     * _getLockDelayInPos decode. Position 0, shown as "-", maps to 0 ms.
     */
    private void
    _initLockDelay(final Spinner spinner)
    {
        final Context context = spinner.getContext();
        final String[] options = new String[]{
            "-",
            context.getString(R.string.label_n_seconds_01, "5"),
            context.getString(R.string.label_n_seconds_01, "10"),
            context.getString(R.string.label_n_seconds_01, "15"),
            context.getString(R.string.label_n_seconds_01, "30"),
            context.getString(R.string.label_n_minutes_01, "1"),
            context.getString(R.string.label_n_minutes_01, "5"),
        };

        final ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private void
    _displayTestNotification()
    {
        // The same id, 900, is passed on every tap, matching the toast's "added/refreshed"
        // wording.
        final int id = 900;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(EpayUtils.encodeUri("epaybg", "pending", null)));

        EpayNotifications.send(getActivity(), id, "Test", intent);
        Toast.makeText(getActivity(), "Test ntf added/refreshed.", Toast.LENGTH_SHORT).show();
    }

    private void
    _displayNFCTest()
    {
        final View layout = getView();
        if (layout == null)
        {
            return;
        }

        final EditText editText = layout.findViewById(R.id.txf_settings_nfc_test_01);

        final Activity activity = getActivity();
        // The NFC test text is put as the "data" extra on the activity's own intent before
        // listening starts in CUSTOM mode.
        final Intent intent = activity.getIntent();

        intent.putExtra("data", editText.getText().toString());  // <- we are about to do some scanning !

        EpayHardware.getNFCImpl(activity).startListening(activity, EpayNFC.Mode.CUSTOM, new EpayNFC.Listener()
        {
            @Override
            public void
            onStart()
            {
                EpayLog.debug(EpayLog.Head.TEST, "BEGIN");

                // The listener callbacks post their UI work through runOnUiThread instead of
                // touching views directly.
                runOnUiThread(new Runnable() {
                    @Override
                    public void
                    run()
                    {
                        final View layout = getView();
                        if (layout == null)
                        {
                            return;
                        }

                        // The test button turns green while the NFC test runs; onFinish turns it
                        // back to white.
                        final EpayImageView imageView = (EpayImageView)layout.findViewById(R.id.btn_settings_nfc_test);
                        imageView.setImageColorResource(R.color.epayTheme_green);
                        imageView.invalidate();
                    }
                });
            }

            @Override
            public void
            onSuccess(final EpayNFC.Result returnCode,
                      final Safe.Hash data)
            {
                EpayLog.debug(EpayLog.Head.TEST, "YEY %s %s", returnCode, data);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The success dialog shows the result hash in its string form.
                        EpayFragments.showSuccessDialog(getActivity(), data.toString(), null);
                    }
                });
            }

            @Override
            public void
            onFail(final EpayNFC.Result returnCode,
                   final int msgId,
                   final CharSequence msgText)
            {
                EpayLog.error(EpayLog.Head.TEST, "FAIL %s %s %s", returnCode, msgId, msgText);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void
                    run()
                    {
                        // The error dialog shows both the numeric message id and its text.
                        EpayFragments.showErrorDialog(getActivity(), String.format("%d %s", msgId, msgText));
                    }
                });
            }

            @Override
            public void
            onFinish(final EpayNFC.Result returnCode)
            {
                EpayLog.debug(EpayLog.Head.TEST, "END");

                runOnUiThread(new Runnable() {
                    @Override
                    public void
                    run()
                    {
                        final View layout = getView();
                        if (layout == null)
                        {
                            return;
                        }

                        final EpayImageView imageView = (EpayImageView)layout.findViewById(R.id.btn_settings_nfc_test);
                        imageView.setImageColorResource(R.color.epayTheme_white);
                        imageView.invalidate();
                    }
                });
            }
        });
    }

    /**
     * This instance is kept across taps, so the next tap on the fiscal button can find it still
     * listening and stop it.
     */
    private EpayFiscal mFiscalTest;
    private void
    _fiscalTestBegin()
    {
        // The button works as a toggle: a tap while listening only stops the test.
        if (mFiscalTest != null && mFiscalTest.isListening())
        {
            mFiscalTest.stopListening();
            return;
        }

        if (mFiscalTest == null)
        {
            // The fiscal device object is created once and reused by later starts.
            mFiscalTest = new DATECSFiscal();
        }

        // The context is set again on each start, before initialize. If initialize does not return
        // OK, an error dialog is shown and listening never begins.
        mFiscalTest.setContext(getActivity());
        if (mFiscalTest.initialize() != EpayFiscal.Status.OK)
        {
            EpayFragments.showErrorDialog(getActivity(), "Error init fiscal!");
            return;
        }
        mFiscalTest.startListening(new EpayFiscal.Listener()
        {
            @Override
            public void
            onStart()
            {
                runOnUiThread(() -> EpayFragments.showInfoDialog(getActivity(), "fiscal onStart"));
            }

            @Override
            public Safe.Hash
            onCommand(final EpayFiscal.Command request,
                      final Safe.Hash data)
            {
                EpayLog.debug(EpayLog.Head.TEST, "fiscal onCommand %s %s", request, data);
                // Every command is only logged, and null is returned for each one.
                return null;
            }

            @Override
            public void
            onError(final int msgId,
                    final CharSequence msgText)
            {
                EpayLog.error(EpayLog.Head.TEST, "fiscal onError %s %s", msgId, msgText);
            }

            @Override
            public void
            onFinish()
            {
                runOnUiThread(() -> EpayFragments.showInfoDialog(getActivity(), "fiscal onFinish"));
            }
        });
    }

    @Override
    public void
    onClick(final View view)
    {
        // A null view is ignored; any other id that is not listed falls through with no action.
        if (view == null)
        {
            return;
        }

        final int id = view.getId();
        if (id == R.id.btn_settings_notification_display_test)
        {
            _displayTestNotification();
        }
        else if (id == R.id.btn_settings_nfc_test)
        {
            _displayNFCTest();
        }
        else if (id == R.id.btn_settings_fiscal_messages_test)
        {
            _fiscalTestBegin();
        }
    }

    /**
     * Converts a spinner position back to a delay. Positions outside 1 to 6, including 0 and a
     * negative "no selection" value, give 0 ms.
     */
    private int
    _getLockDelayInMS(final int pos)
    {
        switch(pos)
        {
            case 1: { return 5000; }
            case 2: { return 10000; }
            case 3: { return 15000; }
            case 4: { return 30000; }
            case 5: { return 60000; }
            case 6: { return 300000; }
        }

        return 0;
    }
    /**
     * Converts a delay to a spinner position by checking from the largest option down, so each
     * value maps to the largest option not above it. For example, 45000 gives 4 (30 seconds), and
     * anything below 5000, negatives included, gives 0.
     */
    private int
    _getLockDelayInPos(final int ms)
    {
        if (ms >= 300000) { return 6; }
        if (ms >= 60000) { return 5; }
        if (ms >= 30000) { return 4; }
        if (ms >= 15000) { return 3; }
        if (ms >= 10000) { return 2; }
        if (ms >= 5000) { return 1; }
        return 0;
    }
}
