/*
 * Polls a remote status service for pending payments of eight kinds until each reaches a final
 * state, then writes the result into the user's cached payment object and tells the background
 * listeners. Callers register payments with add and start polling with refresh. A Timer ticks
 * every DEF_CYCLE ms, marks unqueued checks as queued under the object lock and hands them to a
 * thread pool, where each sends one status request. The onSuccess and onError callbacks update
 * that check's counters and clear its queued flag, and onFinish calls refresh again. Polling stops
 * after MAX_EMPTY idle ticks, on clear, when the user is logged out, or when a status permission
 * is refused.
 */
package bg.epay.app.background.epay;

import bg.epay.app.background.EpayBackground;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Code10D;
import bg.epay.app.data.epay.Favourite;
import bg.epay.app.data.epay.IncasoInt;
import bg.epay.app.data.epay.PayloginPay5;
import bg.epay.app.data.epay.TermPay5;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.data.epay.VignetteDeposit;
import bg.epay.app.data.epay.WireTransfer;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own EpayCom listener, so every status request it sends reports back to onSuccess,
 * onError and onFinish on this instance.
 */
public class PaymentCheckBackground extends EpayBackground implements EpayCom.Listener<Safe.Hash> {

	/**
	 * Successful polls without a final state before the check is ended with state 0 and "Check
	 * timeout!"; only add resets this count.
	 */
	private static final int MAX_CHECKS = 10;
	/**
	 * Failures in a row (onError, or a bad status or missing body in onSuccess) before the check
	 * is ended with state 0 and "Connection error!"; each successful poll resets the count.
	 */
	private static final int MAX_ERRORS = 3;
	/**
	 * Timer ticks in a row with nothing new to send before the timer stops itself; refresh resets
	 * the count.
	 */
	private static final int MAX_EMPTY = 3;

	/**
	 * Timer period in milliseconds; the first tick runs at once.
	 */
	private static final int DEF_CYCLE = 5000;

	/**
	 * Request body keys; which one carries mPid or mOid depends on the check type, see
	 * _doCheck_Single.
	 */
	private static final String KEY_SEND_ID = "id";
	private static final String KEY_SEND_REFID = "refid";
	private static final String KEY_SEND_PID = "pid";
	private static final String KEY_SEND_TID = "tid";
	private static final String KEY_SEND_CODE = "code";

	/**
	 * Every registered check, guarded by this object's lock; finished entries stay until the next
	 * tick removes them.
	 */
	private final List<CheckData> mChecks = new ArrayList<>();
	/**
	 * Starts with one thread; _doCheck widens it before each batch, and threads above the core
	 * size idle out after 5000 ms.
	 */
	private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 1, 5000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());

	private int mEmptyCalls = 0;
	/**
	 * Non-null while polling is scheduled; refresh and stop test and set it under the object lock.
	 */
	private Timer mTimer;

	/**
	 * Starts polling on the Timer's own thread; the first tick runs immediately, then every
	 * DEF_CYCLE ms.
	 */
	@Override
	public synchronized void refresh() {

		// An existing timer means polling is running, so repeated calls, including every onFinish,
		// do not start a second one; they only reset the idle count.
		if (mTimer != null) {
			EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init - already running [%s]", this);
			mEmptyCalls = 0;
			return;
		}

		EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init begins [%s]", this);

		mEmptyCalls = 0;
		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override public void run() {
				_refreshBody();
			}
		}, 0, DEF_CYCLE);
	}

	/**
	 * Runs on the timer thread. Under the lock it drops finished checks and marks each idle one as
	 * queued, so a check whose request is still pending is not sent twice; the requests themselves
	 * are queued outside the lock. Example: with A done, B queued and C idle, A is removed, B is
	 * skipped and only C is sent.
	 */
	private void _refreshBody() {

		EpayLog.debug(EpayLog.Head.SERVICE, "background refresh body begins [%s]", this);

		List<CheckData> active = null;
		List<CheckData> remove = null;
		synchronized (this) {
			for (CheckData check : mChecks) {
				if (check.mIsDone) {
					if (remove == null) remove = new ArrayList<>();
					remove.add(check);
				} else {
					// A queued check is waiting for its callback, which clears this flag.
					if (check.mIsQueued) continue;

					check.mIsQueued = true;
					if (active == null) active = new ArrayList<>();
					active.add(check);
				}
			}
			if (remove != null) mChecks.removeAll(remove);
		}

		if (active != null) {
			mEmptyCalls = 0;
			_doCheck(active);
		} else {
			// A tick where every remaining check is still queued also counts as empty, so
			// long-pending requests can stop the timer; onFinish restarts it.
			synchronized (this) {
				mEmptyCalls++;
				EpayLog.error(EpayLog.Head.SERVICE, "background refresh body empty - [%s/%s] [%s]", mEmptyCalls, MAX_EMPTY, this);
				if (mEmptyCalls >= MAX_EMPTY) {
					// The lock is already held here; stop synchronizes on the same object, which
					// is reentrant.
					stop();
				}
			}
		}
	}

	/**
	 * Maps a payment object to {pid, foid, type}. The type code 1 to 8 selects the request and
	 * response rules everywhere else. foid holds the favourite id for type 3 or the code for type
	 * 4 and is null otherwise. An unknown class gives null, which add and remove ignore.
	 */
	private Object[] _props(Object payment) {

		byte type;
		String pid = null;
		String foid = null;

		if (payment instanceof WireTransfer) {
			type = 1;
			pid = ((WireTransfer)payment).getId();
		} else if (payment instanceof IncasoInt) {
			type = 2;
			pid = ((IncasoInt)payment).getId();
		} else if (payment instanceof Favourite.Payment) {
			type = 3;
			pid = ((Favourite.Payment)payment).getId();
			foid = ((Favourite.Payment)payment).getFavId();
		} else if (payment instanceof Code10D) {
			type = 4;
			pid = ((Code10D)payment).getId();
			foid = ((Code10D)payment)._getCode();
		} else if (payment instanceof PayloginPay5) {
			type = 5;
			pid = ((PayloginPay5)payment).getId();
		} else if (payment instanceof VignetteDeposit) {
			type = 6;
			pid = ((VignetteDeposit)payment).getId();
		} else if (payment instanceof TermPay5) {
			pid = ((TermPay5)payment).getId();
			// A terminal payment is type 7 and any other is type 8; both use the same cache and
			// response layout but different permissions.
			type = ((TermPay5)payment).isOnTerminal() ? (byte)7 : (byte)8;
		} else {
			EpayLog.error(EpayLog.Head.SERVICE, "unknown payment object [%s] - skip [%s]", payment, this);
			return null;
		}

		return new Object[] {pid, foid, type};
	}

	public void add(Object payment) {

		Object[] props = _props(payment);
		if (props == null) return;

		add((String)props[0], (String)props[1], (byte)props[2]);
	}

	/**
	 * A check is identified by the pair (pid, type). Adding an existing pair keeps the entry and
	 * its foid but resets its counters and flags, so a finished or in-flight check starts over.
	 * Polling itself is started by refresh, not here.
	 */
	public void add(String pid, String foid, byte type) {

		CheckData data = _find(pid, type);
		if (data == null) {
			data = new CheckData();
			data.mPid = pid;
			data.mOid = foid;
			data.mType = type;

			EpayLog.debug(EpayLog.Head.SERVICE, "background adds [%s] [%s]", pid, this);
		} else {
			EpayLog.debug(EpayLog.Head.SERVICE, "background updates [%s] [%s]", pid, this);
		}

		data.mNumChecks = 0;
		data.mNumErrors = 0;
		data.mIsDone = false;
		data.mIsQueued = false;

		synchronized (this) {
			// CheckData keeps Object's identity equals, so this only guards against inserting the
			// very entry _find returned.
			if (!mChecks.contains(data)) mChecks.add(data);
		}
	}

	public void remove(Object payment) {

		Object[] props = _props(payment);
		if (props == null) return;

		remove((String)props[0], (byte)props[2]);
	}

	/**
	 * A request already sent for the removed check still reaches its callbacks, which work on the
	 * CheckData carried in the request extras.
	 */
	public void remove(String pid, byte type) {

		CheckData data = _find(pid, type);
		if (data == null) {
			EpayLog.warning(EpayLog.Head.SERVICE, "background attempt to remove non existent item [%s] [%s]", pid, this);
		} else {
			EpayLog.debug(EpayLog.Head.SERVICE, "background removes item [%s] [%s]", pid, this);
			synchronized (this) {
				mChecks.remove(data);
			}
		}
	}

	/**
	 * Drops every check and stops the timer; pool threads also call it when the user is gone or a
	 * permission is refused.
	 */
	@Override
	public void clear() {

		synchronized (this) {
			mChecks.clear();
		}

		EpayLog.debug(EpayLog.Head.SERVICE, "background cleared [%s]", this);
		stop();
	}

	/**
	 * Timer.cancel called from inside a running task lets that run finish as the last one. Tasks
	 * already handed to the executor are not cancelled.
	 */
	@Override
	public synchronized void stop() {

		if (mTimer == null) return;

		EpayLog.debug(EpayLog.Head.SERVICE, "background stopped [%s]", this);

		mTimer.cancel();
		mTimer.purge();
		mTimer = null;
	}

	/**
	 * Linear scan for the first entry with the same type and pid; null if there is none.
	 */
	private CheckData _find(String pid, byte type) {

		CheckData ret = null;

		synchronized (this) {
			for (CheckData check : mChecks) {
				if (check.mType != type || Common.Validation.isDifferent(check.mPid, pid)) continue;
				ret = check;
				break;
			}
		}

		return ret;
	}

	private void _doCheck(List<CheckData> checks) {

		EpayLog.debug(EpayLog.Head.SERVICE, "background check begins [%s]", this);

		// The pool is sized to the processor count on every batch; its queue is unbounded. The
		// maximum is raised first: a core size above the maximum is refused.
		int n = Runtime.getRuntime().availableProcessors();
		mExecutor.setMaximumPoolSize(n);
		mExecutor.setCorePoolSize(n);
		for (final CheckData check : checks) {
			EpayLog.debug(EpayLog.Head.SERVICE, "queue single [%s][%s][%s]", check.mPid, check.mType, this);
			mExecutor.execute(() -> _doCheck_Single(check));
		}
	}

	/**
	 * Runs on a pool thread. It picks the user permission and body keys for the check type and
	 * sends the request to the permission's URL. The CheckData travels in the extras under "data"
	 * so the callbacks can find it. Any user logout found here ends all polling.
	 */
	private void _doCheck_Single(CheckData check) {

		if (EpayData.User.INFO == null) { // user logged out
			EpayLog.error(EpayLog.Head.SERVICE, "user no longer logged in - skip checks [%s]", this);
			clear();
			return;
		}

		UserInfo.Permission permission = null;
		Safe.Hash body = new Safe.Hash();
		Safe.Hash extras = new Safe.Hash();

		// Type 4 sends its pid under "pid" with the code; types 5, 7 and 8 send it as "tid"; type
		// 6 sends it as "deposit_id".
		switch (check.mType) {
			case 1:
				permission = EpayData.User.INFO.getPermission("send_status");
				body.W(KEY_SEND_ID, check.mPid);
				break;

			case 2:
				permission = EpayData.User.INFO.getPermission("request_status");
				body.W(KEY_SEND_ID, check.mPid);
				break;

			case 3:
				permission = EpayData.User.INFO.getPermission("fav_state");
				body.W(KEY_SEND_ID, check.mPid);
				body.W(KEY_SEND_REFID, check.mOid);
				break;

			case 4:
				permission = EpayData.User.INFO.getPermission("status_10d");
				body.W(KEY_SEND_PID, check.mPid);
				body.W(KEY_SEND_CODE, check.mOid);
				break;

			case 5:
				permission = EpayData.User.INFO.getPermission("plg_pay5_state");
				body.W(KEY_SEND_TID, check.mPid);
				break;

			case 6:
				permission = EpayData.User.INFO.getPermission("vignette_state");
				body.W("deposit_id", check.mPid);
				break;

			case 7:
				permission = EpayData.User.INFO.getPermission("pay5_term_state");
				body.W(KEY_SEND_TID, check.mPid);
				break;

			case 8:
				permission = EpayData.User.INFO.getPermission("pay5_user_state");
				body.W(KEY_SEND_TID, check.mPid);
				break;

		}

		// A missing or refused permission, or a type outside 1 to 8 that leaves it null, stops all
		// polling, not just this check.
		if (permission != null && permission.isAllowed()) {
			EpayLog.debug(EpayLog.Head.SERVICE, "check single [%s][%s][%s]", check.mPid, check.mType, this);
			extras.W("data", check);
			EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);
				request.setUrl(permission.getUrl());
				request.setData(body);
				request.setExtras(extras);
				request.setListener(this);
				request.setTag("epay.action.service.paymentCheck");
			getQueue().executeSync(request);
		} else {
			EpayLog.error(EpayLog.Head.SERVICE, "check not allowed [%s][%s]", permission, this);
			clear();
		}
	}

	/**
	 * Marks the check done first, so it is dropped on the next tick even when the cached payment
	 * cannot be found. It then copies state, text and redirect URL into the cached object for the
	 * type and passes that object to the listeners. extras is the response body, or null for
	 * timeouts and connection errors; when it is null, promo amounts, id code and description are
	 * left unchanged.
	 */
	@SuppressWarnings("unchecked")
	private void _broadcastEnd(CheckData check, byte state, String info, String url, Safe.Hash extras) {

		check.mIsDone = true;

		EpayLog.debug(EpayLog.Head.SERVICE, "broadcast end [%s][%s][%s][%s][%s][%s]", check.mPid, check.mType, state, info, url, this);

		Object payment;

		switch (check.mType) {
			case 1: {
				WireTransfer transfer = EpayData.User.CACHE.WIRE_TRANSFERS.get(check.mPid);
				if (transfer == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find wire trans to set [%s][%s]", check.mPid, this);
					return;
				}
				transfer.setState(state);
				transfer.setStateText(info);
				transfer.setRedirectUrl(url);
				payment = transfer;
			} break;

			case 2: {
				IncasoInt incaso = EpayData.User.CACHE.INCASO_INTS.get(check.mPid);
				if (incaso == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find incaso int to set [%s][%s]", check.mPid, this);
					return;
				}
				incaso.setState(state);
				incaso.setStateText(info);
				incaso.setRedirectUrl(url);
				payment = incaso;
			} break;

			case 3: {
				// Favourites are found by mOid, and the payment inside them by pid; every other
				// type is looked up by pid.
				Favourite fav = EpayData.User.CACHE.FAVOURITES.get(check.mOid);
				if (fav == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find favourite to set [%s][%s]", check.mOid, this);
					return;
				}
				Favourite.Payment favPayment = fav.getPayment(check.mPid);
				if (favPayment == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find favourite payment to set [%s][%s]", check.mPid, this);
					return;
				}
				favPayment.setState(state);
				favPayment.setStateText(info);
				favPayment.setRedirectUrl(url);
				payment = favPayment;
			} break;

			case 4: {
				Code10D code = EpayData.User.CACHE.CODE_10DS.get(check.mPid);
				if (code == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find 10 digits to set [%s][%s]", check.mPid, this);
					return;
				}
				code.setState(state);
				code.setStateText(info);
				code.setRedirectUrl(url);
				if (extras != null) {
					// 0 is passed as the fallback for absent promo amounts.
					code.setPromoAmountUse(extras.P("AMOUNT_USE", Integer.class, 0).intValue());
					code.setPromoAmountGet(extras.P("AMOUNT_GET", Integer.class, 0).intValue());
				}
				payment = code;
			} break;

			case 5: {
				PayloginPay5 pay = EpayData.User.CACHE.PLG_PAY5_PAYMENTS.get(check.mPid);
				if (pay == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find pay5 trans to set [%s][%s]", check.mPid, this);
					return;
				}
				pay.setState(state);
				pay.setStateText(info);
				pay.setRedirectUrl(url);
				payment = pay;
			} break;

			case 6: {
				VignetteDeposit deposit = EpayData.User.CACHE.VIGNETTE_DEPOSITS.get(check.mPid);
				if (deposit == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find vignette deposit to set [%s][%s]", check.mPid, this);
					return;
				}
				deposit.setState(state);
				deposit.setStateText(info);
				deposit.setRedirectUrl(url);
				if (extras != null) deposit.setDesc(extras.R("desc", String.class));
				payment = deposit;
			} break;

			case 7:
			case 8: {
				TermPay5 pay = EpayData.User.CACHE.PAY5_TERM_PAYS.get(check.mPid);
				if (pay == null) {
					EpayLog.error(EpayLog.Head.SERVICE, "could not find pay5 term trans to set [%s][%s]", check.mPid, this);
					return;
				}
				pay.setState(state);
				pay.setStateText(info);
				pay.setRedirectUrl(url);
				if (extras != null) {
					// For terminal payments state 1 carries an IDCODE, and any other state carries
					// promo amounts.
					if (state == 1) {
						pay.setIdCode(extras.R("IDCODE", String.class));
					} else {
						pay.setPromoAmountUse(extras.P("AMOUNT_USE", Integer.class, 0).intValue());
						pay.setPromoAmountGet(extras.P("AMOUNT_GET", Integer.class, 0).intValue());
					}
				}
				payment = pay;
			} break;

			default:
				EpayLog.error(EpayLog.Head.SERVICE, "could not broadcast payment end - unknown type [%s][%s][%s]", check.mType, check.mPid, this);
				return;
		}

		getListeners().onEpayBackgroundEnd(payment);
	}

	/**
	 * A response whose status is not "OK" is handled as a communication error.
	 */
	@Override
	public void onSuccess(EpayCom.Request<Safe.Hash> request) {

		Safe.Hash res = request.getResponse();
		String status = res.R("status", String.class);
		if (status == null || !status.contentEquals("OK")) {
			EpayLog.error(EpayLog.Head.SERVICE, "bad status - connection error? [%s][%s]", res, this);
			onError(request);
			return;
		}

		Safe.Hash extras = request.getExtras();
		if (extras == null) {
			EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing extras [%s][%s]", request, this);
			return;
		}

		CheckData data = extras.R("data", CheckData.class);
		if (data == null) {
			EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing payment data [%s][%s]", request, this);
			return;
		}

		// Response layout per type: the key of the inner body, its id key, and its state keys.
		// Type 6 uses lowercase keys, and types 2 and 5 read no redirect URL.
		String keyId = null;
		String keyBody = null;
		String keyStatusCode = "STATE";
		String keyStatusText = "STATE.TEXT";
		String keyRedirect = "redirect_url";

		switch (data.mType) {
			case 1:
				keyId = "ID";
				keyBody = "payment";
				break;

			case 2:
				keyId = "ID";
				keyBody = "request";
				keyRedirect = null;
				break;

			case 6:
				keyId = "id";
				keyBody = "data";
				keyStatusCode = "state";
				keyStatusText = "state.text";
				break;

			case 5:
				keyId = "ID";
				keyBody = "transfer";
				keyRedirect = null;
				break;

			case 3:
				keyId = "ID";
				keyBody = "fav";
				break;

			case 4:
				keyId = "ID";
				keyBody = "payment";
				break;

			case 7:
			case 8:
				keyId = "ID";
				keyBody = "transfer";
				break;
		}

		// A type outside the switch leaves keyBody null and is treated like a missing body.
		Safe.Hash body = keyBody != null ? res.R(keyBody, Safe.Hash.class) : null;
		if (body == null) {
			EpayLog.error(EpayLog.Head.SERVICE, "no body - malformed result? [%s][%s]", res, this);
			onError(request);
			return;
		}

		boolean update = false;
		boolean freeCheck = false;
		byte state = body.P(keyStatusCode, Byte.class, (byte)0).byteValue();
		String redirectUrl = keyRedirect != null ? body.R(keyRedirect, String.class) : null;
		// State 1 ends the check, except that type 2 is not updated and keeps polling until
		// MAX_CHECKS ends it with a timeout. State 2 keeps polling but broadcasts when a redirect
		// URL appears or disappears. Every other state, including the fallback 0, ends the check.
		// Example: state 2 with a URL sets _hasRedirect and broadcasts; the next state 2 without a
		// URL clears it and broadcasts again; later ones change nothing.
		switch (state) {
			case 1:
				update = (data.mType != 2); // requests are not updated on completion
				break;

			case 2:
				if (Common.asBool(redirectUrl)) {
					data._hasRedirect = true;
					freeCheck = true;
					update = true;
				} else if (data._hasRedirect) {
					data._hasRedirect = false;
					freeCheck = true;
					update = true;
				}
				break;

			default:
				update = true; // error or some other state
		}

		// A missing or differing id in the response is only logged; the result is still applied to
		// this check.
		if (update) {
			String pid = body.R(keyId, String.class);
			String info = body.R(keyStatusText, String.class);
			if (pid == null) {
				EpayLog.error(EpayLog.Head.SERVICE, "missing payment id in res [%s][%s]", body, this);
			} else if (Common.Validation.isDifferent(pid, data.mPid)) {
				EpayLog.error(EpayLog.Head.SERVICE, "bogus id in res for payment data {%s}<->{%s}[%s]", pid, data.mPid, this);
			}
			// Broadcasting and resetting mIsDone under the lock keeps the timer tick from seeing
			// the brief done flag and dropping a check that goes on.
			synchronized (this) {
				_broadcastEnd(data, state, info, redirectUrl, body);
				if (!freeCheck) return; // end check
				data.mIsDone = false; // keep checking after a redirect
			}
		}

		// Each poll that does not end the check counts toward the timeout; the tenth such poll
		// sets mNumChecks to 10 and ends it.
		data.mNumErrors = 0;
		data.mNumChecks++;
		if (data.mNumChecks >= MAX_CHECKS) {
			_broadcastEnd(data, (byte)0, "Check timeout!", null, null);
		}
		// Clearing the flag lets the next tick send again; a check ended above is removed instead,
		// because mIsDone is tested first.
		data.mIsQueued = false;
	}

	@Override
	public void onError(EpayCom.Request<Safe.Hash> request) {

		EpayLog.error(EpayLog.Head.SERVICE, "error on communication %s [%s]", request, this);

		Safe.Hash extras = request.getExtras();
		if (extras == null) {
			EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing extras [%s][%s]", request, this);
			return;
		}

		CheckData data = extras.R("data", CheckData.class);
		if (data == null) {
			EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing payment data [%s][%s]", request, this);
			return;
		}

		// A check already ended, for example by a late response, is not counted again.
		if (data.mIsDone) return;

		data.mNumErrors++;
		if (data.mNumErrors >= MAX_ERRORS) {
			_broadcastEnd(data, (byte)0, "Connection error!", null, null);
		}

		data.mIsQueued = false;
	}

	/**
	 * Resets the idle count after each request, and restarts the timer if it was stopped while
	 * requests were in flight.
	 */
	@Override
	public void onFinish(EpayCom.Request<Safe.Hash> request) {
		refresh();
	}

	/**
	 * Polling state of one payment, changed from the timer, pool and callback threads. mOid is the
	 * favourite id for type 3 or the code for type 4.
	 */
	private static final class CheckData {

		private byte mType;
		private String mPid;
		private String mOid;

		private int mNumChecks;
		private int mNumErrors;
		private boolean mIsQueued;
		private boolean mIsDone;

		/**
		 * Whether the last state-2 result had a redirect URL, so its disappearance is broadcast
		 * once.
		 */
		private boolean _hasRedirect;
	}
}
