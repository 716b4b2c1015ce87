/*
 * Stand-in for the game's server: a plain HTTP server on loopback (JDK com.sun.net.httpserver)
 * answering the app's API from the in-memory World, serving the world's KML, placeholder images and
 * the terms page, and keeping every request it receives for the tests.
 */
package battle.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The stand-in game server. {@code GameServer server = GameServer.start(8765); ... server.stop();}
 */
public class GameServer {

	/** Port the app's server_url names. */
	public static final int DEFAULT_PORT = 8765;

	private final HttpServer http;
	private final ExecutorService executor;
	private final World world = new World();
	private final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());

	private GameServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in game server");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		world.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	/**
	 * Starts a server with a fresh world on 127.0.0.1:port (0 picks a free port).
	 */
	public static GameServer start(int port) {
		try {
			GameServer s = new GameServer(port);
			s.http.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("stand-in game server: port " + port, e);
		}
	}

	/**
	 * Starts a server on the default port 8765.
	 */
	public static GameServer start() {
		return start(DEFAULT_PORT);
	}

	/**
	 * Stops the server and frees its port.
	 */
	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Port the server listens on.
	 */
	public int port() {
		return http.getAddress().getPort();
	}

	/**
	 * Base url, e.g. "http://127.0.0.1:8765/".
	 */
	public String baseUrl() {
		return world.base;
	}

	/**
	 * The world; hold its lock (synchronized (server.world()) {...}) to read or change it.
	 */
	public World world() {
		return world;
	}

	/**
	 * Every request received so far, oldest first.
	 */
	public List<RecordedRequest> requests() {
		synchronized (requests) {
			return new ArrayList<RecordedRequest>(requests);
		}
	}

	/**
	 * The requests whose method is the given one (null: any) and whose decoded path starts with
	 * the prefix, e.g. requests("POST", "/api/checkins/").
	 */
	public List<RecordedRequest> requests(String method, String pathPrefix) {
		List<RecordedRequest> l = new ArrayList<RecordedRequest>();
		for (RecordedRequest r : requests()) {
			if ((method == null || method.equals(r.method)) && r.decodedPath.startsWith(pathPrefix)) {
				l.add(r);
			}
		}
		return l;
	}

	/**
	 * The last request whose decoded path starts with the prefix, or null.
	 */
	public RecordedRequest lastRequest(String pathPrefix) {
		List<RecordedRequest> l = requests(null, pathPrefix);
		return l.isEmpty() ? null : l.get(l.size() - 1);
	}

	/**
	 * Forgets the requests received so far.
	 */
	public void clearRequests() {
		requests.clear();
	}

	/**
	 * Manual start: java battle.stub.server.GameServer [port]; runs until killed.
	 */
	public static void main(String[] args) throws InterruptedException {
		GameServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Stand-in game server on " + s.baseUrl() + " (accounts alice/secret, bob/secret, carol/secret)");
		Thread.currentThread().join();
	}

	/* ---------- request handling ---------- */

	private void handle(HttpExchange ex) throws IOException {
		RecordedRequest rec;
		int status;
		String type;
		byte[] out;
		try {
			rec = read(ex);
			requests.add(rec);
		} catch (RuntimeException e) {
			send(ex, 400, "text/plain; charset=utf-8", "Requête illisible.".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			Object answer;
			synchronized (world) {
				answer = dispatch(rec, ex.getRequestHeaders().getFirst("Authorization"));
			}
			status = 200;
			if (answer instanceof byte[]) {
				type = "image/png";
				out = (byte[]) answer;
			} else if (answer instanceof String) {
				String s = (String) answer;
				type = s.startsWith("<?xml") ? "application/vnd.google-earth.kml+xml; charset=utf-8"
						: s.startsWith("<!DOCTYPE html") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				out = s.getBytes(StandardCharsets.UTF_8);
			} else {
				type = "application/json; charset=utf-8";
				out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
			}
		} catch (World.Fail f) {
			status = f.status;
			type = f.body.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8";
			out = f.body.getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			status = 500;
			type = "text/plain; charset=utf-8";
			out = ("Erreur du serveur : " + e).getBytes(StandardCharsets.UTF_8);
			e.printStackTrace();
		}
		rec.status = status;
		send(ex, status, type, out);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] out) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Cache-Control", "no-cache");
		ex.getResponseHeaders().set("Connection", "close");
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, out.length == 0 || head ? -1 : out.length);
		if (out.length > 0 && !head) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	/** Segments of the path, decoded, empty ones left out. */
	private static List<String> segments(String rawPath) {
		List<String> l = new ArrayList<String>();
		for (String s : rawPath.split("/")) {
			if (!s.isEmpty()) {
				l.add(decode(s));
			}
		}
		return l;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static RecordedRequest read(HttpExchange ex) throws IOException {
		String raw = ex.getRequestURI().getRawPath();
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
			headers.put(e.getKey(), e.getValue().get(0));
		}
		Map<String, String> params = new LinkedHashMap<String, String>();
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		form(ex.getRequestURI().getRawQuery(), params);
		String ct = headers.getOrDefault("Content-Type", "");
		if (ct.startsWith("application/x-www-form-urlencoded")) {
			form(new String(body, StandardCharsets.UTF_8), params);
		} else if (ct.startsWith("multipart/form-data")) {
			multipart(body, ct, params, files);
		}
		StringBuilder decoded = new StringBuilder();
		for (String s : segments(raw)) {
			decoded.append('/').append(s);
		}
		decoded.append(raw.endsWith("/") ? "/" : "");
		return new RecordedRequest(ex.getRequestMethod(), raw, decoded.toString(), Collections.unmodifiableMap(headers),
				Collections.unmodifiableMap(params), Collections.unmodifiableMap(files), body);
	}

	private static void form(String text, Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** Parts of a multipart/form-data body: files by field name, text fields as params. */
	private static void multipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
		String boundary = null;
		for (String part : contentType.split(";")) {
			part = part.trim();
			if (part.startsWith("boundary=")) {
				boundary = part.substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = attribute(head, "name");
			if (name != null) {
				if (attribute(head, "filename") != null) {
					files.put(name, content);
				} else {
					params.put(name, new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static String attribute(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition")) {
				for (String part : line.split(";")) {
					part = part.trim();
					if (part.startsWith(key + "=")) {
						return part.substring(key.length() + 1).replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/* ---------- routes ---------- */

	private static World.Fail notFound() {
		return new World.Fail(404, "Introuvable.");
	}

	private static String at(List<String> s, int i) {
		return i < s.size() ? s.get(i) : null;
	}

	/** Answers a request: a byte[] image, a String (text, KML, HTML) or a JSON value. */
	private Object dispatch(RecordedRequest r, String authorization) {
		List<String> s = segments(r.path);
		String m = r.method;
		if (s.isEmpty()) {
			throw notFound();
		}
		if (m.equals("GET") || m.equals("HEAD")) {
			if (s.get(0).equals("img") && r.path.endsWith(".png")) {
				return world.image(r.decodedPath.substring(1));
			}
			if (r.decodedPath.equals("/kml/world.kml")) {
				return world.kml();
			}
			if (r.decodedPath.equals("/" + World.CGU_FILE)) {
				return world.cguPage();
			}
			if (s.get(0).equals("social") && s.size() == 2) {
				return "<!DOCTYPE html><html><body><h1>" + s.get(1).replace(".html", "") + "</h1></body></html>";
			}
		}
		if (!s.get(0).equals("api") || s.size() < 2) {
			throw notFound();
		}
		String ep = s.get(1);
		World.User me = world.auth(authorization);
		r.user = me == null ? null : me.username;
		switch (ep) {
			case "login":
				if (m.equals("POST")) {
					return world.login(r.params);
				}
				break;
			case "camps":
				if (m.equals("GET")) {
					return world.camps();
				}
				break;
			case "register":
				if (m.equals("POST")) {
					return world.register(r.params);
				}
				break;
			case "password":
				if ("lost".equals(at(s, 2))) {
					return world.lostPassword(r.params);
				}
				break;
			case "push":
				return world.pushRegistration(me, r.params);
			default:
				if (me == null) {
					throw new World.Fail(401, "Authentification requise.");
				}
				return api(r, me, ep, s.subList(2, s.size()));
		}
		throw notFound();
	}

	private Object api(RecordedRequest r, World.User me, String ep, List<String> a) {
		String m = r.method;
		String a0 = at(a, 0), a1 = at(a, 1);
		boolean get = m.equals("GET");
		switch (ep) {
			case "cgu":
				if (m.equals("PUT")) {
					return world.acceptCgu(me);
				}
				break;
			case "users":
				if (get && a0 != null) {
					return world.userJson(me, a0);
				}
				if (m.equals("PUT") && a0 == null) {
					return world.updateUser(me, r.params, r.files);
				}
				break;
			case "checkins":
				if (get && a.size() == 2) {
					try {
						return world.checkins(me, Double.parseDouble(a0), Double.parseDouble(a1));
					} catch (NumberFormatException e) {
						throw new World.Fail(400, "Position invalide.");
					}
				}
				if (m.equals("POST") && a.isEmpty()) {
					return world.check(me, r.params);
				}
				break;
			case "mines":
				if (m.equals("POST")) {
					return world.mine(me, r.params);
				}
				break;
			case "inventory":
				if (get) {
					return world.inventory(me);
				}
				break;
			case "wall":
				if ("camp".equals(a0) && get) {
					return world.wall(me, World.page(a1));
				}
				if ("camp".equals(a0) && m.equals("POST")) {
					return world.postWall(me, r.params);
				}
				break;
			case "newsfeed":
				if (get) {
					return world.newsfeed(World.page(a0));
				}
				break;
			case "comments":
				if (m.equals("DELETE") && a.size() == 1) {
					return world.deleteMessage(me, a0);
				}
				if ("news".equals(a0) && a1 != null && get) {
					return world.comments(me, a1);
				}
				if ("news".equals(a0) && a1 != null && m.equals("POST")) {
					return world.postComment(me, a1, r.params);
				}
				break;
			case "user":
				if (get) {
					if (a.isEmpty()) {
						return world.userFeed(me, 1);
					}
					if (a.size() == 1 && a0.matches("\\d+") && world.user(a0) == null) {
						return world.userFeed(me, World.page(a0));
					}
					World.User u = world.user(a0);
					if (u == null) {
						throw new World.Fail(404, "Joueur inconnu : " + a0);
					}
					return world.userFeed(u, World.page(a1));
				}
				break;
			case "medals":
				if (get) {
					World.User u = a0 == null ? me : world.user(a0);
					if (u == null) {
						throw new World.Fail(404, "Joueur inconnu : " + a0);
					}
					return world.medalsOf(u);
				}
				break;
			case "medal":
				if (get && a.size() == 2) {
					return world.medal(me, a0, a1);
				}
				break;
			case "friendships":
				if (get) {
					return world.friendship(me, a0);
				}
				break;
			case "friends":
				if (get) {
					return world.friendsOf(me, a0);
				}
				if (m.equals("POST") && a.isEmpty()) {
					return world.askFriend(me, r.params);
				}
				if (m.equals("PUT") && a.isEmpty()) {
					return world.acceptFriend(me, r.params);
				}
				if (m.equals("DELETE") && a0 != null) {
					return world.deleteFriend(me, a0);
				}
				break;
			case "districts":
				if (get && a0 != null) {
					return world.district(me, a0);
				}
				break;
			case "captures":
				if (get && a0 != null) {
					return world.captures(a0);
				}
				break;
			case "search":
				if (get) {
					return world.search(a0 == null ? "" : a0);
				}
				break;
			case "ranking":
				if (get && "players".equals(a0) && a.size() >= 3) {
					return world.rankingPlayers(me, a1, a.get(2), at(a, 3));
				}
				if (get && "camps".equals(a0)) {
					return world.rankingCamps();
				}
				break;
			case "market":
				if (get) {
					return world.market(me);
				}
				if (m.equals("POST")) {
					return world.buy(me, r.params);
				}
				break;
			default:
				break;
		}
		throw notFound();
	}
}
