// Stand-in of the backend's profile part: the help and contact pages (ProfileViewActivity opens
// <apiMobile>/help, with page=hl for contact), the upgrade and online identification pages (the
// upgrade_profile_wv and online_ident_wv permissions' addresses), the user's picture (pic_upload, a
// multipart PNG, kept in the user's userinfo.PIC and served back; pic_remove).
package stub.backend;

import com.google.gson.JsonObject;

final class Profile
{
	private Profile()
	{
	}

	static void register(Backend b)
	{
		b.on("/user/info/pic/upload", (u, p, en) -> picUpload(b, u, p, en));
		b.on("/user/info/pic/remove", (u, p, en) -> picRemove(b, u, en));
		for (String[] wv : new String[][]{{"/wv/upgrade/profile", "Обновяване на профила", "Update profile"},
			{"/wv/online/ident", "Онлайн идентификация", "Online identification"}})
			b.page(Backend.MOBILE + wv[0], (p, en) -> userPage(b, p, en ? wv[2] : wv[1], en));
	}

	// whose profile it is, by the page's token and device
	private static String userPage(Backend b, java.util.Map<String, String> p, String title, boolean en)
	{
		JsonObject user = b.pageUser(p);
		return page(title, "<p>" + (user == null ? (en ? "Invalid session" : "Невалидна сесия")
			: Backend.html(user.getAsJsonObject("userinfo").get("REAL_NAME").getAsString())) + "</p>");
	}

	// The picture comes as the multipart file part PIC (a PNG); it is kept and served at a new
	// address each time, which the user's PIC names.
	private static JsonObject picUpload(Backend b, JsonObject user, java.util.Map<String, String> p, boolean en)
	{
		byte[] png;
		try
		{
			png = java.util.Base64.getDecoder().decode(p.getOrDefault("PIC", ""));
		}
		catch (IllegalArgumentException e)
		{
			png = new byte[0];
		}
		byte[] magic = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
		if (png.length <= magic.length || !java.util.Arrays.equals(java.util.Arrays.copyOf(png, magic.length), magic))
			return Backend.err("NOT_OK", en ? "The picture is not a PNG image" : "Снимката не е изображение PNG");
		JsonObject info = user.getAsJsonObject("userinfo");
		picRemove(b, user, en);
		String path = Backend.MOBILE + "/pic/" + Backend.kin(user) + "-" + b.newId() + ".png";
		b.file(path, "image/png", png);
		info.addProperty("PIC", b.baseUrl() + path);
		JsonObject r = Backend.ok(), ui = new JsonObject();
		ui.add("PIC", info.get("PIC"));
		r.add("userinfo", ui);
		return r;
	}

	private static JsonObject picRemove(Backend b, JsonObject user, boolean en)
	{
		JsonObject info = user.getAsJsonObject("userinfo");
		if (info.has("PIC") && info.get("PIC").getAsString().startsWith(b.baseUrl()))
			b.file(info.get("PIC").getAsString().substring(b.baseUrl().length()), null, null);
		info.remove("PIC");
		return Backend.ok();
	}

	/** Help and contact; Instruments serves /help, with this for the pages of the profile. */
	static String help(java.util.Map<String, String> p, boolean en)
	{
		boolean contact = "hl".equals(p.get("page"));
		String title = contact ? (en ? "Contact us" : "Връзка с нас") : (en ? "Help" : "Помощ");
		String body = contact
			? (en ? "<p>Phone: <a href=\"tel:+35924000000\">+359 2 400 0000</a></p><p>E-mail: <a href=\"mailto:help@example.org\">help@example.org</a></p>"
				: "<p>Телефон: <a href=\"tel:+35924000000\">+359 2 400 0000</a></p><p>Е-поща: <a href=\"mailto:help@example.org\">help@example.org</a></p>")
			: (en ? "<h2>Payments</h2><p>Pending bills, transfers and requests are paid with a PIN.</p><h2>Security</h2><p>The PIN, fingerprint or card protect each payment.</p>"
				: "<h2>Плащания</h2><p>Задълженията, преводите и исканията се плащат с ПИН.</p><h2>Сигурност</h2><p>ПИН, пръстов отпечатък или карта пазят всяко плащане.</p>");
		return page(title, body);
	}

	private static String page(String title, String body)
	{
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
			+ body + "</body></html>";
	}
}
