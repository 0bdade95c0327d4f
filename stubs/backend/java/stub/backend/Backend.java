// Stand-in for the app's payments backend, which cannot be had here. Written from the app's callers
// (data/EpayRegister.java, data/EpayData.java, data/epay/UserInfo.java, communication/EpayCom.java,
// fragments/epay/WebPageFragment.java, fragments/epay/ProfileViewFragment.java). Serves device
// registration (sign-in page, key -> code -> token) and login (/user/info) from data.json; the
// endpoints of each part of the app are in a class of their own that registers them here, on the
// shared state: users with their instruments (balances) and history.
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

public final class Backend
{
	public static final int DEFAULT_PORT = 8790;
	/** apiBase and apiMobile of the app are these prefixes on the server's base URL. */
	public static final String API = "/v3/api", MOBILE = "/v3/mob/api";

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** Answers a request of a signed-in user (token, userid and deviceid checked). */
	public interface Endpoint
	{
		JsonObject answer(JsonObject user, Map<String, String> p, boolean en);
	}

	/** Answers a page request with HTML. */
	public interface Page
	{
		String html(Map<String, String> p, boolean en);
	}

	private final HttpServer server;
	final JsonObject state;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, Page> pages = new HashMap<>();
	private final Map<String, Object[]> files = new HashMap<>();
	private long lastId = 1000;
	// registration key, then code, then token; each maps to {KIN, deviceid}
	private final Map<String, String[]> keys = new HashMap<>(), codes = new HashMap<>(), tokens = new HashMap<>();

	/** Seeds from the file named by system property stub.backend.data, default stubs/backend/data.json. */
	public Backend(int port) throws IOException
	{
		this(port, Paths.get(System.getProperty("stub.backend.data", "stubs/backend/data.json")));
	}

	public Backend(int port, Path data) throws IOException
	{
		state = JsonParser.parseString(Files.readString(data)).getAsJsonObject();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		Instruments.register(this);
		Pay5.register(this);
		Transfers.register(this);
		Services.register(this);
		Bills.register(this);
		Session.register(this);
		Profile.register(this);
	}

	/** Serves an endpoint at API + path. */
	public void on(String path, Endpoint e)
	{
		endpoints.put(API + path, e);
	}

	/** Serves a file (a picture) of the content type at the full path, until replaced or removed (null). */
	public synchronized void file(String path, String type, byte[] bytes)
	{
		if (bytes == null)
			files.remove(path);
		else
			files.put(path, new Object[]{type, bytes});
	}

	/** Serves a page at the full path (under API or MOBILE). */
	public void page(String path, Page page)
	{
		pages.put(path, page);
	}

	public void start()
	{
		server.start();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** http://127.0.0.1:PORT; the app's apiBase is this + API, apiMobile this + MOBILE. */
	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public static void main(String[] args) throws IOException
	{
		Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		b.start();
		System.out.println(b.baseUrl());
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> p;
		try
		{
			p = params(ex);
		}
		catch (RuntimeException e)
		{
			send(ex, 400, err("NOT_OK", "bad request"));
			return;
		}
		boolean en = "en".equals(p.get("lang"));
		if (path.equals(MOBILE + "/start/view"))
		{
			sendPage(ex, p, en);
			return;
		}
		if (files.containsKey(path))
		{
			send(ex, 200, (String) files.get(path)[0], (byte[]) files.get(path)[1]);
			return;
		}
		if (pages.containsKey(path))
		{
			send(ex, 200, "text/html; charset=utf-8", pages.get(path).html(p, en));
			return;
		}
		if (endpoints.containsKey(path))
		{
			JsonObject u = authorized(p);
			send(ex, 200, u == null ? badToken(en) : endpoints.get(path).answer(u, p, en));
			return;
		}
		JsonObject r;
		switch (path)
		{
			case MOBILE + "/start/signin": r = signIn(p, en); break;
			case API + "/api/code/get": r = codeGet(p, en); break;
			case API + "/api/token/get": r = tokenGet(p, en); break;
			case API + "/api/token/invalidate": r = tokenInvalidate(p, en); break;
			default:
				send(ex, 404, err("NOT_OK", "unknown endpoint " + path));
				return;
		}
		send(ex, 200, r);
	}

	// The sign-in page's script posts {username, password, deviceid, key}; success binds the
	// registration key to the user for /api/code/get.
	private JsonObject signIn(Map<String, String> p, boolean en)
	{
		if (blank(p.get("deviceid")) || blank(p.get("key")))
			return err("NOT_OK", en ? "Missing device or key" : "Липсва устройство или ключ");
		for (JsonElement e : state.getAsJsonArray("users"))
		{
			JsonObject u = e.getAsJsonObject(), s = u.getAsJsonObject("signin");
			if (s.get("username").getAsString().equals(p.get("username"))
				&& s.get("password").getAsString().equals(p.get("password")))
			{
				keys.put(p.get("key"), new String[]{kin(u), p.get("deviceid")});
				return ok();
			}
		}
		return err("NOT_OK", en ? "Wrong user name or password" : "Грешно потребителско име или парола");
	}

	private JsonObject codeGet(Map<String, String> p, boolean en)
	{
		String[] b = take(keys, p.get("key"), p.get("deviceid"));
		if (b == null)
			return err("NOT_OK", en ? "Unknown registration key" : "Непознат ключ за регистрация");
		String code = b64(12);
		codes.put(code, b);
		JsonObject r = ok();
		r.addProperty("code", code);
		return r;
	}

	private JsonObject tokenGet(Map<String, String> p, boolean en)
	{
		String[] b = take(codes, p.get("code"), p.get("deviceid"));
		if (b == null)
			return err("NOT_OK", en ? "Unknown code" : "Непознат код");
		// 24 bytes: a multiple of 3, so the base64url form has no padding and is canonical
		String token = b64(24);
		tokens.put(token, b);
		JsonObject u = user(b[0]).getAsJsonObject("userinfo"), r = ok();
		r.addProperty("TOKEN", token);
		r.addProperty("KIN", b[0]);
		r.add("REALNAME", u.get("REAL_NAME"));
		return r;
	}

	/** The login answer of the user: the sections that the app reads. */
	JsonObject userInfo(JsonObject u)
	{
		JsonObject r = ok();
		for (String k : new String[]{"userinfo", "payment_instruments", "permissions", "usergroups", "reasons"})
		{
			JsonElement v = u.get(k);
			// the app reads an empty array or object as absent
			if (v != null && !v.isJsonNull() && !(v.isJsonArray() && v.getAsJsonArray().isEmpty())
				&& !(v.isJsonObject() && v.getAsJsonObject().size() == 0))
				r.add(k, withBase(v));
		}
		return r;
	}

	/** The value with the page addresses that data.json writes {base}/... made this server's. */
	JsonElement withBase(JsonElement v)
	{
		return JsonParser.parseString(GSON.toJson(v).replace("{base}", baseUrl()));
	}

	private JsonObject tokenInvalidate(Map<String, String> p, boolean en)
	{
		if (authorized(p) == null)
			return badToken(en);
		tokens.remove(p.get("token"));
		return ok();
	}

	/** The user of a known token, if the request's userid (KIN) and deviceid are the token's. */
	JsonObject authorized(Map<String, String> p)
	{
		String token = p.get("token");
		String[] b = token == null ? null : tokens.get(token);
		if (b == null || !b[0].equals(p.get("userid")) || !b[1].equals(p.get("deviceid")))
			return null;
		return user(b[0]);
	}

	/** The user of a page request, which carries the token and deviceid but no userid. */
	JsonObject pageUser(Map<String, String> p)
	{
		String token = p.get("token");
		String[] b = token == null ? null : tokens.get(token);
		return b == null || !b[1].equals(p.get("deviceid")) ? null : user(b[0]);
	}

	JsonObject user(String kin)
	{
		for (JsonElement e : state.getAsJsonArray("users"))
			if (kin.equals(kin(e.getAsJsonObject())))
				return e.getAsJsonObject();
		return null;
	}

	static String kin(JsonObject u)
	{
		return u.getAsJsonObject("userinfo").get("KIN").getAsString();
	}

	/** The user whose KIN, GSM or EMAIL (as type names it) is the value, or null. */
	JsonObject userBy(String type, String value)
	{
		for (JsonElement e : state.getAsJsonArray("users"))
		{
			JsonElement v = e.getAsJsonObject().getAsJsonObject("userinfo").get(type);
			if (v != null && value != null && v.getAsString().equalsIgnoreCase(value.trim()))
				return e.getAsJsonObject();
		}
		return null;
	}

	/** The user's payment instrument with this ID, or null. */
	static JsonObject instrument(JsonObject user, String id)
	{
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
			if (e.getAsJsonObject().get("ID").getAsString().equals(id))
				return e.getAsJsonObject();
		return null;
	}

	/** The instrument's balance; a card of the account (EPCARD) has its micro account's (REF). */
	static long balance(JsonObject user, JsonObject i)
	{
		if (!i.has("BALANCE") && i.has("REF"))
			i = instrument(user, i.get("REF").getAsString());
		return i == null || !i.has("BALANCE") ? 0 : i.get("BALANCE").getAsLong();
	}

	/** Takes the amount from the instrument's balance; null when done, else the error to show. */
	static String debit(JsonObject user, String pins, long amount, boolean en)
	{
		JsonObject i = pins == null ? null : instrument(user, pins);
		// a card of the account (EPCARD) draws on the micro account that its REF names
		if (i != null && !i.has("BALANCE") && i.has("REF"))
			i = instrument(user, i.get("REF").getAsString());
		if (i == null)
			return en ? "Unknown payment instrument" : "Непознат платежен инструмент";
		long balance = i.get("BALANCE").getAsLong();
		if (amount <= 0 || balance < amount)
			return en ? "Insufficient funds" : "Недостатъчна наличност";
		i.addProperty("BALANCE", balance - amount);
		return null;
	}

	/** Adds the amount to the instrument, or to the user's first micro account when pins is null. */
	static void credit(JsonObject user, String pins, long amount)
	{
		for (JsonElement e : user.getAsJsonArray("payment_instruments"))
		{
			JsonObject i = e.getAsJsonObject();
			if (pins == null ? i.get("TYPE").getAsInt() == 2 : i.get("ID").getAsString().equals(pins))
			{
				if (!i.has("BALANCE") && i.has("REF"))
				{
					credit(user, i.get("REF").getAsString(), amount);
					return;
				}
				i.addProperty("BALANCE", i.get("BALANCE").getAsLong() + amount);
				return;
			}
		}
	}

	/** Puts a history row (DetailStatement keys) first in the user's history, with its ID, NO and DAT. */
	void record(JsonObject user, JsonObject row)
	{
		String id = newId();
		row.addProperty("ID", id);
		if (!row.has("NO"))
			row.addProperty("NO", id);
		if (!row.has("DAT"))
			row.addProperty("DAT", now());
		user.getAsJsonArray("history").add(row);
		// newest first
		com.google.gson.JsonArray h = user.getAsJsonArray("history");
		for (int i = h.size() - 1; i > 0; i--)
			h.set(i, h.get(i - 1));
		h.set(0, row);
	}

	/** A new ID, unique in this run. */
	synchronized String newId()
	{
		return String.valueOf(++lastId);
	}

	static long now()
	{
		return System.currentTimeMillis() / 1000;
	}

	/** Single use: answers and removes the entry only when it was issued to this device. */
	private static String[] take(Map<String, String[]> m, String k, String deviceid)
	{
		String[] b = k == null ? null : m.get(k);
		return b != null && b[1].equals(deviceid) ? m.remove(k) : null;
	}

	private String b64(int bytes)
	{
		byte[] buf = new byte[bytes];
		random.nextBytes(buf);
		return Base64.getUrlEncoder().encodeToString(buf);
	}

	static JsonObject ok()
	{
		JsonObject r = new JsonObject();
		r.addProperty("status", "OK");
		return r;
	}

	static JsonObject err(String code, String message)
	{
		JsonObject r = new JsonObject();
		r.addProperty("status", "ERR");
		r.addProperty("err", code);
		r.addProperty("errm", message);
		return r;
	}

	private static JsonObject badToken(boolean en)
	{
		return err("EBADT", en ? "Invalid session" : "Невалидна сесия");
	}

	static boolean blank(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** The object's array of this name, added empty when absent. */
	static com.google.gson.JsonArray array(JsonObject o, String name)
	{
		if (!o.has(name))
			o.add(name, new com.google.gson.JsonArray());
		return o.getAsJsonArray(name);
	}

	/** The value as text, null when absent. */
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

	/** The money requests, asked by one user of another (OWNER_KIN, PAYER_KIN). */
	com.google.gson.JsonArray requests()
	{
		return array(state, "requests");
	}

	/** Query parameters, then the body: a JSON object (scalars as strings) or form fields. */
	private static Map<String, String> params(HttpExchange ex) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		form(p, ex.getRequestURI().getRawQuery());
		byte[] raw = ex.getRequestBody().readAllBytes();
		String body = new String(raw, StandardCharsets.UTF_8);
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.contains("json") || body.trim().startsWith("{"))
		{
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet())
			{
				JsonElement v = e.getValue();
				if (!v.isJsonNull())
					p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
			}
		}
		else if (type.contains("x-www-form-urlencoded"))
			form(p, body);
		else if (type.contains("multipart/form-data"))
			multipart(p, raw, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
		return p;
	}

	/** Multipart form fields: text as is, a file part (one with a filename) as base64 of its bytes. */
	private static void multipart(Map<String, String> p, byte[] raw, String boundary)
	{
		// ISO-8859-1 keeps one char per byte, so the parts' bytes come back unchanged
		String all = new String(raw, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary)))
		{
			int head = part.indexOf("\r\n\r\n");
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part);
			if (head < 0 || !m.find() || m.start() > head)
				continue;
			String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			p.put(m.group(1), part.substring(0, head).contains("filename=") ? Base64.getEncoder().encodeToString(bytes)
				: new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static void form(Map<String, String> p, String s)
	{
		if (s == null)
			return;
		for (String pair : s.split("&"))
		{
			int i = pair.indexOf('=');
			if (i > 0)
				p.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, JsonObject r) throws IOException
	{
		send(ex, code, "application/json; charset=utf-8", GSON.toJson(r));
	}

	private static void send(HttpExchange ex, int code, String type, String text) throws IOException
	{
		send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream o = ex.getResponseBody())
		{
			o.write(b);
		}
	}

	// Stand-in of the sign-in service behind <apiMobile>/start/view: the script checks the user name
	// and password against /start/signin and reports to the app's bridge (WebPageFragment.EpayNativeJS).
	private static void sendPage(HttpExchange ex, Map<String, String> p, boolean en) throws IOException
	{
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
			+ "<meta name=\"viewport\" content=\"width=device-width\"><title>" + (en ? "Sign in" : "Вход") + "</title></head><body>"
			+ "<form id=\"f\"><input type=\"hidden\" name=\"deviceid\" value=\"" + html(p.get("deviceid")) + "\">"
			+ "<input type=\"hidden\" name=\"key\" value=\"" + html(p.get("key")) + "\">"
			+ "<p><input name=\"username\" autocomplete=\"username\" placeholder=\"" + (en ? "User name" : "Потребителско име") + "\"></p>"
			+ "<p><input name=\"password\" type=\"password\" placeholder=\"" + (en ? "Password" : "Парола") + "\"></p>"
			+ "<p><button>" + (en ? "Sign in" : "Вход") + "</button></p></form><p id=\"m\"></p><script>\n"
			+ "document.getElementById('f').onsubmit = function (e) {\n"
			+ " e.preventDefault();\n"
			+ " var f = this, x = new XMLHttpRequest();\n"
			+ " x.open('POST', 'signin');\n"
			+ " x.setRequestHeader('Content-Type', 'application/json; charset=utf-8');\n"
			+ " x.onload = function () {\n"
			+ "  var r = JSON.parse(x.responseText);\n"
			+ "  document.getElementById('m').textContent = r.errm || '';\n"
			+ "  if (!window.EpayApp) return;\n"
			+ "  if (r.status === 'OK') EpayApp.call('regUserAuthOk');\n"
			+ "  else EpayApp.call('regUserAuthAgain', {errorMessage: r.errm});\n"
			+ " };\n"
			+ " x.send(JSON.stringify({username: f.username.value, password: f.password.value,"
			+ " deviceid: f.deviceid.value, key: f.key.value, lang: '" + (en ? "en" : "bg") + "'}));\n"
			+ "};\n</script></body></html>";
		send(ex, 200, "text/html; charset=utf-8", page);
	}

	static String html(String s)
	{
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
