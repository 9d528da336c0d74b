// Stand-in for the app's API server, which cannot be had here: serves on 127.0.0.1 the entry and
// site lists (zip archives of JSON arrays), the analytics ping, the ad list, images and simple
// article pages, from the files in stubs/data (or the directory named by system property
// "stubs.data"). Times in the data are seconds before the server started, so lists stay current.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ApiServer {
	public static final int DEFAULT_PORT = 18741;

	/** Objects per zip entry: lists longer than this are split over several entries. */
	private static final int CHUNK = 10;

	private static final Pattern ENTRIES = Pattern.compile("/api/1\\.0\\.0/woman/entries/([a-z]+)\\.zip");
	private static final Pattern SITES = Pattern.compile("/api/1\\.0\\.0/woman/sites\\.zip");
	private static final Pattern ANALYTICS = Pattern.compile("/analytics/(\\d+)");
	private static final Pattern IMAGE = Pattern.compile("/images/([\\w-]+\\.png)");
	private static final Pattern PAGE = Pattern.compile("/pages/(ad|site)?(\\d+)\\.html");

	private final HttpServer server;
	private final Path dataDir;
	private final String base;
	private final long startMillis = System.currentTimeMillis();
	private final List<Map<String, Object>> entries;
	private final List<Map<String, Object>> sites;
	private final List<Map<String, Object>> ads;

	private ApiServer(int port) throws IOException {
		dataDir = Paths.get(System.getProperty("stubs.data", "stubs/data"));
		entries = load("entries.json");
		sites = load("sites.json");
		ads = load("ads.json");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1:port (0 picks a free port), starts serving and returns the server. */
	public static ApiServer start(int port) throws IOException {
		ApiServer s = new ApiServer(port);
		s.server.start();
		return s;
	}

	/** Stops at once and frees the port. */
	public void stop() {
		server.stop(0);
	}

	/** The entry's current page views (data value plus analytics pings), or -1 if unknown. */
	public synchronized long pv(long id) {
		Map<String, Object> e = find(entries, id);
		return e == null ? -1 : (Long) e.get("pv");
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> load(String name) throws IOException {
		return (List<Map<String, Object>>) Json.parse(Files.readString(dataDir.resolve(name)));
	}

	private static Map<String, Object> find(List<Map<String, Object>> list, long id) {
		for (Map<String, Object> m : list) {
			if ((Long) m.get("id") == id) return m;
		}
		return null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			route(ex, ex.getRequestURI().getPath());
		} catch (RuntimeException e) {
			e.printStackTrace();
			Http.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		}
	}

	private synchronized void route(HttpExchange ex, String path) throws IOException {
		Matcher m;
		if ((m = ENTRIES.matcher(path)).matches()) {
			List<Map<String, Object>> list = entryList(m.group(1));
			if (list == null) Http.notFound(ex);
			else Http.send(ex, 200, "application/zip", zip(list));
		} else if (SITES.matcher(path).matches()) {
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> s : sites) {
				list.add(Json.obj("id", s.get("id"), "title", s.get("title"),
						"link", base + "/pages/site" + s.get("id") + ".html",
						"favicon", base + "/images/" + s.get("favicon"), "categories", s.get("categories")));
			}
			Http.send(ex, 200, "application/zip", zip(list));
		} else if ((m = ANALYTICS.matcher(path)).matches()) {
			Map<String, Object> e = find(entries, Long.parseLong(m.group(1)));
			if (e == null) {
				Http.notFound(ex);
			} else {
				e.put("pv", (Long) e.get("pv") + 1);
				Http.send(ex, 200, "application/zip", zip(List.of()));
			}
		} else if (path.equals("/ads")) {
			Map<String, String> q = Http.form(ex.getRequestURI().getRawQuery());
			if (q.equals(Map.of("post_type", "romly-list-ad", "slug", "romly-woman-android", "tag", "ver1.0.0"))) {
				Http.send(ex, 200, "application/json; charset=utf-8", Json.write(Json.obj("posts", posts())));
			} else {
				Http.notFound(ex);
			}
		} else if ((m = IMAGE.matcher(path)).matches() && Files.isRegularFile(dataDir.resolve("images").resolve(m.group(1)))) {
			Http.send(ex, 200, "image/png", Files.readAllBytes(dataDir.resolve("images").resolve(m.group(1))));
		} else if ((m = PAGE.matcher(path)).matches()) {
			String kind = m.group(1);
			Map<String, Object> item = find("ad".equals(kind) ? ads : "site".equals(kind) ? sites : entries,
					Long.parseLong(m.group(2)));
			if (item == null) Http.notFound(ex);
			else Http.send(ex, 200, "text/html; charset=utf-8", page((String) item.get("title"),
					(String) item.getOrDefault("thumb", item.get("favicon"))));
		} else {
			Http.notFound(ex);
		}
	}

	/** The entries for a category, or null for an unknown category. */
	private List<Map<String, Object>> entryList(String category) {
		long window;
		switch (category) {
		case "new": window = 0; break;
		case "daily": window = 60 * 60 * 24; break;
		case "weekly": window = 60 * 60 * 24 * 7; break;
		case "monthly": window = 60 * 60 * 24 * 31; break;
		default: return null;
		}
		long now = System.currentTimeMillis() / 1000;
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> e : entries) {
			long created = startMillis / 1000 - (Long) e.get("ago");
			if (window == 0 || created > now - window) {
				list.add(Json.obj("id", e.get("id"), "title", e.get("title"),
						"link", base + "/pages/" + e.get("id") + ".html", "site_id", e.get("site_id"),
						"bookmarks", e.get("bookmarks"), "pv", e.get("pv"),
						"thumb_url", base + "/images/" + e.get("thumb"), "created", created));
			}
		}
		Comparator<Map<String, Object>> newest = Comparator.comparingLong(o -> -(Long) o.get("created"));
		Comparator<Map<String, Object>> mostViewed = Comparator.comparingLong(o -> -(Long) o.get("pv"));
		list.sort(window == 0 ? newest : mostViewed.thenComparing(newest));
		return list;
	}

	@SuppressWarnings("unchecked")
	private List<Object> posts() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<Object> posts = new ArrayList<>();
		for (Map<String, Object> a : ads) {
			Map<String, Object> fields = Json.obj("link", List.of(base + "/pages/ad" + a.get("id") + ".html"));
			for (Map.Entry<String, Object> f : ((Map<String, Object>) a.get("fields")).entrySet()) {
				fields.put(f.getKey(), List.of(f.getValue()));
			}
			fields.put("thumb", List.of(base + "/images/" + a.get("thumb")));
			String date = format.format(new Date(startMillis - (Long) a.get("ago") * 1000));
			posts.add(Json.obj("id", a.get("id"), "slug", a.get("slug"), "title", a.get("title"),
					"date", date, "custom_fields", fields));
		}
		return posts;
	}

	/** A zip with one entry per CHUNK objects, each entry one JSON array on one line. */
	private static byte[] zip(List<Map<String, Object>> list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int from = 0; from < list.size(); from += CHUNK) {
				zip.putNextEntry(new ZipEntry("part" + (from / CHUNK + 1) + ".json"));
				zip.write(Json.write(list.subList(from, Math.min(from + CHUNK, list.size())))
						.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String page(String title, String image) {
		String t = title.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + t + "</title></head>\n"
				+ "<body><h1>" + t + "</h1><img src=\"/images/" + image + "\"></body></html>\n";
	}
}
