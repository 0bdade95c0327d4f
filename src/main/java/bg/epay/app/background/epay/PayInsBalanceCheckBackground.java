/*
 * Polls the server for the balance of payment instruments added by id, using one timer that ticks
 * every five seconds. Each tick gathers entries that are neither done nor in flight, marks them
 * queued, and sends their ids, plus any check ids the server gave earlier, to the URL of the
 * user's balance permission. A response either finishes an entry, writing its balance or error
 * into the cached check for that instrument and notifying listeners, or leaves it for another
 * round. Finished entries are dropped on the next tick. The timer stops itself after three ticks
 * with nothing to send, and each finished request calls refresh to restart or keep it.
 */
package bg.epay.app.background.epay;

import bg.epay.app.background.EpayBackground;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PaymentInstrument;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public final class PayInsBalanceCheckBackground extends EpayBackground implements EpayCom.Listener<Safe.Hash> {

    /**
     * Per-entry limits: three failed requests, or ten 'CHECK' replies, end the entry. Three idle
     * ticks in a row stop the timer.
     */
    private static final int MAX_ERRORS = 3;
    private static final int MAX_EMPTY  = 3;
    private static final int MAX_CHECKS = 10;

    private static final int DEF_CYCLE = 5000; // 5 sec

    private static final String KEY_SEND_PIDS = "pins";
    private static final String KEY_SEND_CIDS = "checkids";
    private static final String KEY_RES_PAYINS = "payment_instruments";

    /**
     * Iterated and changed under this object's lock.
     */
    private final List<CheckData> mChecks;
    private int mEmptyCalls = 0;

    private Timer mTimer;

    public PayInsBalanceCheckBackground() {

        mChecks = new ArrayList<>();
    }

    @Override
    public synchronized void refresh() {

        // Only one timer ever runs. A call while it is running only resets the idle count, so
        // onFinish can call this safely.
        if (mTimer != null) {

            EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init - already running [%s]", this);

            mEmptyCalls = 0;

            return;
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init begins [%s]", this);

        mEmptyCalls = 0;

        mTimer = new Timer();

        // The first run starts at once, then one every DEF_CYCLE ms; run executes on the timer's
        // own thread.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override public void run() { _refreshBody(); }
        }, 0, DEF_CYCLE);
    }

    private void _refreshBody() {

        EpayLog.debug(EpayLog.Head.SERVICE, "background refresh body begins [%s]", this);

        List<CheckData> check = null;
        List<CheckData> vomit = null; // @important: remove have to happen outside loop to avoid multithread CME

        synchronized (this) {

            // Done entries are collected for removal. Entries that are neither done nor queued are
            // marked queued, so later ticks do not send them again while this batch is pending.
            for (CheckData data : mChecks) {

                if (data.mIsDone) {

                    if (vomit == null) {

                        vomit = new ArrayList<>();
                    }

                    vomit.add(data);

                } else if (!data.mIsQueued){

                    data.mIsQueued = true;

                    if (check == null) {

                        check = new ArrayList<>();
                    }

                    check.add(data);
                }
            }

            if (vomit != null) {

                mChecks.removeAll(vomit);
            }
        }

        // Any work resets the idle count; otherwise the count climbs, and the third empty tick in
        // a row stops the timer until a later refresh starts a new one.
        if (check != null) {

            mEmptyCalls = 0;

            _doCheck(check);

        } else {

            synchronized (this) {

                mEmptyCalls++;

                EpayLog.error(EpayLog.Head.SERVICE, "background refresh body empty - [%s/%s] [%s]", mEmptyCalls, MAX_EMPTY, this);

                if (mEmptyCalls >= MAX_EMPTY) {

                    stop();
                }
            }
        }
    }

    @Override
    public void clear() {

        // Clearing also stops the timer, since nothing is left to check.
        synchronized (this) {

            mChecks.clear();
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background cleared [%s]", this);

        stop();
    }

    @Override
    public synchronized void stop() {

        if (mTimer == null) {

            return;
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background stopped [%s]", this);

        // cancel ends future runs and purge drops them from the timer's queue. Nulling the field
        // lets the next refresh create a new timer.
        mTimer.cancel();
        mTimer.purge();

        mTimer = null;
    }

    public void add(PaymentInstrument pays) {

        add(pays.getId());
    }

    public void add(String pid) {

        // An instrument already listed is reused and keeps any check id it got. Either way its
        // counters and flags are reset, so the next tick sends it again.
        CheckData data = _find(pid, null);

        if (data == null) {

            data = new CheckData();

            data.mPid = pid;
            data.mCid = null;

            EpayLog.debug(EpayLog.Head.SERVICE, "background adds [%s] [%s]", pid, this);

        } else {

            EpayLog.debug(EpayLog.Head.SERVICE, "background updates [%s] [%s]", pid, this);
        }

        data.mNumChecks = 0;
        data.mNumErrors = 0;

        data.mIsDone = false;
        data.mIsQueued = false;

        synchronized (this) {

            if (!mChecks.contains(data)) {

                mChecks.add(data);
            }
        }
    }

    public void remove(PaymentInstrument pays) {

        remove(pays.getId());
    }

    public void remove(String pid) {

        CheckData data = _find(pid, null);

        if (data == null) {

            EpayLog.warning(EpayLog.Head.SERVICE, "background attempt to remove non existent item [%s] [%s]", pid, this);

            return;
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background removes item [%s] [%s]", pid, this);

        synchronized (this) {

            mChecks.remove(data);
        }
    }

    private CheckData _find(String pid, String cid) {

        CheckData ret = null;

        synchronized (this) {

            for (CheckData data : mChecks) {

                // A null criterion matches anything, so with both null the first entry is
                // returned. Every caller here passes only a pid.
                if      ((cid != null) && (Common.Validation.isDifferent(data.mCid, cid))) { continue; }
                else if ((pid != null) && (Common.Validation.isDifferent(data.mPid, pid))) { continue; }

                ret = data;

                break;
            }
        }

        return ret;
    }

    private void _doCheck(List<CheckData> check) {

        EpayLog.debug(EpayLog.Head.SERVICE, "background check begins [%s]", this);

        // Without a logged-in user or an allowed balance permission, all entries are dropped and
        // the timer is stopped instead of sending.
        if (EpayData.User.INFO == null) {

            EpayLog.error(EpayLog.Head.SERVICE, "user no longer logged in - skip checks [%s]", this);

            clear();

            return;
        }

        UserInfo.Permission perm = EpayData.User.INFO.getPermission("balance");

        if ((perm == null) || (!perm.isAllowed())) {

            EpayLog.error(EpayLog.Head.SERVICE, "user has no permission - skip checks [%s][%s]", perm, this);

            clear();

            return;
        }

        Safe.Hash data = new Safe.Hash();

        List<String> pids = new ArrayList<>();
        List<String> cids = new ArrayList<>();

        // Every entry adds its pid, and entries with a check id also add that id. Example: A with
        // no check id and B with check id c1 send pins 'A,B' and checkids 'c1'.
        for (CheckData item : check) {

                 if (item.mCid != null) { cids.add(item.mCid); pids.add(item.mPid); }
            else                        { pids.add(item.mPid); }
        }

        if (!pids.isEmpty()) {

            data.W(KEY_SEND_PIDS, Common.join(",", pids));
        }

        if (!cids.isEmpty()) {

            data.W(KEY_SEND_CIDS, Common.join(",", cids));
        }

        EpayCom.Request<Safe.Hash> request = new EpayCom.Request<>(Safe.Hash.class);

        request.setUrl(perm.getUrl());
        request.setData(data);
        request.setListener(this);
        request.setTag("epay.action.service.payinsCheck");
        // The batch travels in the extras so onError can find the entries it covers.
        request.setExtras(new Safe.Hash("data", check));

        getQueue().executeSync(request);
    }

    @Override
    public void onSuccess(EpayCom.Request<Safe.Hash> request) {

        Safe.Hash data = request.getResponse();

        String status = data.R("status", String.class);

        // Any status other than OK, or a missing instrument list, is treated as a failed request
        // for the whole batch.
        if ((status == null) || (!status.contentEquals("OK"))) {

            EpayLog.error(EpayLog.Head.SERVICE, "soft error: %s [%s]", status, this);

            onError(request);

            return;
        }

        Safe.Array checks = data.R(KEY_RES_PAYINS, Safe.Array.class);

        if (checks == null) {

            EpayLog.error(EpayLog.Head.SERVICE, "bogus response in onSuccess [%s]", this);

            onError(request);

            return;
        }

        Safe.Hash check;

        String stat;
        String pins;

        Integer code;

        CheckData pays;

        for (int a = 0, b = checks.size(); a < b; a++) {

            check = checks.R(a, Safe.Hash.class);

            if (check == null) {

                continue;
            }

            stat = check.R("STATUS", String.class);
            pins = check.R("ID", String.class);

            // Rows whose ID matches no listed entry are skipped.
            pays = _find(pins, null);

            if (pays == null) {

                EpayLog.error(EpayLog.Head.SERVICE, "bogus payins check %s [%s]", pins, this);

                continue;
            }

            switch (stat) {
                case "OK": {
                    // A missing balance reads as 0, and the entry ends with that balance and the
                    // given currency.
                    code = check.P("BALANCE", Integer.class, 0);

                    _broadcastEnd(pays, code, check.R("CURRENCY", String.class), null);

                    continue;
                }
                case "CHECK": {
                    stat = check.R("CHECKID", String.class);

                    if (stat != null) {

                        // The server is still working. Its check id is kept for the next request,
                        // the error count resets, and the check count grows; once it reaches ten,
                        // the entry ends with a timeout. Clearing mIsQueued lets the next tick
                        // resend the entry unless it is done.
                        pays.mCid = stat;
                        pays.mNumErrors = 0;
                        pays.mNumChecks++;

                        if (pays.mNumChecks >= MAX_CHECKS) {

                            _broadcastEnd(pays, null, null,"Check timeout!");
                        }

                        pays.mIsQueued = false;

                        continue;
                    }
                    break;
                }
            }

            // "ERR", unknown states and checks without id end with the server's message
            _broadcastEnd(pays, null, null, check.R("ERRM", String.class, "Error!"));
        }
    }

    @Override
    public void onError(EpayCom.Request<Safe.Hash> request) {

        EpayLog.error(EpayLog.Head.SERVICE, "error on communication %s [%s]", request, this);

        Safe.Hash extras = request.getExtras();

        if (extras == null) {

            EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing extras [%s][%s]", request, this);

            return;
        }

        List<CheckData> checks = extras.R("data", List.class);

        if (checks == null) {

            EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing payment data [%s][%s]", request, this);

            return;
        }

        for (CheckData item : checks) {

            // Finished entries are left alone. Each of the rest counts one more failure, and the
            // third one ends it with a connection error: for example, counts 0, 1 and 2 become 1,
            // 2 and 3, and the last ends the entry. Unfinished entries are unqueued so they are
            // resent.
            if (item.mIsDone) {

                continue;
            }

            item.mNumErrors++;

            if (item.mNumErrors >= MAX_ERRORS) {

                _broadcastEnd(item, null, null, "Connection error!");
            }

            item.mIsQueued = false;
        }
    }

    @Override
    public void onFinish(EpayCom.Request<Safe.Hash> request) {

        // Runs after every request. refresh restarts the timer if it stopped meanwhile, or
        // otherwise just resets the idle count.
        refresh(); // @method: will take care of any strange double-spaws!...
    }

    private void _broadcastEnd(CheckData check, Integer code, String cur, String err) {

        // The entry is marked done first, so the next tick drops it even when no cached check is
        // found.
        check.mIsDone = true;

        EpayLog.debug(EpayLog.Head.SERVICE, "broadcast end [%s][%s][%s][%s][%s]", check.mPid, check.mCid, code, err, this);

        PaymentInstrument.Check data = EpayData.User.CACHE.PAYINS_CHECKS.get(check.mPid);

        if (data == null) {

            EpayLog.error(EpayLog.Head.SERVICE, "could not find payins to set [%s][%s]", check.mPid, this);

            return;
        }

        data.setBalance(code, cur);
        // The state is 4 when no balance came back and 3 when one did; err is null only for an OK
        // reply.
        data.setState(code == null ? (byte) 4 : (byte) 3, err);

        data.setUtime(Common.Date.now());

        // Listeners receive the cached check object, not the internal entry.
        getListeners().onEpayBackgroundEnd(data);
    }

    private static final class CheckData {

        /**
         * mCid stays null until the server answers CHECK with an id.
         */
        private String mPid;
        private String mCid;

        private int mNumErrors;
        private int mNumChecks;

        /**
         * mIsQueued is true while an entry is in a pending batch, and mIsDone marks it for removal
         * on the next tick.
         */
        private boolean mIsDone;
        private boolean mIsQueued;
    }
}
