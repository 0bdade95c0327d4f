// Stand-in of the backend's pending bills and 10-digit payment codes, written from the app's callers
// (fragments/epay/PendingBillsListFragment.java, PendingBillsViewFragment.java, QuickPaymentFragment.java,
// Code10DigitsFragment.java, data/epay/UserCache.java, data/epay/PendingBill.java, data/epay/Code10D.java,
// background/epay/PendingBillCheckBackground.java, PaymentCheckBackground.java,
// activities/epay/phone/PendingBillsListActivity.java, PendingBillsViewActivity.java). A user's merchant
// bills are users[i].pending; the money requests of the top-level "requests" are TYPE 3 bills of their
// payer and are paid by their 10-digit code by anyone. A payment from a micro account or a voucher is
// final at once; a card payment waits for the card holder on the stand-in's 3-D Secure page. "Pay another
// way" is the stand-in's card page at <apiMobile>/payment.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stub.backend.Backend.array;
import static stub.backend.Backend.text;

final class Bills
{
	private final Backend b;
	/** Card payments waiting for 3-D Secure: the page's id -> the items paid together. */
	private final Map<String, List<JsonObject>> secure = new HashMap<>();

	private Bills(Backend b)
	{
		this.b = b;
	}

	static void register(Backend b)
	{
		Bills s = new Bills(b);
		b.on("/user/info/pending", s::pending);
		b.on("/payments/check", (u, p, en) -> s.pay(u, p, en, false));
		b.on("/payments/pay", (u, p, en) -> s.pay(u, p, en, true));
		b.on("/payments/state", s::state);
		b.on("/payments/reject", s::reject);
		b.on("/user/info/blocked/add", s::block);
		b.on("/payment/code/get", s::codeGet);
		b.on("/payment/code/pay", s::codePay);
		b.on("/payment/code/status", s::codeStatus);
		b.page(Backend.MOBILE + "/payment", s::otherPage);
		b.page(Backend.MOBILE + "/payment/card", s::otherCard);
		b.page(Backend.MOBILE + "/3dsecure", s::securePage);
		b.page(Backend.MOBILE + "/3dsecure/answer", s::secureAnswer);
	}

	// ---- endpoints

	/** Payable items (state 1, 4) in "pending", items in payment (state 2) in "processing", paged. */
	private JsonObject pending(JsonObject user, Map<String, String> p, boolean en)
	{
		// the money requests first, newest first, then the merchant bills
		List<JsonObject> all = new ArrayList<>();
		for (JsonElement e : b.requests())
		{
			JsonObject r = e.getAsJsonObject();
			if (Backend.kin(user).equals(text(r, "PAYER_KIN")) && !blocked(user, text(r, "OWNER_KIN")))
				all.add(r);
		}
		all.sort((x, y) -> Long.compare(y.get("RTIME").getAsLong(), x.get("RTIME").getAsLong()));
		for (JsonElement e : array(user, "pending"))
			all.add(e.getAsJsonObject());
		int offset = num(p.get("offset"), 0), limit = num(p.get("limit"), 20);
		JsonArray pending = new JsonArray(), processing = new JsonArray();
		int n = 0;
		for (JsonObject item : all)
		{
			int state = item.get("STATE").getAsInt();
			if (!payable(item) && state != 2)
				continue;
			if (n++ < offset || n > offset + limit)
				continue;
			(state == 2 ? processing : pending).add(view(user, item, en));
		}
		JsonObject r = Backend.ok();
		if (!pending.isEmpty())
			r.add("pending", pending);
		if (!processing.isEmpty())
			r.add("processing", processing);
		return r;
	}

	/** bills_check (the fee of each item) and bills_pay: {pins, bills, reqs, amounts, invoices, promouses, cvc}. */
	private JsonObject pay(JsonObject user, Map<String, String> p, boolean en, boolean doPay)
	{
		JsonObject ins = p.get("pins") == null ? null : Backend.instrument(user, p.get("pins"));
		if (ins == null)
			return Backend.err("NOT_OK", en ? "Unknown payment instrument" : "Непознат платежен инструмент");
		Map<String, String> amounts = pairs(p.get("amounts")), promos = pairs(p.get("promouses"));
		List<Charge> charges = new ArrayList<>();
		for (String id : list(p.get("bills")))
			charges.add(charge(user, bill(user, id), ins, amounts.get(id), p.get("invoices"), promos.get(id), en));
		for (String id : list(p.get("reqs")))
			charges.add(charge(user, request(user, id), ins, amounts.get(id), p.get("invoices"), promos.get(id), en));
		if (charges.isEmpty())
			return Backend.err("NOT_OK", en ? "Nothing to pay" : "Няма избрани задължения");
		JsonObject r = Backend.ok();
		JsonArray out = new JsonArray();
		if (!doPay)
		{
			for (Charge c : charges)
			{
				JsonObject o = new JsonObject();
				o.addProperty("ID", c.id);
				o.addProperty("STATUS", c.error == null ? "OK" : "ERR");
				o.addProperty("PINS", text(ins, "ID"));
				if (c.error == null)
				{
					o.addProperty("AMOUNT", c.amount);
					o.addProperty("TAX", c.tax);
				}
				else
					o.addProperty("ERRM", c.error);
				out.add(o);
			}
			r.add("pending", out);
			return r;
		}
		String e = commit(user, ins, charges, p.get("cvc"), en);
		if (e != null)
			return Backend.err("NOT_OK", e);
		for (Charge c : charges)
			out.add(status(c.item, en));
		r.add("all", out);
		return r;
	}

	/** payments_state {bills, reqs}: each item whole, with its state. */
	private JsonObject state(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray all = new JsonArray();
		for (String id : list(p.get("bills")))
		{
			JsonObject item = bill(user, id);
			if (item != null)
				all.add(view(user, item, en));
		}
		for (String id : list(p.get("reqs")))
		{
			JsonObject item = request(user, id);
			if (item != null)
				all.add(view(user, item, en));
		}
		JsonObject r = Backend.ok();
		if (!all.isEmpty())
			r.add("all", all);
		return r;
	}

	/** bills_reject {reqs}: the payer refuses money requests. */
	private JsonObject reject(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray ok = new JsonArray();
		for (String id : list(p.get("reqs")))
		{
			JsonObject r = request(user, id);
			if (r == null || !payable(r))
				continue;
			setState(r, 4, "Отказано от платеца");
			r.addProperty("ATIME", Backend.now());
			ok.add(id);
		}
		if (ok.isEmpty())
			return Backend.err("NOT_OK", en ? "No such request to reject" : "Няма такова искане за отказ");
		JsonObject r = Backend.ok();
		r.add("ok", ok);
		return r;
	}

	/** blocked_add {kin, reason}: the sender's requests no longer reach the user. */
	private JsonObject block(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject who = b.userBy("KIN", p.get("kin"));
		if (who == null || who == user)
			return Backend.err("NOT_OK", en ? "Unknown user" : "Непознат потребител");
		JsonObject info = who.getAsJsonObject("userinfo"), entry = null;
		for (JsonElement e : array(user, "blocked"))
			if (Backend.kin(who).equals(text(e.getAsJsonObject(), "KIN")))
				entry = e.getAsJsonObject();
		if (entry == null)
		{
			entry = new JsonObject();
			entry.addProperty("KIN", Backend.kin(who));
			array(user, "blocked").add(entry);
		}
		for (String[] k : new String[][]{{"REAL_NAME", "REAL_NAME"}, {"PIC", "PIC"}, {"PHONE", "GSM"}, {"EMAIL", "EMAIL"}})
			if (info.has(k[1]))
				entry.add(k[0], info.get(k[1]));
		entry.addProperty("TIMEBLOCKED", Backend.now());
		entry.addProperty("TIMEALLOWED", 0);
		entry.addProperty("REASON", p.get("reason") == null ? "" : p.get("reason"));
		return Backend.ok();
	}

	/** get_code_10d {code}: the money request with this code, for any user but its owner. */
	private JsonObject codeGet(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject req = byCode(p.get("code"));
		if (req == null)
			return Backend.err("NOT_OK", en ? "Unknown payment code" : "Непознат код за плащане");
		if (Backend.kin(user).equals(text(req, "OWNER_KIN")))
			return Backend.err("NOT_OK", en ? "This is your own request" : "Това е ваше искане за плащане");
		JsonObject owner = b.user(text(req, "OWNER_KIN")), info = owner.getAsJsonObject("userinfo");
		JsonObject c = status(req, en);
		for (String k : new String[]{"AMOUNT", "REASON", "RTIME", "NO"})
			c.add(k, req.get(k));
		c.addProperty("DESCR", text(req, "DESCRIPTION"));
		c.addProperty("CURR", text(req, "CURRENCY"));
		c.addProperty("VALID", req.get("RTIME").getAsLong() + 30L * 24 * 3600);
		if (req.get("STATE").getAsInt() == 3)
			c.add("PTIME", req.get("ATIME"));
		c.addProperty("RCPT", text(info, "REAL_NAME"));
		c.addProperty("RCPT_KIN", Backend.kin(owner));
		for (String[] k : new String[][]{{"RCPT_NAME", "REAL_NAME"}, {"RCPT_PIC", "PIC"}, {"RCPT_PHONE", "GSM"}, {"RCPT_EMAIL", "EMAIL"}})
			if (info.has(k[1]))
				c.add(k[0], info.get(k[1]));
		if (payable(req))
			c.add("PAYMENT_INSTRUMENTS", previews(user, req, req.get("AMOUNT").getAsLong(), "OK"));
		JsonObject r = Backend.ok();
		r.add("payment", c);
		return r;
	}

	/** send_money_10d {pins, code, promo_use, cvc}: pays the request of the code. */
	private JsonObject codePay(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject req = byCode(p.get("code"));
		if (req == null || Backend.kin(user).equals(text(req, "OWNER_KIN")))
			return Backend.err("NOT_OK", en ? "Unknown payment code" : "Непознат код за плащане");
		JsonObject ins = p.get("pins") == null ? null : Backend.instrument(user, p.get("pins"));
		if (ins == null)
			return Backend.err("NOT_OK", en ? "Unknown payment instrument" : "Непознат платежен инструмент");
		List<Charge> charges = new ArrayList<>();
		charges.add(charge(user, req, ins, null, null, p.get("promo_use"), en));
		String e = commit(user, ins, charges, p.get("cvc"), en);
		if (e != null)
			return Backend.err("NOT_OK", e);
		return codeAnswer(req, en);
	}

	/** status_10d {pid, code}. */
	private JsonObject codeStatus(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject req = byCode(p.get("code"));
		if (req == null || !text(req, "ID").equals(p.get("pid")))
			return Backend.err("NOT_OK", en ? "Unknown payment code" : "Непознат код за плащане");
		return codeAnswer(req, en);
	}

	/** The payment's state, with the promo part it used and the points it earned (AMOUNT_USE, AMOUNT_GET). */
	private JsonObject codeAnswer(JsonObject req, boolean en)
	{
		JsonObject c = status(req, en), pay = req.getAsJsonObject("_PAY");
		c.addProperty("AMOUNT_USE", pay != null && pay.has("PROMO") ? pay.get("PROMO").getAsLong() : 0);
		c.addProperty("AMOUNT_GET", pay != null && pay.has("GET") ? pay.get("GET").getAsLong() : 0);
		JsonObject r = Backend.ok();
		r.add("payment", c);
		return r;
	}

	// ---- paying

	/** What one item costs from the instrument, or why it can't be paid. */
	private static final class Charge
	{
		JsonObject item;
		String id, error;
		long amount, promo, tax;
		JsonArray invoices;
	}

	private Charge charge(JsonObject user, JsonObject item, JsonObject ins, String partial, String invoices, String promo, boolean en)
	{
		Charge c = new Charge();
		c.item = item;
		if (item == null)
		{
			c.error = en ? "Unknown bill" : "Непознато задължение";
			return c;
		}
		c.id = text(item, "ID");
		long total = item.get("AMOUNT").getAsLong();
		c.amount = total;
		if (!payable(item))
			c.error = en ? "Already paid" : "Вече е платено";
		else if (!usable(item, ins))
			c.error = en ? "This instrument can't pay this bill" : "Този инструмент не може да плати задължението";
		else if (partial != null)
		{
			JsonObject range = item.getAsJsonObject("PARTIAL");
			c.amount = num(partial, 0);
			if (range == null || c.amount < range.get("AMOUNT_MIN").getAsLong()
				|| (c.amount > range.get("AMOUNT_MAX").getAsLong() && c.amount != total))
				c.error = en ? "The amount is outside the allowed range" : "Сумата е извън допустимите граници";
		}
		else if (mine(invoices, c.id).size() > 0)
		{
			c.invoices = new JsonArray();
			c.amount = 0;
			for (String inv : mine(invoices, c.id))
			{
				JsonObject found = null;
				for (JsonElement e : item.has("INVOICES") ? item.getAsJsonArray("INVOICES") : new JsonArray())
					if (inv.equals(text(e.getAsJsonObject(), "ID")))
						found = e.getAsJsonObject();
				if (found == null)
				{
					c.error = en ? "Unknown invoice" : "Непозната фактура";
					return c;
				}
				c.invoices.add(inv);
				c.amount += found.get("AMOUNT").getAsLong();
			}
		}
		if (c.error == null && promo != null)
		{
			c.promo = num(promo, 0);
			if (!item.has("PROMO") || c.promo <= 0 || c.promo >= c.amount)
				c.error = en ? "Promo amount not allowed" : "Недопустима сума от промоцията";
		}
		c.tax = fee(ins, c.amount - c.promo);
		return c;
	}

	/**
	 * Takes the money for the charges from the instrument (and the promo part from the bill's voucher);
	 * null when done, else the error to show. A card payment waits for 3-D Secure, others are final.
	 */
	private String commit(JsonObject user, JsonObject ins, List<Charge> charges, String cvc, boolean en)
	{
		long main = 0, promo = 0;
		String voucher = null;
		for (Charge c : charges)
		{
			if (c.error != null)
				return c.error;
			main += c.amount - c.promo + c.tax;
			promo += c.promo;
			if (c.promo > 0)
				voucher = text(c.item.getAsJsonObject("PROMO"), "PAYMENT_INSTRUMENT");
		}
		boolean card = ins.get("TYPE").getAsInt() == 1;
		if (card && (cvc == null || !cvc.matches("\\d{3}")))
			return en ? "Invalid CVC" : "Невалиден CVC код";
		JsonObject v = voucher == null ? null : Backend.instrument(user, voucher);
		if (promo > 0 && (v == null || v.get("BALANCE").getAsLong() < promo))
			return en ? "Insufficient promo balance" : "Недостатъчна наличност на ваучера";
		String e = Backend.debit(user, text(ins, "ID"), main, en);
		if (e != null)
			return e;
		if (promo > 0)
			Backend.debit(user, voucher, promo, en);
		List<JsonObject> items = new ArrayList<>();
		String id = card ? b.newId() + Long.toHexString(Double.doubleToLongBits(Math.random())) : null;
		for (Charge c : charges)
		{
			JsonObject pay = new JsonObject();
			pay.addProperty("KIN", Backend.kin(user));
			pay.addProperty("PINS", text(ins, "ID"));
			pay.addProperty("AMOUNT", c.amount);
			pay.addProperty("TAX", c.tax);
			if (c.promo > 0)
			{
				pay.addProperty("PROMO", c.promo);
				pay.addProperty("PROMO_PINS", voucher);
			}
			if (c.invoices != null)
				pay.add("INVOICES", c.invoices);
			c.item.add("_PAY", pay);
			if (card)
			{
				c.item.addProperty("_3DS", id);
				setState(c.item, 2, "Очаква 3-D Secure");
				items.add(c.item);
			}
			else
				settle(c.item);
		}
		if (card)
			secure.put(id, items);
		return null;
	}

	/** The payment of the item is done: history rows, the requester's money, what is left of a bill. */
	private void settle(JsonObject item)
	{
		JsonObject pay = item.getAsJsonObject("_PAY"), payer = b.user(text(pay, "KIN"));
		long amount = pay.get("AMOUNT").getAsLong(), promo = pay.has("PROMO") ? pay.get("PROMO").getAsLong() : 0;
		boolean request = item.has("OWNER_KIN");
		JsonObject owner = request ? b.user(text(item, "OWNER_KIN")) : null;
		String corr = request ? text(owner.getAsJsonObject("userinfo"), "REAL_NAME") : text(item, "MERCHANT_NAME");
		String descr = request ? text(item, "REASON") : text(item, "DESCR");
		if (pay.has("PINS"))
		{
			JsonObject ins = Backend.instrument(payer, text(pay, "PINS"));
			history(payer, corr, owner, text(ins, "ID"), text(ins, "NAME"), amount - promo + pay.get("TAX").getAsLong(), descr, text(item, "CURRENCY"), 2);
		}
		else
			history(payer, corr, owner, null, text(pay, "CARD"), amount, descr, text(item, "CURRENCY"), 2);
		if (promo > 0)
			history(payer, corr, owner, text(pay, "PROMO_PINS"), text(Backend.instrument(payer, text(pay, "PROMO_PINS")), "NAME"), promo, descr, text(item, "CURRENCY"), 2);
		if (request)
		{
			// the money reaches the requester's first micro account
			Backend.credit(owner, null, amount);
			JsonObject micro = null;
			for (JsonElement e : owner.getAsJsonArray("payment_instruments"))
				if (micro == null && e.getAsJsonObject().get("TYPE").getAsInt() == 2)
					micro = e.getAsJsonObject();
			history(owner, text(payer.getAsJsonObject("userinfo"), "REAL_NAME"), payer, micro == null ? null : text(micro, "ID"),
				micro == null ? null : text(micro, "NAME"), amount, descr, text(item, "CURRENCY"), 1);
			item.addProperty("ATIME", Backend.now());
			// a merchant's request earns the payer its points, as a Pay5 payment does
			JsonObject voucher = Pay5.voucher(payer);
			if (voucher != null)
			{
				pay.addProperty("GET", Pay5.reward(owner, amount, promo));
				Backend.credit(payer, text(voucher, "ID"), pay.get("GET").getAsLong());
			}
		}
		else if (amount < item.get("AMOUNT").getAsLong())
			remainder(payer, item, amount, pay.getAsJsonArray("INVOICES"));
		item.remove("_3DS");
		setState(item, 3, "Платено (00)");
	}

	/** A bill paid in part stays pending, with what is left, as a new bill; the paid one keeps the paid part. */
	private void remainder(JsonObject user, JsonObject bill, long paid, JsonArray invoices)
	{
		JsonObject rest = JsonParser.parseString(bill.toString()).getAsJsonObject();
		rest.remove("_PAY");
		rest.remove("_3DS");
		rest.addProperty("ID", b.newId());
		long left = bill.get("AMOUNT").getAsLong() - paid;
		rest.addProperty("AMOUNT", left);
		setState(rest, 1, null);
		if (invoices != null)
		{
			JsonArray keep = new JsonArray(), gone = new JsonArray();
			for (JsonElement e : bill.getAsJsonArray("INVOICES"))
				(invoices.contains(e.getAsJsonObject().get("ID")) ? gone : keep).add(e);
			rest.add("INVOICES", keep);
			bill.add("INVOICES", gone);
		}
		if (rest.has("PARTIAL"))
		{
			JsonObject range = rest.getAsJsonObject("PARTIAL");
			range.addProperty("AMOUNT_MIN", Math.min(range.get("AMOUNT_MIN").getAsLong(), left));
			range.addProperty("AMOUNT_MAX", Math.min(range.get("AMOUNT_MAX").getAsLong(), left));
		}
		bill.addProperty("AMOUNT", paid);
		array(user, "pending").add(rest);
	}

	/** The card holder refused 3-D Secure: the money goes back, the item can be paid again. */
	private void decline(JsonObject item)
	{
		JsonObject pay = item.getAsJsonObject("_PAY"), payer = b.user(text(pay, "KIN"));
		long promo = pay.has("PROMO") ? pay.get("PROMO").getAsLong() : 0;
		Backend.credit(payer, text(pay, "PINS"), pay.get("AMOUNT").getAsLong() - promo + pay.get("TAX").getAsLong());
		if (promo > 0)
			Backend.credit(payer, text(pay, "PROMO_PINS"), promo);
		item.remove("_PAY");
		item.remove("_3DS");
		if (item.has("OWNER_KIN"))
			setState(item, 1, "Очаква плащане");
		else
			setState(item, 4, "Отказано от банката (05)");
	}

	private void history(JsonObject user, String corr, JsonObject other, String pins, String pinsName, long amount, String descr, String currency, int type)
	{
		JsonObject row = new JsonObject();
		row.addProperty("CORR", corr);
		if (other != null)
		{
			row.addProperty("CORR_KIN", Backend.kin(other));
			row.add("CORR_NAME", other.getAsJsonObject("userinfo").get("REAL_NAME"));
		}
		if (pins != null)
			row.addProperty("PAYMENT_INSTRUMENT", pins);
		if (pinsName != null)
			row.addProperty("PAYMENT_INSTRUMENT_NAME", pinsName);
		row.addProperty(type == 1 ? "SUM_C" : "SUM_D", amount);
		row.addProperty("CURRENCY", currency);
		row.addProperty("DESCR", descr);
		row.addProperty("TYPE", type);
		b.record(user, row);
	}

	// ---- pages

	/** <apiMobile>/payment?type=pay&bills&reqs (or type=10digits&code)&pins=-1&deviceid&token&lang: a card form. */
	private String otherPage(Map<String, String> p, boolean en)
	{
		JsonObject user = b.pageUser(p);
		List<JsonObject> items = user == null ? new ArrayList<>() : others(user, p);
		if (items.isEmpty())
			return page(en ? "Payment" : "Плащане", "<p>" + (en ? "Nothing to pay" : "Няма какво да се плати") + "</p>");
		StringBuilder s = new StringBuilder("<ul>");
		long total = 0;
		for (JsonObject item : items)
		{
			long a = item.get("AMOUNT").getAsLong();
			total += a;
			s.append("<li>").append(Backend.html(name(item))).append(": ").append(money(a)).append("</li>");
		}
		s.append("</ul><p>").append(en ? "Total: " : "Общо: ").append(money(total)).append(" BGN</p><form action=\"payment/card\">");
		for (String k : new String[]{"type", "bills", "reqs", "code", "deviceid", "token", "lang"})
			if (p.get(k) != null)
				s.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Backend.html(p.get(k))).append("\">");
		s.append("<p><input name=\"card_no\" inputmode=\"numeric\" placeholder=\"").append(en ? "Card number" : "Номер на карта").append("\"></p>")
			.append("<p><input name=\"card_exp\" placeholder=\"MM/YY\"> <input name=\"card_cvc\" placeholder=\"CVC\"></p>")
			.append("<p><button>").append(en ? "Pay" : "Плати").append("</button></p></form>");
		return page(en ? "Payment" : "Плащане", s.toString());
	}

	/** The card form's answer: the items are paid by the outside card; the page leads back to the app. */
	private String otherCard(Map<String, String> p, boolean en)
	{
		JsonObject user = b.pageUser(p);
		List<JsonObject> items = user == null ? new ArrayList<>() : others(user, p);
		String no = p.get("card_no") == null ? "" : p.get("card_no").replace(" ", "");
		if (items.isEmpty())
			return page(en ? "Payment" : "Плащане", "<p>" + (en ? "Nothing to pay" : "Няма какво да се плати") + "</p>");
		if (!no.matches("\\d{16}") || p.get("card_cvc") == null || !p.get("card_cvc").matches("\\d{3}")
			|| p.get("card_exp") == null || !p.get("card_exp").matches("\\d{2}/\\d{2}"))
			return page(en ? "Payment" : "Плащане", "<p>" + (en ? "Invalid card data" : "Невалидни данни на картата") + "</p>");
		for (JsonObject item : items)
		{
			JsonObject pay = new JsonObject();
			pay.addProperty("KIN", Backend.kin(user));
			pay.addProperty("CARD", (en ? "Card ****" : "Карта ****") + no.substring(12));
			pay.addProperty("AMOUNT", item.get("AMOUNT").getAsLong());
			pay.addProperty("TAX", 0);
			item.add("_PAY", pay);
			settle(item);
		}
		return back(en ? "Paid" : "Платено");
	}

	/** The 3-D Secure page of a card payment (the redirect_url of state 2). */
	private String securePage(Map<String, String> p, boolean en)
	{
		List<JsonObject> items = secure.get(p.get("id"));
		if (items == null)
			return page("3-D Secure", "<p>" + (en ? "No such payment" : "Няма такова плащане") + "</p>");
		long total = 0;
		for (JsonObject item : items)
		{
			JsonObject pay = item.getAsJsonObject("_PAY");
			total += pay.get("AMOUNT").getAsLong() + pay.get("TAX").getAsLong() - (pay.has("PROMO") ? pay.get("PROMO").getAsLong() : 0);
		}
		return page("3-D Secure", "<p>" + (en ? "Confirm the payment of " : "Потвърдете плащане на ") + money(total) + " BGN</p>"
			+ "<form action=\"3dsecure/answer\"><input type=\"hidden\" name=\"id\" value=\"" + Backend.html(p.get("id")) + "\">"
			+ "<button name=\"ok\" value=\"1\">" + (en ? "Confirm" : "Потвърди") + "</button> "
			+ "<button name=\"ok\" value=\"0\">" + (en ? "Decline" : "Откажи") + "</button></form>");
	}

	private String secureAnswer(Map<String, String> p, boolean en)
	{
		List<JsonObject> items = secure.remove(p.get("id") == null ? "" : p.get("id"));
		if (items == null)
			return page("3-D Secure", "<p>" + (en ? "No such payment" : "Няма такова плащане") + "</p>");
		boolean ok = "1".equals(p.get("ok"));
		for (JsonObject item : items)
			if (ok)
				settle(item);
			else
				decline(item);
		return back(ok ? (en ? "Payment confirmed" : "Плащането е потвърдено") : (en ? "Payment declined" : "Плащането е отказано"));
	}

	private List<JsonObject> others(JsonObject user, Map<String, String> p)
	{
		List<JsonObject> items = new ArrayList<>();
		if ("10digits".equals(p.get("type")))
		{
			JsonObject r = byCode(p.get("code"));
			if (r != null && !Backend.kin(user).equals(text(r, "OWNER_KIN")))
				items.add(r);
		}
		else if ("pay".equals(p.get("type")))
		{
			for (String id : list(p.get("bills")))
				items.add(bill(user, id));
			for (String id : list(p.get("reqs")))
				items.add(request(user, id));
		}
		items.removeIf(i -> i == null || !payable(i));
		return items;
	}

	private static String back(String message)
	{
		return page(message, "<p>" + message + "</p><p><a id=\"back\" href=\"epaybg://3dsecres\">OK</a></p>"
			+ "<script>location.href = 'epaybg://3dsecres';</script>");
	}

	private static String page(String title, String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
			+ title + "</title></head><body>" + body + "</body></html>";
	}

	// ---- the items as the app reads them

	/** A bill or request as PendingBill reads it, with the previews of the user's instruments. */
	private JsonObject view(JsonObject user, JsonObject item, boolean en)
	{
		JsonObject v;
		if (item.has("OWNER_KIN"))
		{
			JsonObject owner = b.user(text(item, "OWNER_KIN")), info = owner.getAsJsonObject("userinfo");
			v = new JsonObject();
			v.add("ID", item.get("ID"));
			v.addProperty("TYPE", 3);
			v.add("SHORT_NAME", info.get("REAL_NAME"));
			v.add("DESCR", item.get("REASON"));
			v.add("REASON", item.get("REASON"));
			if (item.has("DESCRIPTION"))
				v.add("LONG_DESC", item.get("DESCRIPTION"));
			if (item.has("FACTNO"))
				v.add("IDN", item.get("FACTNO"));
			v.add("AMOUNT", item.get("AMOUNT"));
			v.add("CURRENCY", item.get("CURRENCY"));
			v.addProperty("RCPT.KIN", Backend.kin(owner));
			for (String[] k : new String[][]{{"RCPT.NAME", "REAL_NAME"}, {"RCPT.IMG", "PIC"}, {"RCPT.GSM", "GSM"}, {"RCPT.EMAIL", "EMAIL"}})
				if (info.has(k[1]))
					v.add(k[0], info.get(k[1]));
			// open, and its sender not blocked by the user: it can be paid, refused and its sender blocked
			int open = payable(item) && !blocked(user, Backend.kin(owner)) ? 1 : 0;
			JsonObject attr = new JsonObject();
			attr.addProperty("CANPAY", open);
			attr.addProperty("CANBLOCK", open);
			attr.addProperty("CANFAV", 0);
			v.add("ATTR", attr);
		}
		else
		{
			v = JsonParser.parseString(item.toString()).getAsJsonObject();
			for (String k : new ArrayList<>(v.keySet()))
				if (k.startsWith("_"))
					v.remove(k);
			if (v.has("PROMO"))
			{
				JsonObject voucher = Backend.instrument(user, text(v.getAsJsonObject("PROMO"), "PAYMENT_INSTRUMENT"));
				v.getAsJsonObject("PROMO").addProperty("AMOUNT", voucher == null ? 0 : voucher.get("BALANCE").getAsLong());
			}
		}
		JsonObject s = status(item, en);
		for (String k : s.keySet())
			v.add(k, s.get(k));
		if (payable(item))
			v.add("PAYMENT_INSTRUMENTS", previews(user, item, item.get("AMOUNT").getAsLong(), "OLD"));
		return v;
	}

	/** {ID, TYPE, STATE, STATE.TEXT, redirect_url while 3-D Secure waits}. */
	private JsonObject status(JsonObject item, boolean en)
	{
		JsonObject s = new JsonObject();
		s.add("ID", item.get("ID"));
		s.addProperty("TYPE", item.has("OWNER_KIN") ? 3 : 1);
		int state = item.get("STATE").getAsInt();
		s.addProperty("STATE", state);
		String text = state == 1 ? (en ? "Awaiting payment" : "Очаква плащане")
			: state == 2 ? (en ? "Awaiting 3-D Secure" : "Очаква 3-D Secure")
			: state == 3 ? (en ? "Paid (00)" : "Платено (00)")
			: item.has("_CANCELLED") ? (en ? "Cancelled by the sender" : "Отказано от подателя")
			: item.has("OWNER_KIN") ? (en ? "Rejected by the payer" : "Отказано от платеца")
			: (en ? "Declined by the bank (05)" : "Отказано от банката (05)");
		s.addProperty("STATE.TEXT", text);
		if (item.has("_3DS"))
			s.addProperty("redirect_url", b.baseUrl() + Backend.MOBILE + "/3dsecure?id=" + text(item, "_3DS"));
		return s;
	}

	/** The previews of the instruments that can pay the item: verified cards, micro accounts, its promo voucher. */
	private JsonArray previews(JsonObject user, JsonObject item, long amount, String status)
	{
		JsonArray out = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject ins = e.getAsJsonObject();
			if (!usable(item, ins))
				continue;
			JsonObject pr = new JsonObject();
			pr.add("ID", ins.get("ID"));
			pr.addProperty("STATUS", status);
			pr.add("TYPE", ins.get("TYPE"));
			pr.addProperty("TAX", "OK".equals(status) ? fee(ins, amount) : 0);
			if (ins.get("TYPE").getAsInt() == 1)
				pr.addProperty("cvc_required", 1);
			out.add(pr);
		}
		return out;
	}

	private static boolean usable(JsonObject item, JsonObject ins)
	{
		switch (ins.get("TYPE").getAsInt())
		{
			case 1: return ins.has("VERIFIED") && ins.get("VERIFIED").getAsInt() == 1;
			case 2: return true;
			case 7: return item.has("PROMO") && text(ins, "ID").equals(text(item.getAsJsonObject("PROMO"), "PAYMENT_INSTRUMENT"));
			default: return false;
		}
	}

	/** Card payments cost 1 %, at least 0.30; micro accounts and vouchers nothing. */
	private static long fee(JsonObject ins, long amount)
	{
		return ins.get("TYPE").getAsInt() == 1 ? Math.max(30, amount / 100) : 0;
	}

	/** Bills in state 1 and 4 (a failed payment), requests in state 1 (4 is a refused request). */
	private static boolean payable(JsonObject item)
	{
		int state = item.get("STATE").getAsInt();
		return state == 1 || (state == 4 && !item.has("OWNER_KIN"));
	}

	private static String name(JsonObject item)
	{
		return item.has("OWNER_KIN") ? text(item, "REASON") : text(item, "MERCHANT_NAME") + ", " + text(item, "DESCR");
	}

	private static void setState(JsonObject item, int state, String text)
	{
		item.addProperty("STATE", state);
		if (text == null)
			item.remove("STATE.TEXT");
		else
			item.addProperty("STATE.TEXT", text);
	}

	// ---- lookups

	private JsonObject bill(JsonObject user, String id)
	{
		for (JsonElement e : array(user, "pending"))
			if (text(e.getAsJsonObject(), "ID").equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** A money request whose payer is the user, or that the user paid by its code. */
	private JsonObject request(JsonObject user, String id)
	{
		for (JsonElement e : b.requests())
		{
			JsonObject r = e.getAsJsonObject();
			if (text(r, "ID").equals(id) && (Backend.kin(user).equals(text(r, "PAYER_KIN"))
				|| (r.has("_PAY") && Backend.kin(user).equals(text(r.getAsJsonObject("_PAY"), "KIN")))))
				return r;
		}
		return null;
	}

	private JsonObject byCode(String code)
	{
		for (JsonElement e : b.requests())
			if (code != null && code.equals(text(e.getAsJsonObject(), "CODE")))
				return e.getAsJsonObject();
		return null;
	}

	private boolean blocked(JsonObject user, String kin)
	{
		for (JsonElement e : array(user, "blocked"))
		{
			JsonObject o = e.getAsJsonObject();
			if (text(o, "KIN").equals(kin) && o.has("TIMEBLOCKED") && o.get("TIMEBLOCKED").getAsLong() > 0)
				return true;
		}
		return false;
	}

	private static int num(String s, int def)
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

	private static List<String> list(String s)
	{
		List<String> out = new ArrayList<>();
		if (s != null)
			for (String v : s.split(","))
				if (!v.trim().isEmpty())
					out.add(v.trim());
		return out;
	}

	/** "id:value,id:value" -> id -> value. */
	private static Map<String, String> pairs(String s)
	{
		Map<String, String> m = new HashMap<>();
		for (String v : list(s))
			if (v.indexOf(':') > 0)
				m.put(v.substring(0, v.indexOf(':')), v.substring(v.indexOf(':') + 1));
		return m;
	}

	/** The values of "id:value,id:value" for this id. */
	private static Set<String> mine(String s, String id)
	{
		Set<String> out = new LinkedHashSet<>();
		for (String v : list(s))
			if (v.startsWith(id + ":"))
				out.add(v.substring(id.length() + 1));
		return out;
	}

	private static String money(long minor)
	{
		return String.format("%d.%02d", minor / 100, minor % 100);
	}
}
