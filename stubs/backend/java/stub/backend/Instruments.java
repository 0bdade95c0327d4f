// Stand-in for the backend's payment instruments part, written from the app's callers
// (data/EpayData.java reloadPaymentInstruments, background/epay/PayInsBalanceCheckBackground.java,
// fragments/epay/PayInsViewFragment.java, PayInsViewLimitsFragment.java, VirtualCardFormFragment.java,
// activities/epay/phone/PayInsListActivity.java, VirtualCardFormActivity.java,
// activities/EpayNavigationActivity.java). Balances come from the shared ledger; EPCards (EPCARD 1)
// draw on the micro account named by REF. Card secrets, block flags and limits of each EPCard are
// kept in users[i].epcards (by instrument ID), the limit bounds and defaults in the top-level
// "epcard" object. Serves the card add/verify pages and the pages of the web-view services.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Map;

final class Instruments
{
	private static final String[] FLAGS = {"BLOCKED_USER", "BLOCKED_ATM", "BLOCKED_ADMIN", "BLOCKED_PIN_CHANGE", "BLOCKED",
		"FORBID_EZP", "FORBID_POS", "FORBID_ATM"};
	private static final String[] LIMITS = {"LIMIT_AMOUNT", "LIMIT_AMOUNT_24H", "LIMIT_AMOUNT_7D"};
	/** Web-view services: permission page path -> {title bg, title en, recipient kind}. */
	private static final String[][] SERVICES = {
		{"/wv/bank/trans", "Банков превод", "Bank transfer", "IBAN"},
		{"/wv/bank/trans/eur", "Банков превод в евро", "Bank transfer in euro", "IBAN"},
		{"/wv/ezp/send", "Изпращане на пари", "Send money", "GSM"},
		{"/wv/supply/micro", "Превод към микросметка", "Transfer to a micro account", "GSM"},
		{"/wv/gsm/topup", "Зареждане на GSM", "GSM top-up", "PHONE"},
		{"/wv/prepaid", "Предплатени услуги", "Prepaid services", "CODE"},
	};

	private final Backend b;
	private final SecureRandom random = new SecureRandom();

	private Instruments(Backend b)
	{
		this.b = b;
	}

	static void register(Backend b)
	{
		Instruments s = new Instruments(b);
		b.on("/user/info/pins", (u, p, en) -> s.pins(u));
		b.on("/user/info/pins/balance", s::balance);
		b.on("/epcard/blocks", (u, p, en) -> s.blocks(u, p, en));
		b.on("/epcards/block", (u, p, en) -> s.block(u, p, en, true));
		b.on("/epcards/unblock", (u, p, en) -> s.block(u, p, en, false));
		b.on("/pins/save/name", s::rename);
		b.on("/vcard/info", s::cardInfo);
		b.on("/epcard/limits", s::limits);
		b.on("/epcards/limits/save", s::limitsSave);
		b.on("/vcard/init", (u, p, en) -> s.vcardInit(u, en));
		b.on("/vcard/new", s::vcardNew);
		b.page(Backend.MOBILE + "/help", s::help);
		for (String path : new String[]{"/wv/card/add", "/card/add"})
		{
			b.page(Backend.MOBILE + path, (p, en) -> s.cardAddPage(p, en, path));
			b.page(Backend.MOBILE + path + "/save", s::cardAdd);
		}
		for (String path : new String[]{"/wv/card/verify", "/card/verify"})
		{
			b.page(Backend.MOBILE + path, (p, en) -> s.cardVerifyPage(p, en, path));
			b.page(Backend.MOBILE + path + "/save", s::cardVerify);
		}
		for (String[] service : SERVICES)
		{
			b.page(Backend.MOBILE + service[0], (p, en) -> s.servicePage(p, en, service));
			b.page(Backend.MOBILE + service[0] + "/pay", (p, en) -> s.servicePay(p, en, service));
		}
	}

	private JsonObject pins(JsonObject user)
	{
		JsonObject r = Backend.ok();
		r.add("payment_instruments", user.getAsJsonArray("payment_instruments").deepCopy());
		return r;
	}

	// pins "id1,id2": each instrument's balance; an EPCard shows its micro account's
	private JsonObject balance(JsonObject user, Map<String, String> p, boolean en)
	{
		if (Backend.blank(p.get("pins")))
			return Backend.err("NOT_OK", en ? "No payment instrument chosen" : "Не е избран платежен инструмент");
		JsonArray out = new JsonArray();
		for (String id : p.get("pins").split(","))
		{
			JsonObject i = Backend.instrument(user, id.trim()), c = new JsonObject();
			c.addProperty("ID", id.trim());
			JsonObject funds = i != null && i.has("REF") ? Backend.instrument(user, i.get("REF").getAsString()) : i;
			if (i == null || funds == null)
				error(c, en ? "Unknown payment instrument" : "Непознат платежен инструмент");
			else if (i.get("TYPE").getAsInt() == 1 && !flag(i, "VERIFIED"))
				error(c, en ? "The card is not verified" : "Картата не е потвърдена");
			else if (!funds.has("BALANCE"))
				error(c, en ? "No balance for this instrument" : "Няма наличност за този инструмент");
			else
			{
				c.addProperty("STATUS", "OK");
				c.add("BALANCE", funds.get("BALANCE"));
				c.add("CURRENCY", funds.has("CURRENCY") ? funds.get("CURRENCY") : i.get("CURRENCY"));
			}
			out.add(c);
		}
		JsonObject r = Backend.ok();
		r.add("payment_instruments", out);
		return r;
	}

	private static void error(JsonObject c, String message)
	{
		c.addProperty("STATUS", "ERR");
		c.addProperty("ERRM", message);
	}

	private static boolean flag(JsonObject o, String key)
	{
		return o.has(key) && o.get(key).getAsInt() == 1;
	}

	/** The EPCard state of the user's instrument p.id, or null. */
	private static JsonObject epcard(JsonObject user, String id)
	{
		JsonObject cards = user.getAsJsonObject("epcards");
		return id == null || cards == null || !cards.has(id) ? null : cards.getAsJsonObject(id);
	}

	private static JsonObject noCard(boolean en)
	{
		return Backend.err("NOT_OK", en ? "Unknown card" : "Непозната карта");
	}

	private JsonObject blocks(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = epcard(user, p.get("id"));
		if (c == null)
			return noCard(en);
		JsonObject r = Backend.ok();
		for (String f : FLAGS)
			r.addProperty(f, flag(c, f) ? 1 : 0);
		return r;
	}

	// Blocking by the holder sets BLOCKED_USER; only that block can be lifted here.
	private JsonObject block(JsonObject user, Map<String, String> p, boolean en, boolean block)
	{
		JsonObject c = epcard(user, p.get("id"));
		if (c == null)
			return noCard(en);
		for (String f : new String[]{"BLOCKED_ATM", "BLOCKED_ADMIN", "BLOCKED_PIN_CHANGE"})
			if (flag(c, f))
				return Backend.err("NOT_OK", en ? "The card is blocked by the issuer; call the bank" : "Картата е блокирана от издателя; обадете се в банката");
		if (block == flag(c, "BLOCKED_USER"))
			return Backend.err("NOT_OK", block ? (en ? "The card is already blocked" : "Картата вече е блокирана")
				: (en ? "The card is not blocked" : "Картата не е блокирана"));
		c.addProperty("BLOCKED_USER", block ? 1 : 0);
		return Backend.ok();
	}

	private JsonObject rename(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject i = p.get("id") == null ? null : Backend.instrument(user, p.get("id"));
		if (i == null)
			return Backend.err("NOT_OK", en ? "Unknown payment instrument" : "Непознат платежен инструмент");
		String name = p.get("name");
		if (Backend.blank(name) || name.trim().length() > 64)
			return Backend.err("NOT_OK", en ? "Invalid name" : "Невалидно име");
		i.addProperty("NAME", name.trim());
		return Backend.ok();
	}

	private JsonObject cardInfo(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject i = p.get("id") == null ? null : Backend.instrument(user, p.get("id")), c = epcard(user, p.get("id"));
		if (i == null || c == null || !flag(i, "VIRTUAL"))
			return Backend.err("NOT_OK", en ? "Not a virtual card" : "Не е виртуална карта");
		JsonObject r = Backend.ok();
		r.add("CARD_NO", c.get("CARD_NO"));
		r.add("CVC", c.get("CVC"));
		return r;
	}

	private JsonObject limits(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = epcard(user, p.get("id"));
		if (c == null)
			return noCard(en);
		JsonObject defaults = b.state.getAsJsonObject("epcard").getAsJsonObject("defaults"), r = Backend.ok();
		for (String type : new String[]{"POS", "ATM"})
		{
			JsonObject l = c.getAsJsonObject(type).deepCopy(), d = defaults.getAsJsonObject(type);
			boolean isDefault = true;
			for (String k : LIMITS)
				isDefault &= l.get(k).equals(d.get(k));
			l.add("LIMIT_COUNT_24H", d.get("LIMIT_COUNT_24H"));
			l.add("LIMIT_COUNT_7D", d.get("LIMIT_COUNT_7D"));
			l.addProperty("DEFAULTS", isDefault ? 1 : 0);
			r.add(type, l);
		}
		return r;
	}

	// limits_edit {POS?: {LIMIT_AMOUNT?, ...}, ATM?: {...}}: each value within the card's bounds,
	// single <= 24 h <= 7 days after the change; nothing is saved when one is refused
	private JsonObject limitsSave(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject c = epcard(user, p.get("id"));
		if (c == null)
			return noCard(en);
		JsonObject edit;
		try
		{
			edit = JsonParser.parseString(String.valueOf(p.get("limits_edit"))).getAsJsonObject();
		}
		catch (RuntimeException e)
		{
			edit = new JsonObject();
		}
		if (edit.size() == 0)
			return Backend.err("NOT_OK", en ? "No limits to change" : "Няма променени лимити");
		JsonObject max = b.state.getAsJsonObject("epcard").getAsJsonObject("max"), changed = new JsonObject();
		for (String type : new String[]{"POS", "ATM"})
		{
			JsonObject l = c.getAsJsonObject(type).deepCopy();
			if (edit.has(type))
				for (Map.Entry<String, JsonElement> e : edit.getAsJsonObject(type).entrySet())
				{
					long v;
					try
					{
						v = e.getValue().getAsLong();
					}
					catch (RuntimeException x)
					{
						v = -1;
					}
					long top = max.getAsJsonObject(type).has(e.getKey()) ? max.getAsJsonObject(type).get(e.getKey()).getAsLong() : -1;
					if (v < 0 || v > top)
						return Backend.err("NOT_OK", en ? type + " limit out of range (0 - " + money(top) + ")"
							: "Лимит " + type + " извън допустимото (0 - " + money(top) + ")");
					l.addProperty(e.getKey(), v);
				}
			if (l.get("LIMIT_AMOUNT").getAsLong() > l.get("LIMIT_AMOUNT_24H").getAsLong()
				|| l.get("LIMIT_AMOUNT_24H").getAsLong() > l.get("LIMIT_AMOUNT_7D").getAsLong())
				return Backend.err("NOT_OK", en ? type + ": a single payment cannot exceed the 24 h limit, nor that the 7 days limit"
					: type + ": единичното плащане не може да надвишава лимита за 24 ч., нито той - лимита за 7 дни");
			changed.add(type, l);
		}
		for (String type : new String[]{"POS", "ATM"})
			c.add(type, changed.get(type));
		return Backend.ok();
	}

	private static String money(long minor)
	{
		return String.format("%d.%02d", minor / 100, minor % 100);
	}

	// the micro accounts that can fund a virtual card, with the limits it may have
	private JsonObject vcardInit(JsonObject user, boolean en)
	{
		JsonArray micros = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject();
			if (i.get("TYPE").getAsInt() != 2)
				continue;
			JsonObject m = new JsonObject();
			m.add("ID", i.get("ID"));
			m.add("NAME", i.get("NAME"));
			if (i.has("IBAN"))
				m.add("IBAN", i.get("IBAN"));
			m.add("LIMITS", b.state.getAsJsonObject("epcard").getAsJsonObject("vcard").deepCopy());
			micros.add(m);
		}
		if (micros.isEmpty())
			return Backend.err("NOT_OK", en ? "You have no micro account" : "Нямате микросметка");
		JsonObject r = Backend.ok();
		r.add("micros", micros);
		return r;
	}

	private JsonObject vcardNew(JsonObject user, Map<String, String> p, boolean en)
	{
		String name = p.get("vcard_name");
		if (Backend.blank(name) || name.trim().length() > 128)
			return Backend.err("NOT_OK", en ? "Invalid name" : "Невалидно име");
		JsonObject micro = p.get("micro") == null ? null : Backend.instrument(user, p.get("micro"));
		if (micro == null || micro.get("TYPE").getAsInt() != 2)
			return Backend.err("NOT_OK", en ? "Choose a micro account" : "Изберете микросметка");
		boolean onetime = "1".equals(p.get("vcard_onetime"));
		JsonObject bounds = b.state.getAsJsonObject("epcard").getAsJsonObject("vcard");
		long single = amount(p.get("limit_single")), daily = onetime ? single : amount(p.get("limit_daily")),
			weekly = onetime ? single : amount(p.get("limit_weekly"));
		if (single <= 0 || single > bounds.get("SINGLE").getAsLong() || daily > bounds.get("DAILY").getAsLong()
			|| weekly > bounds.get("WEEKLY").getAsLong() || single > daily || daily > weekly)
			return Backend.err("NOT_OK", en ? "Limits out of range (single up to " + money(bounds.get("SINGLE").getAsLong())
				+ ", 24 h up to " + money(bounds.get("DAILY").getAsLong()) + ", 7 days up to " + money(bounds.get("WEEKLY").getAsLong()) + ")"
				: "Лимитите са извън допустимото (еднократно до " + money(bounds.get("SINGLE").getAsLong()) + ", за 24 ч. до "
				+ money(bounds.get("DAILY").getAsLong()) + ", за 7 дни до " + money(bounds.get("WEEKLY").getAsLong()) + ")");
		String id = b.newId(), number = cardNumber("4402");
		LocalDate until = LocalDate.now(ZoneOffset.UTC).plusMonths(onetime ? 1 : 36);
		JsonObject i = new JsonObject();
		i.addProperty("ID", id);
		i.addProperty("TYPE", 1);
		i.addProperty("NAME", name.trim());
		i.addProperty("EXPIRES", String.format("%02d/%d", until.getMonthValue(), until.getYear()));
		i.addProperty("VERIFIED", 1);
		i.add("CURRENCY", micro.get("CURRENCY"));
		i.addProperty("EPCARD", 1);
		i.addProperty("CARD_TYPE", 2);
		i.addProperty("CARD_TYPE_DESCR", onetime ? (en ? "Single-use virtual card" : "Еднократна виртуална карта")
			: (en ? "Virtual card" : "Виртуална карта"));
		i.addProperty("CARD_TYPE_COUNTRY", "BG");
		i.addProperty("DESCR", number.substring(0, 4) + " **** **** " + number.substring(12));
		i.add("REF", micro.get("ID"));
		i.addProperty("VIRTUAL", 1);
		i.addProperty("ONETIME", onetime ? 1 : 0);
		user.getAsJsonArray("payment_instruments").add(i);
		JsonObject c = new JsonObject(), pos = new JsonObject(), atm = new JsonObject();
		c.addProperty("CARD_NO", number);
		c.addProperty("CVC", String.format("%03d", random.nextInt(1000)));
		for (String f : FLAGS)
			c.addProperty(f, f.equals("FORBID_ATM") ? 1 : 0);
		pos.addProperty("LIMIT_AMOUNT", single);
		pos.addProperty("LIMIT_AMOUNT_24H", daily);
		pos.addProperty("LIMIT_AMOUNT_7D", weekly);
		for (String k : LIMITS)
			atm.addProperty(k, 0);
		c.add("POS", pos);
		c.add("ATM", atm);
		if (!user.has("epcards"))
			user.add("epcards", new JsonObject());
		user.getAsJsonObject("epcards").add(id, c);
		JsonObject r = Backend.ok();
		r.addProperty("id", id);
		return r;
	}

	private static long amount(String s)
	{
		try
		{
			return s == null ? 0 : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/** A 16-digit number with the prefix and a valid Luhn check digit. */
	private String cardNumber(String prefix)
	{
		StringBuilder s = new StringBuilder(prefix);
		while (s.length() < 15)
			s.append(random.nextInt(10));
		return s.append(luhnDigit(s.toString())).toString();
	}

	private static int luhnDigit(String body)
	{
		int sum = 0;
		for (int k = 0; k < body.length(); k++)
		{
			int d = body.charAt(body.length() - 1 - k) - '0';
			if (k % 2 == 0)
				d = d * 2 > 9 ? d * 2 - 9 : d * 2;
			sum += d;
		}
		return (10 - sum % 10) % 10;
	}

	private static boolean luhn(String number)
	{
		return number.matches("\\d{13,19}") && luhnDigit(number.substring(0, number.length() - 1)) == number.charAt(number.length() - 1) - '0';
	}

	// ---- pages ----

	private String help(Map<String, String> p, boolean en)
	{
		if ("vcard".equals(p.get("page")))
		{
			JsonObject v = b.state.getAsJsonObject("epcard").getAsJsonObject("vcard");
			return page(en ? "Virtual card issuing terms" : "Условия за издаване на виртуална карта",
				"<p id=\"terms\">" + (en ? "A virtual card is issued free of charge to a micro account and pays from its balance. "
					+ "A single-use card serves one payment; a long-term card is valid for 3 years. Limits: a payment up to "
					: "Виртуалната карта се издава безплатно към микросметка и плаща от нейната наличност. "
					+ "Еднократната карта служи за едно плащане; дългосрочната е валидна 3 години. Лимити: плащане до ")
					+ money(v.get("SINGLE").getAsLong()) + (en ? ", in 24 h up to " : ", за 24 ч. до ") + money(v.get("DAILY").getAsLong())
					+ (en ? ", in 7 days up to " : ", за 7 дни до ") + money(v.get("WEEKLY").getAsLong()) + ".</p>", "");
		}
		if ("fav".equals(p.get("page")))
			return page(en ? "Help" : "Помощ", "<h1>" + (en ? "Favourites" : "Любими") + "</h1><p>"
				+ (en ? "A favourite keeps a payment you make often: tap it, check the amount and pay."
					: "Любимото пази плащане, което правите често: докоснете го, проверете сумата и платете.") + "</p>", "");
		return Profile.help(p, en);
	}

	private static String page(String title, String body, String script)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
			+ Backend.html(title) + "</title></head><body><h1>" + Backend.html(title) + "</h1>" + body
			+ "<p id=\"m\"></p><script>\n" + script + "</script></body></html>";
	}

	private static String hidden(Map<String, String> p, String... keys)
	{
		StringBuilder s = new StringBuilder();
		for (String k : keys)
			s.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(Backend.html(p.get(k))).append("\">");
		return s.toString();
	}

	private static String field(String name, String label, String type)
	{
		return "<p><label>" + Backend.html(label) + " <input name=\"" + name + "\" type=\"" + type + "\"></label></p>";
	}

	// The form posts its fields as JSON to action; the answer's errm is shown. In the app's web view
	// (window.EpayApp) the page asks for the PIN first when auth is set, and when done returns to
	// the instruments; in a browser it goes back to the app through epaybg://instruments.
	private static String submit(String action, boolean auth, String done)
	{
		return "var f = document.getElementById('f');\n"
			+ "function send() {\n"
			+ " var x = new XMLHttpRequest(), d = {};\n"
			+ " for (var k = 0; k < f.elements.length; k++) if (f.elements[k].name) d[f.elements[k].name] = f.elements[k].value;\n"
			+ " x.open('POST', '" + action + "');\n"
			+ " x.setRequestHeader('Content-Type', 'application/json; charset=utf-8');\n"
			+ " x.onload = function () {\n"
			+ "  var r = JSON.parse(x.responseText);\n"
			+ "  document.getElementById('m').textContent = r.errm || r.message || '';\n"
			+ "  if (r.status !== 'OK') return;\n"
			+ "  if (window.EpayApp) EpayApp.call('navigate', {screen: '" + done + "', finish: 1});\n"
			+ "  else location.href = 'epaybg://" + done + "';\n"
			+ " };\n"
			+ " x.send(JSON.stringify(d));\n"
			+ "}\n"
			+ "window.onAuth = function (r) { if (r.success) send(); };\n"
			+ "f.onsubmit = function (e) {\n"
			+ " e.preventDefault();\n"
			+ (auth ? " if (window.EpayApp) EpayApp.call('authenticate', {context: 'pay', callback: 'onAuth'}); else send();\n" : " send();\n")
			+ "};\n";
	}

	private String cardAddPage(Map<String, String> p, boolean en, String path)
	{
		String title = en ? "Add a card" : "Добавяне на карта";
		if (b.pageUser(p) == null)
			return page(title, "<p>" + (en ? "Invalid session" : "Невалидна сесия") + "</p>", "");
		return page(title, "<form id=\"f\">" + hidden(p, "deviceid", "token", "lang")
			+ field("CARD_NO", en ? "Card number" : "Номер на карта", "text")
			+ field("EXPIRES", en ? "Valid until (MM/YYYY)" : "Валидна до (ММ/ГГГГ)", "text")
			+ field("HOLDER", en ? "Name on the card" : "Име върху картата", "text")
			+ "<p><button>" + (en ? "Add" : "Добави") + "</button></p></form>",
			submit(Backend.MOBILE + path + "/save", false, "instruments"));
	}

	// a new card is unverified; the issuing bank reserves a small amount that the holder then types
	// on the verify page (here the bank's message is this answer's)
	private String cardAdd(Map<String, String> p, boolean en)
	{
		JsonObject user = b.pageUser(p), r;
		if (user == null)
			return json(Backend.err("EBADT", en ? "Invalid session" : "Невалидна сесия"));
		String number = String.valueOf(p.get("CARD_NO")).replaceAll("\\s", ""), expires = String.valueOf(p.get("EXPIRES")).trim();
		if (!luhn(number))
			return json(Backend.err("NOT_OK", en ? "Invalid card number" : "Невалиден номер на карта"));
		if (!expires.matches("(0[1-9]|1[0-2])/\\d{4}") || LocalDate.of(Integer.parseInt(expires.substring(3)),
			Integer.parseInt(expires.substring(0, 2)), 1).plusMonths(1).isBefore(LocalDate.now(ZoneOffset.UTC)))
			return json(Backend.err("NOT_OK", en ? "Invalid expiry date" : "Невалиден срок на валидност"));
		if (Backend.blank(p.get("HOLDER")))
			return json(Backend.err("NOT_OK", en ? "Type the name on the card" : "Въведете името върху картата"));
		JsonObject i = new JsonObject();
		i.addProperty("ID", b.newId());
		i.addProperty("TYPE", 1);
		i.addProperty("NAME", (number.startsWith("4") ? "Visa" : number.startsWith("5") ? "Mastercard" : "Card")
			+ " ****" + number.substring(number.length() - 4));
		i.addProperty("EXPIRES", expires);
		i.addProperty("VERIFIED", 0);
		i.addProperty("BALANCE", 0);
		i.addProperty("CURRENCY", "BGN");
		i.addProperty("VERIFY_AMOUNT", 1 + random.nextInt(199));
		user.getAsJsonArray("payment_instruments").add(i);
		r = Backend.ok();
		r.add("ID", i.get("ID"));
		r.addProperty("message", (en ? "Card added. Your bank reserved " : "Картата е добавена. Банката ви блокира ")
			+ money(i.get("VERIFY_AMOUNT").getAsLong()) + (en ? " BGN; type that amount to verify the card."
			: " лв.; въведете тази сума, за да потвърдите картата."));
		return json(r);
	}

	private String cardVerifyPage(Map<String, String> p, boolean en, String path)
	{
		String title = en ? "Verify a card" : "Потвърждаване на карта";
		JsonObject user = b.pageUser(p), i = user == null || p.get("ID") == null ? null : Backend.instrument(user, p.get("ID"));
		if (i == null)
			return page(title, "<p>" + (en ? "Unknown card" : "Непозната карта") + "</p>", "");
		return page(title, "<p>" + Backend.html(i.get("NAME").getAsString()) + "</p><form id=\"f\">" + hidden(p, "deviceid", "token", "lang", "ID")
			+ field("AMOUNT", en ? "Reserved amount" : "Блокирана сума", "text")
			+ "<p><button>" + (en ? "Verify" : "Потвърди") + "</button></p></form>",
			submit(Backend.MOBILE + path + "/save", false, "instruments"));
	}

	private String cardVerify(Map<String, String> p, boolean en)
	{
		JsonObject user = b.pageUser(p), i = user == null || p.get("ID") == null ? null : Backend.instrument(user, p.get("ID"));
		if (i == null || !i.has("VERIFY_AMOUNT"))
			return json(Backend.err("NOT_OK", en ? "Unknown card" : "Непозната карта"));
		long typed = amount(String.valueOf(p.get("AMOUNT")).replaceAll("[^0-9]", ""));
		if (typed != i.get("VERIFY_AMOUNT").getAsLong())
			return json(Backend.err("NOT_OK", en ? "Wrong amount" : "Грешна сума"));
		i.addProperty("VERIFIED", 1);
		i.remove("VERIFY_AMOUNT");
		return json(Backend.ok());
	}

	private String servicePage(Map<String, String> p, boolean en, String[] service)
	{
		String title = en ? service[2] : service[1];
		JsonObject user = b.pageUser(p);
		if (user == null)
			return page(title, "<p>" + (en ? "Invalid session" : "Невалидна сесия") + "</p>", "");
		StringBuilder pins = new StringBuilder("<p><select name=\"PINS\">");
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject();
			if (i.has("BALANCE") && i.get("TYPE").getAsInt() != 7)
				pins.append("<option value=\"").append(Backend.html(i.get("ID").getAsString())).append("\">")
					.append(Backend.html(i.get("NAME").getAsString())).append("</option>");
		}
		String rcpt;
		switch (service[3])
		{
			case "IBAN": rcpt = field("RCPT", "IBAN", "text") + field("RCPT_NAME", en ? "Beneficiary" : "Получател", "text"); break;
			case "GSM": rcpt = field("RCPT", en ? "Recipient's phone" : "Телефон на получателя", "tel"); break;
			case "PHONE": rcpt = field("RCPT", en ? "Phone number" : "Телефонен номер", "tel"); break;
			default: rcpt = field("RCPT", en ? "Service code" : "Код на услугата", "text");
		}
		return page(title, "<form id=\"f\">" + hidden(p, "deviceid", "token", "lang") + rcpt
			+ field("AMOUNT", en ? "Amount" : "Сума", "text") + pins + "</select></p>"
			+ "<p><button>" + (en ? "Pay" : "Плати") + "</button></p></form>",
			submit(Backend.MOBILE + service[0] + "/pay", true, "instruments"));
	}

	// the page's payment: from the chosen instrument; to a user of this stand-in for the GSM kinds
	private String servicePay(Map<String, String> p, boolean en, String[] service)
	{
		JsonObject user = b.pageUser(p);
		if (user == null)
			return json(Backend.err("EBADT", en ? "Invalid session" : "Невалидна сесия"));
		String rcpt = String.valueOf(p.get("RCPT")).replaceAll("\\s", "");
		long amount = amount(String.valueOf(p.get("AMOUNT")).replaceAll("[^0-9]", ""));
		JsonObject to = null;
		boolean valid;
		switch (service[3])
		{
			case "IBAN": valid = rcpt.matches("[A-Z]{2}\\d{2}[A-Z0-9]{11,30}"); break;
			case "GSM": valid = (to = b.userBy("GSM", rcpt)) != null && to != user; break;
			case "PHONE": valid = rcpt.matches("(\\+359|0)8\\d{8}"); break;
			default: valid = rcpt.matches("\\d{4,20}");
		}
		if (!valid)
			return json(Backend.err("NOT_OK", en ? "Invalid recipient" : "Невалиден получател"));
		if (amount <= 0)
			return json(Backend.err("NOT_OK", en ? "Invalid amount" : "Невалидна сума"));
		JsonObject from = p.get("PINS") == null ? null : Backend.instrument(user, p.get("PINS"));
		if (from != null && from.get("TYPE").getAsInt() == 7)
			from = null;
		String error = from == null ? (en ? "Unknown payment instrument" : "Непознат платежен инструмент")
			: Backend.debit(user, p.get("PINS"), amount, en);
		if (error != null)
			return json(Backend.err("NOT_OK", error));
		String title = en ? service[2] : service[1];
		JsonObject row = new JsonObject();
		row.addProperty("CORR", to != null ? to.getAsJsonObject("userinfo").get("REAL_NAME").getAsString()
			: Backend.blank(p.get("RCPT_NAME")) ? rcpt : p.get("RCPT_NAME"));
		if (to != null)
		{
			row.addProperty("CORR_KIN", Backend.kin(to));
			row.add("CORR_NAME", to.getAsJsonObject("userinfo").get("REAL_NAME"));
		}
		row.add("PAYMENT_INSTRUMENT", from.get("ID"));
		row.add("PAYMENT_INSTRUMENT_NAME", from.get("NAME"));
		row.addProperty("SUM_D", amount);
		row.add("CURRENCY", from.get("CURRENCY"));
		row.addProperty("DESCR", title + " " + rcpt);
		row.addProperty("TYPE", 2);
		b.record(user, row);
		if (to != null)
		{
			Backend.credit(to, null, amount);
			JsonObject in = new JsonObject();
			in.addProperty("CORR", user.getAsJsonObject("userinfo").get("REAL_NAME").getAsString());
			in.addProperty("CORR_KIN", Backend.kin(user));
			in.add("CORR_NAME", user.getAsJsonObject("userinfo").get("REAL_NAME"));
			in.addProperty("SUM_C", amount);
			in.add("CURRENCY", from.get("CURRENCY"));
			in.addProperty("DESCR", title);
			in.addProperty("TYPE", 1);
			b.record(to, in);
		}
		JsonObject r = Backend.ok();
		r.addProperty("message", en ? "Paid" : "Платено");
		return json(r);
	}

	private static String json(JsonObject o)
	{
		return o.toString();
	}
}
