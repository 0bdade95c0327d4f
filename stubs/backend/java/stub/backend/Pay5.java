// Stand-in endpoints of approver confirmations, Pay5 (customer and merchant terminal) and Paylogin,
// written from the app's callers (fragments/epay/HomeFragment.java, ApproverFragment.java,
// Pay5LoyalFragment.java, QuickPaymentFragment.java, MercTerminalFragment.java, PayloginFragment.java,
// background/epay/PaymentCheckBackground.java).
//
// Confirmations: users[i].confirmations {id, msg, challenge?[], answer?, STATE}; the web side (a login
// or an operation on the site) asks the phone through the page /confirmation/ask, which makes one
// "asked"; /confirmation/pending lists the asked ones; approve/deny answer them; the web side reads
// the answer from /confirmation/result.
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
}
