// Stand-in endpoints of approver confirmations, Pay5 (customer and merchant terminal) and Paylogin,
// written from the app's callers (fragments/epay/HomeFragment.java, ApproverFragment.java,
// Pay5LoyalFragment.java, QuickPaymentFragment.java, MercTerminalFragment.java, PayloginFragment.java,
// background/epay/PaymentCheckBackground.java).
//
// Confirmations: users[i].confirmations {id, msg, challenge?[], answer?, STATE}; the web side (a login
// or an operation on the site) asks the phone through the page /confirmation/ask, which makes one
// "asked"; /confirmation/pending lists the asked ones; approve/deny answer them; the web side reads
// the answer from /confirmation/result.
//
// Pay5: top-level `pay5` sessions {ID, REF, MERCHANT_KIN, AMOUNT, INVOICE, DATE, STATE, STATE.TEXT,
// IDCODE?, CUSTOMER_KIN?, AMOUNT_USE, AMOUNT_GET}, opened by a merchant terminal (its user's
// `merchant` {ID, NAME, REWARD_PERCENT}): shown as a QR (pay5_term_open) that a customer pays
// (pay5_user_validate, pay5_user_pay), or charged to a customer identified by the code of his own QR
// (users[i].pay5_ids [{CODE, EXPIRE}], a new one at each pay5_user_identify, each valid until it
// expires; pay5_term_identify/init/pay). Points are
// the customer's voucher (instrument TYPE 7): AMOUNT_USE of it pays part of the amount, and the
// merchant's REWARD_PERCENT of the rest is given back on it (AMOUNT_GET). A payment is processing
// (STATE 2) until its state is first asked, then paid (STATE 3); an open payment that no customer
// claimed is reported to its terminal as awaited (STATE 2).
//
// Paylogin (a site's checkout paid in the app): ENCODED is the base64 of the lines MIN=<merchant ID>,
// INVOICE=..., AMOUNT=<minor units>, DESCR=...; CHECKSUM is the hex HMAC-SHA1 of ENCODED with the
// merchant's `merchant`.SECRET. It is paid from the user's micro account; top-level `paylogin`
// sessions {ID, ENCODED, MERCHANT_KIN, AMOUNT, INVOICE, URL_OK, URL_CANCEL, CUSTOMER_KIN, STATE}; the
// site's checkout learns where to go on from the page /plg/result?encoded=... (URL_OK once paid,
// URL_CANCEL once failed, else "wait").
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

final class Pay5
{
	private final Backend b;

	private Pay5(Backend b)
	{
		this.b = b;
	}

	static void register(Backend b)
	{
		Pay5 s = new Pay5(b);
		b.page(Backend.MOBILE + "/confirmation/ask", s::confirmationAsk);
		b.page(Backend.MOBILE + "/confirmation/result", s::confirmationResult);
		b.on("/confirmation/pending", s::confirmationPending);
		b.on("/confirmation/approve", s::confirmationApprove);
		b.on("/confirmation/deny", s::confirmationDeny);
		b.on("/pay5/user/identify", s::userIdentify);
		b.on("/pay5/user/validate", s::userValidate);
		b.on("/pay5/user/init", s::userInit);
		b.on("/pay5/user/pay", s::userPay);
		b.on("/pay5/user/claim", s::userClaim);
		b.on("/pay5/user/state", s::state);
		b.on("/pay5/term/identify", s::termIdentify);
		b.on("/pay5/term/open", s::termOpen);
		b.on("/pay5/term/close", s::termClose);
		b.on("/pay5/term/init", s::termInit);
		b.on("/pay5/term/pay", s::termPay);
		b.on("/pay5/term/state", s::state);
		b.on("/payment/pay5/init", s::plgInit);
		b.on("/payment/pay5/pay", s::plgPay);
		b.on("/payment/pay5/state", s::plgState);
		b.page(Backend.MOBILE + "/plg/result", s::plgResult);
	}

	//=== Approver confirmations

	private static JsonObject confirmation(JsonObject user, String id)
	{
		JsonArray a = user == null ? null : user.getAsJsonArray("confirmations");
		if (a != null && id != null)
			for (JsonElement e : a)
				if (id.equals(e.getAsJsonObject().get("id").getAsString()))
					return e.getAsJsonObject();
		return null;
	}

	// The site asks the user's phone to confirm (userid = KIN, id = the confirmation).
	private String confirmationAsk(Map<String, String> p, boolean en)
	{
		String kin = p.get("userid");
		JsonObject c = confirmation(kin == null ? null : b.user(kin), p.get("id"));
		if (c == null)
			return "<p>" + (en ? "Unknown confirmation" : "Непознато потвърждение") + "</p>";
		c.addProperty("STATE", "asked");
		return "<p>" + (en ? "Confirm on your phone" : "Потвърдете в телефона си") + "</p>";
	}

	// The site reads the answer: asked, approved, refused (wrong challenge) or denied.
	private String confirmationResult(Map<String, String> p, boolean en)
	{
		String kin = p.get("userid");
		JsonObject c = confirmation(kin == null ? null : b.user(kin), p.get("id"));
		return c == null || !c.has("STATE") ? "unknown" : c.get("STATE").getAsString();
	}

	private JsonObject confirmationPending(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray pending = new JsonArray();
		JsonArray a = user.getAsJsonArray("confirmations");
		if (a != null)
			for (JsonElement e : a)
			{
				JsonObject c = e.getAsJsonObject();
				if (!c.has("STATE") || !"asked".equals(c.get("STATE").getAsString()))
					continue;
				JsonObject o = new JsonObject();
				o.add("id", c.get("id"));
				o.add("msg", c.get(en && c.has("msg_en") ? "msg_en" : "msg"));
				if (c.has("challenge"))
					o.add("challenge", c.get("challenge"));
				pending.add(o);
			}
		JsonObject r = Backend.ok();
		if (pending.size() > 0)
			r.add("pending", pending);
		return r;
	}

	private static JsonObject asked(JsonObject user, Map<String, String> p)
	{
		JsonObject c = confirmation(user, p.get("id"));
		return c != null && c.has("STATE") && "asked".equals(c.get("STATE").getAsString()) ? c : null;
	}

	private JsonObject confirmationApprove(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = asked(user, p);
		if (c == null)
			return Backend.err("NOT_OK", en ? "No such confirmation is waiting" : "Няма такова чакащо потвърждение");
		String challenge = p.get("challenge");
		if (c.has("challenge"))
		{
			if (challenge == null)
				return Backend.err("NOT_OK", en ? "Choose the code shown on the site" : "Изберете кода, показан на сайта");
			if (!challenge.equals(c.get("answer").getAsString()))
			{
				c.addProperty("STATE", "refused");
				return Backend.err("NOT_OK", en ? "Wrong code, the operation is refused" : "Грешен код, операцията е отказана");
			}
		}
		c.addProperty("STATE", "approved");
		return Backend.ok();
	}

	private JsonObject confirmationDeny(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = asked(user, p);
		if (c == null)
			return Backend.err("NOT_OK", en ? "No such confirmation is waiting" : "Няма такова чакащо потвърждение");
		c.addProperty("STATE", "denied");
		return Backend.ok();
	}

	//=== Pay5

	private static final long ID_LIFETIME = 300;

	/** The sessions of the state's list (pay5: terminals' payments, paylogin: sites' checkouts). */
	private JsonArray sessions(String list)
	{
		if (!b.state.has(list))
			b.state.add(list, new JsonArray());
		return b.state.getAsJsonArray(list);
	}

	private JsonObject session(String list, String key, String value)
	{
		if (value != null)
			for (JsonElement e : sessions(list))
				if (value.equals(e.getAsJsonObject().get(key).getAsString()))
					return e.getAsJsonObject();
		return null;
	}

	private static long amount(Map<String, String> p, String key)
	{
		try
		{
			return p.get(key) == null ? 0 : Long.parseLong(p.get(key).trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** The customer's voucher (points), or null. */
	static JsonObject voucher(JsonObject user)
	{
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
			if (e.getAsJsonObject().get("TYPE").getAsInt() == 7)
				return e.getAsJsonObject();
		return null;
	}

	private static long points(JsonObject user)
	{
		JsonObject v = voucher(user);
		return v == null ? 0 : v.get("BALANCE").getAsLong();
	}

	private JsonObject merchant(JsonObject session)
	{
		return b.user(session.get("MERCHANT_KIN").getAsString());
	}

	private static String merchantName(JsonObject merchant)
	{
		JsonObject m = merchant.getAsJsonObject("merchant");
		return m != null ? m.get("NAME").getAsString() : merchant.getAsJsonObject("userinfo").get("REAL_NAME").getAsString();
	}

	/** The merchant's reward on the part of the amount not paid with points. */
	static long reward(JsonObject merchant, long amount, long use)
	{
		JsonObject m = merchant.getAsJsonObject("merchant");
		return m == null || !m.has("REWARD_PERCENT") ? 0 : (amount - use) * m.get("REWARD_PERCENT").getAsLong() / 100;
	}

	/** The identification {CODE, EXPIRE} of this code while it is valid, or null. */
	private static JsonObject identification(JsonObject user, String code)
	{
		JsonArray ids = user.getAsJsonArray("pay5_ids");
		if (ids != null && code != null)
			for (JsonElement e : ids)
			{
				JsonObject id = e.getAsJsonObject();
				if (code.equals(id.get("CODE").getAsString()) && id.get("EXPIRE").getAsLong() > Backend.now())
					return id;
			}
		return null;
	}

	/** The customer whose identification code this is, while it is valid. */
	private JsonObject customer(String code)
	{
		for (JsonElement e : b.state.getAsJsonArray("users"))
			if (identification(e.getAsJsonObject(), code) != null)
				return e.getAsJsonObject();
		return null;
	}

	private static void state(JsonObject session, int state, boolean en)
	{
		session.addProperty("STATE", state);
		String[] bg = {"", "Очаква плащане", "Обработва се", "Платено (00)", "Отказано (96)"};
		String[] eng = {"", "Awaiting payment", "Processing", "Paid (00)", "Cancelled (96)"};
		session.addProperty("STATE.TEXT", (en ? eng : bg)[state]);
	}

	/** Moves the money and points of a payment; null when done, else the error to show. */
	private String settle(JsonObject session, JsonObject customer, String pins, long use, boolean en)
	{
		JsonObject merchant = merchant(session);
		long amount = session.get("AMOUNT").getAsLong();
		if (use < 0 || use > amount || use > points(customer))
			return en ? "Invalid points amount" : "Невалидна сума от точки";
		if (pins != null && amount > use)
		{
			String err = Backend.debit(customer, pins, amount - use, en);
			if (err != null)
				return err;
		}
		JsonObject v = voucher(customer);
		long get = reward(merchant, amount, use);
		if (v != null)
			v.addProperty("BALANCE", v.get("BALANCE").getAsLong() - use + get);
		// the merchant gets what was paid through the app: all of it, or the points of a payment at the till
		Backend.credit(merchant, null, pins != null ? amount : use);
		session.addProperty("CUSTOMER_KIN", Backend.kin(customer));
		session.addProperty("AMOUNT_USE", use);
		session.addProperty("AMOUNT_GET", get);
		state(session, 2, en);
		record(customer, merchant, session.get("MERCHANT_KIN").getAsString(), pins != null ? pins : v == null ? "" : v.get("ID").getAsString(),
			pins != null ? amount - use : use, pins != null ? amount : use, session.get("INVOICE").getAsString());
		return null;
	}

	/** The payment in both histories: paid from the customer's instrument (pins, "" for none), received by the merchant. */
	private void record(JsonObject customer, JsonObject merchant, String corr, String pins, long paid, long received, String descr)
	{
		JsonObject out = new JsonObject(), ins = Backend.instrument(customer, pins);
		out.addProperty("CORR", corr);
		out.addProperty("CORR_KIN", Backend.kin(merchant));
		out.addProperty("CORR_NAME", merchantName(merchant));
		out.addProperty("PAYMENT_INSTRUMENT", pins);
		out.addProperty("PAYMENT_INSTRUMENT_NAME", ins == null ? "" : ins.get("NAME").getAsString());
		out.addProperty("SUM_D", paid);
		out.addProperty("CURRENCY", "BGN");
		out.addProperty("DESCR", descr);
		out.addProperty("TYPE", 2);
		b.record(customer, out);
		JsonObject in = new JsonObject();
		in.addProperty("CORR", Backend.kin(customer));
		in.addProperty("CORR_KIN", Backend.kin(customer));
		in.add("CORR_NAME", customer.getAsJsonObject("userinfo").get("REAL_NAME"));
		in.addProperty("PAYMENT_INSTRUMENT", "");
		in.addProperty("PAYMENT_INSTRUMENT_NAME", "");
		in.addProperty("SUM_C", received);
		in.addProperty("CURRENCY", "BGN");
		in.addProperty("DESCR", descr);
		in.addProperty("TYPE", 1);
		b.record(merchant, in);
	}

	private JsonObject userIdentify(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray ids = new JsonArray();
		if (user.has("pay5_ids"))
			for (JsonElement e : user.getAsJsonArray("pay5_ids"))
				if (e.getAsJsonObject().get("EXPIRE").getAsLong() > Backend.now())
					ids.add(e);
		JsonObject id = new JsonObject();
		String code = b.newId();
		for (int i = 0; i < 6; i++)
			code += (int) (Math.random() * 10);
		id.addProperty("CODE", code);
		id.addProperty("EXPIRE", Backend.now() + ID_LIFETIME);
		ids.add(id);
		user.add("pay5_ids", ids);
		JsonObject r = Backend.ok();
		r.add("id", id.deepCopy());
		return r;
	}

	/** The open payment of a terminal as the customer sees it (TermPay5). */
	private JsonObject termPay5(JsonObject user, JsonObject session)
	{
		JsonObject merchant = merchant(session);
		JsonObject t = new JsonObject();
		for (String k : new String[]{"ID", "REF", "AMOUNT", "DATE", "INVOICE", "STATE", "STATE.TEXT"})
			if (session.has(k))
				t.add(k, session.get(k));
		JsonObject m = merchant.getAsJsonObject("merchant");
		t.addProperty("MERCHANT", m != null ? m.get("ID").getAsString() : Backend.kin(merchant));
		t.addProperty("MERCHANT_NAME", merchantName(merchant));
		JsonArray pins = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject(), v = new JsonObject();
			if (i.get("TYPE").getAsInt() == 7)
				continue;
			v.add("ID", i.get("ID"));
			v.add("TYPE", i.get("TYPE"));
			v.addProperty("STATUS", Backend.balance(user, i) >= session.get("AMOUNT").getAsLong() ? "OK" : "NO_FUNDS");
			v.addProperty("TAX", 0);
			pins.add(v);
		}
		t.add("PAYMENT_INSTRUMENTS", pins);
		JsonObject v = voucher(user);
		if (v != null && v.get("BALANCE").getAsLong() > 0)
		{
			JsonObject promo = new JsonObject();
			promo.addProperty("SCHEME", "points");
			promo.add("PAYMENT_INSTRUMENT", v.get("ID"));
			promo.add("AMOUNT", v.get("BALANCE"));
			t.add("PROMO", promo);
		}
		return t;
	}

	private JsonObject open(Map<String, String> p, boolean en)
	{
		JsonObject s = session("pay5", "REF", p.get("ref"));
		return s != null && s.get("STATE").getAsInt() == 1 ? s : null;
	}

	private static JsonObject unknownRef(boolean en)
	{
		return Backend.err("NOT_OK", en ? "No open payment with this code" : "Няма отворено плащане с този код");
	}

	private JsonObject userValidate(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = open(p, en);
		if (s == null)
			return unknownRef(en);
		JsonObject r = Backend.ok();
		r.add("payment", termPay5(user, s));
		return r;
	}

	private JsonObject userInit(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = open(p, en);
		if (s == null)
			return unknownRef(en);
		long amount = s.get("AMOUNT").getAsLong(), use = amount(p, "amount_use");
		if (use < 0 || use > amount || use > points(user))
			return Backend.err("NOT_OK", en ? "Invalid points amount" : "Невалидна сума от точки");
		JsonObject pay = new JsonObject();
		pay.addProperty("AMOUNT", amount);
		pay.addProperty("AMOUNT_USE", use);
		pay.addProperty("AMOUNT_GET", reward(merchant(s), amount, use));
		pay.addProperty("TAX", 0);
		JsonObject r = Backend.ok();
		r.add("payment", pay);
		return r;
	}

	private JsonObject userPay(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = open(p, en);
		if (s == null)
			return unknownRef(en);
		String err = settle(s, user, p.get("payins"), amount(p, "amount_use"), en);
		if (err != null)
			return Backend.err("NOT_OK", err);
		JsonObject r = Backend.ok();
		r.add("payment", transfer(s));
		return r;
	}

	private JsonObject userClaim(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = open(p, en);
		if (s == null)
			return unknownRef(en);
		s.add("IDCODE", userIdentify(user, p, en).getAsJsonObject("id").get("CODE"));
		return Backend.ok();
	}

	private static JsonObject transfer(JsonObject session)
	{
		JsonObject t = new JsonObject();
		for (String k : new String[]{"ID", "STATE", "STATE.TEXT", "AMOUNT_USE", "AMOUNT_GET"})
			if (session.has(k))
				t.add(k, session.get(k));
		if (session.get("STATE").getAsInt() == 1)
		{
			// an open payment: claimed by a customer (his code), else still awaited by the terminal
			if (session.has("IDCODE"))
				t.add("IDCODE", session.get("IDCODE"));
			else
				t.addProperty("STATE", 2);
		}
		return t;
	}

	// pay5_user_state and pay5_term_state {tid}: a processing payment is paid once asked for.
	private JsonObject state(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = session("pay5", "ID", p.get("tid"));
		String kin = Backend.kin(user);
		if (s == null || !(kin.equals(s.get("MERCHANT_KIN").getAsString())
			|| s.has("CUSTOMER_KIN") && kin.equals(s.get("CUSTOMER_KIN").getAsString())))
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		if (s.get("STATE").getAsInt() == 2)
			state(s, 3, en);
		JsonObject r = Backend.ok();
		r.add("transfer", transfer(s));
		return r;
	}

	private JsonObject newSession(JsonObject merchant, long amount, String invoice, boolean en)
	{
		JsonObject s = new JsonObject();
		s.addProperty("ID", b.newId());
		String ref;
		do
		{
			ref = String.valueOf(5000000000L + (long) (Math.random() * 4999999999L));
		}
		while (session("pay5", "REF", ref) != null);
		s.addProperty("REF", ref);
		s.addProperty("MERCHANT_KIN", Backend.kin(merchant));
		s.addProperty("AMOUNT", amount);
		s.addProperty("INVOICE", invoice == null ? "" : invoice);
		s.addProperty("DATE", Backend.now());
		state(s, 1, en);
		sessions("pay5").add(s);
		return s;
	}

	private static JsonObject badAmount(boolean en)
	{
		return Backend.err("NOT_OK", en ? "Invalid amount" : "Невалидна сума");
	}

	private JsonObject termOpen(JsonObject user, Map<String, String> p, boolean en)
	{
		long amount = amount(p, "AMOUNT");
		if (amount <= 0)
			return badAmount(en);
		JsonObject s = newSession(user, amount, p.get("INVOICE"), en);
		JsonObject pay = new JsonObject();
		pay.add("ID", s.get("ID"));
		pay.add("REF", s.get("REF"));
		JsonObject r = Backend.ok();
		r.add("payment", pay);
		return r;
	}

	private JsonObject termClose(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = session("pay5", "REF", p.get("REF"));
		if (s == null || !Backend.kin(user).equals(s.get("MERCHANT_KIN").getAsString()) || s.get("STATE").getAsInt() != 1)
			return unknownRef(en);
		state(s, 4, en);
		return Backend.ok();
	}

	private JsonObject termIdentify(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = customer(p.get("IDCODE"));
		if (c == null)
			return Backend.err("NOT_OK", en ? "Unknown or expired customer code" : "Непознат или изтекъл код на клиент");
		JsonObject id = identification(c, p.get("IDCODE")).deepCopy();
		JsonObject v = voucher(c);
		if (v != null)
		{
			id.add("PROMO_PAYINS", v.get("ID"));
			id.add("PROMO_AMOUNT", v.get("BALANCE"));
		}
		JsonObject r = Backend.ok();
		r.add("id", id);
		return r;
	}

	private JsonObject termInit(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = customer(p.get("IDCODE"));
		if (c == null)
			return Backend.err("NOT_OK", en ? "Unknown or expired customer code" : "Непознат или изтекъл код на клиент");
		long amount = amount(p, "AMOUNT"), use = amount(p, "AMOUNT_USE");
		if (amount <= 0)
			return badAmount(en);
		if (use < 0 || use > amount || use > points(c))
			return Backend.err("NOT_OK", en ? "Invalid points amount" : "Невалидна сума от точки");
		JsonObject pay = new JsonObject();
		pay.addProperty("AMOUNT", amount);
		pay.addProperty("AMOUNT_USE", use);
		pay.addProperty("AMOUNT_GET", reward(user, amount, use));
		JsonObject r = Backend.ok();
		r.add("payment", pay);
		return r;
	}

	// The identified customer pays at the till; his points (AMOUNT_USE) go to the merchant here.
	private JsonObject termPay(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = customer(p.get("IDCODE"));
		if (c == null)
			return Backend.err("NOT_OK", en ? "Unknown or expired customer code" : "Непознат или изтекъл код на клиент");
		long amount = amount(p, "AMOUNT");
		if (amount <= 0)
			return badAmount(en);
		JsonObject s = newSession(user, amount, p.get("INVOICE"), en);
		s.addProperty("IDCODE", p.get("IDCODE"));
		String err = settle(s, c, null, amount(p, "AMOUNT_USE"), en);
		if (err != null)
		{
			state(s, 4, en);
			return Backend.err("NOT_OK", err);
		}
		JsonObject pay = new JsonObject();
		pay.add("ID", s.get("ID"));
		JsonObject r = Backend.ok();
		r.add("payment", pay);
		return r;
	}

	//=== Paylogin

	/** Hex HMAC-SHA1 of the text with the key. */
	static String hmacSha1(String key, String text)
	{
		try
		{
			javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA1");
			mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(java.nio.charset.StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte x : mac.doFinal(text.getBytes(java.nio.charset.StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", x));
			return hex.toString();
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private JsonObject merchantById(String id)
	{
		if (id != null)
			for (JsonElement e : b.state.getAsJsonArray("users"))
			{
				JsonObject m = e.getAsJsonObject().getAsJsonObject("merchant");
				if (m != null && id.equals(m.get("ID").getAsString()))
					return e.getAsJsonObject();
			}
		return null;
	}

	/** The checkout of ENCODED (kept under ENCODED) when its CHECKSUM is the merchant's; null otherwise. */
	private Map<String, String> checkout(Map<String, String> p)
	{
		Map<String, String> c = new java.util.HashMap<>();
		try
		{
			String text = new String(java.util.Base64.getDecoder().decode(String.valueOf(p.get("ENCODED")).trim()), java.nio.charset.StandardCharsets.UTF_8);
			for (String line : text.split("\n"))
			{
				int i = line.indexOf('=');
				if (i > 0)
					c.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
			}
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		JsonObject merchant = merchantById(c.get("MIN"));
		if (merchant == null || Backend.blank(c.get("INVOICE")) || !c.containsKey("AMOUNT")
			|| !hmacSha1(merchant.getAsJsonObject("merchant").get("SECRET").getAsString(), p.get("ENCODED").trim()).equalsIgnoreCase(String.valueOf(p.get("CHECKSUM"))))
			return null;
		c.put("MERCHANT_KIN", Backend.kin(merchant));
		c.put("ENCODED", p.get("ENCODED").trim());
		return c;
	}

	private static JsonObject badCheckout(boolean en)
	{
		return Backend.err("NOT_OK", en ? "Invalid payment data or checksum" : "Невалидни данни или контролна сума на плащането");
	}

	/** The checkout as PayloginPay5, or the error to answer. */
	private JsonObject plgPay5(JsonObject user, Map<String, String> c, boolean en)
	{
		JsonObject merchant = b.user(c.get("MERCHANT_KIN"));
		long amount;
		try
		{
			amount = Long.parseLong(c.get("AMOUNT"));
		}
		catch (NumberFormatException e)
		{
			amount = 0;
		}
		if (amount <= 0)
			return badAmount(en);
		JsonObject paid = session("paylogin", "ENCODED", c.get("ENCODED"));
		if (paid != null && paid.get("STATE").getAsInt() != 4)
			return Backend.err("NOT_OK", en ? "This payment is already made" : "Това плащане вече е направено");
		JsonObject pay5 = new JsonObject();
		pay5.addProperty("MERCHANT", c.get("MIN"));
		pay5.addProperty("MERCHANT_NAME", merchantName(merchant));
		pay5.addProperty("AMOUNT", amount);
		pay5.addProperty("AMOUNT_USE", 0);
		pay5.addProperty("AMOUNT_GET", reward(merchant, amount, 0));
		JsonObject v = voucher(user);
		if (v != null)
		{
			pay5.addProperty("PROMO", "points");
			pay5.add("PROMO_NAME", v.get("NAME"));
			pay5.add("PROMO_PAYINS", v.get("ID"));
		}
		pay5.addProperty("DATE", Backend.now());
		pay5.addProperty("INVOICE", c.get("INVOICE") + (c.containsKey("DESCR") ? " " + c.get("DESCR") : ""));
		pay5.addProperty("STATE", 1);
		return pay5;
	}

	private JsonObject plgInit(JsonObject user, Map<String, String> p, boolean en)
	{
		Map<String, String> c = checkout(p);
		if (c == null)
			return badCheckout(en);
		JsonObject pay5 = plgPay5(user, c, en);
		if (pay5.has("status"))
			return pay5;
		JsonObject r = Backend.ok();
		r.add("pay5", pay5);
		return r;
	}

	private JsonObject plgPay(JsonObject user, Map<String, String> p, boolean en)
	{
		Map<String, String> c = checkout(p);
		if (c == null)
			return badCheckout(en);
		JsonObject pay5 = plgPay5(user, c, en);
		if (pay5.has("status"))
			return pay5;
		JsonObject micro = null;
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
			if (micro == null && e.getAsJsonObject().get("TYPE").getAsInt() == 2)
				micro = e.getAsJsonObject();
		long amount = pay5.get("AMOUNT").getAsLong();
		String err = micro == null ? (en ? "No micro account" : "Няма микросметка") : Backend.debit(user, micro.get("ID").getAsString(), amount, en);
		if (err != null)
			return Backend.err("NOT_OK", err);
		JsonObject merchant = b.user(c.get("MERCHANT_KIN"));
		Backend.credit(merchant, null, amount);
		JsonObject v = voucher(user);
		if (v != null)
			v.addProperty("BALANCE", v.get("BALANCE").getAsLong() + pay5.get("AMOUNT_GET").getAsLong());
		JsonObject s = session("paylogin", "ENCODED", c.get("ENCODED"));
		if (s == null)
		{
			s = new JsonObject();
			sessions("paylogin").add(s);
		}
		s.addProperty("ID", b.newId());
		s.addProperty("ENCODED", c.get("ENCODED"));
		s.addProperty("MERCHANT_KIN", c.get("MERCHANT_KIN"));
		s.addProperty("AMOUNT", amount);
		s.add("INVOICE", pay5.get("INVOICE"));
		s.addProperty("CUSTOMER_KIN", Backend.kin(user));
		for (String k : new String[]{"URL_OK", "URL_CANCEL"})
			if (p.containsKey(k))
				s.addProperty(k, p.get(k));
		state(s, 2, en);
		record(user, merchant, c.get("MIN"), micro.get("ID").getAsString(), amount, amount, pay5.get("INVOICE").getAsString());
		JsonObject id = new JsonObject();
		id.add("ID", s.get("ID"));
		JsonObject r = Backend.ok();
		r.add("pay5", id);
		return r;
	}

	private JsonObject plgState(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject s = session("paylogin", "ID", p.get("tid"));
		if (s == null || !Backend.kin(user).equals(s.get("CUSTOMER_KIN").getAsString()))
			return Backend.err("NOT_OK", en ? "Unknown payment" : "Непознато плащане");
		if (s.get("STATE").getAsInt() == 2)
			state(s, 3, en);
		JsonObject t = new JsonObject();
		for (String k : new String[]{"ID", "STATE", "STATE.TEXT"})
			t.add(k, s.get(k));
		JsonObject r = Backend.ok();
		r.add("transfer", t);
		return r;
	}

	// The site's checkout page asks where to go on: the ok or cancel URL once the payment ended.
	private String plgResult(Map<String, String> p, boolean en)
	{
		JsonObject s = session("paylogin", "ENCODED", p.get("encoded"));
		int state = s == null ? 1 : s.get("STATE").getAsInt();
		String key = state == 3 ? "URL_OK" : state == 4 ? "URL_CANCEL" : null;
		return key == null || !s.has(key) ? "wait" : s.get(key).getAsString();
	}
}
