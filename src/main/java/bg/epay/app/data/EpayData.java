/*
 * Keeps the app's persisted configuration and session state in static fields, backed by one
 * private SharedPreferences file. loadConfig fills Device and then App from that file, and
 * App.load picks the last used user into User.DATA. Each setter marks a bit in Device.save or
 * App.save, and saveConfig writes only the marked groups in a single editor pass, then clears the
 * bits. User holds the selected account and the login result. Its login, relog and reload calls
 * talk to the server through EpayCom and report back through a SimpleTask.Listener. verify ties
 * these together by loading or saving first and then reporting whether a user must be chosen or
 * logged in.
 */
package bg.epay.app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.communication.EpayJsonParser;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.data.epay.UserCache;
import bg.epay.app.data.epay.UserData;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayCiphers;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpaySync;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EpayData {

	private EpayData() {
	}

	private static final String SHARED_PREFERENCES_FILE_NAME = "EPayMobile";


	/**
	 * Every read and write goes through this one name in private mode, so Device and App keys
	 * share a single file and must not collide.
	 */
	private static SharedPreferences _getConfig(@NonNull Context context) {
		return context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns without opening the preferences when no group is marked dirty. Callers can therefore
	 * call it often, for example on each verify, at little cost.
	 */
	public static void saveConfig(@NonNull Context context) {
		if (App.save != 0 || Device.save != 0) {
			_saveConfig(_getConfig(context));
		}
	}

	/**
	 * Device is written before App, but both go into the same editor and one apply(), so the
	 * groups land together. apply() commits asynchronously, and the in-memory statics stay the
	 * source of truth meanwhile.
	 */
	private static void _saveConfig(@NonNull SharedPreferences config) {
		if (App.save != 0 || Device.save != 0) {
			EpayLog.debug(EpayLog.Head.SYS_CONFIG, "preferences save called with savebits App[%s] Device[%s]", Integer.toBinaryString(App.save), Integer.toBinaryString(Device.save));

			final SharedPreferences.Editor editor = config.edit();
			if (Device.save != 0) {
				Device.save(editor);
			}
			if (App.save != 0) {
				App.save(editor);
			}
			editor.apply();

			EpayLog.debug(EpayLog.Head.SYS_CONFIG, "preferences saved");
		}
	}

	/**
	 * Guards loadConfig so the statics are filled only once per process; later calls would
	 * otherwise overwrite unsaved in-memory changes with the stored values.
	 */
	private static boolean CONFIG_LOADED = false;

	public static void loadConfig(@NonNull Context context) {
		if (CONFIG_LOADED) {
			return;
		}

		// Device must load before App, because App.load ends by selecting a user, and callers that
		// check the session may read Device fields right after.
		final SharedPreferences config = _getConfig(context);
		Device.load(config, context);
		App.load(config, context);

		EpayLog.debug(EpayLog.Head.SYS_CONFIG, "preferences loaded");
		CONFIG_LOADED = true;
		// Saving right after loading persists the defaults the loaders filled in, such as a fresh
		// device ID or the default language, which set their save bits during load.
		_saveConfig(config);
	}

	/**
	 * Returns 0 when the session meets the requested level, 1 when no user is selected, and 2 when
	 * a user is selected but has no login info. For example, level 2 with DATA set and INFO null
	 * gives 2, and level 2 with DATA null falls into case 1 and gives 1. Any level other than 1 or
	 * 2 always gives 0.
	 */
	public static byte verify(@NonNull Context context, byte logLevel) {
		EpayLog.debug(EpayLog.Head.SYS_SECURITY, "epaydata verify called with auth %d", logLevel);
		if (!CONFIG_LOADED) {
			loadConfig(context);
		} else {
			saveConfig(context);
		}
		switch (logLevel) {
			case 2:
				if (User.DATA != null && User.INFO == null) {
					EpayLog.debug(EpayLog.Head.SYS_SECURITY, "epaydata verify will request login");
					return 2;
				}
				// falls through: a login request also needs a user
			case 1:
				if (User.DATA == null) {
					EpayLog.debug(EpayLog.Head.SYS_SECURITY, "epaydata verify will redirect to login");
					return 1;
				}
				break;
			default:
				break;
		}
		EpayLog.debug(EpayLog.Head.SYS_SECURITY, "epaydata verify is ok");
		return 0;
	}

	/**
	 * Holds device-wide settings and build facts. Only ID, LANG, the push registration pair and
	 * FLAGS are stored; the build fields are refilled on every load.
	 */
	public static final class Device {
		private Device() {}

		private static final String PREF_KEY_DEVICE_ID = "device_id";
		private static final String PREF_KEY_LANG = "current_lang";
		private static final String PREF_KEY_GCM_ID = "registration_id";
		private static final String PREF_KEY_APP_VERSION = "appVersion";
		private static final String PREF_KEY_FLAGS = "flags";


		/**
		 * Bit masks for Device.save. Each bit selects one group of keys in Device.save(editor),
		 * and save_ALL sets the low eight bits so every group is written.
		 */
		public static final int save_ID = 1;
		public static final int save_LANG = 1 << 1;
		public static final int save_GCM = 1 << 2;
		public static final int save_FLAGS = 1 << 3;
		public static final int save_ALL = 255;

		public static int save = 0;

		/**
		 * Writes only the groups whose bits are set, then resets the mask, so a second saveConfig
		 * with no new changes does nothing.
		 */
		private static void save(@NonNull SharedPreferences.Editor editor) {
			if (Safe.hasFlags(save, save_ID)) {
				editor.putString(PREF_KEY_DEVICE_ID, ID);
			}
			if (Safe.hasFlags(save, save_LANG)) {
				editor.putString(PREF_KEY_LANG, LANG);
			}
			if (Safe.hasFlags(save, save_GCM)) {
				editor.putString(PREF_KEY_GCM_ID, GCM_ID);
				// The push registration ID is stored together with the app version code it was
				// obtained under, so both are saved or skipped as one group.
				editor.putInt(PREF_KEY_APP_VERSION, GCM_APP_VERSION_CODE);
			}
			if (Safe.hasFlags(save, save_FLAGS)) {
				editor.putInt(PREF_KEY_FLAGS, FLAGS);
			}
			save = 0;
		}


		public static String ID = null;
		public static String LANG = null;
		public static String GCM_ID = null;
		public static String GCM_Error = null;
		/**
		 * Version code recorded with GCM_ID. It is 0 when nothing was stored, and load never
		 * compares it with APP_VERSION_CODE.
		 */
		public static int GCM_APP_VERSION_CODE = 0;

		/**
		 * Bit in FLAGS. Callers set or clear it and then mark save_FLAGS so the change is
		 * persisted.
		 */
		public static final int FLAG_useBiometric = 1;
		public static int FLAGS = 0;


		public static String APP_VERSION;
		public static int APP_VERSION_CODE;
		public static boolean DUAL_DISPLAY;

		public static String PLATFORM;
		private static final String PLATFORM_NAME = "android";
		public static String MANUFACTURER;
		public static String MODEL;
		public static String DEVICE_NAME;
		public static String BRAND;
		public static String PHONE;
		public static String OS_LEVEL;
		public static String OS_VERSION;


		/**
		 * Missing keys come back as null or 0. Only ID and LANG get replacement values here, and
		 * only those mark their save bits.
		 */
		private static void load(@NonNull SharedPreferences config, @NonNull Context context) {
			ID = config.getString(PREF_KEY_DEVICE_ID, null);
			LANG = config.getString(PREF_KEY_LANG, null);
			GCM_ID = config.getString(PREF_KEY_GCM_ID, null);
			GCM_APP_VERSION_CODE = config.getInt(PREF_KEY_APP_VERSION, 0);
			FLAGS = config.getInt(PREF_KEY_FLAGS, 0);

			if (ID == null) {
				// With no stored ID the Android secure ID is used and flagged for saving, so later
				// loads read it back from the preferences instead.
				ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				save |= save_ID;
			}
			if (LANG == null) {
				LANG = Constants.Language.DEFAULT.isoLang;
				save |= save_LANG;
			}
			// Set only while APP_VERSION is still null, so a value assigned elsewhere before
			// loading is kept.
			if (APP_VERSION == null) {
				APP_VERSION = "3.91";
				APP_VERSION_CODE = 3910;
			}
			// Read from a boolean resource, so it can differ by resource qualifier rather than by
			// stored preference.
			DUAL_DISPLAY = context.getResources().getBoolean(R.bool.epay_dual_screen);


			PLATFORM = PLATFORM_NAME;
			MANUFACTURER = android.os.Build.MANUFACTURER;
			MODEL = android.os.Build.MODEL;
			DEVICE_NAME = android.os.Build.DEVICE;
			BRAND = android.os.Build.BRAND;
			PHONE = android.os.Build.PRODUCT;
			// Build.VERSION.SDK is the API level as a string; SDK_INT is its integer form.
			OS_LEVEL = android.os.Build.VERSION.SDK;
			OS_VERSION = android.os.Build.VERSION.RELEASE;
		}

	}

	/**
	 * Holds account-level state: the stored users and dpass profiles, the last selected user, the
	 * last auth key and the last async data. In debug builds it also keeps the chosen server
	 * environment.
	 */
	public static final class App {
		private App() {}

		private static final String PREF_KEY_LAST_USER_ID = "last_user_id";
		private static final String PREF_KEY_LAST_AUTH_KEY = "last_auth_key";
		private static final String PREF_KEY_LAST_ASYNC_DATA = "last_async_data";
		private static final String PREF_KEY_ALL_DPASSES = "profiles";
		private static final String PREF_KEY_ALL_USERS = "users";
		private static final String PREF_KEY_ALL_ENV = "env";

		/**
		 * Bit masks for App.save, used like Device's: each bit selects one group written in
		 * save(editor).
		 */
		public static final int save_AUTH_KEY = 1;
		public static final int save_LAST_USER = 1 << 1;
		public static final int save_USERS = 1 << 2;
		public static final int save_DPASSES = 1 << 3;
		public static final int save_ASYNC_DATA = 1 << 4;
		public static final int save_ENV = 1 << 5;
		public static final int save_ALL = 255;

		public static int save = 0;

		private static void save(@NonNull SharedPreferences.Editor editor) {
			if (Safe.hasFlags(save, save_AUTH_KEY)) {
				editor.putString(PREF_KEY_LAST_AUTH_KEY, LAST_AUTH_REG_KEY);
			}
			if (Safe.hasFlags(save, save_LAST_USER)) {
				editor.putLong(PREF_KEY_LAST_USER_ID, LAST_USER_ID);
			}
			if (Safe.hasFlags(save, save_USERS)) {
				editor.putString(PREF_KEY_ALL_USERS, _saveUsers(USERS));
			}
			if (Safe.hasFlags(save, save_DPASSES)) {
				editor.putString(PREF_KEY_ALL_DPASSES, _saveDpasses(DPASSES));
			}
			if (Safe.hasFlags(save, save_ASYNC_DATA)) {
				editor.putString(PREF_KEY_LAST_ASYNC_DATA, _saveLastAsyncData(LAST_ASYNC_DATA));
			}
			// The environment key is written only in debug builds, matching load, which reads it
			// only in debug builds.
			if (Constants.isDebug && Safe.hasFlags(save, save_ENV)) {
				editor.putString(PREF_KEY_ALL_ENV, Constants.ENV.apiId);
			}
			save = 0;
		}

		/**
		 * LAST_USER_ID holds the local ID of the selected user, or 0 for none; USERS and DPASSES
		 * are non-null once load has run.
		 */
		public static @Nullable String LAST_AUTH_REG_KEY = null;
		public static @Nullable Safe.Hash LAST_ASYNC_DATA = null;
		public static long LAST_USER_ID = 0;
		public static @Nullable List<UserData> USERS = null;
		public static @Nullable List<DpassData> DPASSES = null;
		public static String ID;

		private static void load(@NonNull SharedPreferences config, @NonNull Context context) {
			LAST_AUTH_REG_KEY = config.getString(PREF_KEY_LAST_AUTH_KEY, null);
			LAST_USER_ID = config.getLong(PREF_KEY_LAST_USER_ID, 0);
			USERS = _loadUsers(config.getString(PREF_KEY_ALL_USERS, null));
			DPASSES = _loadDpasses(config.getString(PREF_KEY_ALL_DPASSES, null));
			LAST_ASYNC_DATA = _loadLastAsyncData(config.getString(PREF_KEY_LAST_ASYNC_DATA, null));
			// ID comes from a string resource rather than the preferences and is never saved.
			ID = context.getString(R.string.google_app_id_legacy);

			Constants.Environment env = null;
			// A stored apiId that matches no Environment value leaves Constants.ENV unchanged.
			if (Constants.isDebug) {
				final String envStr = config.getString(PREF_KEY_ALL_ENV, null);
				if (envStr != null) {
					for (Constants.Environment e : Constants.Environment.values()) {
						if (e.apiId.contentEquals(envStr)) {
							env = e;
							break;
						}
					}
					if (env != null) {
						Constants.ENV = env;
					}
				}
			}

			// Clears bits set elsewhere before loading. setUser then sets save_LAST_USER again
			// when USERS is not empty, so the selection is rewritten by the save in loadConfig.
			save = 0;
			setUser(LAST_USER_ID);
		}

		/**
		 * Any failure in the conversion is logged and stored as an empty string. Loading that
		 * empty string fails to parse and gives null, so nothing is restored.
		 */
		private static String _saveLastAsyncData(@Nullable Safe.Hash asyncData) {
			JSONObject data = null;
			try {
				data = EpayJsonParser.parseHash(asyncData);
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "saving async data: %s", asyncData);
			} catch (Exception e) {
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "not saving async data [%s]: %s", e, asyncData);
			}
			if (data == null) {
				return "";
			}
			return data.toString();
		}

		/**
		 * Any parse failure, such as absent or empty stored text, is logged and gives null rather
		 * than an exception.
		 */
		public static Safe.Hash _loadLastAsyncData(@Nullable String dataStr) {
			try {
				final Safe.Hash data = EpayJsonParser.parseHash(new JSONObject(dataStr));
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "loading async data: %s", data);
				return data;
			} catch (Exception e) {
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "not loading async data [%s]: %s", e, dataStr);
			}
			return null;
		}


		/**
		 * Each valid user becomes one JSON object followed by ";", for example "{...};{...};".
		 * Null entries, invalid users and users whose hash cannot be converted are left out, so
		 * removed slots never reach storage.
		 */
		private static String _saveUsers(@Nullable List<UserData> users) {
			if (users != null && !users.isEmpty()) {
				Safe.Hash userHash;
				JSONObject userJson;
				StringBuilder builder = new StringBuilder();
				for (UserData user : users) {
					if (user == null) {
						continue;
					}
					if (!user.isUserValid()) {
						EpayLog.debug(EpayLog.Head.SYS_CONFIG, "not saving user - missing info [%s]", user);
						continue;
					}
					userHash = user.toHash();
					userJson = EpayJsonParser.parseHash(userHash);
					if (userJson == null) {
						continue;
					}
					builder.append(userJson.toString());
					builder.append(";");
					EpayLog.debug(EpayLog.Head.SYS_CONFIG, "saved user: " + userHash);
				}
				return builder.toString();
			}
			return "";
		}

		/**
		 * Splits on ";" and skips empty tokens, which include the one after the trailing
		 * separator. A token that fails to parse is logged and skipped without stopping the rest,
		 * and invalid users are dropped, so the result may be shorter than what was stored.
		 */
		private static List<UserData> _loadUsers(@Nullable String usersStr) {
			final List<UserData> users = new ArrayList<>();
			if (usersStr == null || usersStr.isEmpty()) {
				return users;
			}
			String[] tokens = usersStr.split(";");
			UserData user;
			Safe.Hash userHash;
			for (String token : tokens) {
				if (token == null || token.isEmpty()) {
					continue;
				}
				try {
					userHash = EpayJsonParser.parseHash(new JSONObject(token));
					user = new UserData(userHash);
					if (!user.isUserValid()) {
						EpayLog.debug(EpayLog.Head.SYS_CONFIG, "not loading user - missing info [%s]", user);
						continue;
					}
					users.add(user);
					EpayLog.debug(EpayLog.Head.SYS_CONFIG, "loaded user: " + userHash);
				} catch (Exception e) {
					EpayLog.error(EpayLog.Head.SYS_CONFIG, "cannot load user: " + e + " - " + token);
				}
			}
			return users;
		}

		/**
		 * Builds a JSON array of the profiles, then passes its text through
		 * EpayCiphers.processDpass with false before storing it. An empty list, or one whose
		 * entries all fail, is stored as an empty string.
		 */
		private static String _saveDpasses(@Nullable List<DpassData> dpasses) {
			if (dpasses != null && !dpasses.isEmpty()) {
				Safe.Hash dpassHash;
				JSONObject jsonHash;
				JSONArray arr = new JSONArray();
				for (DpassData dpass : dpasses) {
					if (dpass == null) {
						continue;
					}
					dpassHash = dpass.toHash();
					jsonHash = EpayJsonParser.parseHash(dpassHash);
					if (jsonHash == null) {
						continue;
					}
					arr.put(jsonHash);
					EpayLog.debug(EpayLog.Head.SYS_CONFIG, "saved dpass profile: " + dpassHash);
				}
				if (arr.length() > 0) {
					String str = arr.toString();
					if (str != null) {
						return EpayCiphers.processDpass(false, str);
					}
				}
				return "";
			}
			return "";
		}

		/**
		 * Reverses _saveDpasses: the stored text goes through processDpass with true and must
		 * yield a JSON array. Any failure along the way returns an empty list, and entries that
		 * DpassData.parse rejects are skipped one by one.
		 */
		private static List<DpassData> _loadDpasses(@Nullable String usersStr) {
			final List<DpassData> dpasses = new ArrayList<>();
			if (usersStr == null) {
				return dpasses;
			}

			final String usersData = EpayCiphers.processDpass(true, usersStr);
			if (usersData == null || usersData.isEmpty()) {
				return dpasses;
			}

			JSONArray usersArr;
			try {
				usersArr = new JSONArray(usersData);
			} catch (JSONException e) {
				EpayLog.error(EpayLog.Head.SYS_CONFIG, "cannot load dpasses: %s - %s", e, usersData);
				return dpasses;
			}

			Safe.Array usersArray = EpayJsonParser.parseArray(usersArr);
			if (usersArray == null || usersArray.isEmpty()) {
				EpayLog.error(EpayLog.Head.SYS_CONFIG, "cannot parse dpasses: %s", usersArray);
				return dpasses;
			}

			DpassData dpass;
			Safe.Hash dpassHash;
			final int usersCount = usersArray.size();
			for (int i = 0; i < usersCount; i++) {
				dpassHash = usersArray.R(i, Safe.Hash.class);
				dpass = DpassData.parse(dpassHash);
				if (dpass == null) {
					EpayLog.error(EpayLog.Head.SYS_CONFIG, "not loading dpass - missing info [%s]", dpassHash);
					continue;
				}
				dpasses.add(dpass);
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "loaded dpass: " + dpassHash);
			}
			return dpasses;
		}

		/**
		 * Returns false with no change when there are no users. A blank or unmatched KIN selects
		 * nothing, and then resetIfNotFount decides whether the current selection is cleared or
		 * left as is.
		 */
		public static boolean setUserByKIN(@NonNull String kin, boolean resetIfNotFount) {
			if (USERS == null || USERS.isEmpty()) {
				return false;
			}
			UserData foundUser = null;
			if (Common.asBool(kin)) {
				final int usersCount = USERS.size();
				UserData user;
				for (int i = 0; i < usersCount; i++) {
					user = USERS.get(i);
					if (user == null) {
						continue;
					}
					if (Common.Validation.isSame(kin, user.getUserKIN())) {
						foundUser = user;
						break;
					}
				}
			}
			if (foundUser != null) {
				return _setUser(foundUser);
			}
			if (resetIfNotFount) {
				return _setUser(null);
			}
			return false;
		}

		/**
		 * An ID of 0, or one matching no user, clears the selection through _setUser(null). With
		 * an empty or null list it returns false early and leaves User.DATA as it was.
		 */
		public static boolean setUser(long localUserId) {
			if (USERS == null || USERS.isEmpty()) {
				return false;
			}
			UserData foundUser = null;
			if (localUserId != 0) {
				final int usersCount = USERS.size();
				UserData user;
				for (int i = 0; i < usersCount; i++) {
					user = USERS.get(i);
					if (user == null) {
						continue;
					}
					if (user.getLocalId() == localUserId) {
						foundUser = user;
						break;
					}
				}
			}
			return _setUser(foundUser);
		}


		/**
		 * Always marks the last user for saving and clears User.INFO, so any switch, even to the
		 * same user, requires a new login.
		 */
		private static boolean _setUser(@Nullable UserData user) {
			save |= save_LAST_USER;
			if (user == null) {
				User.DATA = null;
				User.INFO = null;
				LAST_USER_ID = 0;
				return false;
			}
			User.DATA = user;
			User.INFO = null;
			LAST_USER_ID = user.getLocalId();
			return true;
		}

		/**
		 * Invalid users are replaced by null rather than removed, so indexes and the list size
		 * stay stable during the loop; every reader of USERS skips null entries. If the current
		 * user is among them, the selection is cleared.
		 */
		public static void cleanupUsers() {
			if (USERS == null) {
				return;
			}
			final int usersCount = USERS.size();
			UserData user;
			boolean removed = false;
			for (int i = 0; i < usersCount; i++) {
				user = USERS.get(i);
				if (user == null) {
					continue;
				}
				if (!user.isUserValid()) {
					if (!removed) {
						removed = true;
					}
					EpayLog.debug(EpayLog.Head.SYS_CONFIG, "remove invalid user [%s]", user);
					USERS.set(i, null);
					if (user.equals(User.DATA)) {
						setUser(0);
					}
				}
			}
			if (removed) {
				save |= save_USERS;
			}
		}

		/**
		 * The local ID is the current time in milliseconds; setUser and LAST_USER_ID use it to
		 * find this user again.
		 */
		public static void addUser(@Nullable UserData newUser) {
			if (USERS == null || newUser == null) {
				return;
			}
			newUser.setLocalId(System.currentTimeMillis());
			EpayLog.debug(EpayLog.Head.SYS_CONFIG, "add new user [%s]", newUser);
			USERS.add(newUser);
			save |= save_USERS;
		}

		/**
		 * Nulls out every other entry equal to newUser, keeping only the one whose local ID is
		 * exceptLocalId. For example, after addUser the caller can pass the new user's own ID to
		 * keep it and drop older copies.
		 */
		public static void removeUserDuplicates(@Nullable UserData newUser, long exceptLocalId) {
			if (USERS == null || newUser == null) {
				return;
			}
			final int usersCount = USERS.size();
			UserData user;
			boolean removed = false;
			for (int i = 0; i < usersCount; i++) {
				user = USERS.get(i);
				if (user == null) {
					continue;
				}
				if (user.equals(newUser) && user.getLocalId() != exceptLocalId) {
					if (!removed) {
						removed = true;
					}
					EpayLog.debug(EpayLog.Head.SYS_CONFIG, "remove duplicate user [%s]", user);
					USERS.set(i, null);
				}
			}
			if (removed) {
				save |= save_USERS;
			}
		}

		/**
		 * indexOf matches by equals. On a hit, the selection is cleared even when the removed user
		 * was not the selected one.
		 */
		public static void removeUser(@Nullable UserData removeUser) {
			if (USERS == null || removeUser == null) {
				return;
			}
			final int index = USERS.indexOf(removeUser);
			if (index >= 0) {
				EpayLog.debug(EpayLog.Head.SYS_CONFIG, "remove user [%s]", removeUser);
				USERS.set(index, null);
				setUser(0);
				save |= save_USERS;
			}
		}

		/**
		 * Rejects a profile already present by equals; the save bit is set only when one is
		 * actually added.
		 */
		public static boolean addDpass(@Nullable DpassData newDpass) {
			if (DPASSES == null || newDpass == null) {
				return false;
			}
			if (DPASSES.contains(newDpass)) {
				return false;
			}
			save |= save_DPASSES;
			return DPASSES.add(newDpass);
		}

		/**
		 * Marks the profiles for saving even when nothing matched and the list is unchanged.
		 */
		public static boolean removeDpass(@Nullable DpassData removeDpass) {
			if (DPASSES == null || removeDpass == null) {
				return false;
			}
			save |= save_DPASSES;
			return DPASSES.remove(removeDpass);
		}

	}

	/**
	 * Session state for the selected user. DATA is the chosen stored account, INFO is non-null
	 * only after a successful login, and CACHE is created on the first login attempt and survives
	 * logout unless cleared.
	 */
	public static final class User {
		private User() {}

		public static @Nullable UserData DATA = null;
		public static @Nullable UserInfo INFO  = null;
		public static @Nullable UserCache CACHE = null;
		public static @Nullable Safe.Hash TEMP = null;

		/**
		 * Falls back to the shared default settings when no user is selected, so callers never get
		 * null.
		 */
		public static @NonNull UserData.Settings getSettings() {
			if (DATA != null) {
				return DATA.getSettings();
			}
			return UserData.Settings.DEFAULT;
		}

		public static boolean isLogged() {
			return INFO != null;
		}

		/**
		 * Clears only the login info, so DATA stays selected and verify at level 2 will then ask
		 * for a login.
		 */
		public static void logout(boolean clearCache) {
			INFO = null;
			if (clearCache && CACHE != null) {
				CACHE.clear();
			}
		}

		public static void login(@Nullable final EpaySync taskRef, @NonNull SimpleTask.Listener finishListener) {
			_login(true, taskRef, finishListener);
		}
		public static void relog(@Nullable final EpaySync taskRef, @NonNull SimpleTask.Listener finishListener) {
			_login(false, taskRef, finishListener);
		}

		/**
		 * Every path calls onStart first. Early failures then call onFail and onFinish with a
		 * one-element null array, while server paths deliver the response to onSuccess or onFail
		 * and then to onFinish through EpayCom. A first login requires INFO to be null, and a
		 * relog requires it to be set.
		 */
		private static void _login(final boolean initial, @Nullable final EpaySync taskRef, @NonNull final SimpleTask.Listener finishListener) {
			finishListener.onStart();
			if (CACHE == null) {
				CACHE = new UserCache();
			}
			if (DATA == null) {
				EpayLog.error(EpayLog.Head.SYS_SECURITY, "data is null in login");
				finishListener.onFail(new Object[]{null});
				finishListener.onFinish(new Object[]{null});
				return;
			}
			if (initial) {
				EpayLog.debug(EpayLog.Head.SYS_SECURITY, "will attempt to login with the current user");
				if (INFO != null) {
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "could not login INFO is not null");
					finishListener.onFail(new Object[]{null});
					finishListener.onFinish(new Object[]{null});
					return;
				}
			} else {
				EpayLog.debug(EpayLog.Head.SYS_SECURITY, "will attempt to relog with the current user");
				if (INFO == null) {
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "could not relog INFO is null");
					finishListener.onFail(new Object[]{null});
					finishListener.onFinish(new Object[]{null});
					return;
				}
			}
			final Safe.Hash params = new Safe.Hash();
			// Asks the server to include payment instruments, and sends the push registration ID
			// and any registration error with it.
			params.W("pins", 1);
			params.W("ntfid", Device.GCM_ID);
			if (Device.GCM_Error != null) {
				params.W("ntfid_err", Device.GCM_Error);
			}
			EpayCom.send("/user/info", params, new EpayCom.Listener<Safe.Hash>() {

				@Override
				public void onSuccess(EpayCom.Request<Safe.Hash> request) {
					final Safe.Hash response = request.getResponse();
					// A missing status is treated as "NOT_OK", so only an explicit "OK" counts as
					// success.
					String status = response.R("status", String.class, "NOT_OK");
					if (status.contentEquals("OK")) {
						UserInfo info = new UserInfo(response);
						UserInfo.Data infoData = info.getInfo();
						if (infoData != null) {
							String uik = infoData.getKIN();
							// A returned KIN that differs from the selected user's is treated as a
							// failed login, and INFO is not set.
							if (uik != null && !uik.contentEquals(User.DATA.getUserKIN())) {
								EpayLog.error(EpayLog.Head.SYS_SECURITY, "bogus user kin mismatch %s - %s", uik, User.DATA.getUserKIN());
								onError(request);
								return;
							}
						}
						EpayLog.debug(EpayLog.Head.SYS_SECURITY, "login seems successful");
						User.INFO = info;
						User.DATA.sync(infoData);
						finishListener.onSuccess(response);
						return;
					}
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "login status is not OK [%s]", status);
					onError(request);
				}

				@Override
				public void onError(EpayCom.Request<Safe.Hash> request) {
					final Safe.Hash response = request.getResponse();
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "login was not successful");
					// Only a first login clears INFO on failure; a failed relog keeps the existing
					// session info.
					if (initial) {
						User.INFO = null;
					}
					finishListener.onFail(response);
				}

				@Override
				public void onFinish(EpayCom.Request<Safe.Hash> request) {
					final Safe.Hash response = request.getResponse();
					finishListener.onFinish(response);
				}

			}, taskRef);
		}

		/**
		 * Needs a logged-in user whose info grants the "pins" permission, and the request goes to
		 * that permission's URL with no parameters. On an OK status the instruments in User.INFO
		 * are rebuilt from the response, and a failed rebuild is reported as onFail.
		 */
		public static void reloadPaymentInstruments(@Nullable final EpaySync taskRef, @NonNull final SimpleTask.Listener finishListener) {
			finishListener.onStart();
			if (INFO == null) {
				EpayLog.error(EpayLog.Head.SYS_SECURITY, "could not reload pins INFO is null");
				finishListener.onFail(new Object[]{null});
				finishListener.onFinish(new Object[]{null});
				return;
			}
			final UserInfo.Permission perm = INFO.getPermission("pins");
			if (perm == null || !perm.isAllowed()) {
				EpayLog.error(EpayLog.Head.SYS_SECURITY, "could not reload pins no permission");
				finishListener.onFail(new Object[]{null});
				finishListener.onFinish(new Object[]{null});
				return;
			}
			EpayCom.send(perm.getUrl(), null, new EpayCom.Listener<Safe.Hash>() {

				@Override
				public void onSuccess(EpayCom.Request<Safe.Hash> request) {
					final Safe.Hash response = request.getResponse();
					String status = response.R("status", String.class, "NOT_OK");
					if (status.contentEquals("OK")) {
						Safe.Array pins = response.R("payment_instruments", Safe.Array.class);
						if (!UserInfo.recreatePaymentInstruments(User.INFO, pins)) {
							EpayLog.error(EpayLog.Head.SYS_SECURITY, "reload pins recreate fail");
							finishListener.onFail(response);
							return;
						}
						EpayLog.debug(EpayLog.Head.SYS_SECURITY, "reload pins seems successful!");
						finishListener.onSuccess(response);
						return;
					}
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "reload pins status is not OK [%s]", status);
					onError(request);
				}

				@Override
				public void onError(EpayCom.Request<Safe.Hash> request) {
					EpayLog.error(EpayLog.Head.SYS_SECURITY, "reload pins was not successful");
					finishListener.onFail(request.getResponse());
				}

				@Override
				public void onFinish(EpayCom.Request<Safe.Hash> request) {
					finishListener.onFinish(request.getResponse());
				}

			}, taskRef);
		}

	}
}
