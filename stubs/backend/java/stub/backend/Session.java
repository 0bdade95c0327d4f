// Stand-in endpoints and pages of the session and home screen jobs, written from their callers:
// fragments/epay/HomeFragment.java (home_preview, sys_msgs, sys_msgs_mark),
// activities/epay/phone/TermsAgreementActivity.java and data/epay/UserInfo.java (show_terms,
// sys_terms_mark). State: users[i].sys_msgs ({ID, MSGID, MSGTEXT, SEEN}) and users[i].terms
// ({ID, TERMS_URL, TERMS_DENY_URL, MARKED}), both in data.json, and users[i].ntfid (the push token
// that the last login sent).
package stub.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import static stub.backend.Backend.array;
import static stub.backend.Backend.str;

final class Session
{

	private Session()
	{
	}

	static void register(final Backend b)
	{
		// login: as the backend answers it, with the terms the user has not accepted yet
		b.on("/user/info", (user, p, en) -> userInfo(b, user, p.get("ntfid")));
		b.on("/user/info/main", (user, p, en) -> preview(b, user));
		b.on("/user/info/sysmsgs", (user, p, en) -> sysMsgs(user));
		b.on("/user/info/sysmsg/mark", (user, p, en) -> mark(user, "sys_msgs", "SEEN", p.get("ID"), en));
		b.on("/user/info/terms/mark", (user, p, en) -> mark(user, "terms", "MARKED", p.get("ID"), en));
		b.page(Backend.MOBILE + "/terms/view", (p, en) -> termsPage(b, p.get("id"), en));
		b.page(Backend.MOBILE + "/terms/deny", (p, en) -> denyPage(b, p.get("id"), en));
	}

	private static JsonObject userInfo(Backend b, JsonObject user, String ntfid)
	{
		// the device's push token, which the login sends
		if (ntfid != null && !ntfid.isEmpty())
			user.addProperty("ntfid", ntfid);
		JsonObject r = b.userInfo(user);
		JsonArray terms = new JsonArray();
		for (JsonElement e : array(user, "terms"))
		{
			JsonObject t = e.getAsJsonObject();
			if (t.has("MARKED"))
				continue;
			JsonObject s = new JsonObject();
			for (String k : new String[]{"ID", "TERMS_URL", "TERMS_DENY_URL"})
				if (t.has(k))
					s.add(k, b.withBase(t.get(k)));
			terms.add(s);
		}
		if (!terms.isEmpty())
			r.add("show_terms", terms);
		return r;
	}

	// pending: the user's payable merchant bills and the money requests waiting for the user to pay,
	// unless the sender is blocked; sent: the money requests the user made
	private static JsonObject preview(Backend b, JsonObject user)
	{
		String kin = Backend.kin(user);
		int pending = 0, sent = 0;
		for (JsonElement e : array(user, "pending"))
		{
			JsonElement s = e.getAsJsonObject().get("STATE");
			if (s == null || s.getAsInt() == 1)
				pending++;
		}
		for (JsonElement e : b.requests())
		{
			JsonObject q = e.getAsJsonObject();
			if (kin.equals(str(q, "OWNER_KIN")))
				sent++;
			if (kin.equals(str(q, "PAYER_KIN")) && "1".equals(str(q, "STATE")) && !blocked(user, str(q, "OWNER_KIN")))
				pending++;
		}
		JsonObject r = Backend.ok();
		r.addProperty("pending", pending);
		r.addProperty("sent", sent);
		return r;
	}

	private static JsonObject sysMsgs(JsonObject user)
	{
		JsonArray data = new JsonArray();
		for (JsonElement e : array(user, "sys_msgs"))
		{
			JsonObject m = e.getAsJsonObject();
			if (m.has("SEEN"))
				continue;
			JsonObject s = new JsonObject();
			for (String k : new String[]{"ID", "MSGID", "MSGTEXT"})
				if (m.has(k))
					s.add(k, m.get(k));
			data.add(s);
		}
		JsonObject r = Backend.ok();
		if (!data.isEmpty())
			r.add("data", data);
		return r;
	}

	/** Marks the user's entry with this ID in the list as seen (key = the time). */
	private static JsonObject mark(JsonObject user, String list, String key, String id, boolean en)
	{
		for (JsonElement e : array(user, list))
		{
			JsonObject o = e.getAsJsonObject();
			if (id != null && id.equals(str(o, "ID")))
			{
				if (!o.has(key))
					o.addProperty(key, Backend.now());
				return Backend.ok();
			}
		}
		return Backend.err("NOT_OK", en ? "Unknown ID" : "Непознат идентификатор");
	}

	private static String termsPage(Backend b, String id, boolean en)
	{
		JsonObject t = terms(b, id);
		if (t == null)
			return page(en ? "Terms" : "Условия", en ? "Unknown terms" : "Непознати условия");
		return page(str(t, en ? "TITLE_EN" : "TITLE"), str(t, en ? "TEXT_EN" : "TEXT"));
	}

	private static String denyPage(Backend b, String id, boolean en)
	{
		JsonObject t = terms(b, id);
		String title = t == null ? (en ? "Terms" : "Условия") : str(t, en ? "TITLE_EN" : "TITLE");
		return page(title, en ? "You declined the new terms, so you were signed out of the app. "
			+ "Sign in again and accept them to go on using it."
			: "Отказахте новите условия, затова излязохте от приложението. "
			+ "Влезте отново и ги приемете, за да продължите да го ползвате.");
	}

	private static JsonObject terms(Backend b, String id)
	{
		for (JsonElement u : b.state.getAsJsonArray("users"))
			for (JsonElement e : array(u.getAsJsonObject(), "terms"))
				if (id != null && id.equals(str(e.getAsJsonObject(), "ID")))
					return e.getAsJsonObject();
		return null;
	}

	private static String page(String title, String text)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
			+ "<title>" + Backend.html(title) + "</title></head><body><h1>" + Backend.html(title) + "</h1><p>"
			+ Backend.html(text) + "</p></body></html>";
	}

	private static boolean blocked(JsonObject user, String kin)
	{
		for (JsonElement e : array(user, "blocked"))
			if (kin != null && kin.equals(str(e.getAsJsonObject(), "KIN")))
				return true;
		return false;
	}
}
