/*
 * Registers this device as a new user in a chain of asynchronous steps. authBegin makes a random
 * key, opens an in-app web page with the key and device details, and keeps the key in
 * EpayData.App.LAST_AUTH_REG_KEY. authContinue reads the one-shot CONTINUE_ACTION, then trades the
 * key for a code, the code for user data, asks the user to pick a PIN, and logs in. Each failure
 * shows an error dialog that reports to the caller's dialogListener, and authFinish or authCancel
 * ends the flow by clearing the key and raising save flags.
 */
package bg.epay.app.data;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import bg.epay.app.activities.EpayActivities;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.WebPageActivity;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.fragments.epay.AuthUserFragment;

import java.security.SecureRandom;
import java.util.Arrays;

public final class EpayRegister
{
	/**
	 * One-shot result read by authContinue: null means nothing is pending, "authok" lets the flow
	 * go on, and any other value fails it. A value starting with "authagain" carries the error
	 * text after that prefix.
	 */
	public static String CONTINUE_ACTION;


	private EpayRegister()
	{
	}


	public static boolean authBegin(Context context)
	{
		// Used only to tag the log entry if encoding the key fails.
		long time = System.currentTimeMillis();
		// registration key built from random bytes
		byte[] keybuf = new byte[Long.BYTES];
		// Long.BYTES gives 8 random bytes, which encode to 11 characters because there is no
		// padding (64 bits / 6 bits per character, rounded up).
		new SecureRandom().nextBytes(keybuf);

		final String key;
		try
		{
			// URL-safe characters and no line wrapping let the key go straight into a query
			// parameter.
			key = Base64.encodeToString(keybuf, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		}
		catch (Exception ex)
		{
			EpayLog.error(EpayLog.Head.SYS_CONFIG, "auth new user failed to create a key [%s][%s]",
				time, Arrays.toString(keybuf));
			return false;
		}

		String url = Constants.ENV.apiMobile + "/start/view";
		Intent browserIntent = new Intent(context, WebPageActivity.class);
		browserIntent.putExtra("webPageActivity.title", context.getString(bg.epay.app.R.string.action_register_label_01));
		browserIntent.putExtra("webPageActivity.url", url);
		// Alternating name and value pairs: names sit at even indices and each value follows its
		// name.
		final String[] getParams = new String[]{
				"deviceid", EpayData.Device.ID,
				"key", key,
				"brand", EpayData.Device.BRAND,
				"model", EpayData.Device.MODEL,
				"os", EpayData.Device.PLATFORM,
				"os_version", EpayData.Device.OS_VERSION,
				"phone", EpayData.Device.PHONE,
				"device_name", EpayData.Device.DEVICE_NAME};
		browserIntent.putExtra("webPageActivity.params", getParams);
		browserIntent.putExtra("webPageActivity.hasApp", true);
		browserIntent.putExtra("webPageActivity.hasChrome", true);
		browserIntent.putExtra("webPageActivity.jsUI", (byte) 2);
		context.startActivity(browserIntent);

		// The same key must still be present when authContinue runs, because it is sent to
		// /api/code/get.
		EpayData.App.LAST_AUTH_REG_KEY = key;
		EpayData.App.save |= 1;
		return true;
	}


	public static void authContinue(EpayActivity act,
		SimpleTask.Listener dialogListener)
	{
		String action = CONTINUE_ACTION;
		if (action == null)
		{
			if (dialogListener != null)
			{
				dialogListener.onFinish();
			}
			return;
		}

		CONTINUE_ACTION = null;
		// Any action other than "authok" fails the flow, and so does "authok" when no registration
		// key is stored.
		if (!action.equals("authok") || !Common.asBool(EpayData.App.LAST_AUTH_REG_KEY))
		{
			String message = null;
			if (action.startsWith("authagain"))
			{
				// the text after "authagain" is the error message
				message = action.substring("authagain".length());
			}
			// If "authagain" carried no usable text, or the action had another prefix, the generic
			// failure text is used. For example, "authagainTimeout" shows "Timeout", while a bare
			// "authagain" falls back to the resource string.
			if (!Common.asBool(message))
			{
				message = act.getString(bg.epay.app.R.string.error_authorization_failed_01);
			}
			// Clears the pending key and stray users before the dialog, so a retry has to start
			// again from authBegin.
			authCancel();
			EpayFragments.showErrorDialog(act, message, dialogListener);
			return;
		}

		Safe.Hash post = new Safe.Hash();
		post.W("appid", EpayData.App.ID);
		post.W("deviceid", EpayData.Device.ID);
		post.W("key", EpayData.App.LAST_AUTH_REG_KEY);
		EpayCom.Request<Safe.Hash> req = new EpayCom.Request<>(Safe.Hash.class);
		req.setInternal(true);
		// Sent without user authorization, because no user token exists until the later token
		// step.
		req.setAuthorize(false);
		req.setBaseType((byte) 0);
		req.setUrl("/api/code/get");
		req.setData(post);
		req.setSync(act.getEpaySync());
		req.setListener(new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request)
			{
				Safe.Hash response = request.getResponse();
				// The rest runs on the UI thread because it may show dialogs or start the next
				// step's requests.
				act.runOnUiThread(() ->
				{
					String status = response.R("status", String.class);
					String code = response.R("code", String.class);
					// Both an "OK" status and a code are needed, and only then does the chain move
					// on to the token exchange.
					if (status != null && status.contentEquals("OK") && code != null)
					{
						_authContinue_Token(act, code, dialogListener);
					}
					else
					{
						EpayFragments.showErrorDialog(act,
							bg.epay.app.R.string.error_authorization_code_01, dialogListener);
					}
				});
			}


			@Override
			public void onError(EpayCom.Request<Safe.Hash> request)
			{
				act.runOnUiThread(() ->
					EpayFragments.showErrorDialog(act,
						bg.epay.app.R.string.error_authorization_code_01, dialogListener));
			}


			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request)
			{

			}
		});
		EpayCom.send(req);
	}


	/**
	 * Second network step: trades the one-time code for user data. Success hands control to the
	 * PIN step.
	 */
	private static void _authContinue_Token(EpayActivity act, String code,
		SimpleTask.Listener dialogListener)
	{
		Safe.Hash post = new Safe.Hash();
		post.W("appid", EpayData.App.ID);
		post.W("deviceid", EpayData.Device.ID);
		post.W("code", code);
		EpayCom.Request<Safe.Hash> req = new EpayCom.Request<>(Safe.Hash.class);
		req.setInternal(true);
		req.setAuthorize(false);
		req.setBaseType((byte) 0);
		req.setUrl("/api/token/get");
		req.setData(post);
		req.setSync(act.getEpaySync());
		req.setListener(new EpayCom.Listener<Safe.Hash>()
		{
			@Override
			public void onSuccess(EpayCom.Request<Safe.Hash> request)
			{
				Safe.Hash response = request.getResponse();
				act.runOnUiThread(() ->
				{
					String status = response.R("status", String.class);
					if (status == null || !status.contentEquals("OK"))
					{
						EpayFragments.showErrorDialog(act,
							bg.epay.app.R.string.error_authorization_token_01, dialogListener);
						return;
					}

					UserData userData = new UserData(response);
					// A response without a token is refused even when its status is "OK".
					if (userData.getToken() == null)
					{
						EpayFragments.showErrorDialog(act,
							bg.epay.app.R.string.error_authorization_token_01, dialogListener);
						return;
					}

					// The user is added before its local id is checked, and the failure branches
					// below call authCancel, whose cleanupUsers handles the partly added entry.
					EpayData.App.addUser(userData);
					// A local id of 0 is treated as a failed addition.
					if (userData.getLocalId() == 0)
					{
						authCancel();
						EpayFragments.showErrorDialog(act,
							bg.epay.app.R.string.error_authorization_user_01, dialogListener);
						return;
					}
					// Makes the new user the current one, which the later login relies on.
					if (!EpayData.App.setUser(userData.getLocalId()))
					{
						authCancel();
						EpayFragments.showErrorDialog(act,
							bg.epay.app.R.string.error_authorization_user_01, dialogListener);
						return;
					}

					_authContinue_Pin(act, dialogListener);
				});
			}


			@Override
			public void onError(EpayCom.Request<Safe.Hash> request)
			{
				act.runOnUiThread(() ->
					EpayFragments.showErrorDialog(act,
						bg.epay.app.R.string.error_authorization_token_01, dialogListener));
			}


			@Override
			public void onFinish(EpayCom.Request<Safe.Hash> request)
			{

			}
		});
		EpayCom.send(req);
	}


	/**
	 * Opens AuthUserActivity in PIN-selection mode and waits for its result. Success goes on to
	 * login, and failure cancels the registration with an error dialog.
	 */
	private static void _authContinue_Pin(EpayActivity act,
		SimpleTask.Listener dialogListener)
	{
		Intent intent = new Intent(act, AuthUserActivity.class);
		intent.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_SELECT_PIN);
		act.startActivityForResult(intent, new SimpleTask.Listener()
		{
			@Override
			public void onStart(Object... args)
			{

			}


			@Override
			public void onSuccess(Object... args)
			{
				_authContinue_Login(act, dialogListener);
			}


			@Override
			public void onFail(Object... args)
			{
				authCancel();
				EpayFragments.showErrorDialog(act,
					bg.epay.app.R.string.error_authorization_failed_01, dialogListener);
			}


			@Override
			public void onFinish(Object... args)
			{

			}
		});
	}


	/**
	 * Last step: logs in the selected user. Success goes to the home screen, and failure shows the
	 * server's error.
	 */
	private static void _authContinue_Login(EpayActivity act,
		SimpleTask.Listener dialogListener)
	{
		EpayData.User.login(act.getEpaySync(), new SimpleTask.Adapter()
		{
			@Override
			public void onSuccess(Object... args)
			{
				EpayActivities.navigate2HomeAfterLogin(act);
			}


			@Override
			public void onFail(Object... args)
			{
				act.runOnUiThread(() ->
				{
					// The failure callback is expected to pass the error response as its first
					// argument.
					Safe.Hash error = (Safe.Hash) args[0];
					EpayFragments.showComResponseErrorDialog(act, error, null, false, dialogListener);
				});
			}


			@Override
			public void onFinish(Object... args)
			{
				// authFinish is called from onFinish, not from onSuccess or onFail.
				authFinish();
			}
		});
	}


	/**
	 * Ends the flow for the logged-in user: it removes duplicate entries of that user, drops the
	 * key, and sets save bits 1, 4 and 2.
	 */
	public static void authFinish()
	{
		EpayData.App.removeUserDuplicates(EpayData.User.DATA, EpayData.User.DATA.getLocalId());
		EpayData.App.LAST_AUTH_REG_KEY = null;
		EpayData.App.save |= 1;
		EpayData.App.save |= 4;
		EpayData.App.save |= 2;
	}


	/**
	 * Abandons the flow: it removes leftover users and drops the key. Unlike authFinish, it sets
	 * save bits 1 and 2 but not 4.
	 */
	public static void authCancel()
	{
		EpayData.App.cleanupUsers();
		EpayData.App.LAST_AUTH_REG_KEY = null;
		EpayData.App.save |= 1;
		EpayData.App.save |= 2;
	}

}
