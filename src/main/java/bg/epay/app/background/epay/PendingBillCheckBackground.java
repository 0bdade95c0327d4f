/*
 * Polls a remote service every five seconds for the state of pending bills and payment requests,
 * and reports each outcome to listeners. refresh starts a Timer. Each tick collects entries that
 * are neither done nor in flight, marks them queued and sends them in one request. onSuccess and
 * onError update each entry's counters and un-queue it, and onFinish calls refresh again. An entry
 * ends through _broadcastEnd, which marks it done so the next tick drops it from mChecks. The list
 * is guarded by this object's monitor, and the timer stops after three ticks in a row with nothing
 * to send, or on clear.
 */
package bg.epay.app.background.epay;

import bg.epay.app.background.EpayBackground;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.PendingBill;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own request listener, so every check request reports back to this same instance.
 */
public final class PendingBillCheckBackground extends EpayBackground implements EpayCom.Listener<Safe.Hash> {

    private static final int MAX_CHECKS = 5*2; // 10 times
    private static final int MAX_ERRORS = 3;   // and error 3 times - will give it up
    private static final int MAX_EMPTY  = 3;   // empty runs in a row before the timer stops
    /**
     * Timer period in milliseconds, so ticks run about every five seconds.
     */
    private static final int DEF_CYCLE  = 5000;

    /**
     * Tracked entries, read and changed only while holding this object's monitor.
     */
    private final List<CheckData> mChecks     = new ArrayList<CheckData>();
    /**
     * Null while no polling is scheduled; refresh and stop use that to decide whether to start or
     * cancel.
     */
    private       Timer           mTimer;
    /**
     * Counts consecutive ticks that found nothing to send; any tick that sends, and every refresh,
     * resets it.
     */
    private       int             mEmptyCalls = 0;

    @Override
    public synchronized void refresh() {
        if (mTimer != null) {
            EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init - already running [%s]", this);
            mEmptyCalls = 0;
            return;
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background refresh init begins [%s]", this);
        mEmptyCalls = 0;
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                _refreshBody();
            }
        }, 0, DEF_CYCLE);
    }

    private void _refreshBody() {
        EpayLog.debug(EpayLog.Head.SERVICE, "background refresh body begins [%s]", this);

        List<CheckData> ch_datas  = null;
        List<CheckData> tmp_datas = null;
        // Entries are picked and marked queued under the lock, but the request is built outside
        // it, so add and remove are not held up by the network call.
        synchronized (this) {
            for (CheckData data : mChecks) {
                if (data.mIsDone) {
                    if (ch_datas == null) { ch_datas = new ArrayList<CheckData>(); }
                    ch_datas.add(data);
                    continue;
                }

                // Queued entries already belong to a request that has not answered yet; sending
                // them again would duplicate the check.
                if (data.mIsQueued) { continue; }
                data.mIsQueued = true;
                if (tmp_datas == null) { tmp_datas = new ArrayList<CheckData>(); }
                tmp_datas.add(data);
            }

            if (ch_datas != null) {
                mChecks.removeAll(ch_datas);
            }
        }

        if (tmp_datas != null) {
            mEmptyCalls = 0;
            _doCheck(tmp_datas);
        } else {
            synchronized (this) {
                mEmptyCalls++;
                EpayLog.error(EpayLog.Head.SERVICE, "background refresh body empty - [%s/%s] [%s]", mEmptyCalls, MAX_EMPTY, this);
                if (mEmptyCalls >= MAX_EMPTY) {
                    // Stopping from inside the timer task cancels the Timer after this run; a
                    // later refresh creates a new one.
                    stop();
                }
            }
        }
    }

    public void add(PendingBill bill) {
        PendingBillCheckBackground.this.add(bill.getId(), bill.getType());
    }

    /**
     * Re-adding an existing bid and type resets its counters and flags rather than making a
     * duplicate, so a finished or timed-out check can be restarted.
     */
    public void add(String bid, byte type) {
        CheckData data = _find(bid, type);
        if (data == null) {
            data = new CheckData();
            data.mBid   = bid;
            data.mType  = type;
            EpayLog.debug(EpayLog.Head.SERVICE, "background adds [%s] [%s]", bid, this);

        } else {
            EpayLog.debug(EpayLog.Head.SERVICE, "background updates [%s] [%s]", bid, this);
        }

        data.mNumChecks = 0;
        data.mNumErrors = 0;
        data.mIsDone    = false;
        data.mIsQueued  = false;
        synchronized (this) {
            // The contains test keeps a single entry per object when the entry found by _find is
            // still in the list.
            if (!mChecks.contains(data)) { mChecks.add(data); }
        }
    }

    public void remove(PendingBill bill) {
        remove(bill.getId(), bill.getType());
    }

    public void remove(String bid, byte type) {
        CheckData data = _find(bid, type);
        if (data == null) {
            EpayLog.warning(EpayLog.Head.SERVICE, "background attempt to remove non existent item [%s] [%s]", bid, this);
            return;
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background removes item [%s] [%s]", bid, this);
        synchronized (this) {
            mChecks.remove(data);
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            mChecks.clear();
        }

        EpayLog.debug(EpayLog.Head.SERVICE, "background cleared [%s]", this);
        // Clearing also stops the timer, so polling only resumes after a new refresh.
        stop();
    }

    @Override
    public synchronized void stop() {
        if (mTimer == null) { return; }
        EpayLog.debug(EpayLog.Head.SERVICE, "background stopped [%s]", this);
        mTimer.cancel();
        mTimer.purge();
        mTimer = null;
    }

    /**
     * Matches on type first, then on bid, and returns the first hit or null.
     */
    private CheckData _find(String bid, byte type) {
        synchronized (this) {
            for (CheckData data : mChecks) {
                if (data.mType != type) { continue; }
                if (Common.Validation.isDifferent(data.mBid, bid)) { continue; }
                return data;
            }
        }

        return null;
    }


    //------------------------------------- EXECUTE LOGIC ----------------------------------------------

    private void _doCheck(List<CheckData> datas) {
        EpayLog.debug(EpayLog.Head.SERVICE, "background check begins [%s]", this);

        // With no logged-in user all tracking is dropped and the timer stops.
        if (EpayData.User.INFO == null) {
            EpayLog.error(EpayLog.Head.SERVICE, "user no longer logged in - skip checks [%s]", this);
            clear();
            return;
        }

        // The permission both gates the check and supplies the URL the request is sent to.
        UserInfo.Permission perm = EpayData.User.INFO.getPermission("payments_state");
        if (perm == null || !perm.isAllowed()) {
            EpayLog.error(EpayLog.Head.SERVICE, "user has no permission - skip checks [%s][%s]", perm, this);
            clear();
            return;
        }

        Safe.Hash data = new Safe.Hash();

        List<String> ch_bills = new ArrayList<String>();
        List<String> ch_reqs = new ArrayList<String>();
        for (CheckData ch_data : datas) {
            if (ch_data.mIsDone) { continue; }
            // Type 1 entries go out as bills and type 3 as reqs; other types are left out of the
            // request.
            switch (ch_data.mType) {
                case 1: { ch_bills.add(ch_data.mBid); break; }
                case 3: { ch_reqs.add(ch_data.mBid); break; }
            }
        }

        // Ids are comma-joined, so bills 12 and 15 are sent as "12,15".
        if (!ch_bills.isEmpty()) { data.W("bills", Common.join(",", ch_bills)); }
        if (!ch_reqs.isEmpty()) { data.W("reqs", Common.join(",", ch_reqs)); }
        if (data.isEmpty()) {
            EpayLog.error(EpayLog.Head.SERVICE, "called check with empty data - skip checks [%s]", this);
            return;
        }

        EpayCom.Request<Safe.Hash>  request = new EpayCom.Request<Safe.Hash>(Safe.Hash.class);
        request.setUrl(perm.getUrl());
        request.setData(data);
        request.setListener(this);
        request.setTag("epay.action.service.pendingCheck");
        // The extras carry the exact list that was queued, so onError can update those entries
        // without looking them up again.
        request.setExtras(new Safe.Hash("data", datas));
        this.getQueue().executeSync(request);
    }

    /**
     * The entry is marked done before the cache lookup, so it is removed on the next tick even
     * when no cached bill is found.
     */
    private void _broadcastEnd(CheckData data, byte state, String stateTxt, String redir_url) {
        data.mIsDone = true;
        EpayLog.debug(EpayLog.Head.SERVICE, "broadcast end [%s][%s][%s][%s][%s][%s]", data.mBid, data.mType, state, stateTxt, redir_url, this);

        PendingBill bill = EpayData.User.CACHE.PENDING_BILLS.get(data.mBid);
        if (bill == null) {
            EpayLog.error(EpayLog.Head.SERVICE, "could not find pending bill to set [%s][%s]", data.mBid, this);
            return;
        }

        bill.setState(state);
        bill.setStateText(stateTxt);
        bill.setRedirectUrl(redir_url);
        getListeners().onEpayBackgroundEnd(bill);
    }


    //------------------------------------- CALLBACKS --------------------------------------------------

    @Override
    public void onSuccess(EpayCom.Request<Safe.Hash> request) {
        Safe.Hash result = request.getResponse();
        String status = result.R("status", String.class);

        // Any status other than "OK", including a missing one, is handled the same way as a
        // communication error.
        if (status != null && status.contentEquals("OK")) {
            Safe.Array all_bills = result.R("all", Safe.Array.class);
            if (all_bills == null) {
                EpayLog.error(EpayLog.Head.SERVICE, "bogus response in onSuccess [%s]", this);
                onError(request);
                return;
            }

            final int max = all_bills.size();
            boolean finish_flag;
            boolean rechk_flag;
            String redir_url;
            String bid;
            Safe.Hash bill;
            byte state;
            CheckData data;
            for (int i=0; i<max; i++) {
                bill = all_bills.R(i, Safe.Hash.class);
                if (bill == null) { continue; }

                bid = bill.R("ID", String.class);
                // A missing TYPE falls back to 0, which matches only entries added with type 0.
                data = _find(bid, bill.P("TYPE", Byte.class, (byte)0));
                if (data == null) {
                    EpayLog.error(EpayLog.Head.SERVICE, "bogus bill paid %s [%s]", bid, this);
                    continue;
                }

                // Any state other than 2 ends the check; state 2 with a
                // redirect url is broadcast too but stays under check.
                state = bill.P("STATE", Byte.class, (byte) 0);
                finish_flag = (state != 2);
                rechk_flag  = false;
                redir_url   = bill.R("redirect_url", String.class);
                if (!finish_flag && Common.asBool(redir_url)) { finish_flag = true; rechk_flag = true; }

                if (finish_flag) {
                    _broadcastEnd(data, state, bill.R("STATE.TEXT", String.class), redir_url);
                    if (!rechk_flag) { continue; }
                    // Reopening the entry keeps it in mChecks; left done, the next tick would
                    // remove it and the redirect state would never be checked again.
                    data.mIsDone = false;
                }

                // A good answer clears the error streak, so only consecutive failures count toward
                // MAX_ERRORS.
                data.mNumErrors = 0;
                data.mNumChecks += 1;

                // Max checks stuff
                if (data.mNumChecks >= MAX_CHECKS) {
                    // An entry still in state 2 on its tenth answer ends with state 0 and a
                    // timeout text; one reopened after a redirect counts its checks the same way.
                    _broadcastEnd(data, (byte) 0, "Check timeout!", null);
                }

                // Un-queueing lets the next tick send this entry again.
                data.mIsQueued  = false;
            }


        } else {
            EpayLog.error(EpayLog.Head.SERVICE, "soft error: %s [%s]", status, this);
            onError(request);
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

        // The list is the one stored by _doCheck, so these are the same objects held in mChecks.
        List<CheckData> data = extras.R("data", List.class);
        if (data == null) {
            EpayLog.error(EpayLog.Head.SERVICE, "malformed request - missing payment data [%s][%s]", request, this);
            return;
        }

        for (CheckData co_data : data) {
            // Entries already ended are skipped so they get no second broadcast.
            if (co_data.mIsDone) { continue; }
            co_data.mNumErrors++;
            // Three failed rounds in a row, with no successful answer between, end the entry with
            // a connection error.
            if (co_data.mNumErrors >= MAX_ERRORS) { _broadcastEnd(co_data, (byte) 0, "Connection error!", null); }
            co_data.mIsQueued = false;
        }
    }

    @Override
    public void onFinish(EpayCom.Request<Safe.Hash> request) {
        // Restarts polling if the timer had stopped, or else resets the empty counter after each
        // answered request.
        PendingBillCheckBackground.this.refresh();
    }


    //------------------------------------- META DATA --------------------------------------------------

    private static final class CheckData {
        /**
         * Bill or request id; it is also the key used to find the cached pending bill.
         */
        private String              mBid;
        private byte                mType;
        /**
         * True while the entry is part of a request that has not yet been answered.
         */
        private boolean             mIsQueued;
        /**
         * True once an outcome was broadcast; the next tick then removes the entry.
         */
        private boolean             mIsDone;
        private int                 mNumErrors;
        private int                 mNumChecks;

        private CheckData() { }
    }
}
