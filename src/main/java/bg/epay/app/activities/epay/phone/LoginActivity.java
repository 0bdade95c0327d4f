/*
 * Login screen that logs the user out on every resume, then either continues a pending
 * registration or resumes normally. Fragment requests start registration, the token-decrypting
 * authentication screen, the dpass list, a language picker, or the move to the home task. The
 * authentication screen is started for a result. Its result code and returned intent action are
 * packed into a loginFragment.requestLoginDialog request and handed back to the fragment, so the
 * same type string names both the outgoing step and the returning one.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.epay.StartActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.EpayRegister;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.fragments.epay.LoginFragment;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.fragments.epay.AuthUserFragment;

public class LoginActivity extends EpayActivity {

    /**
     * Argument key read in onEpayResume; when it is true and EpayRegister.CONTINUE_ACTION is set,
     * registration is continued instead of the normal resume.
     */
    public static final String KEY_ARG_BOOL_REG_CONTINUE = "loginFragment.regContinue";

    public static final int CODE_REQUEST_LOGIN = 0x01;

    @Override
    protected EpayFragment initEpayFragment() {
        return new LoginFragment();
    }

    @Override
    protected byte isEpayAuthorized() {
        return 0;
    }

    @Override
    protected void onEpayResume() {
        // Logout runs on every resume, before either branch is chosen.
        EpayData.User.logout(true);
        Bundle args = getArguments();
        if (args != null && args.getBoolean(KEY_ARG_BOOL_REG_CONTINUE, false)
                && EpayRegister.CONTINUE_ACTION != null) {
            // When authContinue finishes, onEpayResume runs again; it logs out again and rechecks
            // the condition. The base resume is reached only once the flag is false or
            // CONTINUE_ACTION is null.
            EpayRegister.authContinue(this, new SimpleTask.Adapter() {
                @Override
                public void onFinish(Object... args) {
                    LoginActivity.this.onEpayResume();
                }
            });
        } else {
            super.onEpayResume();
        }
    }

    @Override
    public boolean onEpayFragmentRequest(Safe.Hash request) {
        if (super.onEpayFragmentRequest(request))
            return true;
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;
        switch (type) {
            case "loginFragment.requestRegisterDialog": {
                EpayRegister.authBegin(this);
                return true;
            }
            case "loginFragment.requestLoginDialog": {
                Intent i = new Intent(this, AuthUserActivity.class);
                i.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_DECRYPT_TOKEN);
                // The result comes back in onEpayActivityResult under CODE_REQUEST_LOGIN.
                startActivityForResult(i, CODE_REQUEST_LOGIN);
                return true;
            }
            case "loginFragment.requestDpassDialog": {
                startActivity(new Intent(this, DpassDataListActivity.class));
                return true;
            }
            case "loginFragment.requestLangChangeDialog": {
                _changeLang();
                return true;
            }
            case "loginFragment.requestNewTaskHome": {
                _continueToHome();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onEpayActivityResult(int requestCode, int resultCode, Intent data) {
        if (super.onEpayActivityResult(requestCode, resultCode, data))
            return true;
        FragmentBundle fb = getEpayFragmentBundle();
        switch (requestCode) {
            case CODE_REQUEST_LOGIN: {
                // A null result intent gives a null action rather than a crash.
                String action = data == null ? null : data.getAction();
                fb.onEpayActivityRequest(new Safe.Hash(
                        "epayActivity.requestType", "loginFragment.requestLoginDialog",
                        "epayActivity.requestResult", resultCode,
                        "epayActivity.requestData", action

                ));
                return true;
            }
        }
        return false;
    }

    private void _continueToHome() {
        EpayActivities.navigate2HomeAfterLogin(this);

    }

    private void _changeLang() {
        EpayFragments.showLangSelectDialog(this, new SimpleTask.Adapter() {
            @Override
            public void onSuccess(Object... args) {
                String lang = (String) args[0];
                // Only a non-null language that differs from the current one restarts the app;
                // picking the same language does nothing.
                if (lang != null && Common.Validation.isDifferent(EpayData.Device.LANG, lang)) {
                    EpayData.Device.LANG = lang;
                    // ORs in the 2 flag, so any save flags already set are kept.
                    EpayData.Device.save |= 2;
                    Intent i = new Intent(LoginActivity.this, StartActivity.class);
                    i.putExtra("loginFragment.showDialog", false);
                    // NEW_TASK together with CLEAR_TASK discards the current task, so
                    // StartActivity begins a fresh flow with no old screens behind it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    LoginActivity.this.startActivity(i);
                }
            }
        });
    }
}
