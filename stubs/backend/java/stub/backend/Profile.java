// Stand-in of the backend's profile part: the help and contact pages (ProfileViewActivity opens
// <apiMobile>/help, with page=hl for contact), the user's picture (pic_upload, a multipart PNG,
// kept in the user's userinfo.PIC and served back; pic_remove).
package stub.backend;

import com.google.gson.JsonObject;

final class Profile
{
	private Profile()
	{
	}

	static void register(Backend b)
	{
		b.page(Backend.MOBILE + "/help", (p, en) -> help(p, en));
	}

	private static String help(java.util.Map<String, String> p, boolean en)
	{
		boolean contact = "hl".equals(p.get("page"));
		String title = contact ? (en ? "Contact us" : "Връзка с нас") : (en ? "Help" : "Помощ");
		String body = contact
			? (en ? "<p>Phone: <a href=\"tel:+35924000000\">+359 2 400 0000</a></p><p>E-mail: <a href=\"mailto:help@example.org\">help@example.org</a></p>"
				: "<p>Телефон: <a href=\"tel:+35924000000\">+359 2 400 0000</a></p><p>Е-поща: <a href=\"mailto:help@example.org\">help@example.org</a></p>")
			: (en ? "<h2>Payments</h2><p>Pending bills, transfers and requests are paid with a PIN.</p><h2>Security</h2><p>The PIN, fingerprint or card protect each payment.</p>"
				: "<h2>Плащания</h2><p>Задълженията, преводите и исканията се плащат с ПИН.</p><h2>Сигурност</h2><p>ПИН, пръстов отпечатък или карта пазят всяко плащане.</p>");
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>"
			+ body + "</body></html>";
	}
}
