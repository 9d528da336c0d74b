// Stand-in for Twitter's OAuth 1.0a sign-in and status update endpoints, which cannot be had here:
// issues request and access tokens, shows a tiny authorize page and records posted statuses, on
// 127.0.0.1. Signatures are not checked; tokens are. twitter4j reaches it through its
// twitter4j.oauth.*URL and twitter4j.restBaseURL system properties.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TwitterServer {
	public static final int DEFAULT_PORT = 18742;

	private static final String DATE = "Wed Dec 16 05:00:00 +0000 2026";
	private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer server;
	/** Request token to the callback URL given with it (may be null). */
	private final Map<String, String> requestTokens = new HashMap<>();
	private final Set<String> accessTokens = new HashSet<>();
	private final List<String> statuses = new ArrayList<>();
	private int issued;
	private volatile boolean refusing;

	private TwitterServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	/** Binds 127.0.0.1:port (0 picks a free port), starts serving and returns the server. */
	public static TwitterServer start(int port) throws IOException {
		TwitterServer s = new TwitterServer(port);
		s.server.start();
		return s;
	}

	/** Stops at once and frees the port. */
	public void stop() {
		server.stop(0);
	}

	/** The decoded texts posted to statuses/update.json so far, oldest first. */
	public synchronized List<String> statuses() {
		return new ArrayList<>(statuses);
	}

	/** While true, every endpoint answers 401. */
	public void setRefusing(boolean refusing) {
		this.refusing = refusing;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (refusing) {
				unauthorized(ex);
			} else {
				route(ex);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			Http.send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		}
	}

	private synchronized void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean post = ex.getRequestMethod().equals("POST");
		// OAuth parameters may come in the Authorization header or in the form body.
		Map<String, String> params = oauthHeader(ex);
		if (post) params.putAll(Http.form(Http.body(ex)));
		params.putAll(Http.form(ex.getRequestURI().getRawQuery()));
		String token = params.get("oauth_token");

		if (post && path.equals("/oauth/request_token")) {
			int n = ++issued;
			requestTokens.put("req-" + n, params.get("oauth_callback"));
			Http.send(ex, 200, "text/plain; charset=utf-8",
					"oauth_token=req-" + n + "&oauth_token_secret=reqsecret-" + n + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize") || path.equals("/oauth/authenticate")) {
			String callback = requestTokens.get(token);
			String link = callback == null || callback.equals("oob") ? "" : "<p><a href=\"" + callback
					+ (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=verifier\">Authorize app</a></p>";
			Http.send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
					+ "<title>Authorize</title></head><body><h1>Authorize app</h1>" + link + "</body></html>\n");
		} else if (post && path.equals("/oauth/access_token")) {
			String verifier = params.get("oauth_verifier");
			if (verifier == null || verifier.isEmpty() || token == null || !requestTokens.containsKey(token)) {
				unauthorized(ex);
				return;
			}
			requestTokens.remove(token);
			String n = token.substring("req-".length());
			accessTokens.add("1-access-" + n);
			Http.send(ex, 200, "text/plain; charset=utf-8", "oauth_token=1-access-" + n
					+ "&oauth_token_secret=accsecret-" + n + "&user_id=1&screen_name=reader");
		} else if (post && path.equals("/1.1/statuses/update.json")) {
			String text = params.get("status");
			if (!accessTokens.contains(token) || text == null) {
				unauthorized(ex);
				return;
			}
			statuses.add(text);
			Object user = Json.obj("id", 1, "id_str", "1", "name", "reader", "screen_name", "reader",
					"created_at", DATE, "followers_count", 0, "friends_count", 0, "statuses_count", statuses.size(),
					"favourites_count", 0, "listed_count", 0, "protected", false, "verified", false, "lang", "ja");
			Http.send(ex, 200, "application/json; charset=utf-8", Json.write(Json.obj("created_at", DATE,
					"id", statuses.size(), "id_str", String.valueOf(statuses.size()), "text", text, "source", "web",
					"truncated", false, "favorited", false, "retweeted", false, "user", user)));
		} else {
			Http.notFound(ex);
		}
	}

	/** The parameters of an "Authorization: OAuth k="v", ..." header, decoded. */
	private static Map<String, String> oauthHeader(HttpExchange ex) {
		Map<String, String> m = new HashMap<>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.startsWith("OAuth ")) {
			Matcher p = OAUTH_PARAM.matcher(h);
			while (p.find()) m.put(p.group(1), URLDecoder.decode(p.group(2), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void unauthorized(HttpExchange ex) throws IOException {
		Http.send(ex, 401, "application/json; charset=utf-8",
				"{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
	}
}
