/*
 * Shows a web page in a WebView, building its URL from the fragment arguments plus device, token
 * and app entries, and loads it once runAfterEpayVerify runs its callback. A view client filters
 * every navigation by scheme and host and drives the loading indicator. An optional chrome client
 * relays console output, alerts and file choosers to the hosting activity, whose answers return
 * through onEpayActivityRequest. When JavaScript is on, a native bridge is registered and a
 * wrapper script is injected after each page finishes, letting the page ask for authentication,
 * navigation, registration steps, a relog or a dpass panel, gated by the jsUI level; the dpass
 * panel is redrawn each second by a Timer whose ticks are posted to the UI thread.
 */
package bg.epay.app.fragments.epay;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bg.epay.app.R;
import bg.epay.app.activities.EpayActivity;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.communication.EpayJsonParser;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.EpayRegister;
import bg.epay.app.data.epay.DpassData;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Dpass;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;
import bg.epay.app.widgets.EpayWidgets;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clicks are only listened for on the dpass panel, and only while onEpayResume finds hasDpass
 * true.
 */
public class WebPageFragment extends EpayFragment implements View.OnClickListener
{
	/**
	 * Sent to the hosting activity after a registration action has set
	 * EpayRegister.CONTINUE_ACTION.
	 */
	public static final String TYPE_REQUEST_REG_CONTINUE   = "webPageFragment.requestRegContinue";

	/**
	 * MENU is sent whenever the panel is hidden but dpasses remain available, SHOW when a panel
	 * opens and HIDE when none exist; SHOW and HIDE also come back from the activity and are
	 * handled in onEpayActivityRequest.
	 */
	public static final String TYPE_REQUEST_MENU_DPASS     = "webPageFragment.menuDpass";
	public static final String TYPE_REQUEST_SHOW_DPASS     = "webPageFragment.showDpass";
	public static final String TYPE_REQUEST_HIDE_DPASS     = "webPageFragment.hideDpass";
	public static final String TYPE_REQUEST_SHOW_APPROVER  = "webPageFragment.showApprover";

	/**
	 * Levels are ordered and compared with "<" in EpayNativeJS.call, so each level also unlocks
	 * the actions of lower ones; for example REGISTER (2) allows navigate and the registration
	 * actions but not authenticate or upgradeQuickUser, which need LOGGED_IN (3).
	 */
	public static final byte   JSUI_NONE                   = 0;
	public static final byte   JSUI_ANONYMOUS              = 1;
	public static final byte   JSUI_REGISTER               = 2;
	public static final byte   JSUI_LOGGED_IN              = 3;

	public static final String KEY_ARG_STRINGA_PARAMS      = "webPageActivity.params";
	public static final String KEY_ARG_STRING_URL          = "webPageActivity.url";
	public static final String KEY_ARG_BYTE_JSUI           = "webPageActivity.jsUI";
	public static final String KEY_ARG_BOOLEAN_TOKEN       = "webPageActivity.hasToken";
	public static final String KEY_ARG_BOOLEAN_APP         = "webPageActivity.hasApp";
	public static final String KEY_ARG_BOOLEAN_JS          = "webPageActivity.hasJS";
	public static final String KEY_ARG_BOOLEAN_CHROME      = "webPageActivity.hasChrome";
	public static final String KEY_ARG_BOOLEAN_DPASS       = "webPageActivity.hasDpass";
	public static final String KEY_ARG_BOOLEAN_EXTERNAL    = "webPageActivity.hasExternal";

	private String                                  mUrl              = null;
	private Safe.Hash                               mParams           = null;

	private WebView                                 mWebPage;
	private View                                    mWebDpass;
	private View                                    mLoading;

	private EpayViewClient                          mViewClient;
	private EpayChromeClient                        mChromeClient;
	private EpayNativeJS                            mJS;

	private boolean                                 hasJS             = false;
	private boolean                                 hasDpass          = false;
	private boolean                                 hasExternal       = false;

	/**
	 * Two slots, [0] the page's context and [1] its callback name; a non-null slot 0 marks an
	 * authentication that is still waiting for the PIN result. Created on the first authenticate
	 * call.
	 */
	private String[]                                _lastAuthContext;

	private DpassData                               _dpassData;
	/**
	 * Cached code, reused on every tick until its validTo is earlier than now.
	 */
	private Dpass.Code                              _dpassCode;
	private Timer                                   _dpassTimer;

	/**
	 * Only read for logging in shouldOverrideUrlLoading.
	 */
	private boolean                                 mIsLoading;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_web_page, container, false);

		mWebPage = v.findViewById(R.id.web_page);
		mWebDpass = v.findViewById(R.id.web_dpass);

		mLoading = v.findViewById(R.id.layout_web_page_loading);

		// Both start hidden; the dpass panel is set to GONE again just before the first load.
		mWebDpass.setVisibility(View.INVISIBLE);
		mLoading.setVisibility(View.INVISIBLE);

		Bundle b = getArguments();
		mUrl = b.getString(KEY_ARG_STRING_URL);

		hasDpass = b.getBoolean(KEY_ARG_BOOLEAN_DPASS, false);
		hasExternal = b.getBoolean(KEY_ARG_BOOLEAN_EXTERNAL, false);

		String[] params = b.getStringArray(KEY_ARG_STRINGA_PARAMS);
		if(params != null)
			mParams = Safe.Hash.enwrap(params);
		else
			mParams = new Safe.Hash();

		// A token request forces app on, so with hasToken true and hasApp false the appid and lang
		// entries still follow deviceid and token.
		boolean auth = b.getBoolean(KEY_ARG_BOOLEAN_TOKEN, false);
		boolean app = b.getBoolean(KEY_ARG_BOOLEAN_APP, false);
		if(auth)
		{
			mParams.W("deviceid", EpayData.Device.ID);
			mParams.W("token", EpayData.User.DATA.getToken());

			app = true;
		}

		if(app)
		{
			mParams.W("appid", EpayData.App.ID);
			mParams.W("lang", EpayData.Device.LANG);
		}

		byte jsUI = b.getByte(KEY_ARG_BYTE_JSUI, JSUI_NONE);

		// An explicit hasJS argument wins; without it any jsUI other than NONE turns JavaScript
		// on, e.g. jsUI REGISTER alone gives hasJS true.
		hasJS = b.getBoolean(KEY_ARG_BOOLEAN_JS, JSUI_NONE != jsUI);

		WebSettings webSettings = mWebPage.getSettings();

		webSettings.setUserAgentString(EpayCom.Queue.buildDefaultUserAgent());

		if(hasJS)
		{
			webSettings.setJavaScriptEnabled(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(false);

			mJS = new EpayNativeJS(jsUI);

			// Only the raw bridge name is registered here; the page-facing JS_API_DEV object is
			// built by _injectJSWrapper after each page finishes.
			mWebPage.addJavascriptInterface(mJS, JS_API_NATIVE);
		}

		// Without the chrome client, media results reaching onEpayActivityRequest fall through and
		// return false.
		if(b.getBoolean(KEY_ARG_BOOLEAN_CHROME, false))
		{
			mChromeClient = new EpayChromeClient();

			mWebPage.setWebChromeClient(mChromeClient);
		}

		// Installed unconditionally, so the scheme and host rules apply to every page this view
		// loads.
		mViewClient = new EpayViewClient();

		mWebPage.setWebViewClient(mViewClient);

		// mParams is never null by this point; the encoded query is appended only when it has
		// entries, otherwise mUrl loads as given.
		runAfterEpayVerify(() ->
		{
			String url = mUrl;

			if(mParams != null && !mParams.isEmpty())
				url += EpayUtils.encodeUriParams(mParams);

			EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be loaded - initial request", url);

			mWebDpass.setVisibility(View.GONE);
			mWebPage.loadUrl(url);
		});

		return v;
	}

	@Override
	public void onEpayResume()
	{
		super.onEpayResume();

		// hasDpass can only be turned off here, so once no dpasses exist the panel stays disabled
		// until onCreateView reads the argument again.
		hasDpass = (hasDpass && EpayData.App.DPASSES != null && !EpayData.App.DPASSES.isEmpty());
		if(hasDpass)
		{
			mWebDpass.setOnClickListener(this);

			sendEpayFragmentRequest(TYPE_REQUEST_MENU_DPASS);
		}
		else
		{
			mWebDpass.setOnClickListener(null);

			sendEpayFragmentRequest(TYPE_REQUEST_HIDE_DPASS);
		}
	}

	@Override
	public void onEpayPause()
	{
		super.onEpayPause();

		// The timer is stopped here: once the screen is gone, its next tick no longer reaches
		// _refreshDpass.
		if(hasDpass)
			_hideDpass();
		// Runs even without hasDpass, because the openDpass bridge action can start a timer
		// regardless of that flag.
		_clearDpass();
	}

	@Override
	public boolean onEpayActivityRequest(Safe.Hash request)
	{
		if(super.onEpayActivityRequest(request))
			return true;

		// Requests not consumed by the base class are matched by their type string; unmatched ones
		// return false.
		String requestType = request.R("epayActivity.requestType", String.class);
		switch(requestType)
		{
			case TYPE_REQUEST_SHOW_DPASS:
				_showDpassOptions();
				return true;

			case TYPE_REQUEST_HIDE_DPASS:
				_hideDpass();
				return true;

			case "epayActivity.inputPin":
				if(mJS != null)
				{
					// A missing result defaults to 0, which differs from Activity.RESULT_OK (-1),
					// so it reports failure to the page.
					int input = request.R("epayActivity.requestResult", Integer.class, 0);

					EpayNativeJS_Impl._authenticateResult(mJS, input == Activity.RESULT_OK, _lastAuthContext);

					return true;
				}
				break;

			case "epayActivity.videoBrowse":
			case "epayActivity.videoTake":
			case "epayActivity.picBrowse":
			case "epayActivity.picTake":
				// A null uri is forwarded as a null array, which the WebView treats as a cancelled
				// chooser. The request counts as handled even when no callback is waiting.
				Uri uri = request.R("epayActivity.requestData", Uri.class);
				if(mChromeClient != null)
				{
					if(mChromeClient._fileInput_Callback == null)
						EpayLog.warning(EpayLog.Head.ACTION, "chrome client returns value but receiver is null %s %s", uri, this);
					else
					{
						Uri[] result = null;
						if(uri != null)
							result = new Uri[]{ uri };

						mChromeClient._fileInput_Callback.onReceiveValue(result);
					}

					return true;
				}
				break;
		}

		return false;
	}

	/**
	 * Builds a self-invoking script that defines window[JS_API_DEV] with methods forwarding to the
	 * native bridge; call stringifies its params so EpayNativeJS.call always receives JSON text or
	 * a literal.
	 */
	private static void _injectJSWrapper(WebView instance)
	{
		String wrapper = "( function(){ ";

		wrapper += String.format("window['%s'] = new Object();", JS_API_DEV);

		wrapper += String.format("%s.getPlatform = function(){ return %s.getPlatform(); };", JS_API_DEV, JS_API_NATIVE);
		wrapper += String.format("%s.getAppVersion = function(){ return %s.getAppVersion(); };", JS_API_DEV, JS_API_NATIVE);
		wrapper += String.format("%s.getUserVisibleAppVersion = function(){ return %s.getUserVisibleAppVersion(); };", JS_API_DEV, JS_API_NATIVE);

		wrapper += String.format("%s.call = function( call, params ){ %s.call( call, JSON.stringify( params ) ); };",
			JS_API_DEV, JS_API_NATIVE);

		wrapper += "} )()";

		_runJS(instance, wrapper);
	}

	/**
	 * The script's result is ignored because no callback is passed.
	 */
	private static void _runJS(WebView instance, String code)
	{
		EpayLog.debug(EpayLog.Head.TEST, "webview will run code: ( %s )", code);

		instance.evaluateJavascript(code, null);
	}

	/**
	 * An empty or missing list shows an error dialog instead; a chosen index whose entry is null
	 * hides the panel.
	 */
	private void _showDpassOptions()
	{
		Activity activity = getActivity();
		if(EpayData.App.DPASSES == null || EpayData.App.DPASSES.isEmpty())
		{
			EpayFragments.showErrorDialog(activity, getString(R.string.error_common_no_data_01));
			return;
		}

		EpayFragments.showComplexChoiceDialog(activity, EpayData.App.DPASSES, R.layout.item_dpass_data_preview,
			(v, o, l, s) -> EpayFragments.fillDpassDataInfo(v, o, false, true),
			(index) ->
			{
				DpassData data = EpayData.App.DPASSES.get(index);
				if(data == null)
				{
					_hideDpass();
					return;
				}

				_showDpass(data);
			});
	}

	/**
	 * The timer is left running; its next tick sees _dpassData null and cancels itself in
	 * _refreshDpass.
	 */
	private void _hideDpass()
	{
		_dpassData = null;

		EpayWidgets.animateVisibility(mWebDpass, View.GONE, 1, 300);

		sendEpayFragmentRequest(TYPE_REQUEST_MENU_DPASS);
	}

	private void _showDpass(DpassData data)
	{
		_dpassData = data;
		// Clearing the cached code makes the first tick fetch a fresh code for the new data.
		_dpassCode = null;

		// Cancels any earlier timer first, so switching dpasses never leaves two timers redrawing
		// the panel.
		_clearDpass();

		_dpassTimer = new Timer();
		_dpassTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// TimerTask runs on the Timer's own thread, so the view work is posted to the UI
				// thread.
				runOnUiThread(() -> _refreshDpass());
			}
		}, 0, 1000);

		EpayWidgets.animateVisibility(mWebDpass, View.VISIBLE, 2, 300);

		sendEpayFragmentRequest(TYPE_REQUEST_SHOW_DPASS);
	}

	/**
	 * Does nothing without a timer; after cancel the field is nulled because a cancelled Timer
	 * cannot be scheduled again, and _showDpass always makes a new one.
	 */
	private void _clearDpass()
	{
		if(_dpassTimer == null)
			return;

		_dpassTimer.cancel();
		_dpassTimer.purge();
		_dpassTimer = null;
	}

	/**
	 * Each tick either redraws the cached code or, once it has expired, asks _dpassData for a new
	 * one; if that returns null the panel keeps its last content and the next tick retries.
	 */
	private void _refreshDpass()
	{
		if(_dpassData == null)
		{
			_clearDpass();
			return;
		}

		long now = Common.Date.now();
		boolean shouldUpdateData = (_dpassCode == null || _dpassCode.getValidTo() < now);

		if(shouldUpdateData)
			_dpassCode = _dpassData.getCode();

		if(_dpassCode == null)
			return;

		EpayFragments.fillDpassDataDialog(mWebDpass, _dpassData, _dpassCode);
	}

	private void _showApprover()
	{
		sendEpayFragmentRequest(TYPE_REQUEST_SHOW_APPROVER);
	}

	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.web_dpass)
			_hideDpass();
	}

	/**
	 * The lock is static, so authenticate and its result are serialized across all fragment
	 * instances.
	 */
	private static class EpayNativeJS_Impl
	{
		private static final Object _JS_authenticateLock = new Object();

		public static final String  PARAM_callback       = "callback";
		public static final String  PARAM_context        = "context";
		public static final String  PARAM_success        = "success";
		public static final String  PARAM_errorMessage   = "errorMessage";
		public static final String  PARAM_screen         = "screen";
		public static final String  PARAM_finish         = "finish";
		public static final String  PARAM_whatFor        = "whatFor";

		public static final String  VALUE_null           = "null";
		public static final String  VALUE_undefined      = "undefined";

		/**
		 * Ignores requests lacking a context or callback, and drops a second request while one is
		 * pending, without any callback; otherwise stores both and asks the activity for PIN
		 * input, whose result comes back as "epayActivity.inputPin".
		 */
		public static void authenticate(EpayActivity c, Safe.Hash params, String[] ctx)
		{
			EpayLog.warning(EpayLog.Head.TEST, "EpayJS authenticate - %s", params);

			if(params == null)
				return;

			String context = params.R(PARAM_context, String.class);
			String callback = params.R(PARAM_callback, String.class);

			if(!Common.asBool(context) || !Common.asBool(callback))
				return;

			synchronized(_JS_authenticateLock)
			{
				if(ctx[0] != null)
					return;

				ctx[0] = context;
				ctx[1] = callback;

				c.onEpayFragmentRequest("epayActivity.inputPin");
			}
		}

		/**
		 * Calls the stored callback with one object holding the context and success, then empties
		 * both slots so a new authenticate can start.
		 */
		private static void _authenticateResult(EpayNativeJS c, boolean success, String[] ctx)
		{
			synchronized(_JS_authenticateLock)
			{
				String callback = ctx[1];

				Object[] data = { PARAM_context, ctx[0], PARAM_success, success };

				c._callback(callback, new Safe.Hash(data));

				ctx[0] = null;
				ctx[1] = null;
			}
		}

		/**
		 * Unknown or missing screen names produce no navigation request. With finish set, the
		 * activity is finished as well and true is returned even if no screen matched, e.g.
		 * {screen:"history", finish:true} navigates to HISTORY then finishes.
		 */
		public static boolean navigate(EpayActivity c, Safe.Hash params)
		{
			EpayLog.warning(EpayLog.Head.TEST, "EpayJS navigate - %s", params);

			if(params == null)
				return false;

			Constants.Navigation nav = null;
			String screen = params.R(PARAM_screen, String.class);
			boolean finish = Common.asProgrammingBool(params.R(PARAM_finish));

			if(screen != null)
			{
				switch(screen)
				{
					case "home":
						nav = Constants.Navigation.HOME;
						break;

					case "history":
						nav = Constants.Navigation.HISTORY;
						break;

					case "pending":
						nav = Constants.Navigation.PENDING_BILLS;
						break;

					case "instruments":
						nav = Constants.Navigation.PAYMENT_INSTRUMENTS;
						break;

					case "profile":
						nav = Constants.Navigation.PROFILE;
						break;
				}
			}

			boolean success = (nav != null);
			if(success)
				c.onEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", "epayNavigationActivity.requestNav",
					"epayActivity.requestData", nav));

			if(!finish)
				return success;

			c.onEpayFragmentRequest("epayActivity.finish");
			return true;
		}
	}

	private final class EpayViewClient extends WebViewClient
	{
		/**
		 * Set in onPageStarted and read by the bridge to check which host the calling page is on.
		 */
		String _currUrl;

		/**
		 * Only the APPROVER route is acted on; any other route returns false, which the caller
		 * logs as unknown while still blocking the URL.
		 */
		private boolean _navigateEpayScheme(String action)
		{
			if(action == null)
				return false;

			Constants.Navigation nav = Constants.Navigation.route(action);

			if(nav == null)
				return false;

			switch(nav)
			{
				case APPROVER:
					_showApprover();
					return true;
			}

			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(mIsLoading)
				EpayLog.error(EpayLog.Head.TEST, "web view url [%s] will be loaded - currently loading", url);

			if(url == null || Common.Validation.isSame(_currUrl, url))
			{
				EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be reloaded - same url", url);
				return false;
			}

			Uri uri = Uri.parse(url);
			String sc = uri.getScheme();
			String hs = uri.getHost();
			// A URL with no scheme skips these checks and is judged by the external flag and host
			// alone.
			if(sc != null)
			{
				if(sc.contentEquals("epaybg"))
				{
					if(_navigateEpayScheme(hs))
						EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be loaded - scheme epay", url);
					else
						EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be blocked - scheme epay, unknown action", url);

					return true;
				}

				if(!sc.contentEquals("https"))
				{
					EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be blocked - scheme not allowed", url);
					return true;
				}
			}

			if(hasExternal)
			{
				EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be loaded - marked as external", url);
				return false;
			}

			// only the domain itself or its subdomains count as known
			if(hs != null && (hs.equals("epay.bg") || hs.endsWith(".epay.bg")))
			{
				EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be loaded - not marked as external; known url", url);
				return false;
			}

			EpayLog.warning(EpayLog.Head.TEST, "web view url [%s] will be blocked - not marked as external; unknown url", url);
			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Updated before page scripts run, so bridge calls made by the new page are checked
			// against its own host.
			_currUrl = url;

			runOnUiThread(() ->
			{
				mIsLoading = true;

				EpayWidgets.animateVisibility(mLoading, View.VISIBLE, 32, 300);
			});
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Each load replaces the window object, so the wrapper must be injected again after
			// every page.
			if(hasJS)
				_injectJSWrapper(view);

			runOnUiThread(() ->
			{
				EpayWidgets.animateVisibility(mLoading, View.INVISIBLE, 32, 300);
				mIsLoading = false;
			});
		}
	}

	private final class EpayChromeClient extends WebChromeClient
	{
		ValueCallback<Uri[]> _fileInput_Callback;

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			EpayLog.warning(EpayLog.Head.TEST, "js console: [%s] %s %s:%s",
				consoleMessage.messageLevel(), consoleMessage.message(),
				consoleMessage.sourceId(), consoleMessage.lineNumber());

			// Returning true marks the message as handled by the app.
			return true;
		}

		/**
		 * Returning true keeps the page's script blocked until confirm or cancel is called;
		 * _isDone ensures only one of them runs, and onFinish after onSuccess does nothing.
		 */
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result)
		{
			EpayFragments.showQuestionDialog(getEpayActivity(), message, new SimpleTask.Adapter()
			{
				boolean _isDone = false;

				@Override
				public void onSuccess(Object... results)
				{
					if(_isDone)
						return;

					_isDone = true;
					result.confirm();
				}

				@Override
				public void onFinish(Object... results)
				{
					if(_isDone)
						return;

					result.cancel();
				}
			});

			return true;
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
		{
			// The first accept type starting with "image" or "video" decides, e.g.
			// ["application/pdf", "video/mp4"] gives video; no match returns false, leaving the
			// chooser to the WebView's default handling.
			String[] acceptTypes = fileChooserParams.getAcceptTypes();
			char type = 0;
			if(acceptTypes != null && acceptTypes.length != 0)
			{
				for(String acceptType : acceptTypes)
				{
					if(acceptType.startsWith("image"))
					{
						type = 1;
						break;
					}

					if(acceptType.startsWith("video"))
					{
						type = 2;
						break;
					}
				}
			}

			switch(type)
			{
				case 0:
					return false;

				case 1:
					if(fileChooserParams.isCaptureEnabled())
					{
						// Offers take or browse when capture is enabled; index 0 takes, index 1
						// browses.
						EpayFragments.showComplexChoiceDialog(getEpayActivity(),
							new Object[]{
								R.mipmap.ic_pic_take, R.string.action_pic_take_01,
								R.mipmap.ic_browse, R.string.action_pic_browse_01
							},
							(index) ->
							{
								switch(index)
								{
									case 0:
										sendEpayFragmentRequest("epayActivity.picTake");
										break;

									case 1:
										sendEpayFragmentRequest("epayActivity.picBrowse");
										break;
								}
							});
					}
					else
						sendEpayFragmentRequest("epayActivity.picBrowse");

					break;

				case 2:

					if(fileChooserParams.isCaptureEnabled())
					{
						EpayFragments.showComplexChoiceDialog(getEpayActivity(),
							new Object[]{
								R.mipmap.ic_pic_take, R.string.action_video_take_01,
								R.mipmap.ic_browse, R.string.action_video_browse_01
							},
							(index) ->
							{
								switch(index)
								{
									case 0:
										sendEpayFragmentRequest("epayActivity.videoTake");
										break;

									case 1:
										sendEpayFragmentRequest("epayActivity.videoBrowse");
										break;
								}
							});
					}
					else
						sendEpayFragmentRequest("epayActivity.videoBrowse");

					break;
			}

			// Kept for onEpayActivityRequest, which delivers the chosen media later.
			_fileInput_Callback = filePathCallback;

			return true;
		}
	}

	/**
	 * Pages use JS_API_DEV, the object built by the injected wrapper; JS_API_NATIVE is the raw
	 * bridge it forwards to.
	 */
	public static final String JS_API_DEV    = "EpayApp";
	public static final String JS_API_NATIVE = "EpayAppAndroid";

	/**
	 * Methods annotated with JavascriptInterface run on a WebView thread rather than the UI
	 * thread, which is why view work below is posted with runOnUiThread.
	 */
	public class EpayNativeJS
	{
		private final byte TYPE;

		private EpayNativeJS(byte type)
		{
			TYPE = type;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getPlatform()
		{
			return "android";
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public int getAppVersion()
		{
			return EpayData.Device.APP_VERSION_CODE;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public String getUserVisibleAppVersion()
		{
			return EpayData.Device.APP_VERSION;
		}

		@SuppressWarnings("unused")
		@JavascriptInterface
		public void call(String action, String params)
		{
			if(!Common.asBool(action))
			{
				EpayLog.warning(EpayLog.Head.TEST, "EpayJS undef action - [%s], %s", action, params);
				return;
			}

			// With external pages allowed, only a page on the host that the app opened may act.
			String page = mViewClient._currUrl;
			if(hasExternal && !Common.Validation.isSame(Uri.parse(String.valueOf(page)).getHost(), Uri.parse(mUrl).getHost()))
			{
				EpayLog.warning(EpayLog.Head.TEST, "EpayJS foreign page - [%s], %s", action, page);
				return;
			}

			Safe.Hash p = null;
			if(params != null && !params.contentEquals(EpayNativeJS_Impl.VALUE_undefined) && !params.contentEquals(EpayNativeJS_Impl.VALUE_null))
			{
				try
				{
					JSONObject obj = new JSONObject(params);

					p = EpayJsonParser.parseHash(obj);
				}
				catch(JSONException e)
				{
					EpayLog.warning(EpayLog.Head.TEST, "EpayJS bogus params - [%s], %s (%s)", action, params, e);
				}
			}

			switch(action)
			{
				case "authenticate":
					if(TYPE < JSUI_LOGGED_IN)
						break;

					if(_lastAuthContext == null)
						_lastAuthContext = new String[2];

					EpayNativeJS_Impl.authenticate(getEpayActivity(), p, _lastAuthContext);
					break;

				// No level check, so any page with the bridge can close the screen.
				case "exitScreen":
					sendEpayFragmentRequest("epayActivity.finish");
					break;

				case "navigateScreen":
				case "navigateToScreen":
				case "navigate":
				case "transitionToScreen":
					if(TYPE < JSUI_REGISTER)
						break;

					EpayNativeJS_Impl.navigate(getEpayActivity(), p);
					break;


				// CONTINUE_ACTION becomes "authagain" followed directly by the errorMessage value
				// when one is given.
				case "regUserAuthAgain":
					if(TYPE < JSUI_REGISTER)
						break;

					EpayRegister.CONTINUE_ACTION = "authagain";
					if(p != null)
					{
						String value = p.R(EpayNativeJS_Impl.PARAM_errorMessage, String.class);
						if(value != null)
							EpayRegister.CONTINUE_ACTION += value;
					}

					sendEpayFragmentRequest(TYPE_REQUEST_REG_CONTINUE);
					break;

				case "regUserAuthOk":
					if(TYPE < JSUI_REGISTER)
						break;

					EpayRegister.CONTINUE_ACTION = "authok";
					sendEpayFragmentRequest(TYPE_REQUEST_REG_CONTINUE);
					break;

				// Shows the loader while the user is relogged; a failure asks for logout, and
				// onFinish navigates home and closes this screen.
				case "upgradeQuickUserDidFinish":
				case "upgradeQuickUser":
					if(TYPE < JSUI_LOGGED_IN)
						break;

					runOnUiThread(() ->
					{
						mIsLoading = true;

						EpayWidgets.animateVisibility(mLoading, View.VISIBLE, 32, 300);
					});

					EpayData.User.relog(getEpaySync(), new SimpleTask.Adapter()
					{
						@Override
						public void onFail(Object... results)
						{
							sendEpayFragmentRequest("epayActivity.logout");
						}

						@Override
						public void onFinish(Object... results)
						{
							sendEpayFragmentRequest(new Safe.Hash("epayActivity.requestType", "epayNavigationActivity.requestNav",
								"epayActivity.requestData", Constants.Navigation.HOME));
							sendEpayFragmentRequest("epayActivity.finish");
						}
					});
					break;

				// Not limited by jsUI level or hasDpass.
				case "openDpass":
					runOnUiThread(() -> _showDpassOptions());
					break;

				default:
					EpayLog.warning(EpayLog.Head.TEST, "EpayJS unknown action; type %s - [%s], %s", TYPE, action, params);
					break;
			}
		}

		/**
		 * Resolves a dotted name from window and applies it with its parent object as this, e.g.
		 * "app.cb" calls window.app.cb with the hash as its single argument; a missing function is
		 * skipped silently. JSONObject.quote turns the name into a string literal.
		 */
		private void _callback(String name, Safe.Hash args)
		{
			String code;
			String callArgs;
			if(args == null)
				callArgs = "[]";
			else callArgs = String.format("[ %s ]", EpayJsonParser.parseHash(args).toString());

			code = String.format("( function( n, a ){ var t = null, f = window; n.split( '.' ).forEach( function( k ){ t = f; f = ( f == null ? undefined : f[k] ); } ); if( typeof f === 'function' ) f.apply( t, a ); } )( %s, %s );",
				JSONObject.quote(name), callArgs);

			_runJS(mWebPage, code);
		}
	}
}
