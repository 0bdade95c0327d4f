// Stand-in for the backend's transfers between people, written from the app's callers
// (fragments/epay/WireTransferFragment.java, IncasoIntFragment.java, IncasoListFragment.java,
// IncasoViewFragment.java, FavouritesListFragment.java, FavouritePayFragment.java,
// SupplyMicroFragment.java, BlockedCorrListFragment.java, background/epay/PaymentCheckBackground.java):
// payment_init/payment_check of every TYPE (send, request, fav, self), send money, top up a micro
// account, request money (top-level `requests`), sent requests, favourites, blocked senders.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import static stub.backend.Backend.str;

final class Transfers
{
	/** One payment may move at most this much (minor units); more is refused at init. */
	static final long LIMIT = 500000;
	/** From this amount on, a card payment asks for the origin-of-funds declaration. */
	static final long DECLARATION_FROM = 100000;

	private final Backend b;
	private final SecureRandom random = new SecureRandom();
	/** Initialised payments by ID: the init's fields, OWNER_KIN and, once done, DONE. */
	private final Map<String, JsonObject> inits = new HashMap<>();
	/** Sent payments (send, self, fav) by ID: ID, STATE, STATE.TEXT and the payment's data. */
	private final Map<String, JsonObject> payments = new HashMap<>();

	private Transfers(Backend b)
	{
		this.b = b;
	}

	static void register(Backend b)
	{
		Transfers t = new Transfers(b);
		b.on("/payment/init", (u, p, en) -> t.init(u, p, en, false));
		b.on("/payment/check", (u, p, en) -> t.init(u, p, en, true));
		b.on("/payment/send/user", t::sendUser);
		b.on("/payment/send/self", t::sendSelf);
		b.on("/payment/send/status", t::sendStatus);
		b.on("/payment/request", t::requestMoney);
		b.on("/user/info/sent", t::sent);
		b.on("/payment/request/state", t::requestState);
		b.on("/payment/request/cancel", t::requestCancel);
		b.on("/user/favs", t::favs);
		b.on("/payments/fav/pay", t::favPay);
		b.on("/payments/fav/state", t::favState);
		b.on("/user/info/blocked", t::blockedList);
		b.on("/user/info/blocked/remove", t::blockedRemove);
	}

	// ---- payment_init / payment_check -------------------------------------------------------

	private JsonObject init(JsonObject user, Map<String, String> p, boolean en, boolean check)
	{
		String type = p.get("TYPE");
		JsonObject prev = null;
		if (check)
		{
			prev = inits.get(p.get("ID"));
			if (prev == null || !Backend.kin(user).equals(prev.get("OWNER_KIN").getAsString()) || prev.has("DONE")
				|| !prev.get("TYPE").getAsString().equals(type))
				return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		}
		long amount = amount(p);
		if (amount <= 0)
			return Backend.err("NOT_OK", en ? "Invalid amount" : "Невалидна сума");
		if (amount > LIMIT)
			return Backend.err("NOT_OK", en ? "The amount is over the limit of " + money(LIMIT) + " for one payment"
				: "Сумата надхвърля лимита от " + money(LIMIT) + " за едно плащане");
		JsonObject d = new JsonObject();
		d.addProperty("TYPE", type);
		d.addProperty("OWNER_KIN", Backend.kin(user));
		d.addProperty("AMOUNT", amount);
		for (String k : new String[]{"RCPT", "RCPT_TYPE", "FROM", "FROM_TYPE", "REASON", "DESCRIPTION", "FACTNO", "REFID", "PINS_RECV"})
			if (p.get(k) != null)
				d.addProperty(k, p.get(k));
		String id = check ? prev.get("ID").getAsString() : b.newId();
		d.addProperty("ID", id);
		JsonObject r = Backend.ok(), body = new JsonObject();
		body.addProperty("ID", id);
		body.addProperty("AMOUNT", amount);
		String error;
		switch (type == null ? "" : type)
		{
			case "send":
			{
				JsonObject to = party(p.get("RCPT_TYPE"), p.get("RCPT"));
				error = to == null ? unknown(en) : to == user ? (en ? "You cannot send money to yourself" : "Не можете да изпратите пари на себе си") : null;
				if (error == null)
				{
					d.addProperty("RCPT_KIN", Backend.kin(to));
					body.add("PAYMENT_INSTRUMENTS", previews(user, amount, null));
					r.add("payment", body);
				}
				break;
			}
			case "request":
			{
				JsonObject from = party(p.get("FROM_TYPE"), p.get("FROM"));
				error = from == null ? unknown(en) : from == user ? (en ? "You cannot request money from yourself" : "Не можете да поискате пари от себе си") : null;
				if (error == null)
				{
					d.addProperty("PAYER_KIN", Backend.kin(from));
					JsonObject data = new JsonObject();
					data.addProperty("SHOWMSG", 1);
					String name = from.getAsJsonObject("userinfo").get("REAL_NAME").getAsString();
					data.addProperty("MSG", en ? "Request " + money(amount) + " from " + name + "?"
						: "Да бъдат ли поискани " + money(amount) + " от " + name + "?");
					body.add("DATA", data);
					r.add("request", body);
				}
				break;
			}
			case "fav":
			{
				JsonObject fav = favourite(user, p.get("REFID"));
				error = fav == null ? (en ? "Unknown favourite" : "Непознато любимо плащане") : null;
				if (error == null)
				{
					body.addProperty("REFID", fav.get("REFID").getAsString());
					body.add("PAYMENT_INSTRUMENTS", previews(user, amount, null));
					r.add("fav", body);
				}
				break;
			}
			case "self":
			{
				JsonObject micro = Backend.instrument(user, String.valueOf(p.get("PINS_RECV")));
				error = micro == null || micro.get("TYPE").getAsInt() != 2
					? (en ? "Unknown micro account" : "Непозната микросметка") : null;
				if (error == null)
				{
					body.add("PAYMENT_INSTRUMENTS", previews(user, amount, micro.get("ID").getAsString()));
					r.add("payment", body);
				}
				break;
			}
			default:
				error = en ? "Unknown payment type" : "Непознат вид плащане";
		}
		if (error != null)
			return Backend.err("NOT_OK", error);
		inits.put(id, d);
		return r;
	}

	/** What each of the user's card and micro accounts would pay: its fee and whether it can. */
	private static JsonArray previews(JsonObject user, long amount, String except)
	{
		JsonArray a = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject();
			int type = i.get("TYPE").getAsInt();
			String id = i.get("ID").getAsString();
			if ((type != 1 && type != 2) || id.equals(except))
				continue;
			long tax = tax(i, amount);
			JsonObject v = new JsonObject();
			v.addProperty("ID", id);
			v.addProperty("TYPE", type);
			v.addProperty("STATUS", Backend.balance(user, i) >= amount + tax ? "OK" : "NO_FUNDS");
			v.addProperty("TAX", tax);
			v.addProperty("BALANCE", Backend.balance(user, i));
			if (type == 1)
			{
				v.addProperty("cvc_required", 1);
				v.addProperty("decl_required", amount >= DECLARATION_FROM ? 1 : 0);
			}
			a.add(v);
		}
		return a;
	}

	/** A card pays 1 % (at least 0.10), a micro account nothing. */
	private static long tax(JsonObject instrument, long amount)
	{
		return instrument.get("TYPE").getAsInt() == 1 ? Math.max(10, (amount + 99) / 100) : 0;
	}

	/**
	 * The init of this ID, when it is the user's, of this type, not yet done and the request
	 * repeats its amount; else null.
	 */
	private JsonObject pending(JsonObject user, Map<String, String> p, String type)
	{
		JsonObject d = inits.get(p.get("ID"));
		if (d == null || d.has("DONE") || !d.get("TYPE").getAsString().equals(type)
			|| !d.get("OWNER_KIN").getAsString().equals(Backend.kin(user)) || d.get("AMOUNT").getAsLong() != amount(p))
			return null;
		return d;
	}

	/** Takes amount and fee from the payer's instrument; null when done, else the error. */
	private static String pay(JsonObject user, JsonObject d, Map<String, String> p, boolean en)
	{
		JsonObject i = Backend.instrument(user, String.valueOf(p.get("PINS")));
		if (i == null || (i.get("TYPE").getAsInt() != 1 && i.get("TYPE").getAsInt() != 2))
			return en ? "Unknown payment instrument" : "Непознат платежен инструмент";
		long amount = d.get("AMOUNT").getAsLong();
		if (i.get("TYPE").getAsInt() == 1 && Backend.blank(p.get("CVC")))
			return en ? "The card's CVC is missing" : "Липсва CVC кодът на картата";
		if (i.get("TYPE").getAsInt() == 1 && amount >= DECLARATION_FROM && Backend.blank(p.get("DECLARATION")))
			return en ? "The declaration is missing" : "Липсва декларацията";
		long tax = tax(i, amount);
		d.addProperty("TAX", tax);
		return Backend.debit(user, i.get("ID").getAsString(), amount + tax, en);
	}

	// ---- send money -------------------------------------------------------------------------

	private JsonObject sendUser(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject d = pending(user, p, "send");
		if (d == null)
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		String error = payTo(user, b.user(d.get("RCPT_KIN").getAsString()), d, p, str(d, "REASON"), en);
		if (error != null)
			return Backend.err("NOT_OK", error);
		return done(d, p, "payment", en ? "Sent" : "Изпратен");
	}

	/** Pays d from the user's instrument to the other user: the money, and a history row for each; the error, or null. */
	private String payTo(JsonObject user, JsonObject to, JsonObject d, Map<String, String> p, String reason, boolean en)
	{
		String error = pay(user, d, p, en);
		if (error != null)
			return error;
		long amount = d.get("AMOUNT").getAsLong();
		Backend.credit(to, null, amount);
		b.record(user, row(to, p.get("PINS"), user, amount + d.get("TAX").getAsLong(), false, reason));
		b.record(to, row(user, null, to, amount, true, reason));
		return null;
	}

	private JsonObject sendSelf(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject d = pending(user, p, "self");
		if (d == null || !d.get("PINS_RECV").getAsString().equals(p.get("PINS_RECV")))
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		if (d.get("PINS_RECV").getAsString().equals(p.get("PINS")))
			return Backend.err("NOT_OK", en ? "Choose another account to pay from" : "Изберете друга сметка, от която да платите");
		String error = pay(user, d, p, en);
		if (error != null)
			return Backend.err("NOT_OK", error);
		long amount = d.get("AMOUNT").getAsLong();
		Backend.credit(user, d.get("PINS_RECV").getAsString(), amount);
		String reason = str(d, "REASON");
		b.record(user, row(user, p.get("PINS"), user, amount + d.get("TAX").getAsLong(), false, reason));
		b.record(user, row(user, d.get("PINS_RECV").getAsString(), user, amount, true, reason));
		return done(d, p, "payment", en ? "Paid" : "Платен");
	}

	/** Marks the init done, keeps the payment for its state and answers it under the key. */
	private JsonObject done(JsonObject d, Map<String, String> p, String key, String text)
	{
		d.addProperty("DONE", 1);
		JsonObject pay = new JsonObject();
		pay.addProperty("ID", d.get("ID").getAsString());
		pay.addProperty("STATE", 3);
		pay.addProperty("STATE.TEXT", text + " (00)");
		long amount = d.get("AMOUNT").getAsLong(), tax = d.get("TAX").getAsLong();
		pay.addProperty("AMOUNT", amount);
		pay.addProperty("TAX", tax);
		pay.addProperty("TOTAL", amount + tax);
		pay.addProperty("PINS", p.get("PINS"));
		pay.addProperty("NO", d.get("ID").getAsString());
		for (String k : new String[]{"RCPT", "RCPT_TYPE", "REASON", "DESCRIPTION", "REFID"})
			if (d.has(k))
				pay.add(k, d.get(k));
		if (p.get("SHOW") != null)
		{
			pay.addProperty("SHOW", p.get("SHOW"));
			for (String k : new String[]{"NAME", "EMAIL", "KIN", "PIC"})
				pay.addProperty("SHOW." + k, p.get("SHOW").contains(k) ? 1 : 0);
			pay.addProperty("SHOW.GSM", p.get("SHOW").contains("PHONE") ? 1 : 0);
		}
		payments.put(d.get("ID").getAsString(), pay);
		JsonObject r = Backend.ok();
		r.add(key, pay);
		return r;
	}

	private JsonObject sendStatus(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject pay = mine(user, p.get("id") != null ? p.get("id") : p.get("ID"), false);
		if (pay == null)
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		JsonObject r = Backend.ok();
		r.add("payment", pay);
		return r;
	}

	/** The user's sent payment (of a favourite or not) by ID, or null. */
	private JsonObject mine(JsonObject user, String id, boolean fav)
	{
		JsonObject pay = id == null ? null : payments.get(id), d = id == null ? null : inits.get(id);
		if (pay == null || d == null || !d.get("OWNER_KIN").getAsString().equals(Backend.kin(user))
			|| d.get("TYPE").getAsString().equals("fav") != fav)
			return null;
		return pay;
	}

	// ---- request money ----------------------------------------------------------------------

	private JsonObject requestMoney(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject d = pending(user, p, "request");
		if (d == null)
			return Backend.err("NOT_OK", en ? "Unknown request" : "Непознато искане");
		d.addProperty("DONE", 1);
		JsonObject q = new JsonObject();
		String id = d.get("ID").getAsString();
		q.addProperty("ID", id);
		q.addProperty("NO", id);
		q.addProperty("TYPE", 1);
		q.addProperty("REASON", str(d, "REASON"));
		q.addProperty("AMOUNT", d.get("AMOUNT").getAsLong());
		q.addProperty("CURRENCY", "BGN");
		q.addProperty("RTIME", Backend.now());
		// the time it is paid or answered (cancelled, refused); none yet
		q.addProperty("ATIME", 0);
		if (!Backend.blank(str(d, "FACTNO")))
			q.addProperty("FACTNO", str(d, "FACTNO"));
		q.addProperty("CODE", code());
		q.addProperty("FROM", str(d, "FROM"));
		q.addProperty("FROM_TYPE", str(d, "FROM_TYPE"));
		q.addProperty("STATE", 1);
		q.addProperty("STATE.TEXT", en ? "Awaiting payment" : "Очаква плащане");
		if (!Backend.blank(str(d, "DESCRIPTION")))
			q.addProperty("DESCRIPTION", str(d, "DESCRIPTION"));
		q.addProperty("OWNER_KIN", Backend.kin(user));
		q.addProperty("PAYER_KIN", d.get("PAYER_KIN").getAsString());
		b.requests().add(q);
		JsonObject r = Backend.ok();
		r.add("request", q);
		return r;
	}

	/** A 10-digit code that no request has yet. */
	private String code()
	{
		for (;;)
		{
			String c = String.valueOf(1000000000L + (long) (random.nextDouble() * 9000000000L));
			boolean used = false;
			for (JsonElement e : b.requests())
				used |= c.equals(e.getAsJsonObject().get("CODE").getAsString());
			if (!used)
				return c;
		}
	}

	/** The user's own request (asked by the user) with this ID, or null. */
	private JsonObject request(JsonObject user, String id)
	{
		for (JsonElement e : b.requests())
		{
			JsonObject q = e.getAsJsonObject();
			if (q.get("ID").getAsString().equals(id) && q.get("OWNER_KIN").getAsString().equals(Backend.kin(user)))
				return q;
		}
		return null;
	}

	private JsonObject sent(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray mine = new JsonArray();
		for (int i = b.requests().size() - 1; i >= 0; i--)
		{
			JsonObject q = b.requests().get(i).getAsJsonObject();
			if (q.get("OWNER_KIN").getAsString().equals(Backend.kin(user)))
				mine.add(q);
		}
		JsonObject r = Backend.ok();
		page(r, "requests", mine, p);
		return r;
	}

	private JsonObject requestState(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject q = request(user, p.get("id"));
		if (q == null)
			return Backend.err("NOT_OK", en ? "Unknown request" : "Непознато искане");
		JsonObject body = new JsonObject(), r = Backend.ok();
		body.add("ID", q.get("ID"));
		body.add("STATE", q.get("STATE"));
		if (q.has("STATE.TEXT"))
			body.add("STATE.TEXT", q.get("STATE.TEXT"));
		r.add("request", body);
		return r;
	}

	private JsonObject requestCancel(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject q = request(user, p.get("id"));
		if (q == null)
			return Backend.err("NOT_OK", en ? "Unknown request" : "Непознато искане");
		if (q.get("STATE").getAsInt() != 1)
			return Backend.err("NOT_OK", en ? "The request is no longer open" : "Искането вече не е активно");
		q.addProperty("STATE", 4);
		q.addProperty("STATE.TEXT", en ? "Cancelled" : "Отказано");
		q.addProperty("_CANCELLED", true);
		q.addProperty("ATIME", Backend.now());
		return Backend.ok();
	}

	// ---- favourites -------------------------------------------------------------------------

	private static JsonObject favourite(JsonObject user, String refid)
	{
		JsonArray favs = user.getAsJsonArray("favourites");
		if (favs != null && refid != null)
			for (JsonElement e : favs)
				if (refid.equals(e.getAsJsonObject().get("REFID").getAsString()))
					return e.getAsJsonObject();
		return null;
	}

	private JsonObject favs(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray favs = new JsonArray();
		if (user.getAsJsonArray("favourites") != null)
			for (JsonElement e : user.getAsJsonArray("favourites"))
			{
				JsonObject f = e.getAsJsonObject().deepCopy();
				// whom the money reaches stays on the stand-in
				f.remove("RCPT_KIN");
				favs.add(f);
			}
		JsonObject r = Backend.ok();
		page(r, "favs", favs, p);
		return r;
	}

	private JsonObject favPay(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject d = pending(user, p, "fav");
		JsonObject fav = d == null ? null : favourite(user, str(d, "REFID"));
		if (fav == null || !fav.get("REFID").getAsString().equals(p.get("REFID")))
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		JsonObject to = b.user(fav.get("RCPT_KIN").getAsString());
		if (to == null)
			return Backend.err("NOT_OK", unknown(en));
		String error = payTo(user, to, d, p, str(d, "DESCRIPTION"), en);
		if (error != null)
			return Backend.err("NOT_OK", error);
		return done(d, p, "fav", en ? "Paid" : "Платен");
	}

	private JsonObject favState(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject pay = mine(user, p.get("id"), true);
		if (pay == null || !pay.get("REFID").getAsString().equals(p.get("refid")))
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		JsonObject r = Backend.ok();
		r.add("fav", pay);
		return r;
	}

	// ---- blocked senders --------------------------------------------------------------------

	private static JsonArray blocked(JsonObject user)
	{
		if (!user.has("blocked"))
			user.add("blocked", new JsonArray());
		return user.getAsJsonArray("blocked");
	}

	private JsonObject blockedList(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject r = Backend.ok();
		page(r, "blocked", blocked(user), p);
		return r;
	}

	private JsonObject blockedRemove(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray list = blocked(user);
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getAsJsonObject().get("KIN").getAsString().equals(p.get("KIN")))
			{
				list.remove(i);
				JsonObject r = Backend.ok(), allowed = new JsonObject();
				allowed.addProperty("KIN", p.get("KIN"));
				r.add("allowed", allowed);
				return r;
			}
		return Backend.err("NOT_OK", en ? "The sender " + p.get("KIN") + " is not blocked"
			: "Подателят " + p.get("KIN") + " не е блокиран");
	}

	// ---- shared -----------------------------------------------------------------------------

	/** The user named by type (KIN, GSM, EMAIL) and value; a phone also in its +359 form. */
	private JsonObject party(String type, String value)
	{
		if (type == null || value == null || !(type.equals("KIN") || type.equals("GSM") || type.equals("EMAIL")))
			return null;
		if (type.equals("GSM"))
			value = value.replace(" ", "").replaceFirst("^(\\+|00)359", "0");
		return b.userBy(type, value);
	}

	private static String unknown(boolean en)
	{
		return en ? "No user with this phone, e-mail or KIN" : "Няма потребител с този телефон, e-mail или ЕГН/ЛНЧ";
	}

	/** A history row about a payment between the row's owner and the other user. */
	private static JsonObject row(JsonObject other, String pins, JsonObject owner, long sum, boolean credit, String reason)
	{
		JsonObject o = other.getAsJsonObject("userinfo"), r = new JsonObject();
		r.addProperty("CORR", o.get("REAL_NAME").getAsString());
		r.addProperty("CORR_ID", o.get("ID").getAsString());
		r.addProperty("CORR_KIN", o.get("KIN").getAsString());
		r.addProperty("CORR_NAME", o.get("REAL_NAME").getAsString());
		r.add("CORR_PHONE", o.get("GSM"));
		r.add("CORR_EMAIL", o.get("EMAIL"));
		JsonObject i = pins != null ? Backend.instrument(owner, pins) : micro(owner);
		if (i != null)
		{
			r.addProperty("PAYMENT_INSTRUMENT", i.get("ID").getAsString());
			r.addProperty("PAYMENT_INSTRUMENT_NAME", i.get("NAME").getAsString());
		}
		r.addProperty(credit ? "SUM_C" : "SUM_D", sum);
		r.addProperty("CURRENCY", "BGN");
		r.addProperty("DESCR", reason == null ? "" : reason);
		r.addProperty("TYPE", credit ? 1 : 2);
		return r;
	}

	private static JsonObject micro(JsonObject user)
	{
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
			if (e.getAsJsonObject().get("TYPE").getAsInt() == 2)
				return e.getAsJsonObject();
		return null;
	}

	/** Puts the page [offset, offset+limit) of the list under key; nothing when past its end. */
	private static void page(JsonObject r, String key, JsonArray all, Map<String, String> p)
	{
		int offset = integer(p.get("offset"), 0), limit = integer(p.get("limit"), 20);
		JsonArray page = new JsonArray();
		for (int i = Math.max(0, offset); i < all.size() && page.size() < Math.max(1, limit); i++)
			page.add(all.get(i));
		if (page.size() > 0)
			r.add(key, page);
	}

	private static int integer(String s, int def)
	{
		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (RuntimeException e)
		{
			return def;
		}
	}

	private static long amount(Map<String, String> p)
	{
		try
		{
			return Long.parseLong(p.get("AMOUNT").trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	private static String money(long minor)
	{
		return String.format(java.util.Locale.ROOT, "%d.%02d BGN", minor / 100, minor % 100);
	}
}
