// Stands in for the gone AppsBuilder server: answers the app's /v2 calls from a data folder and keeps what it receives.
// Data folder: apps/<appId>/infos.json, styles.json, server.json (users, promo, feed_css), icon.png (/app/icon/<appId>);
// forms/<formId>.json; files/** (served at /files/**); calls to the statistics host (R.string.baseurl_stats) come under
// /stats/. "{server}" in infos/styles becomes this server's base url.
// Records: records/<kind>.jsonl, one JSON object a line (devices, sessions, pids, coords, push, pushstate, mailing, forms,
// profiles); uploaded files in records/uploads/ (served at /uploads/). get_feed_kml/<feed>: <feed> is the page_id of a feed
// page of the app named by X-APPSBUILDER-APP-ID. Items sent with a feed page's add form (option.addform) join that feed.
// A feed page's option.show (content, link, insidelink, none), when set, is how its items open.
package appsbuilder.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppsBuilderServer implements HttpHandler {
	private static final String[] TYPES = { "png", "image/png", "jpg", "image/jpeg", "gif", "image/gif", "html", "text/html; charset=utf-8",
		"xml", "application/rss+xml", "atom", "application/atom+xml", "kml", "application/vnd.google-earth.kml+xml", "json",
		"application/json", "wav", "audio/wav", "mp3", "audio/mpeg" };
	private final File data, records;
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();

	private AppsBuilderServer(File data, int port) throws IOException {
		this.data = data;
		records = new File(data, "records");
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", this);
		http.setExecutor(pool);
		http.start();
	}

	public static AppsBuilderServer start(File dataDir, int port) throws IOException {
		return new AppsBuilderServer(dataDir, port);
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 18765);
	}

	/** One request: its parameters (query, form or multipart text parts), uploaded files and the AppsBuilder headers. */
	private static class Call {
		final Map<String, String> p = new HashMap<String, String>(), names = new HashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		String base, app, device;
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		int code = 200;
		String type = "text/plain; charset=utf-8";
		byte[] body;
		try {
			String path = x.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/stats/", "/");
			Call c = new Call();
			c.base = "http://" + x.getRequestHeaders().getFirst("Host");
			c.app = header(x, "APP-ID");
			c.device = header(x, "DEVICE-ID");
			form(c, x.getRequestURI().getRawQuery());
			byte[] in = read(x.getRequestBody());
			String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
			if (ct.startsWith("multipart/form-data"))
				multipart(c, in, ct.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
			else
				form(c, new String(in, StandardCharsets.UTF_8));
			String[] s = (path + "/ / / ").substring(1).split("/");
			File f = null;
			if (s[0].equals("files"))
				f = new File(data, path);
			else if (s[0].equals("uploads"))
				f = new File(records, path);
			else if (s[0].equals("app") && s[1].equals("icon"))
				f = new File(data, "apps/" + s[2] + "/icon.png");
			if (f != null) {
				body = f.isFile() && !path.contains("..") ? Files.readAllBytes(f.toPath()) : null;
				for (int i = 0; i < TYPES.length; i += 2)
					if (f.getName().endsWith("." + TYPES[i])) type = TYPES[i + 1];
			} else {
				String a = s[0].equals("v2") ? api(c, x, s[1], s[2].trim(), s[3].trim()) : null;
				if (a != null && !c.p.getOrDefault("md5", "").isEmpty() && c.p.get("md5").equals(md5(a.replaceAll("[\r\n]", ""))))
					a = "0";
				body = a == null ? null : a.getBytes(StandardCharsets.UTF_8);
			}
			if (body == null) {
				code = 404;
				body = new byte[0];
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 502;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = x.getResponseBody();
		out.write(body);
		out.close();
	}

	private String api(Call c, HttpExchange x, String name, String id, String part) throws Exception {
		if (name.matches("app_info(_demo)?|register_device|register_pid|auth_open_.*|facebook_register|post_user_profile|push_register|get_promo_popup")
			&& !new File(data, "apps/" + id).isDirectory())
			return null;
		String device = c.device;
		if (name.matches("app_info(_demo)?")) {
			File f = new File(data, "apps/" + id + "/" + part + ".json");
			return part.matches("infos|styles") && f.isFile() ? Json.write(Json.parse(read(f))).replace("{server}", c.base) : null;
		} else if (name.equals("register_device")) {
			String dev = c.p.getOrDefault("deviceid", device), abId = "ab" + md5(id + "/" + dev).substring(0, 16);
			record("devices", "app", id, "device", dev, "devicemodel", c.p.get("devicemodel"), "deviceversion", c.p.get("deviceversion"),
				"version", c.p.get("version"), "appsbuilderid", abId);
			return Json.write(map("appsbuilderid", abId));
		} else if (name.equals("register_pid")) {
			List<Object> pids = Json.arr(Json.parse(c.p.get("pids")));
			for (Object o : pids == null ? Collections.emptyList() : pids)
				record("pids", "app", id, "device", device, "event", o);
			return Json.write(map("result", pids != null));
		} else if (name.equals("update_coords")) {
			String lat = header(x, "LATITUDE"), lng = header(x, "LONGITUDE");
			if (lat.isEmpty() || lng.isEmpty())
				return "0";
			record("coords", "app", c.app, "device", device, "id", header(x, "ID"), "lat", lat, "long", lng, "alt", header(x, "ALTITUDE"));
			return "1";
		} else if (name.equals("push_register")) {
			if (c.p.getOrDefault("registrationid", "").isEmpty())
				return "0";
			record("push", "app", id, "device", device, "registrationid", c.p.get("registrationid"));
			return "1";
		} else if (name.equals("mailing_list_register")) {
			if (c.p.getOrDefault("email", "").isEmpty())
				return "0";
			record("mailing", "app", c.app, "device", device, "email", c.p.get("email"));
			return "1";
		} else if (name.matches("set_push_(received|read)")) {
			record("pushstate", "push", id, "app", c.app, "device", device, "state", name.substring(9));
			return "1";
		} else if (name.equals("get_promo_popup")) {
			return Json.write(map("message", Json.str(server(id), "promo")));
		} else if (name.equals("auth_open_check")) {
			String user = session(id, device);
			return user == null ? "" : Json.write(map("logged_in", true, "user_profile", profile(id, user)));
		} else if (name.equals("auth_open_login")) {
			String code = c.p.getOrDefault("code", ""), user = c.p.getOrDefault("username", ""), pwd = c.p.getOrDefault("password", "");
			for (Object o : users(id)) {
				Map<String, Object> u = Json.obj(o);
				if (code.isEmpty() ? !user.isEmpty() && user.equals(Json.str(u, "username")) && pwd.equals(Json.str(u, "password"))
					: code.equals(Json.str(u, "code"))) {
					String uid = Json.str(Json.obj(u.get("user_profile")), "user_id");
					record("sessions", "app", id, "device", device, "user", uid);
					return Json.write(map("logged_in", true, "user_profile", profile(id, uid)));
				}
			}
			return "0";
		} else if (name.equals("auth_open_logout")) {
			record("sessions", "app", id, "device", device, "user", null);
			return "1";
		} else if (name.equals("facebook_register")) {
			String token = c.p.getOrDefault("token", "");
			if (token.isEmpty())
				return "{}";
			String uid = "fb" + md5(token).substring(0, 12);
			Map<String, Object> prof = profile(id, uid);
			if (prof == null)
				prof = map("user_id", uid, "username", uid, "first_name", "", "last_name", "", "email", "", "location", "", "picture_url", "",
					"editable", true);
			record("profiles", "app", id, "device", device, "token_md5", md5(token), "user_profile", prof);
			return Json.write(map("user_profile", prof));
		} else if (name.equals("post_user_profile")) {
			Map<String, Object> up = Json.obj(Json.parse(c.p.get("user_profile")));
			String uid = Json.str(up, "user_id").isEmpty() ? String.valueOf(session(id, device)) : Json.str(up, "user_id");
			if (up == null || uid.equals("null"))
				return Json.write(map("result", false));
			Map<String, Object> prof = profile(id, uid);
			prof = prof == null ? up : prof;
			prof.putAll(up);
			prof.put("user_id", uid);
			if (c.files.containsKey("picture"))
				prof.put("picture_url", save(c, "picture", uid + "-" + System.currentTimeMillis()));
			record("profiles", "app", id, "device", device, "user_profile", prof);
			return Json.write(map("result", true, "user_profile", prof));
		} else if (name.equals("get_form_generator")) {
			File f = new File(data, "forms/" + id + ".json");
			return f.isFile() ? Json.write(Json.parse(read(f))) : null;
		} else if (name.equals("get_form_userdata")) {
			Map<String, Object> last = map();
			for (Map<String, Object> r : records("forms"))
				if (Json.str(r, "form").equals(id) && Json.str(r, "device").equals(device))
					last = Json.obj(r.get("data"));
			return Json.write(last);
		} else if (name.equals("post_form_generator")) {
			return postForm(c, x, id);
		} else if (name.equals("get_url_content")) {
			return c.p.containsKey("url") ? fetch(resolve(c, URLDecoder.decode(c.p.get("url"), "UTF-8"))) : null;
		} else if (name.equals("get_feed_converter")) {
			if (!c.p.containsKey("url"))
				return null;
			Map<String, Object> feed = feed(c, c.p.getOrDefault("id", c.app), c.p.getOrDefault("pid", ""), URLDecoder.decode(c.p.get("url"), "UTF-8"));
			Map<String, Object> filter = Json.obj(Json.parse(c.p.get("formdatas")));
			for (Object o : new ArrayList<Object>(Json.arr(feed.get("items")))) {
				Map<String, Object> it = Json.obj(o);
				String all = (Json.str(it, "title") + " " + Json.str(it, "description") + " " + Json.str(it, "content") + " "
					+ it.remove("category")).toLowerCase();
				for (Object v : filter == null ? Collections.emptyList() : filter.values()) {
					boolean empty = true, found = false;
					for (Object w : v instanceof List ? (List<?>) v : Collections.singletonList(v))
						if (w != null && !w.toString().trim().isEmpty()) {
							empty = false;
							found |= all.contains(Json.str(map("w", w), "w").trim().toLowerCase());
						}
					if (!empty && !found)
						Json.arr(feed.get("items")).remove(o);
				}
			}
			return Json.write(feed);
		} else if (name.equals("get_feed_kml")) {
			Map<String, Object> page = page(c.app, id);
			return page == null ? null : Feeds.kml(feed(c, c.app, id, Json.str(Json.obj(page.get("option")), "url")));
		}
		return null;
	}

	/** Converts a feed url for a page of an app: add-form items first, feed items (section keys for xml/feeds pages), infos. */
	private Map<String, Object> feed(Call c, String app, String pid, String url) throws Exception {
		url = resolve(c, url);
		Map<String, Object> page = page(app, pid), option = page == null ? null : Json.obj(page.get("option"));
		String urltype = Json.str(option, "urltype");
		Map<String, Object> feed = Feeds.convert(fetch(url), url, urltype.matches("image|audio"), urltype.equals("video"));
		List<Object> items = Json.arr(feed.get("items"));
		Map<String, Object> form = Json.obj(Json.parse(read(new File(data, "forms/" + Json.str(option, "addform") + ".json"))));
		for (Map<String, Object> r : form == null ? Collections.<Map<String, Object>>emptyList() : records("forms")) {
			if (!Json.str(r, "form").equals(Json.str(option, "addform")))
				continue;
			Map<String, Object> d = Json.obj(r.get("data"));
			String thumb = "";
			for (Object o : Json.arr(form.get("form_datas")))
				if (Json.str(Json.obj(o), "type").equals("image") && thumb.isEmpty())
					thumb = Json.str(d, Json.str(Json.obj(o), "name"));
			String desc = Json.str(d, "description");
			Map<String, Object> it = map("title", Json.str(d, "title"), "description", desc, "content", "<p>" + desc.replace("<", "&lt;") + "</p>"
				+ (thumb.isEmpty() ? "" : "<img src=\"" + thumb + "\"/>"), "link", Json.str(d, "link"), "thumb", thumb, "show", "content", "category", "");
			if (!Json.str(r, "lat").isEmpty())
				it.put("coords", Feeds.coords(Double.valueOf(Json.str(r, "lat")), Double.valueOf(Json.str(r, "long"))));
			items.add(0, it);
		}
		boolean geo = !items.isEmpty();
		for (Object o : items) {
			Map<String, Object> it = Json.obj(o);
			geo &= it.containsKey("coords");
			if (!Json.str(option, "show").isEmpty())
				it.put("show", Json.str(option, "show"));
			if (urltype.equals("feeds")) {
				it.put("name", it.get("title"));
				it.put("img", it.get("thumb"));
				it.put("option", Json.str(it, "content").isEmpty() ? map("type", "site", "url", it.get("link"))
					: map("type", "text", "txt", Base64.getEncoder().encodeToString(Json.str(it, "content").getBytes(StandardCharsets.UTF_8))));
			}
		}
		Map<String, Object> infos = Json.obj(feed.get("infos"));
		infos.put("header", "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
		infos.put("css", Json.str(server(app), "feed_css"));
		if (geo)
			infos.put("order", "geo");
		return feed;
	}

	private String postForm(Call c, HttpExchange x, String id) throws IOException {
		Map<String, Object> form = Json.obj(Json.parse(read(new File(data, "forms/" + id + ".json"))));
		Map<String, Object> d = c.p.containsKey("formdatas") ? Json.obj(Json.parse(c.p.get("formdatas"))) : map();
		if (form == null || d == null)
			return Json.write(map("error", true, "message", form == null ? "Unknown form" : "Invalid form data"));
		List<String> missing = new ArrayList<String>();
		for (Object o : Json.arr(form.get("form_datas"))) {
			Map<String, Object> field = Json.obj(o);
			String n = Json.str(field, "name");
			Object v = d.get(n);
			boolean filled = Json.str(field, "type").matches("image|video|audio") ? c.files.containsKey(n)
				: v instanceof List ? !((List<?>) v).isEmpty() : v != null && !v.toString().trim().isEmpty();
			if (Boolean.TRUE.equals(field.get("required")) && !filled)
				missing.add(Json.str(field, "title"));
		}
		if (!missing.isEmpty())
			return Json.write(map("error", true, "message", "The following values are required: " + String.join(", ", missing)));
		for (String n : c.files.keySet())
			d.put(n, save(c, n, "form" + id + "-" + System.currentTimeMillis() + "-" + n));
		record("forms", "form", id, "app", c.app, "device", c.device, "lat", header(x, "LATITUDE"), "long", header(x, "LONGITUDE"), "data", d);
		return Json.write(map("error", false, "message", form.containsKey("message") ? form.get("message") : "Data sent, thank you!", "data", d));
	}

	/** Stores an uploaded file under records/uploads/ and answers its url. */
	private String save(Call c, String part, String name) throws IOException {
		String n = c.names.get(part), ext = n.contains(".") ? n.substring(n.lastIndexOf('.')) : "";
		byte[] b = c.files.get(part);
		if (ext.isEmpty())
			ext = b.length > 3 && b[1] == 'P' && b[2] == 'N' ? ".png" : ".jpg";
		File f = new File(records, "uploads/" + name.replaceAll("[^\\w.-]", "_") + ext.replaceAll("[^\\w.]", ""));
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), b);
		return c.base + "/uploads/" + f.getName();
	}

	private Map<String, Object> server(String app) {
		return Json.obj(Json.parse(read(new File(data, "apps/" + app + "/server.json"))));
	}

	private List<Object> users(String app) {
		List<Object> users = server(app) == null ? null : Json.arr(server(app).get("users"));
		return users == null ? Collections.emptyList() : users;
	}

	/** The page (category at any depth) of an app with this page_id (or option.pid). */
	private Map<String, Object> page(String app, String pid) {
		List<Object> todo = new ArrayList<Object>(Arrays.asList(Json.parse(read(new File(data, "apps/" + app + "/infos.json")))));
		while (!todo.isEmpty()) {
			Map<String, Object> m = Json.obj(todo.remove(0));
			if (m == null)
				continue;
			if (!pid.isEmpty() && (Json.str(m, "page_id").equals(pid) || Json.str(Json.obj(m.get("option")), "pid").equals(pid)))
				return m;
			for (String k : new String[] { "categories", "child" })
				if (Json.arr(m.get(k)) != null)
					todo.addAll(Json.arr(m.get(k)));
		}
		return null;
	}

	/** The user id of the device's open session, or null. */
	private String session(String app, String device) {
		String user = null;
		for (Map<String, Object> r : records("sessions"))
			if (Json.str(r, "app").equals(app) && Json.str(r, "device").equals(device))
				user = r.get("user") == null ? null : Json.str(r, "user");
		return user;
	}

	/** The user's latest stored profile, else the one in the app's server.json. */
	private Map<String, Object> profile(String app, String uid) {
		Map<String, Object> prof = null;
		for (Object o : users(app))
			if (Json.str(Json.obj(Json.obj(o).get("user_profile")), "user_id").equals(uid))
				prof = Json.obj(Json.obj(o).get("user_profile"));
		for (Map<String, Object> r : records("profiles"))
			if (Json.str(r, "app").equals(app) && Json.str(Json.obj(r.get("user_profile")), "user_id").equals(uid))
				prof = Json.obj(r.get("user_profile"));
		return prof;
	}

	private synchronized void record(String kind, Object... kv) throws IOException {
		Map<String, Object> r = map(kv);
		r.put("time", (double) System.currentTimeMillis());
		records.mkdirs();
		try (OutputStream out = new FileOutputStream(new File(records, kind + ".jsonl"), true)) {
			out.write((Json.write(r) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized List<Map<String, Object>> records(String kind) {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
		for (String line : read(new File(records, kind + ".jsonl")).split("\n"))
			if (Json.obj(Json.parse(line)) != null)
				l.add(Json.obj(Json.parse(line)));
		return l;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	private static String header(HttpExchange x, String name) {
		String v = x.getRequestHeaders().getFirst("X-APPSBUILDER-" + name);
		return v == null ? "" : v;
	}

	private String resolve(Call c, String url) {
		return url.startsWith("/") ? c.base + url : url;
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(6000);
		con.setReadTimeout(14000);
		if (con.getResponseCode() >= 400)
			throw new IOException(url + ": " + con.getResponseCode());
		return new String(read(con.getInputStream()), StandardCharsets.UTF_8);
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			b.write(buf, 0, n);
		in.close();
		return b.toByteArray();
	}

	static String md5(String s) throws Exception {
		StringBuilder b = new StringBuilder();
		for (byte d : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
			b.append(String.format("%02x", d));
		return b.toString();
	}

	private static void form(Call c, String s) throws IOException {
		for (String kv : s == null ? new String[0] : s.split("&"))
			if (kv.contains("="))
				c.p.put(URLDecoder.decode(kv.substring(0, kv.indexOf('=')), "UTF-8"), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
	}

	private static void multipart(Call c, byte[] in, String boundary) {
		String s = new String(in, StandardCharsets.ISO_8859_1), d = "--" + boundary;
		Pattern name = Pattern.compile("\\bname=\"([^\"]*)\""), file = Pattern.compile("filename=\"([^\"]*)\"");
		for (int at = s.indexOf(d), next; at >= 0 && (next = s.indexOf(d, at + d.length())) > 0; at = next) {
			int head = s.indexOf("\r\n\r\n", at);
			String h = s.substring(at, head);
			byte[] part = Arrays.copyOfRange(in, head + 4, next - 2);
			Matcher n = name.matcher(h), f = file.matcher(h);
			if (!n.find())
				continue;
			if (f.find()) {
				c.files.put(n.group(1), part);
				c.names.put(n.group(1), f.group(1));
			} else
				c.p.put(n.group(1), new String(part, StandardCharsets.UTF_8));
		}
	}
}
