// Stand-in endpoints of the history and its search, the registered utility bills, the vignettes and
// the sale events' tickets. Written from the app's callers (fragments/epay/HistoryListFragment.java,
// HistorySearchFragment.java, RegBillsListFragment.java, RegBillsMercsFragment.java,
// RegBillsViewFragment.java, VignetteFormFragment.java, background/epay/PaymentCheckBackground.java,
// SaleEventsListFragment.java, SaleEventsViewFragment.java); answers are computed from the request
// and the shared state of data.json.
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

import static stub.backend.Backend.array;
import static stub.backend.Backend.str;
import static stub.backend.Backend.text;

final class Services
{
	private final Backend b;

	private Services(Backend b)
	{
		this.b = b;
	}

	static void register(Backend b)
	{
		Services s = new Services(b);
		b.on("/user/info/history", s::history);
		b.on("/user/info/history/search", s::historySearch);
		b.on("/bills/view", s::billsView);
		b.on("/bills/merchants", (user, p, en) -> s.listed("merchants", "merchants"));
		b.on("/bills/add", s::billsAdd);
		b.on("/bills/save", s::billsEdit);
		b.on("/bills/delete", s::billsDelete);
		b.on("/vignette/countries", (user, p, en) -> s.listed("data", "vignette_countries"));
		b.on("/vignette/categories", (user, p, en) -> s.listed("data", "vignette_categories"));
		b.on("/vignette/check", s::vignetteCheck);
		b.on("/vignette/pay", s::vignettePay);
		b.on("/vignette/state", s::vignetteState);
		b.on("/events/list", s::events);
		b.on("/events/ticket/check", (user, p, en) -> s.ticket(user, p, en, false));
		b.on("/events/ticket/checkout", (user, p, en) -> s.ticket(user, p, en, true));
	}

	// --- history

	private JsonObject history(JsonObject user, Map<String, String> p, boolean en)
	{
		return page(user, p, row -> true);
	}

	// DATE_FROM and DATE_TO are the local midnights of the days entered: the last day is taken whole.
	// A sum of 0 and an absent field filter nothing; MVMNT_TYPE "ct" is credit, "dt" debit.
	private JsonObject historySearch(JsonObject user, Map<String, String> p, boolean en)
	{
		long from = num(p.get("DATE_FROM")), to = num(p.get("DATE_TO"));
		long min = num(p.get("FROM_SUM")), max = num(p.get("TO_SUM"));
		String account = p.get("ACCOUNT"), type = p.get("MVMNT_TYPE");
		String corr = lower(p.get("CORR")), descr = lower(p.get("DESCR"));
		if (from <= 0 || to <= 0 || from > to)
			return Backend.err("NOT_OK", en ? "Invalid period" : "Невалиден период");
		return page(user, p, row ->
		{
			long dat = num(str(row, "DAT")), sum = num(str(row, "SUM_C")) + num(str(row, "SUM_D"));
			boolean credit = "1".equals(str(row, "TYPE"));
			return dat >= from && dat < to + 86400
				&& (account == null || account.equals(str(row, "PAYMENT_INSTRUMENT")))
				&& (min == 0 || sum >= min) && (max == 0 || sum <= max)
				&& (type == null || ("ct".equals(type) ? credit : !credit))
				&& (corr == null || lower(text(row, "CORR") + " " + text(row, "CORR_NAME") + " ").contains(corr))
				&& (descr == null || lower(text(row, "DESCR") + " " + text(row, "LONGDESCR") + " ").contains(descr));
		});
	}

	// The rows that match, from offset, at most limit of them; past the end no array (the app's end of paging).
	private JsonObject page(JsonObject user, Map<String, String> p, Predicate<JsonObject> match)
	{
		List<JsonObject> rows = new ArrayList<>();
		for (JsonElement e : user.getAsJsonArray("history"))
			if (match.test(e.getAsJsonObject()))
				rows.add(e.getAsJsonObject());
		int offset = (int) Math.max(0, num(p.get("offset"))), limit = (int) num(p.get("limit"));
		if (limit <= 0)
			limit = 20;
		JsonArray out = new JsonArray();
		for (int i = offset; i < rows.size() && i < offset + limit; i++)
			out.add(withCorrespondent(rows.get(i)));
		JsonObject r = Backend.ok();
		if (out.size() > 0)
			r.add("history", out);
		return r;
	}

	// A row whose correspondent is a user of the state gets the correspondent's block (CORR_ID and
	// contacts), which the app reads only when CORR_ID is there.
	private JsonObject withCorrespondent(JsonObject row)
	{
		JsonObject out = row.deepCopy();
		String kin = str(row, "CORR_KIN");
		JsonObject corr = kin == null ? null : b.userBy("KIN", kin);
		if (corr != null && !out.has("CORR_ID"))
		{
			JsonObject info = corr.getAsJsonObject("userinfo");
			out.add("CORR_ID", info.get("ID"));
			if (!out.has("CORR_NAME"))
				out.add("CORR_NAME", info.get("REAL_NAME"));
			if (info.has("GSM"))
				out.add("CORR_PHONE", info.get("GSM"));
			if (info.has("EMAIL"))
				out.add("CORR_EMAIL", info.get("EMAIL"));
		}
		return out;
	}

	// --- registered utility bills: users[i].reg_bills {ID, MERCHANT, IDN, ALIAS, NTF_PENDING} of the top-level merchants

	private JsonObject billsView(JsonObject user, Map<String, String> p, boolean en)
	{
		int offset = (int) Math.max(0, num(p.get("offset"))), limit = (int) num(p.get("limit"));
		JsonArray bills = array(user, "reg_bills"), out = new JsonArray();
		for (int i = offset; i < bills.size() && i < offset + (limit <= 0 ? 20 : limit); i++)
		{
			JsonObject bill = bills.get(i).getAsJsonObject().deepCopy(), m = merchant(str(bill, "MERCHANT"));
			if (m != null)
			{
				bill.add("MERCHANT_NAME", m.get("WEB_NAME"));
				for (String[] k : new String[][]{{"PIC", "MERCHANT_PIC"}, {"CUSTOMER_PHONE", "MERCHANT_PHONE"},
					{"CUSTOMER_EMAIL", "MERCHANT_EMAIL"}, {"LONG_DESC", "LONG_DESC"}})
					if (m.has(k[0]))
						bill.add(k[1], m.get(k[0]));
			}
			out.add(bill);
		}
		JsonObject r = Backend.ok();
		if (out.size() > 0)
			r.add("bills", out);
		return r;
	}

	/** A list of the data file's, as it is: the merchants, the vignettes' countries and categories. */
	private JsonObject listed(String key, String list)
	{
		JsonObject r = Backend.ok();
		r.add(key, b.state.getAsJsonArray(list));
		return r;
	}

	private JsonObject billsAdd(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject m = merchant(p.get("MERCHANT"));
		if (m == null)
			return Backend.err("NOT_OK", en ? "Unknown merchant" : "Непознат търговец");
		String refused = checkBill(m, p, en);
		if (refused != null)
			return Backend.err("NOT_OK", refused);
		for (JsonElement e : array(user, "reg_bills"))
			if (m.get("ID").getAsString().equals(str(e.getAsJsonObject(), "MERCHANT"))
				&& p.get("IDN").trim().equals(str(e.getAsJsonObject(), "IDN")))
				return Backend.err("NOT_OK", en ? "This subscriber number is already registered" : "Този абонатен номер вече е регистриран");
		JsonObject bill = new JsonObject();
		bill.addProperty("ID", b.newId());
		bill.add("MERCHANT", m.get("ID"));
		bill.addProperty("IDN", p.get("IDN").trim());
		bill.addProperty("ALIAS", p.get("ALIAS").trim());
		bill.addProperty("NTF_PENDING", "1".equals(p.get("NTF_PENDING")) ? 1 : 0);
		array(user, "reg_bills").add(bill);
		JsonObject r = Backend.ok();
		r.add("id", bill.get("ID"));
		return r;
	}

	// The subscriber number of a registered bill stays; its alias and notification change.
	private JsonObject billsEdit(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject bill = regBill(user, p.get("ID"));
		if (bill == null)
			return Backend.err("NOT_OK", en ? "Unknown bill" : "Непозната сметка");
		if (Backend.blank(p.get("ALIAS")))
			return Backend.err("NOT_OK", en ? "Enter a name for the bill" : "Въведете име на сметката");
		bill.addProperty("ALIAS", p.get("ALIAS").trim());
		bill.addProperty("NTF_PENDING", "1".equals(p.get("NTF_PENDING")) ? 1 : 0);
		return Backend.ok();
	}

	private JsonObject billsDelete(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonArray deleted = new JsonArray(), notDeleted = new JsonArray();
		for (String id : String.valueOf(p.get("IDS")).split(","))
		{
			if (id.trim().isEmpty())
				continue;
			JsonObject bill = regBill(user, id.trim()), item = new JsonObject();
			item.addProperty("id", id.trim());
			if (bill != null)
			{
				array(user, "reg_bills").remove(bill);
				deleted.add(item);
			}
			else
			{
				item.addProperty("errm", en ? "Unknown bill " + id.trim() : "Непозната сметка " + id.trim());
				notDeleted.add(item);
			}
		}
		JsonObject r = Backend.ok();
		if (deleted.size() > 0)
			r.add("deleted", deleted);
		if (notDeleted.size() > 0)
			r.add("notdeleted", notDeleted);
		return r;
	}

	// A subscriber number is required and must match the merchant's pattern (IDN_RE), whose help is the answer.
	private static String checkBill(JsonObject m, Map<String, String> p, boolean en)
	{
		String idn = p.get("IDN"), re = str(m, "IDN_RE");
		if (Backend.blank(idn))
			return en ? "Enter the subscriber number" : "Въведете абонатен номер";
		if (re != null && !idn.trim().matches(re))
			return str(m, "IDN_RE_HELP") != null ? str(m, "IDN_RE_HELP") : (en ? "Invalid subscriber number" : "Невалиден абонатен номер");
		if (Backend.blank(p.get("ALIAS")))
			return en ? "Enter a name for the bill" : "Въведете име на сметката";
		return null;
	}

	private JsonObject merchant(String id)
	{
		for (JsonElement e : b.state.getAsJsonArray("merchants"))
			if (e.getAsJsonObject().get("ID").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	private static JsonObject regBill(JsonObject user, String id)
	{
		for (JsonElement e : array(user, "reg_bills"))
			if (e.getAsJsonObject().get("ID").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	// --- vignettes: top-level vignette_countries and vignette_categories; users[i].vignettes the deposits

	// The price is the type's; each instrument (card, micro account) adds its fee. The answer offers
	// the instruments with their fee, in data and at the top level.
	private JsonObject vignetteCheck(JsonObject user, Map<String, String> p, boolean en)
	{
		String refused = checkVignette(p, en);
		if (refused != null)
			return Backend.err("NOT_OK", refused);
		long price = num(p.get("vinetka_price"));
		JsonArray pins = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject();
			int type = i.get("TYPE").getAsInt();
			if (type != 1 && type != 2)
				continue;
			long fee = vignetteFee(i, price);
			JsonObject pin = new JsonObject();
			pin.add("id", i.get("ID"));
			pin.addProperty("type", type);
			pin.addProperty("tax", fee);
			pin.addProperty("status", Backend.balance(user, i) >= price + fee ? "OK" : "NOT_ENOUGH");
			if (type == 1)
				pin.addProperty("cvc_required", 1);
			pins.add(pin);
		}
		JsonObject data = new JsonObject(), r = Backend.ok();
		data.addProperty("amount", price);
		data.add("payment_instruments", pins);
		r.add("data", data);
		r.add("payment_instruments", pins);
		return r;
	}

	// Takes price and fee from the instrument, keeps the deposit in state 2 (processing) and records the payment.
	private JsonObject vignettePay(JsonObject user, Map<String, String> p, boolean en)
	{
		String refused = checkVignette(p, en);
		if (refused != null)
			return Backend.err("NOT_OK", refused);
		JsonObject pins = Backend.instrument(user, p.get("acc"));
		long price = num(p.get("vinetka_price"));
		if (pins == null || (pins.get("TYPE").getAsInt() != 1 && pins.get("TYPE").getAsInt() != 2))
			return Backend.err("NOT_OK", en ? "Unknown payment instrument" : "Непознат платежен инструмент");
		long fee = vignetteFee(pins, price);
		if (num(p.get("tax")) != fee || num(p.get("total")) != price + fee)
			return Backend.err("NOT_OK", en ? "The fee has changed, check the payment again" : "Таксата е променена, проверете плащането отново");
		if (pins.get("TYPE").getAsInt() == 1 && !String.valueOf(p.get("cvc")).matches("\\d{3,4}"))
			return Backend.err("NOT_OK", en ? "Invalid CVC" : "Невалиден CVC код");
		String debit = Backend.debit(user, pins.get("ID").getAsString(), price + fee, en);
		if (debit != null)
			return Backend.err("NOT_OK", debit);
		JsonObject type = vignetteType(p.get("vinetka_type")), deposit = new JsonObject();
		deposit.addProperty("id", b.newId());
		deposit.addProperty("amount", price);
		deposit.addProperty("tax", fee);
		deposit.addProperty("total", price + fee);
		deposit.addProperty("state", 2);
		deposit.addProperty("desc", (en ? "Vignette " : "Винетка ") + p.get("license_plate").trim() + " (" + countryName(p.get("country")) + "), "
			+ str(type, "name") + (en ? ", valid from " : ", валидна от ") + p.get("valid_from"));
		array(user, "vignettes").add(deposit);
		JsonObject row = new JsonObject();
		row.addProperty("CORR", en ? "Electronic vignette" : "Електронна винетка");
		row.add("PAYMENT_INSTRUMENT", pins.get("ID"));
		row.add("PAYMENT_INSTRUMENT_NAME", pins.get("NAME"));
		row.addProperty("SUM_D", price + fee);
		row.add("CURRENCY", pins.get("CURRENCY"));
		row.addProperty("DESCR", (en ? "Vignette " : "Винетка ") + p.get("license_plate").trim());
		row.add("LONGDESCR", deposit.get("desc"));
		row.addProperty("TYPE", 2);
		b.record(user, row);
		JsonObject data = new JsonObject(), r = Backend.ok();
		for (String k : new String[]{"id", "amount", "tax", "total"})
			data.add(k, deposit.get(k));
		r.add("data", data);
		return r;
	}

	// A deposit in processing is issued when it is asked about: state 3, with its description.
	private JsonObject vignetteState(JsonObject user, Map<String, String> p, boolean en)
	{
		JsonObject deposit = null;
		for (JsonElement e : array(user, "vignettes"))
			if (e.getAsJsonObject().get("id").getAsString().equals(p.get("deposit_id")))
				deposit = e.getAsJsonObject();
		if (deposit == null)
			return Backend.err("NOT_OK", en ? "Unknown vignette" : "Непозната винетка");
		if (deposit.get("state").getAsInt() == 2)
			deposit.addProperty("state", 3);
		JsonObject data = new JsonObject(), r = Backend.ok();
		data.add("id", deposit.get("id"));
		data.add("state", deposit.get("state"));
		data.addProperty("state.text", deposit.get("state").getAsInt() == 3 ? (en ? "Paid (00)" : "Платено (00)") : (en ? "Processing" : "Обработва се"));
		data.add("desc", deposit.get("desc"));
		r.add("data", data);
		return r;
	}

	// Type, country, plate (letters and digits, up to 20), a start date from today on, and the type's price.
	private String checkVignette(Map<String, String> p, boolean en)
	{
		JsonObject type = vignetteType(p.get("vinetka_type"));
		if (type == null)
			return en ? "Choose the vignette type" : "Изберете вид винетка";
		if (countryName(p.get("country")) == null)
			return en ? "Choose the country of registration" : "Изберете държава на регистрация";
		String plate = p.get("license_plate");
		if (plate == null || !plate.trim().matches("[\\p{L}\\d]{1,20}"))
			return en ? "Invalid licence plate" : "Невалиден регистрационен номер";
		java.time.LocalDate from;
		try
		{
			from = java.time.LocalDate.parse(String.valueOf(p.get("valid_from")), java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		}
		catch (java.time.format.DateTimeParseException e)
		{
			from = null;
		}
		if (from == null || from.isBefore(java.time.LocalDate.now()))
			return en ? "Invalid start date" : "Невалидна начална дата";
		if (num(p.get("vinetka_price")) != type.get("price").getAsLong())
			return en ? "The price of the vignette has changed" : "Цената на винетката е променена";
		return null;
	}

	// The card's fee is 1% of the price, at least 0.50; the micro account pays none.
	private static long vignetteFee(JsonObject pins, long price)
	{
		return pins.get("TYPE").getAsInt() == 1 ? Math.max(50, price / 100) : 0;
	}

	private JsonObject vignetteType(String id)
	{
		for (JsonElement c : b.state.getAsJsonArray("vignette_categories"))
			for (JsonElement t : c.getAsJsonObject().getAsJsonArray("types"))
				if (t.getAsJsonObject().get("type").getAsString().equals(id))
					return t.getAsJsonObject();
		return null;
	}

	private String countryName(String code)
	{
		for (JsonElement e : b.state.getAsJsonArray("vignette_countries"))
			if (e.getAsJsonObject().get("CODE").getAsString().equals(code))
				return e.getAsJsonObject().get("NAME").getAsString();
		return null;
	}

	// --- sale events: top-level sale_events, each with its OPERATORS (KINs) and TICKETS {CODE, ROW, SEAT, ENTRY, PAID}

	private static final int EVENTS_PAGE = 10;

	// The events the user controls, a page (0, 1, ...) at a time; without their operators and tickets.
	private JsonObject events(JsonObject user, Map<String, String> p, boolean en)
	{
		List<JsonObject> mine = new ArrayList<>();
		for (JsonElement e : b.state.getAsJsonArray("sale_events"))
			if (e.getAsJsonObject().getAsJsonArray("OPERATORS").contains(user.getAsJsonObject("userinfo").get("KIN")))
				mine.add(e.getAsJsonObject());
		JsonArray out = new JsonArray();
		int page = (int) Math.max(0, num(p.get("page")));
		for (int i = page * EVENTS_PAGE; i < mine.size() && i < (page + 1) * EVENTS_PAGE; i++)
		{
			JsonObject event = mine.get(i).deepCopy();
			event.remove("OPERATORS");
			event.remove("TICKETS");
			out.add(event);
		}
		JsonObject r = Backend.ok();
		if (out.size() > 0)
			r.add("events", out);
		return r;
	}

	// The answer's status is the ticket's: a paid ticket enters once (OK), a second time it is USED;
	// it leaves only after it entered (else NOTCHECKEDIN), and may then enter again.
	private JsonObject ticket(JsonObject user, Map<String, String> p, boolean en, boolean out)
	{
		JsonObject event = null, ticket = null, r = new JsonObject();
		for (JsonElement e : b.state.getAsJsonArray("sale_events"))
			if (e.getAsJsonObject().get("PUBLIC_ID").getAsString().equals(p.get("eventid"))
				&& e.getAsJsonObject().getAsJsonArray("OPERATORS").contains(user.getAsJsonObject("userinfo").get("KIN")))
				event = e.getAsJsonObject();
		if (event != null)
			for (JsonElement e : event.getAsJsonArray("TICKETS"))
				if (e.getAsJsonObject().get("CODE").getAsString().equals(p.get("ticket")))
					ticket = e.getAsJsonObject();
		if (ticket == null)
		{
			r.addProperty("status", "UNKNOWN");
			r.addProperty("STATE.NAME", en ? "No such ticket for this event" : "Няма такъв билет за това събитие");
			return r;
		}
		for (String k : new String[]{"ROW", "SEAT", "ENTRY"})
			if (!text(ticket, k).isEmpty())
				r.add(k, ticket.get(k));
		boolean inside = ticket.has("CTIME");
		String status;
		if (!"1".equals(str(ticket, "PAID")))
			status = "NOTPAID";
		else if (out ? !inside : inside)
			status = out ? "NOTCHECKEDIN" : "USED";
		else
		{
			status = "OK";
			if (out)
			{
				ticket.remove("CTIME");
				ticket.remove("CHECKEDBY");
			}
			else
			{
				ticket.addProperty("CTIME", Backend.now());
				ticket.add("CHECKEDBY", user.getAsJsonObject("userinfo").get("REAL_NAME"));
			}
		}
		r.addProperty("status", status);
		if (inside && !"OK".equals(status) || !out && "OK".equals(status))
		{
			r.add("CTIME", ticket.get("CTIME"));
			r.add("CHECKEDBY", ticket.get("CHECKEDBY"));
		}
		String[] names = {"OK", en ? (out ? "Exit recorded" : "Entry allowed") : (out ? "Излизането е отбелязано" : "Влизането е разрешено"),
			"USED", en ? "The ticket has already entered" : "Билетът вече е използван за вход",
			"NOTCHECKEDIN", en ? "The ticket has not entered" : "Билетът не е използван за вход",
			"NOTPAID", en ? "The ticket is not paid" : "Билетът не е платен"};
		for (int i = 0; i < names.length; i += 2)
			if (names[i].equals(status))
				r.addProperty("STATE.NAME", names[i + 1]);
		return r;
	}

	// --- helpers

	static long num(String s)
	{
		try
		{
			return s == null ? 0 : Long.parseLong(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	private static String lower(String s)
	{
		return Backend.blank(s) ? null : s.trim().toLowerCase(Locale.ROOT);
	}
}
