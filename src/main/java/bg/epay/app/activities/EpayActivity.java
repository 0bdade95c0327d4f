/*
 * Abstract base activity that hosts one or more EpayFragments. It turns string-typed requests from
 * those fragments into system intents, app screens or permission prompts, and returns each outcome
 * to every hosted fragment as a Safe.Hash keyed by "epayActivity.requestType". On each resume it
 * restarts, logs out or verifies the session before it activates its EpaySync, runs queued work
 * and unblocks touches; onPause undoes only a verified resume. Fields such as _lastPicUri,
 * _doRedirectOnQr and the _lastAssure trio hold a pending request's context until its result
 * arrives. Subclasses must call _initLauncher_Image or _initLauncher_Video before they issue the
 * matching browse request.
 */
package bg.epay.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import bg.epay.app.R;
import bg.epay.app.activities.epay.QRScanActivity;
import bg.epay.app.activities.epay.phone.AuthUserActivity;
import bg.epay.app.activities.epay.phone.LoginActivity;
import bg.epay.app.activities.epay.phone.PayInsSelectActivity;
import bg.epay.app.data.EpayData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpaySync;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.fragments.epay.AuthUserFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses shape the screen only through the protected hooks (layout, fragment count, fragment
 * and container per position, retention, authorization level); onCreate calls them once.
 */
public abstract class EpayActivity extends ComponentActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
	
	/**
	 * Authorization levels returned by isEpayAuthorized and passed to EpayData.verify on every
	 * resume.
	 */
	public static final byte AUTH_NONE = 0;
	@Deprecated
	public static final byte AUTH_USER_SELECTED = 1;
	public static final byte AUTH_USER_LOGGED = 2;
	
	/**
	 * Values stored under "epayActivity.requestType"; fragments send them to
	 * onEpayFragmentRequest, and the same value tags the result sent back through FragmentBundle.
	 */
	public static final String TYPE_REQUEST_RESTART = "epayActivity.restart";
	public static final String TYPE_REQUEST_FINISH = "epayActivity.finish";
	public static final String TYPE_REQUEST_EXT_LINK = "epayActivity.extLink";
	public static final String TYPE_REQUEST_PHONE_CALL = "epayActivity.phoneCall";
	public static final String TYPE_REQUEST_EMAIL_SEND = "epayActivity.emailSend";
	public static final String TYPE_REQUEST_INPUT_PIN = "epayActivity.inputPin";
	public static final String TYPE_REQUEST_LOGOUT = "epayActivity.logout";
	public static final String TYPE_REQUEST_QR_SCAN = "epayActivity.qrScan";
	public static final String TYPE_REQUEST_QR_SCAN_GLOBAL = "epayActivity.qrScanGlobal";
	public static final String TYPE_REQUEST_PIC_TAKE = "epayActivity.picTake";
	public static final String TYPE_REQUEST_PIC_BROWSE = "epayActivity.picBrowse";
	public static final String TYPE_REQUEST_VIDEO_TAKE = "epayActivity.videoTake";
	public static final String TYPE_REQUEST_VIDEO_BROWSE = "epayActivity.videoBrowse";
	public static final String TYPE_REQUEST_PICK_PAYINS = "epayActivity.pickPayIns";
	public static final String TYPE_REQUEST_PICK_CORR = "epayActivity.pickCorr";
	
	/**
	 * Checked on every resume with assure_close true, so refusing any of them finishes the
	 * activity.
	 */
	protected static final String DEFAULT_PERMISSIONS[] = { "android.permission.INTERNET" };

	/**
	 * Window in milliseconds within which a second back press is let through when back protection
	 * is on.
	 */
	public static final int BACK_PROTECT_DELAY = 5000;
	/**
	 * CODE_REQUEST_LOGIN is handled inline in onActivityResult; all other codes go to
	 * onEpayActivityResult, and permission requests always use CODE_REQUEST_PERM_INT.
	 */
	public static final int CODE_REQUEST_PERM_INT = 94;
	public static final int CODE_REQUEST_LOGIN = 93;
	public static final int CODE_REQUEST_AUTH = 97;
	public static final int CODE_REQUEST_QR_SCAN = 96;
	public static final int CODE_REQUEST_PIC_TAKE = 92;
	public static final int CODE_REQUEST_PIC_BROWSE = 91;
	public static final int CODE_REQUEST_VIDEO_TAKE = 90;
	public static final int CODE_REQUEST_VIDEO_BROWSE = 89;
	public static final int CODE_REQUEST_PAYINS = 98;
	public static final int CODE_REQUEST_CORR = 99;
	public static final int CODE_REQUEST_CUSTOM = 999;

	private FragmentBundle mFragmentBundle;
	private boolean mIsBackProtected = false;
	/**
	 * Uptime of the last protected back press that showed the warning toast; 0 until the first
	 * one.
	 */
	private long _backProtectLastStamp = 0;
	/**
	 * Set when the QR scan is started and read when its result arrives, to choose between
	 * navigating globally and notifying fragments.
	 */
	private boolean _doRedirectOnQr = false;
	private boolean _needsRestart = false;
	private boolean _needsLogout = false;
	/**
	 * True from the end of a verified onResume until the next onPause; it gates touch dispatch and
	 * the onEpayPause hook.
	 */
	private boolean _lastVerified = false;
	/**
	 * Created lazily by runAfterEpayVerify, drained once and set back to null at the next verified
	 * resume.
	 */
	private List<Runnable> mInitQueue;
	@Deprecated
	private String _lastLang = null;
	private EpaySync mSync;
	/**
	 * Camera output target; it survives a capture that never reports back, so a retry reuses it,
	 * and it is cleared only when the capture result is read.
	 */
	private Uri _lastPicUri;
	/**
	 * Only one custom request is tracked, so starting a second before the first returns replaces
	 * the listener that gets the result.
	 */
	private SimpleTask.Listener _lastCustomRequestListener;
	/**
	 * Context of the single pending permission request: whether refusal finishes the activity,
	 * which request to replay on success, and the permission groups any one of which is enough.
	 */
	private boolean _lastAssureDoClose = false;
	private Safe.Hash _lastAssureParams = null;
	private String[][] _lastAssurePossible = null;
	/**
	 * Registered only by _initLauncher_Image and _initLauncher_Video; they stay null otherwise.
	 */
	private ActivityResultLauncher<PickVisualMediaRequest> _launcherImage;
	private ActivityResultLauncher<PickVisualMediaRequest> _launcherVideo;

	/**
	 * On Android 10 and later, a view with id root_insets_consumer in this layout gets margins
	 * equal to the system bar insets.
	 */
	protected int getEpayActivityLayout() { return R.layout.layout_plain_activity; }

	@Deprecated
	protected EpayFragment initEpayFragment() { return initEpayFragment(0); }
	public boolean isEpayScreenSecure() { return false; }
	@Deprecated
	protected Integer initEpayFragmentRoot() { return initEpayFragmentRoot(0); }
	
	protected String[] needsEpayPermissions() { return DEFAULT_PERMISSIONS; }
	
	/**
	 * Wraps a bare command so it goes through the same dispatch as a full request hash.
	 */
	public final boolean onEpayFragmentRequest(final String cmd) { return onEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", cmd)); }
	
	/**
	 * Returns true for any recognized command, even when it ends in an error dialog or waits for a
	 * permission, and false for a null or unknown command; overrides can call super and handle
	 * their own commands when it returns false.
	 */
	public boolean onEpayFragmentRequest(final Safe.Hash data) {
		
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "fragmentRequest: %s - %s", getClass(), data);
		
		String cmd = data.R("epayActivity.requestType", String.class);
		if (cmd == null) return false;
		
		switch (cmd) {
			
			// The entered PIN is checked by AuthUserActivity; its answer comes back under
			// CODE_REQUEST_AUTH.
			case TYPE_REQUEST_INPUT_PIN: {
				final Intent intent = new Intent(this, AuthUserActivity.class);
				intent.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_CHECK_TOKEN);
				startActivityForResult(intent, CODE_REQUEST_AUTH);
				return true;
			}
			
			case TYPE_REQUEST_LOGOUT:
				_logout();
				return true;
			
			case TYPE_REQUEST_RESTART:
				_restart();
				return true;
			
			case TYPE_REQUEST_FINISH:
				finish();
				return true;
			
			case TYPE_REQUEST_PICK_PAYINS: {
				final Intent intent = new Intent(this, PayInsSelectActivity.class);
				// requestData is a whitelist of ids, requestData2 whether to offer an extra
				// choice, and requestData3 the allowed types, each passed unchanged as extras.
				intent.putExtra("payInsFragment.showOnly", data.R("epayActivity.requestData", String[].class));
				intent.putExtra("payInsFragment.hasOther", data.R("epayActivity.requestData2", Boolean.class));
				intent.putExtra("payInsFragment.typeOnly", data.R("epayActivity.requestData3", byte[].class));
				startActivityForResult(intent, CODE_REQUEST_PAYINS);
				return true;
			}
			
			case TYPE_REQUEST_PICK_CORR:
				_pickCorr(data);
				return true;
			
			case TYPE_REQUEST_QR_SCAN:
			case TYPE_REQUEST_QR_SCAN_GLOBAL: {
				
				// When the camera permission is missing, this request hash is kept and replayed
				// after the grant, so returning true here only defers the scan.
				if (isEpayMissingPermissions(data, false, Manifest.permission.CAMERA)) return true;
				
				// A global scan navigates with the scanned text instead of handing it to the
				// fragments.
				if (cmd.contentEquals(TYPE_REQUEST_QR_SCAN_GLOBAL)) _doRedirectOnQr = true;
				else _doRedirectOnQr = false;
				
				final Intent intent = new Intent(this, QRScanActivity.class);
				// requestData and requestData2 are read as Byte and forwarded as the scan type and
				// camera choice.
				intent.putExtra("qrScanActivity.type", data.R("epayActivity.requestData", Byte.class));
				intent.putExtra("qrScanActivity.camera", data.R("epayActivity.requestData2", Byte.class));
				startActivityForResult(intent, CODE_REQUEST_QR_SCAN);
				return true;
			}
			
			case TYPE_REQUEST_PIC_TAKE: {
				// From Android 11 only the camera permission is needed; older versions also need
				// external storage write access to save the picture.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (isEpayMissingPermissions(data, false, Manifest.permission.CAMERA)) return true;
				}
				else if (isEpayMissingPermissions(data, false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) return true;
				
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				if (!Common.validateIntent(this, intent)) {
					EpayFragments.showErrorDialog(this, R.string.avail_take_pictures_01);
					return true;
				}
				
				// A URI from an unfinished capture is reused; a new output file is made only when
				// none exists, and failing to make one is reported as if capture were unavailable.
				if (_lastPicUri == null)
					if ((_lastPicUri = EpayUtils.initPicOutputFile(this)) == null) {
						EpayFragments.showErrorDialog(this, R.string.avail_take_pictures_01);
						return true;
					}
				
				// The camera writes the full picture to this URI, so the result reads _lastPicUri
				// and not the returned intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, _lastPicUri);
				startActivityForResult(intent, CODE_REQUEST_PIC_TAKE);
				return true;
			}
			
			case TYPE_REQUEST_PIC_BROWSE:
				// Uses the system photo picker, so no permission is checked first; the picked URI
				// comes back through the launcher callback.
				_launcherImage.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
				return true;
			
			case TYPE_REQUEST_VIDEO_TAKE: {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					if (isEpayMissingPermissions(data, false, Manifest.permission.CAMERA)) return true;
				}
				else if (isEpayMissingPermissions(data, false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)) return true;
				
				// No output URI is set, so the recorder chooses where to store the video and the
				// result's data URI is used.
				final Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				
				if (!Common.validateIntent(this, intent)) {
					EpayFragments.showErrorDialog(this, R.string.avail_take_videos_01);
					return true;
				}
				
				startActivityForResult(intent, CODE_REQUEST_VIDEO_TAKE);
				return true;
			}
			
			case TYPE_REQUEST_VIDEO_BROWSE:
				_launcherVideo.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE).build());
				return true;
			
			case TYPE_REQUEST_PHONE_CALL: {
				String num = data.R("epayActivity.requestData", String.class);
				if (num == null) {
					EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will not send dial intent - data is null [%s]", this);
					return true;
				}
				EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will sent dial intent with data [%s] [%s]", num, this);
				// ACTION_DIAL only opens the dialer with the number filled in and needs no call
				// permission.
				final Intent intent = new Intent(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + num));
				
				if (!Common.validateIntent(this, intent)) {
					EpayFragments.showErrorDialog(this, R.string.avail_dial_phone_01);
					return true;
				}
				
				startActivity(intent);
				return true;
			}
			
			case TYPE_REQUEST_EXT_LINK: {
				String link = data.R("epayActivity.requestData", String.class);
				if (link == null) {
					EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will not send link intent - data is null [%s]", this);
					return true;
				}
				
				// the link logged is the one without the appended credentials
				final String logLink = link;
				
				// Both flags default to false, so a plain link opens unchanged.
				boolean addDevice = data.R("epayActivity.requestData2", Boolean.class, false);
				boolean addApp = data.R("epayActivity.requestData3", Boolean.class, false);
				
				if (addDevice || addApp) {
					
					final Safe.Hash uri_params = new Safe.Hash();
					
					// Device credentials also force the app parameters; e.g. addDevice true and
					// addApp false yield deviceid, token, appid and lang.
					if (addDevice) {
						uri_params.W("deviceid", EpayData.Device.ID);
						uri_params.W("token", EpayData.User.DATA.getToken());
						addApp = true;
					}
					
					if (addApp) {
						uri_params.W("appid", EpayData.App.ID);
						uri_params.W("lang", EpayData.Device.LANG);
					}
					
					final String params = EpayUtils.encodeUriParams(uri_params);
					
					// Without a '?' the encoded string is appended as returned; otherwise its
					// first character is dropped and the rest is joined with '&'.
					if (link.indexOf('?') < 0) link += params;
					else link += '&' + params.substring(1);
					
					EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will sent link intent with data - MODIFIED [%s] [%s]", logLink, this);
				}
				
				EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will sent link intent with data [%s] [%s]", logLink, this);
				
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				
				if (!Common.validateIntent(this, intent)) {
					EpayFragments.showErrorDialog(this, R.string.avail_generic_01);
					return true;
				}
				
				startActivity(intent);
				return true;
			}
			
			case TYPE_REQUEST_EMAIL_SEND: {
				String mail = data.R("epayActivity.requestData", String.class);
				if (mail == null) {
					EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will not send mail intent - data is null [%s]", this);
					return true;
				}
				EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "will sent mail intent with data [%s] [%s]", mail, this);
				final Intent intent = new Intent(Intent.ACTION_SEND);
				// The rfc822 type narrows the chooser to mail apps; only the recipient is filled
				// in.
				intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[] { mail });
				
				if (!Common.validateIntent(this, intent)) {
					EpayFragments.showErrorDialog(this, R.string.avail_send_email_01);
					return true;
				}
				
				startActivity(intent);
				return true;
			}
			
		}
		
		return false;
	}
	
	// events
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Keeps dialog-styled activities from closing when the user touches outside them.
		setFinishOnTouchOutside(false);
		
		EpayData.loadConfig(getApplicationContext()); // To init app
		
		final int layout_res_id = getEpayActivityLayout();
		
		// On Android 10 and later the layout is inflated by hand so the insets consumer can be
		// found and wired before it becomes the content view.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			final View v = View.inflate(this, layout_res_id, null);
			final View root = v.findViewById(R.id.root_insets_consumer);
			if (root != null) {
				EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "epayActivity has insets consumer [%s]", this);
				final Window w = getWindow();
				// Below Android 15 the window is asked to draw behind the system bars explicitly,
				// so the insets listener is needed to keep content out from under them.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) WindowCompat.setDecorFitsSystemWindows(w, false);
				// Copies the system bar insets into the view's margins; e.g. insets top 24 and
				// bottom 48 give topMargin 24 and bottomMargin 48. Returning CONSUMED stops
				// children from applying the same insets again; views without margin params are
				// left as they are.
				ViewCompat.setOnApplyWindowInsetsListener(root, (v2, windowInsets) -> {
					final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
					final ViewGroup.LayoutParams lparams = v2.getLayoutParams();
					EpayLog.debug(EpayLog.Head.TEST, "epayActivity called insets listener [%s] %s %s %s", this, insets, lparams, w.isNavigationBarContrastEnforced());
					if (lparams instanceof ViewGroup.MarginLayoutParams) {
						final ViewGroup.MarginLayoutParams mparams = (ViewGroup.MarginLayoutParams) lparams;
						mparams.topMargin = insets.top;
						mparams.leftMargin = insets.left;
						mparams.bottomMargin = insets.bottom;
						mparams.rightMargin = insets.right;
						v2.setLayoutParams(mparams);
					}
					return WindowInsetsCompat.CONSUMED;
				});
			}
			setContentView(v);
		}
		else setContentView(layout_res_id);
		
		// The sync is created inactive on the main looper; onResume activates it only after
		// verification passes.
		_initSync();
		_initFragment();
		
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		EpayLog.debug(EpayLog.Head.TEST, "attach base called for [%s] - %s", base, this);
		// The base context is wrapped with the app's chosen language so resources load in that
		// locale.
		super.attachBaseContext(EpayActivities.setLocale2Context(base, EpayData.Device.LANG));
	}
	
	@Deprecated
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// The first resume records the language; a later change marks a restart and resets the
		// record so the next comparison starts fresh.
		if (_lastLang == null) _lastLang = EpayData.Device.LANG;
		else if (!_lastLang.contentEquals(EpayData.Device.LANG)) {
			_needsRestart = true;
			_lastLang = null;
		}
		
		// Restart and logout run before permission checks and verification, and each skips the
		// rest of the resume.
		if (_needsRestart) {
			_restart();
			return;
		}
		
		if (_needsLogout) {
			_logout();
			return;
		}
		
		// A missing base permission stops the resume here; refusing it finishes the activity
		// through the permission result path.
		if (isEpayMissingPermissions(null, true, needsEpayPermissions())) return;
		
		// Result 1 sends the user to the login screen and result 2 starts the dynamic login for a
		// result; any other value continues the resume.
		final byte verify = EpayData.verify(getApplicationContext(), isEpayAuthorized());
		
		if (verify == 1) {
			final Intent intent = new Intent(this, LoginActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return;
		}
		
		if (verify == 2) {
			final Intent intent2 = new Intent(this, AuthUserActivity.class);
			intent2.putExtra("authUserFragment.authRoutine", AuthUserFragment.ROUTINE_DYNAMIC_LOGIN);
			// A non-OK result for this request sets _needsLogout in onActivityResult, and the next
			// resume acts on it.
			startActivityForResult(intent2, CODE_REQUEST_LOGIN);
			return;
		}
		
		// Fragments resume first, then the sync is activated and played, then queued work runs,
		// and only then are touches let through.
		onEpayResume();
		
		if (mSync != null) {
			mSync.setActive(true);
			mSync.setContext(this);
			mSync.play();
		}
		
		// Runnables added after this point start a new list that runs at a later verified resume.
		if (mInitQueue != null) {
			for (final Runnable p : mInitQueue) p.run();
			mInitQueue.clear();
			mInitQueue = null;
		}
		
		_lastVerified = true;
		
		EpayFragments.refreshMainDialog(this, true);
		
	}
	
	@Deprecated
	@Override
	protected void onPause() {
		
		super.onPause();
		
		EpayFragments.refreshMainDialog(this, false);
		
		// onEpayPause runs only if this activity finished a verified resume, so it always pairs
		// with onEpayResume.
		if (_lastVerified) {
			_lastVerified = false;
			
			if (mSync != null) mSync.setActive(false);
			
			onEpayPause();
		}
		
		// Configuration is saved on every pause, verified or not.
		EpayData.saveConfig(getApplicationContext());
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		EpayFragments.refreshMainDialog(this, null);
	}
	
	@Deprecated
	@Override
	public void onBackPressed() {
		
		// Fragments get the first chance; if any consumes the press, back protection and the
		// default handling are skipped.
		if (onEpayBackPressed()) return;
		
		// With protection on, a press more than 5000 ms after the last toast shows the toast and
		// is swallowed. E.g. a press at 20000 with stamp 0 shows it and sets the stamp to 20000; a
		// press at 23000 is only 3000 later and leaves the screen.
		if (mIsBackProtected) {
			
			final long now = SystemClock.uptimeMillis();
			if (now - _backProtectLastStamp > BACK_PROTECT_DELAY) {
				_backProtectLastStamp = now;
				Toast.makeText(this, R.string.message_back_protect_01, Toast.LENGTH_SHORT).show();
				return;
			}
			
		}
		
		super.onBackPressed();
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		
		super.onNewIntent(intent);
		
		// Replacing the intent makes getArguments return the new extras from here on.
		setIntent(intent);
		
		if (mFragmentBundle != null) mFragmentBundle.onEpayNewIntent(intent);
	}
	
	@Override
	public boolean dispatchTouchEvent(final MotionEvent ev) {
		
		// All touches are swallowed until verification completes and again after each pause.
		if (!_lastVerified) return true;
		
		return super.dispatchTouchEvent(ev);
	}
	
	// overridable
	
	protected void onEpayResume() {
		
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "activity - onEpayResume plays for %s", this);
		
		if (mFragmentBundle != null) mFragmentBundle.onEpayResume();
	}
	
	protected void onEpayPause() {
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "activity - onEpayPause plays for %s", this);
		if (mFragmentBundle != null) mFragmentBundle.onEpayPause();
	}
	
	protected boolean onEpayBackPressed() {
		if (mFragmentBundle != null) return mFragmentBundle.onEpayBackPressed();
		return false;
	}
	
	/**
	 * Default demands a logged user; subclasses return a lower level for screens reachable without
	 * one.
	 */
	protected byte isEpayAuthorized() { return AUTH_USER_LOGGED; }
	
	@Deprecated
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "native activity result [%s|%s]", requestCode, resultCode);
		
		// The login result is handled inline: OK needs nothing more, anything else marks a logout
		// for the next resume.
		if (requestCode == CODE_REQUEST_LOGIN) {
			
			if (resultCode == RESULT_OK) return;
			
			_needsLogout = true;
			
			return;
		}
		
		// Every other result goes through mSync before reaching onEpayActivityResult; if mSync is
		// null it is dropped.
		if (mSync != null) mSync.post(new Runnable() {
			
			@Override
			public void run() { onEpayActivityResult(requestCode, resultCode, data); }
			
		});
		
	}
	
	/**
	 * Returns false when there is no fragment bundle or the code is unknown, so overrides can call
	 * super first and handle their own codes on false.
	 */
	protected boolean onEpayActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		if (mFragmentBundle == null) return false;
		
		Object res = null;
		
		switch (requestCode) {
			
			case CODE_REQUEST_CUSTOM:
				// The listener set by startActivityForResult(Intent, Listener) gets success or
				// failure, then always finish.
				if (resultCode == RESULT_OK) _lastCustomRequestListener.onSuccess(data);
				else _lastCustomRequestListener.onFail(data);
				_lastCustomRequestListener.onFinish(data);
				return true;
			
			case CODE_REQUEST_VIDEO_BROWSE:
				// Browse results from the picker launchers arrive with RESULT_OK even when nothing
				// was picked, in which case the URI passed on is null.
				res = data != null ? data.getData() : null;
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_VIDEO_BROWSE, "epayActivity.requestResult", resultCode, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_VIDEO_TAKE:
				res = data != null ? data.getData() : null;
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_VIDEO_TAKE, "epayActivity.requestResult", resultCode, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_PIC_BROWSE:
				res = data != null ? data.getData() : null;
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_PIC_BROWSE, "epayActivity.requestResult", resultCode, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_PIC_TAKE:
				
				// The pending URI is cleared so the next capture makes a new output file.
				res = _lastPicUri;
				_lastPicUri = null;
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_PIC_TAKE, "epayActivity.requestResult", resultCode, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_QR_SCAN:
				
				// Only an OK result with data carries the scanned text; unlike the media results,
				// no requestResult key is sent.
				String sres = null;
				if (resultCode == RESULT_OK) {
					if (data == null) EpayLog.warning(EpayLog.Head.SYS_ACTIVITY, "RESULT_OK but no qr present");
					else sres = data.getStringExtra("qrScanActivity.scanned");
					res = sres;
				}
				else { EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "no qr scanned [%d]", resultCode); }
				
				// For a global scan the fragments are not told; a cancelled scan reaches
				// navigateQr with null text.
				if (_doRedirectOnQr) {
					if (!EpayNavigationActivity.navigateQr(this, sres)) EpayFragments.showErrorDialog(this, R.string.error_common_invalid_qr_01);
					return true;
				}
				
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_QR_SCAN, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_AUTH:
				
				final String action = data != null ? data.getAction() : null;
				// A logout action from the PIN screen logs out instead of reporting the PIN
				// result.
				if (action != null && action.contentEquals("epay.action.user.logout")) {
					onEpayFragmentRequest(TYPE_REQUEST_LOGOUT);
					return true;
				}
				res = action;
				
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_INPUT_PIN, "epayActivity.requestResult", resultCode, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_PAYINS:
				
				if (resultCode == RESULT_OK) {
					if (data == null) EpayLog.warning(EpayLog.Head.SYS_ACTIVITY, "RESULT_OK but no data");
					else res = data.getStringExtra("epayActivity.requestData");
				}
				else EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "unknown result [%d]", resultCode);
				
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_PICK_PAYINS, "epayActivity.requestData", res));
				return true;
			
			case CODE_REQUEST_CORR:
				
				if (resultCode == RESULT_OK) {
					if (data == null) EpayLog.warning(EpayLog.Head.SYS_ACTIVITY, "RESULT_OK but no corr selected");
					else res = _resolveCorr(data.getData());
				}
				else EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "No corr selected %s", data);
				
				mFragmentBundle.onEpayActivityRequest(new Safe.Hash("epayActivity.requestType", TYPE_REQUEST_PICK_CORR, "epayActivity.requestData", res));
				return true;
				
			default: return false;
			
		}
		
	}
	
	@Override
	@SuppressWarnings ("deprecation")
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "native permissions result [%s|%s|%s]", requestCode, Common.join(",", permissions), Common.join(",", grantResults));
		
		if (mSync != null) mSync.post(new Runnable() {
			
			@Override
			public void run() { onEpayRequestPermissionsResult(requestCode, permissions, grantResults); }
			
		});
		
	}
	
	/**
	 * Runs through mSync after every permission answer; returns false only without a fragment
	 * bundle or for an unknown code.
	 */
	protected boolean onEpayRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		
		if (mFragmentBundle == null) return false;
		
		// Arrays that are missing or of unequal length cannot be matched pairwise, so the pending
		// request is neither replayed nor closed.
		final boolean adhoc = permissions == null || grantResults == null || permissions.length != grantResults.length;
		
		switch (requestCode) {
			
			default: return false;
			
			case CODE_REQUEST_PERM_INT:
				
				if (!adhoc) {
					boolean pass = false;
					// The first denied member abandons its group, and a member absent from the
					// answer is not counted, so that group fails. E.g. groups {{A,B},{C}} with A
					// granted, B denied and C granted: group 0 stops at B, group 1 counts 1 of 1
					// and passes.
					if (_lastAssurePossible != null) {
						// passes if every permission of at least one group is granted
						groups:
						for (int i = 0; i < _lastAssurePossible.length; i++) {
							int pas = 0;
							for (int j = 0; j < _lastAssurePossible[i].length; j++)
								for (int k = 0; k < permissions.length; k++) {
									if (!permissions[k].contentEquals(_lastAssurePossible[i][j])) continue;
									if (grantResults[k] != PackageManager.PERMISSION_GRANTED) continue groups;
									pas++;
									break;
								}
							if (pas == _lastAssurePossible[i].length) {
								pass = true;
								break;
							}
						}
					}
					else {
						// Without groups, every returned permission must be granted.
						pass = true;
						for (int i = 0; i < grantResults.length; i++) {
							if (grantResults[i] == PackageManager.PERMISSION_GRANTED) continue;
							pass = false;
							break;
						}
					}
					// Pending context is cleared before acting, so a replayed request can store
					// new context if it needs another permission.
					final Safe.Hash params = _lastAssureParams;
					final boolean close = _lastAssureDoClose;
					_lastAssureParams = null;
					_lastAssureDoClose = false;
					if (pass) {
						// Replaying the saved request re-runs the original command, which now
						// passes its permission check.
						if (params != null) onEpayFragmentRequest(params);
					}
					else if (close) finish();
				}
				
				break;
			
		}
		
		return true;
	}
	
	/**
	 * A null listener starts nothing; onStart is called before launch and the result returns under
	 * CODE_REQUEST_CUSTOM.
	 */
	public void startActivityForResult(Intent after, SimpleTask.Listener listener) {

		if (listener == null) return;
		
		_lastCustomRequestListener = listener;
		listener.onStart(after);
		
		startActivityForResult(after, CODE_REQUEST_CUSTOM);
	}
	
	// fragment bundle
	
	protected final FragmentBundle getEpayFragmentBundle() { return mFragmentBundle; }
	
	/**
	 * Holds the fragments in creation order and forwards each event to all of them.
	 */
	public static final class FragmentBundle {
		
		private final List<EpayFragment> mFragments = new ArrayList<>();
		
		private FragmentBundle() {}
		
		public void onEpayActivityRequest(String type) {
			final Safe.Hash p = new Safe.Hash();
			p.W("epayActivity.requestType", type);
			onEpayActivityRequest(p);
		}
		
		public void onEpayActivityRequest(Safe.Hash request) {
			for (final EpayFragment f : mFragments) f.onEpayActivityRequest(request);
		}
		
		public void onEpayResume() {
			for (EpayFragment f : mFragments) f.onEpayResume();
		}
		
		public void onEpayPause() {
			for (EpayFragment f : mFragments) f.onEpayPause();
		}
		
		/**
		 * Every fragment sees the press, not just up to the first that consumes it; the result is
		 * true if any one consumed it.
		 */
		public boolean onEpayBackPressed() {
			boolean ok = false;
			for (EpayFragment f : mFragments) if (f.onEpayBackPressed()) ok = true;
			return ok;
		}
		
		public void onEpayNewIntent(Intent data) {
			for (EpayFragment fragment : mFragments) fragment.onEpayNewIntent(data);
		}
	}
	
	// slightly more fancy runnable with delay
	
	public final void runOnUiThread(final Runnable who, final int delay) {
		final Handler h = new Handler(getMainLooper());
		h.postDelayed(who, delay);
	}
	
	/**
	 * Work queued here runs at the next verified resume, even if the activity is already verified.
	 */
	public final void runAfterEpayVerify(final Runnable who) {
		
		if (who == null) return;
		
		if (mInitQueue == null) mInitQueue = new ArrayList<>();
		
		mInitQueue.add(who);
	}
	
	public final void runAfterEpaySync(final Runnable who) {
		// Dropped when no sync exists yet, i.e. before onCreate.
		if (who == null || mSync == null) return;
		mSync.post(who);
	}
	
	@Deprecated
	public final boolean isEpayVerified() { return _lastVerified; }
	
	public final boolean isEpayBackProtected() { return mIsBackProtected; }
	
	public final void setEpayBackProtected(final boolean ok) { mIsBackProtected = ok; }
	
	public final Bundle getArguments() {
		// Extras of the current intent, which onNewIntent replaces; null when the intent carries
		// none.
		final Intent intent = getIntent();
		return intent.getExtras();
	}
	
	public final EpaySync getEpaySync() { return mSync; }
	
	/**
	 * Returns true and requests every listed permission when any is missing; qr_data is replayed
	 * after a full grant and assure_close finishes on refusal.
	 */
	public boolean isEpayMissingPermissions(final Safe.Hash qr_data, final boolean assure_close, final String... list) {
		
		if (!Common.validatePermissions(this, list)) {
			_requestPermissions_Internal(qr_data, assure_close, list, null);
			return true;
		}
		
		return false;
	}
	
	public boolean isEpayMissingPermissions(final Safe.Hash qr_data, final boolean assure_close, final String[] strict, final String[][] range) {
		
		// Returns false as soon as any group is fully granted. Otherwise it asks for strict and
		// passes if every permission of at least one group is granted in the answer.
		for (int i = 0; i < range.length; i++) if (Common.validatePermissions(this, range[i])) return false;
		
		_requestPermissions_Internal(qr_data, assure_close, strict, range);
		return true;
	}
	
	protected void _requestPermissions_Internal(final Safe.Hash qr_data, final boolean assure_close, final String[] strict, final String[][] range) {
		// A single pending request is tracked, so a new request overwrites the context of one
		// still waiting.
		_lastAssureParams = qr_data;
		_lastAssureDoClose = assure_close;
		_lastAssurePossible = range;
		ActivityCompat.requestPermissions(this, strict, CODE_REQUEST_PERM_INT);
	}
	
	private void _pickCorr(final Safe.Hash qr_data) {
		
		// With the permission already granted the picker opens at once; otherwise an explanation
		// dialog comes first and only acceptance continues.
		if (Common.validatePermissions(this, Manifest.permission.READ_CONTACTS)) { _pickCorr_Final(qr_data); return; }
		
		EpayFragments.showMainDialog(this, (byte) 2, R.string.message_perm_contacts_01, R.string.action_accept_01, R.string.action_deny_01, new SimpleTask.Adapter() {
			
			@Override
			public void onSuccess(Object... data) { _pickCorr_Final(qr_data); }
			
		});
	}
	
	private void _pickCorr_Final(final Safe.Hash qr_data) {
		
		// A missing permission is requested with this hash, so a grant replays
		// TYPE_REQUEST_PICK_CORR, which then finds it granted and opens the picker.
		if (isEpayMissingPermissions(qr_data, false, Manifest.permission.READ_CONTACTS)) return;
		
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		
		if (!Common.validateIntent(this, intent)) {
			EpayFragments.showErrorDialog(this, R.string.avail_pick_contact_01);
			return;
		}
		
		startActivityForResult(intent, CODE_REQUEST_CORR);
	}
	
	/**
	 * Returns a hash whose requestData is a phone number and requestData2 an email, the last
	 * matching row of each kind winning; null on any failure, or when the contact has neither.
	 */
	private Safe.Hash _resolveCorr(final Uri uri) {
		
		Safe.Hash res = null;
		Cursor cursor = null, emails = null;
		
		try {
			
			final ContentResolver cr = getContentResolver();
			cursor = cr.query(uri, new String[] { ContactsContract.Contacts._ID }, null, null, null);
			
			if (cursor == null || !cursor.moveToFirst()) {
				EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "Corr cursor is null 1!");
				return null;
			}
			
			// The id cursor is closed as soon as the id is read; the finally block closes any
			// cursor an early return or exception left open.
			final String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
			cursor.close();
			
			// Selects only phone and email rows of the picked contact.
			emails = cr.query(ContactsContract.Data.CONTENT_URI,
					new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Data.MIMETYPE },
					String.format("%s = ? AND ( %s = ? OR %s = ? )", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE, ContactsContract.Data.MIMETYPE),
					new String[] { id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE }, null);
			
			if (emails == null) {
				EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "Corr cursor is null 2!");
				return null;
			}
			
			// Email.DATA and the projected Phone.NUMBER name the same generic data column, so one
			// index serves both kinds of row.
			final int data1 = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			final int mime1 = emails.getColumnIndex(ContactsContract.CommonDataKinds.Phone.MIMETYPE);
			
			while (emails.moveToNext()) {
				
				final String type = emails.getString(mime1);
				final String value = emails.getString(data1);
				
				// The hash is made on the first row, so a contact with no matching rows yields
				// null.
				if (res == null) res = new Safe.Hash();
				
				switch (type) {
					
					case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: res.W("epayActivity.requestData2", value); break;
					case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: res.W("epayActivity.requestData", value); break;
					
				}
				
			}
			
			emails.close();
			
		}
		catch (final Exception ex) { EpayLog.error(EpayLog.Head.SYS_ACTIVITY, "cannot read contacts cursor [%s]", ex); }
		finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
			if (emails != null && !emails.isClosed()) emails.close();
		}
		
		return res;
	}
	
	// util
	
	private void _logout() {
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "epayActivity logs out [%s]", this);
		final Intent intent = new Intent(this, LoginActivity.class);
		// Starts login in a new task that replaces the whole current one, so back cannot return to
		// these screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	private void _restart() {
		EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "epayActivity restarts [%s]", this);
		// The current intent, with its extras, is reused for the new instance.
		final Intent intent = getIntent();
		finish();
		startActivity(intent);
	}
	
	private void _initSync() {
		
		// Guards against a second sync; onCreate is its only caller here.
		if (mSync != null) return;
		
		mSync = new EpaySync();
		mSync.setActive(false);
		mSync.setLooper(Looper.getMainLooper());
	}
	
	/**
	 * Fragments are tagged "frag_" plus position. Those the fragment manager already holds under
	 * that tag are reused, while new ones get the intent extras, a container and optional
	 * retention. Position 0 falls back to the no-argument hooks. A position with no fragment or no
	 * container is skipped and left out of the bundle.
	 */
	private void _initFragment() {
		
		mFragmentBundle = new FragmentBundle();
		
		final Bundle arguments = getArguments();
		
		final FragmentManager fm = getFragmentManager();
		final FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0, n = initEpayFragmentsNum(); i < n; i++) {
			
			final String tag = "frag_" + i;
			
			EpayFragment fragment = Safe.cast(fm.findFragmentByTag(tag), EpayFragment.class);
			if (fragment == null) {
				
				fragment = initEpayFragment(i);
				if (fragment == null && i == 0) fragment = initEpayFragment();
				if (fragment == null) continue;
				fragment.setArguments(arguments);
				
				Integer resid = initEpayFragmentRoot(i);
				if (resid == null && i == 0) resid = initEpayFragmentRoot();
				if (resid == null) continue;
				
				final Boolean retain = initEpayFragmentRetention(i);
				if (retain != null) fragment.setRetainInstance(retain);
				
				ft.replace(resid.intValue(), fragment, tag);
				
				EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "fragment created [%s][%s]", tag, fragment);
				
			}
			else { EpayLog.debug(EpayLog.Head.SYS_ACTIVITY, "fragment reused [%s][%s]", tag, fragment); }
			mFragmentBundle.mFragments.add(fragment);
		}
		
		// All new fragments are added in one transaction.
		ft.commit();
		
	}
	
	/**
	 * Null leaves retention at the fragment's default.
	 */
	protected Boolean initEpayFragmentRetention(final int pos) { return null; }
	
	protected int initEpayFragmentsNum() { return 1; }
	
	protected EpayFragment initEpayFragment(final int pos) { return null; }
	
	/**
	 * Container view id for the fragment at pos; null skips that position.
	 */
	protected Integer initEpayFragmentRoot(final int pos) { return R.id.root_fragment_container; }
	
	/**
	 * AndroidX requires registering before the activity is started, so call this from onCreate or
	 * earlier; a null URI from the picker is still reported as RESULT_OK.
	 */
	protected final void _initLauncher_Image() {
		_launcherImage = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
			onEpayActivityResult(CODE_REQUEST_PIC_BROWSE, Activity.RESULT_OK, new Intent(Intent.ACTION_PICK).setData(uri));
		});
	}
	
	/**
	 * Same registration rule and null-URI behavior as the image launcher, reported under the video
	 * browse code.
	 */
	protected final void _initLauncher_Video() {
		_launcherVideo = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
			onEpayActivityResult(CODE_REQUEST_VIDEO_BROWSE, Activity.RESULT_OK, new Intent(Intent.ACTION_PICK).setData(uri));
		});
	}
	
}
