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

	// --- helpers

	static String str(JsonObject o, String key)
	{
		JsonElement v = o == null ? null : o.get(key);
		return v == null || v.isJsonNull() ? null : v.getAsString();
	}

	/** The value as text, "" when absent. */
	static String text(JsonObject o, String key)
	{
		String s = str(o, key);
		return s == null ? "" : s;
	}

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
