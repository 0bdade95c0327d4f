/*
 * Holds one user's data in memory, mostly as IndexedList collections keyed by record id, plus a
 * selection of pending bills kept in plain sets and maps. The four add methods share one flow:
 * notify the listener, check the input, check that EpayData.User.INFO is present, look up a named
 * permission, then post to that permission's URL through EpayCom. An OK reply carrying a payment
 * hash becomes a record that is stored in the matching list and handed to the listener as "data".
 * The search and filter methods copy matching merchants into a caller's list, and clear() empties
 * every collection.
 */
package bg.epay.app.data.epay;

import android.content.Context;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpaySync;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;
import bg.epay.app.utils.SimpleTask;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every collection is a public final field, so callers read and change the lists directly; only
 * the references are fixed, not the contents.
 */
public final class UserCache {


    /**
     * Filled one record at a time by addPendingBill, under the id the PendingBill reports.
     */
    public final IndexedList<PendingBill> PENDING_BILLS = new IndexedList<>();

    public final IndexedList<PaymentInstrument.Check> PAYINS_CHECKS = new IndexedList<>();

    public final IndexedList<DetailStatement> DETAIL_STATEMENTS = new IndexedList<>();
    /**
     * A second list of the same record type, emptied by clear() together with DETAIL_STATEMENTS.
     */
    public final IndexedList<DetailStatement> DETAIL_STATEMENTS_FILTER = new IndexedList<>();

    /**
     * Read by searchMechants and filterMerchants, which copy matches out and leave this list
     * unchanged.
     */
    public final IndexedList<Merchant> MERCHANTS = new IndexedList<>();
    /**
     * Put in ascending prio order by recalcCategories.
     */
    public final IndexedList<Merchant.Category> MERCHANT_CATEGORIES = new IndexedList<>();

    public final IndexedList<RegBill> REG_BILLS = new IndexedList<>();

    public final IndexedList<IncasoInt> INCASO_INTS = new IndexedList<>();

    public final IndexedList<Correspondent.Permission> BLOCKED_CORRS = new IndexedList<>();

    /**
     * Filled by addWireTransfer.
     */
    public final IndexedList<WireTransfer> WIRE_TRANSFERS = new IndexedList<>();

    public final IndexedList<Favourite> FAVOURITES = new IndexedList<>();

    /**
     * Filled by addCode10D.
     */
    public final IndexedList<Code10D> CODE_10DS = new IndexedList<>();

    public final IndexedList<SaleEvent> SALE_EVENTS = new IndexedList<>();

    public final IndexedList<SystemMessage> SYSTEM_MESSAGES = new IndexedList<>();

    public final IndexedList<PayloginPay5> PLG_PAY5_PAYMENTS = new IndexedList<>();
    /**
     * Filled by addTermPay5.
     */
    public final IndexedList<TermPay5> PAY5_TERM_PAYS = new IndexedList<>();

    public final IndexedList<ApproverConfirm> APPROVER_CONFIRMS = new IndexedList<>();

    public final IndexedList<Country> VIGNETTE_COUNTRIES = new IndexedList<>();
    public final IndexedList<VignetteCategory> VIGNETTE_CATEGORIES = new IndexedList<>();
    public final IndexedList<VignetteDeposit> VIGNETTE_DEPOSITS = new IndexedList<>();


    /**
     * Pending-bill selection state is held outside the IndexedLists and is emptied only by
     * clear().
     */
    public final Set<String> SELECTED_PENDING_BILLS = new HashSet<>();
    public final Map<String, Set<String>> SELECTED_PENDING_BILLS_INVOICES = new HashMap<>();
    public final Map<String, Integer> SELECTED_PENDING_BILLS_AMOUNTS = new HashMap<>();




    /**
     * Looks up a payment by its ten-digit ref code under the "pay5_user_validate" permission and
     * stores it as a TermPay5. A null listener ends the call silently, with no request and no
     * callbacks.
     */
    public void addTermPay5(final Context context, final String code, final SimpleTask.Listener listener, final EpaySync epaySync) {
        if(listener == null) {
            return;
        }
        listener.onStart();
        // Local failures call onFail and then onFinish at once, so the listener always sees
        // onStart, then onFail, then onFinish without any network call.
        if((code == null) || (!Common.Validation.is10DigitCode(code))) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_pay5_loyal_invalid_ref_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "not a valid term pay5 ref code");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        // INFO is read once into a local, so the later permission lookup uses the same UserInfo
        // even if the shared field changes meanwhile.
        final UserInfo info = EpayData.User.INFO;
        if(info == null) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "EBADT", "errm", context.getString(R.string.error_generic_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not logged in static check for term pay5");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        UserInfo.Permission permission = info.getPermission("pay5_user_validate");
        if((permission == null) || (!permission.isAllowed())) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_permission_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not allowed to get code in static check for term pay5");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        Safe.Hash params = new Safe.Hash();
        params.W("ref", code);
        // From here onFinish reaches the listener only through the EpayCom onFinish callback; the
        // failure branches in onSuccess call onFail alone.
        EpayCom.send(permission.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash params = request.getResponse();
                final String status = params.R("status", String.class);
                // A missing status counts as failure just like any non-"OK" value, and the whole
                // response goes to onFail.
                if((status == null) || (!status.contentEquals("OK"))) {
                    listener.onFail(params);
                    return;
                }
                Safe.Hash payment = params.R("payment", Safe.Hash.class);
                if(payment == null) {
                    // When an OK reply has no payment hash, onFail receives a single null argument
                    // rather than the response.
                    listener.onFail(new Object[]{null});
                    return;
                }
                // The ref code is written into the payment hash before construction, so the
                // TermPay5 built from it carries the code the user entered.
                payment.W("REF", code);
                TermPay5 p5 = new TermPay5(payment);
                // State and state text are set after construction, so they replace whatever the
                // constructor assigned.
                p5.setState((byte) 1);
                p5.setStateText(null);
                PAY5_TERM_PAYS.add(p5.getId(), p5, true);
                listener.onSuccess(new Safe.Hash("data", p5));
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                listener.onFail(request.getResponse());
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                listener.onFinish(request.getResponse());
            }
        }, epaySync);
    }

    /**
     * Same flow as addTermPay5 but under the "get_code_10d" permission and with the request key
     * "code".
     */
    public void addCode10D(final Context context, final String code, final SimpleTask.Listener listener, final EpaySync epaySync) {
        if(listener == null) {
            return;
        }
        listener.onStart();
        if((code == null) || (!Common.Validation.is10DigitCode(code))) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_10d_invalid_code_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "not a valid 10digits code");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        final UserInfo info = EpayData.User.INFO;
        if(info == null) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "EBADT", "errm", context.getString(R.string.error_generic_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not logged in static check for 10digits");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        UserInfo.Permission permission = info.getPermission("get_code_10d");
        if((permission == null) || (!permission.isAllowed())) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_permission_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not allowed to get code in static check for 10digits");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        Safe.Hash params = new Safe.Hash();
        params.W("code", code);
        EpayCom.send(permission.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash params = request.getResponse();
                final String status = params.R("status", String.class);
                if((status == null) || (!status.contentEquals("OK"))) {
                    listener.onFail(params);
                    return;
                }
                Safe.Hash payment = params.R("payment", Safe.Hash.class);
                if(payment == null) {
                    listener.onFail(new Object[]{null});
                    return;
                }
                // Unlike addTermPay5, the code is passed to the Code10D constructor as its own
                // argument instead of being written into the payment hash.
                Code10D code10D = new Code10D(payment, code);
                UserCache.this.CODE_10DS.add(code10D.getId(), code10D, true);
                listener.onSuccess(new Safe.Hash("data", code10D));
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                listener.onFail(request.getResponse());
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                listener.onFinish(request.getResponse());
            }
        }, epaySync);
    }

    /**
     * Fetches one wire transfer by id under the "send_status" permission. The id is checked only
     * for null, so an empty string still goes to the server.
     */
    public void addWireTransfer(final Context context, final String wireId, final SimpleTask.Listener listener, final EpaySync epaySync) {
        if(listener == null) {
            return;
        }
        listener.onStart();
        if(wireId == null) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_common_no_data_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "not a valid wire id");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        final UserInfo info = EpayData.User.INFO;
        if(info == null) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "EBADT", "errm", context.getString(R.string.error_generic_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not logged in static check for wire");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        UserInfo.Permission permission = info.getPermission("send_status");
        if((permission == null) || (!permission.isAllowed())) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_permission_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not allowed to get wire in static check for wire");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        Safe.Hash params = new Safe.Hash();
        params.W("ID", wireId);
        EpayCom.send(permission.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash params = request.getResponse();
                final String status = params.R("status", String.class);
                if((status == null) || (!status.contentEquals("OK"))) {
                    listener.onFail(params);
                    return;
                }
                Safe.Hash payment = params.R("payment", Safe.Hash.class);
                if(payment == null) {
                    listener.onFail(new Object[]{null});
                    return;
                }
                // The record's key comes from WireTransfer.getId(), not from the wireId that was
                // sent.
                WireTransfer wireTransfer = new WireTransfer(payment);
                UserCache.this.WIRE_TRANSFERS.add(wireTransfer.getId(), wireTransfer, true);
                listener.onSuccess(new Safe.Hash("data", wireTransfer));
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                listener.onFail(request.getResponse());
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                listener.onFinish(request.getResponse());
            }
        }, epaySync);
    }





    /**
     * Copies merchants whose name starts with the input, ignoring case, into output. For example,
     * input "Ab" matches a merchant named "abc shop" but not "Cab". Merchants without a name never
     * match.
     */
    public void searchMechants(final String input, final List<Merchant> output) {
        final IndexedList.Scan<Merchant> scan;
        if(input != null) {
            // The input is lower-cased once, outside the scan, rather than once for each merchant.
            final String inputLC = input.toLowerCase();
            scan = new IndexedList.Scan<Merchant>() {
                @Override
                public boolean onScan(Merchant merchant) {
                    String name = merchant.getName();
                    if(name == null) {
                        return false;
                    }
                    String nameLC = name.toLowerCase();
                    return nameLC.startsWith(inputLC);
                }
            };
        } else {
            // With no input the scan stays null, so which merchants are returned is left to how
            // IndexedList.get treats a null scan.
            scan = null;
        }
        MERCHANTS.get(output, scan, null, 0, 0);
    }

    /**
     * Copies the merchants whose category id matches the given category's id into output. A null
     * category returns at once and leaves output untouched.
     */
    public void filterMerchants(final Merchant.Category cat, final List<Merchant> output) {
        if(cat == null) {
            return;
        }
        MERCHANTS.get(output, new IndexedList.Scan<Merchant>() {
            @Override
            public boolean onScan(Merchant merchant) {
                Merchant.Category mc = merchant.getCategory();
                // Merchants without a category are skipped instead of being compared.
                if(mc == null) {
                    return false;
                }
                return !Common.Validation.isDifferent(cat.getId(), mc.getId());
            }
        }, null, 0, 0);
    }

    /**
     * Sorts categories by ascending prio. For example, prio 2 against prio 5 gives -3, so the prio
     * 2 category comes first.
     */
    public void recalcCategories() {
        MERCHANT_CATEGORIES.sort(new Comparator<Merchant.Category>() {
            @Override
            public int compare(Merchant.Category c1, Merchant.Category c2) {
                return c1.getPrio() - c2.getPrio();
            }
        });
    }

    /**
     * Sends bill or request data under the "payments_state" permission and stores the returned
     * entry as a PendingBill. Any dataType other than 1 or 3 fails locally, and so does null data.
     */
    public void addPendingBill(final Context context, final String data, final byte dataType, final SimpleTask.Listener listener, EpaySync epaySync) {
        if(listener == null) {
            return;
        }
        listener.onStart();
        // data type 1 is a bill, 3 is a request
        if((data == null) || ((dataType != 1) && (dataType != 3))) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_common_no_data_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "not a valid bill data");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        final UserInfo info = EpayData.User.INFO;
        if(info == null) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "EBADT", "errm", context.getString(R.string.error_generic_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not logged in static check for pending bill");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        UserInfo.Permission permission = info.getPermission("payments_state");
        if((permission == null) || (!permission.isAllowed())) {
            Safe.Hash res = new Safe.Hash("status", "ERR", "err", "NOT_OK", "errm", context.getString(R.string.error_permission_01));
            EpayLog.error(EpayLog.Head.DEFAULT, "user is not allowed to get bill in static check for pending bill");
            listener.onFail(res);
            listener.onFinish(res);
            return;
        }
        Safe.Hash params = new Safe.Hash();
        // The switch needs no default, because the check above lets through only types 1 and 3.
        switch(dataType) {
            case 1:
                params.W("bills", data);
                break;
            case 3:
                params.W("reqs", data);
                break;
        }
        EpayCom.send(permission.getUrl(), params, new EpayCom.Listener<Safe.Hash>() {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request) {
                final Safe.Hash params = request.getResponse();
                final String status = params.R("status", String.class);
                if((status == null) || (!status.contentEquals("OK"))) {
                    listener.onFail(params);
                    return;
                }
                // The reply lists entries under "all"; a missing or empty array is reported as
                // onFail with a single null argument.
                Safe.Array all = params.R("all", Safe.Array.class);
                if((all == null) || (all.isEmpty())) {
                    listener.onFail(new Object[]{null});
                    return;
                }
                // Only the first entry of the array becomes a PendingBill; any further entries are
                // ignored.
                Safe.Hash payment = all.R(0, Safe.Hash.class);
                if(payment == null) {
                    listener.onFail(new Object[]{null});
                    return;
                }
                PendingBill pendingBill = new PendingBill(payment);
                // The bill is stored under its own id, so a server id that is already present goes
                // through IndexedList.add with the same flag the other add methods pass.
                UserCache.this.PENDING_BILLS.add(pendingBill.getId(), pendingBill, true);
                listener.onSuccess(new Safe.Hash("data", pendingBill));
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request) {
                listener.onFail(request.getResponse());
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request) {
                listener.onFinish(request.getResponse());
            }
        }, epaySync);
    }


    /**
     * Empties every list and all three selection collections, but the field objects stay in place
     * for reuse. A collection added to this class is not emptied here unless a matching line is
     * added.
     */
    public void clear() {
        this.PENDING_BILLS.clear();
        this.PAYINS_CHECKS.clear();
        this.DETAIL_STATEMENTS.clear();
        this.DETAIL_STATEMENTS_FILTER.clear();
        this.MERCHANTS.clear();
        this.MERCHANT_CATEGORIES.clear();
        this.REG_BILLS.clear();
        this.INCASO_INTS.clear();
        this.BLOCKED_CORRS.clear();
        this.WIRE_TRANSFERS.clear();
        this.FAVOURITES.clear();
        this.CODE_10DS.clear();
        this.SALE_EVENTS.clear();
        this.SYSTEM_MESSAGES.clear();
        this.PLG_PAY5_PAYMENTS.clear();
        this.PAY5_TERM_PAYS.clear();
        this.APPROVER_CONFIRMS.clear();
        this.VIGNETTE_COUNTRIES.clear();
        this.VIGNETTE_CATEGORIES.clear();
        this.VIGNETTE_DEPOSITS.clear();
        this.SELECTED_PENDING_BILLS.clear();
        this.SELECTED_PENDING_BILLS_INVOICES.clear();
        this.SELECTED_PENDING_BILLS_AMOUNTS.clear();
    }

    @Deprecated
    public void recalcMerchants() {

    }
}
