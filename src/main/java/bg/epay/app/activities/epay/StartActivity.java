/*
 * Launcher splash screen. On its first resume it schedules the loading animation and the shared
 * entry-point code. If that code fails the activity finishes. If it succeeds, any stored async
 * result is discarded, and the user goes to login when no user is loaded, or to the home screen
 * otherwise.
 */
package bg.epay.app.activities.epay;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

public class StartActivity extends EpayActivity {

    /**
     * Set once navigation starts, so the delayed loading animation no longer runs.
     */
    private boolean mDone;
    /**
     * Ensures the splash sequence starts once, even though onEpayResume runs on every resume.
     */
    private boolean mSplashStarted;
    private View mLayoutLoading;

    @Override
    protected byte isEpayAuthorized() {
        return 0;
    }

    @Override
    protected int getEpayActivityLayout() {
        return R.layout.fragment_splash_screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDone = false;

        mLayoutLoading = findViewById(R.id.layout_splash_loading);
        mLayoutLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onEpayResume() {
        super.onEpayResume();
        // Runs on the first resume only, like RouteActivity's first-resume guard.
        if (!mSplashStarted) {
            mSplashStarted = true;
            _beginSplash();
        }
    }


    ////
    // business logic
    ////

    private void _beginSplash() {
        // animating
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The animation task can run after navigation has already started. In that case it
                // does nothing.
                if (mDone) {
                    return;
                }
                EpayWidgets.animateVisibility(mLayoutLoading,
                        View.VISIBLE, 34, 300
                );
            }
        }, 1500);

        // post, check
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _entryPoint();
            }
        }, 1000);
    }

    private void _entryPoint() {
        // Both outcomes are handled on the UI thread.
        EpayActivities.executeEntryPointCode(this, new SimpleTask.Adapter() {
            @Override
            public void onFail(Object... result) {
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        _continueToExit();
                    }
                });
            }
            @Override
            public void onSuccess(Object... result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _continueToLogin();
                    }
                });
            }
        });
    }

    private void _continueToLogin() {
        mDone = true;

        // Discards any async result left from an earlier session, so RouteActivity's async
        // redirect cannot act on it later.
        EpayData.App.LAST_ASYNC_DATA = null;
        EpayData.App.save |= 0x10;

        // check no login
        if (EpayData.User.DATA == null || EpayData.User.INFO == null) {
            // Both the user data and the user info must be present. If either is missing, login
            // opens without its dialog, unlike the deep-link route.
            Intent intent = new Intent(this, LoginActivity.class);
            intent.putExtra("loginFragment.showDialog", false);
            startActivity(intent);
            finish();
            return;
        }

        // A loaded user skips login and goes straight to the home screen.
        EpayActivities.navigate2HomeAfterLogin(this);
    }

    private void _continueToExit() {
        // Reached when the entry-point code fails.
        finish();
    }

}
