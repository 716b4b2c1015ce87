/*
 * Stand-in for the game's server: its small in-memory world (camps, players, districts around
 * Paris with places, medals, news and comments, camp walls, friendships, market products) and the
 * answers it gives; the requests change it.
 */
package battle.stub.server;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static battle.stub.server.Json.obj;

/**
 * The game world of the stand-in server. Callers hold its lock (synchronized on it) while they
 * read or change it; the server does so for every request.
 */
public class World {

	/** An error answer: HTTP status and body. */
	public static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final int status;
		public final String body;

		public Fail(int status, String body) {
			super(status + " " + body);
			this.status = status;
			this.body = body;
		}
	}

	/** A camp (team). */
	public static class Camp {
		public int id;
		public String name, color, motto;

		public String image() {
			return "img/camps/" + id + ".png";
		}
	}

	/** A player account. */
	public static class User {
		public String username, password, email, udid, token;
		public int campId;
		public int life, maxLife;
		public int score, month, week;
		public boolean advertising = true, cgu = true, banned, deactivated;
		public boolean notifCapture = true, notifLost = true, notifMine = true, notifComment = true,
				notifCamp = false, notifFriendship = true;
		public int pictureVersion;
		public int trapMines;
		public int captures;
		public double latitude, longitude;
		public Map<Integer, Integer> placeVisits = new HashMap<Integer, Integer>();
		public Map<String, Integer> medals = new LinkedHashMap<String, Integer>();

		public String picture() {
			return "img/users/" + username + (pictureVersion > 0 ? "-" + pictureVersion : "") + ".png";
		}
	}

	/** Something that can be checked in and held: a district or a place. */
	public static class Spot {
		public int id;
		public String name, description;
		public double latitude, longitude;
		public int visits;
		public int owner;
		public long ownerSince;
		public Map<Integer, Integer> hold = new HashMap<Integer, Integer>();
	}

	/** A district (zone) with its border. */
	public static class District extends Spot {
		public boolean visible = true;
		public List<double[]> border = new ArrayList<double[]>();
		public List<Place> places = new ArrayList<Place>();
		public List<Object[]> rewards = new ArrayList<Object[]>();

		public String image() {
			return "img/districts/" + id + ".png";
		}
	}

	/** A place inside a district. */
	public static class Place extends Spot {
		public District district;

		public String image() {
			return "img/places/" + id + ".png";
		}
	}

	/** A medal with three grades. */
	public static class Medal {
		public String name, slug, format;
		public int[] thresholds;

		public String image(int grade) {
			return "img/medals/" + slug + "-" + grade + ".png";
		}

		public String description(int grade) {
			return String.format(format, thresholds[grade - 1]);
		}
	}

	/** A wall message or a comment. */
	public static class Message {
		public int id;
		public String username, text;
		public long date;
	}

	/** A news item with its comments. */
	public static class News {
		public int id;
		public String msg, img, district;
		public long date;
		public Set<String> users = new LinkedHashSet<String>();
		public List<Message> comments = new ArrayList<Message>();
	}

	/** A friendship or a friendship request (from asks, to answers). */
	public static class Friendship {
		public String from, to;
		public boolean confirmed;
	}

	/** A market product. */
	public static class Product {
		public String sku;
		public int type;

		public String image() {
			return "img/products/" + sku + ".png";
		}
	}

	/** A mine laid by a player. */
	public static class Mine {
		public String username, message;
		public int type;
		public Spot spot;
	}

	static final int PAGE = 10;
	static final int RANKING_PAGE = 4;
	static final double NEAR = 800;
	static final double REACH = 1000;
	static final String CGU_FILE = "pages/cgu.html";
	static final String NAME = "[A-Za-z0-9_.-]{3,20}";
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
			.withZone(ZoneId.of("Europe/Paris"));

	/** Base url of the server, e.g. "http://127.0.0.1:8765/". */
	public String base = "http://127.0.0.1:8765/";
	public final Map<Integer, Camp> camps = new LinkedHashMap<Integer, Camp>();
	public final Map<String, User> users = new LinkedHashMap<String, User>();
	public final List<District> districts = new ArrayList<District>();
	public final List<Place> places = new ArrayList<Place>();
	public final Map<String, Medal> medals = new LinkedHashMap<String, Medal>();
	public final List<News> news = new ArrayList<News>();
	public final Map<Integer, List<Message>> walls = new HashMap<Integer, List<Message>>();
	public final List<Friendship> friendships = new ArrayList<Friendship>();
	public final List<Product> products = new ArrayList<Product>();
	public final List<Mine> mines = new ArrayList<Mine>();
	public final List<Map<String, String>> pushRegistrations = new ArrayList<Map<String, String>>();
	public final List<String[]> purchases = new ArrayList<String[]>();
	public final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private int nextId = 1;

	public World() {
		camp(1, "Les Corbeaux", "2E86DE", "Toujours plus haut.");
		camp(2, "Les Renards", "E67E22", "La ruse avant la force.");
		camp(3, "Les Loups", "27AE60", "Ensemble, jamais seuls.");

		User alice = user("alice", 1, 3, 4, 1250, 480, 120);
		alice.trapMines = 2;
		alice.captures = 1;
		User bob = user("bob", 2, 4, 5, 1480, 520, 90);
		bob.advertising = false;
		User carol = user("carol", 3, 4, 4, 300, 60, 10);
		carol.cgu = false;
		user("dave", 1, 2, 4, 2100, 700, 150);
		user("emma", 2, 4, 4, 1900, 450, 60);
		user("felix", 3, 1, 4, 1700, 600, 140);
		user("gaston", 1, 4, 4, 1100, 300, 40);
		user("hugo", 2, 3, 4, 980, 350, 130);
		user("ines", 3, 4, 4, 760, 200, 30);
		user("jules", 1, 0, 4, 540, 250, 125);
		user("lea", 2, 4, 4, 420, 100, 20);
		user("marc", 3, 2, 4, 150, 40, 5);
		user("zoe", 2, 4, 4, 90, 10, 0).banned = true;

		District marais = district(1, "Marais", 48.8550, 2.3480, 48.8625, 2.3690, 1840,
				"Ancien marécage asséché au Moyen Âge, le Marais garde ses hôtels particuliers et ses ruelles.");
		District cite = district(2, "Île de la Cité", 48.8510, 2.3390, 48.8550, 2.3560, 1320,
				"Berceau de Paris, l'île porte Notre-Dame et le Palais de justice.");
		District latin = district(3, "Quartier Latin", 48.8430, 2.3390, 48.8510, 2.3600, 960,
				"Le quartier des étudiants depuis la fondation de la Sorbonne.");
		District bercy = district(4, "Bercy", 48.8300, 2.3750, 48.8400, 2.3950, 0,
				"Anciens entrepôts de vin, quartier pas encore ouvert au jeu.");
		bercy.visible = false;
		hold(marais, 100, 60, 20);
		hold(cite, 0, 80, 50);
		hold(latin, 0, 30, 90);

		hold(place(101, marais, "Hôtel de Ville", 48.8566, 2.3522, 152, "La maison commune des Parisiens."), 120, 40, 0);
		hold(place(102, marais, "Centre Pompidou", 48.8607, 2.3522, 87, "Le musée aux tuyaux de couleur."), 45, 50, 0);
		hold(place(103, marais, "Place des Vosges", 48.8556, 2.3655, 64, "La plus ancienne place de Paris."), 80, 0, 0);
		hold(place(201, cite, "Notre-Dame", 48.8530, 2.3499, 240, "La cathédrale et son parvis."), 30, 90, 10);
		hold(place(202, cite, "Sainte-Chapelle", 48.8540, 2.3450, 58, "Ses vitraux racontent la Bible."), 0, 20, 60);
		hold(place(301, latin, "Panthéon", 48.8462, 2.3464, 110, "Aux grands hommes, la patrie reconnaissante."), 0, 0, 100);
		hold(place(302, latin, "Sorbonne", 48.8487, 2.3431, 75, "La vieille université."), 20, 0, 70);
		for (District d : districts) {
			d.owner = districtOwner(d, 0);
		}
		alice.placeVisits.put(101, 3);
		alice.placeVisits.put(201, 1);
		bob.placeVisits.put(201, 4);

		medal("Explorateur", "explorateur", "Lieux différents visités : %d.", 1, 3, 5);
		medal("Gardien du Marais", "gardien-du-marais", "Tenir le Marais pour votre camp pendant %d jours.", 3, 7, 30);
		medal("Conquérant", "conquerant", "Lieux ou quartiers pris pour votre camp : %d.", 1, 3, 5);
		medal("Fidèle", "fidele", "Jouer pendant %d jours.", 7, 30, 100);
		alice.medals.put("Explorateur", 1);
		alice.medals.put("Gardien du Marais", 2);
		alice.medals.put("Conquérant", 1);
		alice.medals.put("Fidèle", 1);
		bob.medals.put("Explorateur", 2);
		bob.medals.put("Conquérant", 1);
		carol.medals.put("Conquérant", 1);
		users.get("dave").medals.put("Gardien du Marais", 1);
		reward(marais, "Gardien du Marais", 1, "Gardien du Marais", 2, "Gardien du Marais", 3, "Explorateur", 1);
		reward(cite, "Explorateur", 2, "Conquérant", 1);
		reward(latin, "Explorateur", 3, "Conquérant", 2);
		reward(bercy, "Conquérant", 3);

		friends("alice", "bob", true);
		friends("bob", "carol", true);
		friends("alice", "gaston", true);
		friends("felix", "bob", true);
		friends("dave", "alice", false);
		friends("alice", "emma", false);

		product("heart_1", 1);
		product("hearts_full", 1);
		product("mines_5", 1);
		product("no_ads", 2);

		long now = System.currentTimeMillis();
		long min = 60000L, hour = 60 * min, day = 24 * hour;
		News n = news(now - 30 * min, camps.get(1).image(), capture("alice", places.get(0), 1), "Marais", "alice");
		comment(n, "bob", "Pas pour longtemps !", now - 25 * min);
		comment(n, "alice", "On verra bien.", now - 20 * min);
		comment(n, "dave", "Bravo alice !", now - 10 * min);
		news(now - 2 * hour, medals.get("Explorateur").image(2), medalWon("bob", "Explorateur", 2), null, "bob");
		n = news(now - 3 * hour, camps.get(2).image(), capture("bob", places.get(3), 2), "Île de la Cité", "bob");
		comment(n, "alice", "Je reviendrai.", now - 2 * hour);
		news(now - 5 * hour, camps.get(3).image(), capture("carol", places.get(5), 3), "Quartier Latin", "carol");
		news(now - 8 * hour, "img/news/friends.png", link("user", "alice") + " et " + link("user", "bob") + " sont maintenant amis.", null, "alice", "bob");
		news(now - day, camps.get(3).image(), districtTaken("felix", latin, 3), "Quartier Latin", "felix");
		news(now - day - 2 * hour, camps.get(2).image(), capture("emma", places.get(1), 2), "Marais", "emma");
		news(now - day - 5 * hour, medals.get("Gardien du Marais").image(1), medalWon("dave", "Gardien du Marais", 1), "Marais", "dave");
		news(now - 2 * day, camps.get(3).image(), capture("ines", places.get(4), 3), "Île de la Cité", "ines");
		news(now - 2 * day - 4 * hour, camps.get(1).image(), capture("gaston", places.get(2), 1), "Marais", "gaston");
		news(now - 3 * day, medals.get("Gardien du Marais").image(2), medalWon("alice", "Gardien du Marais", 2), "Marais", "alice");
		news(now - 4 * day, camps.get(2).image(), districtTaken("hugo", cite, 2), "Île de la Cité", "hugo");
		news(now - 5 * day, camps.get(3).image(), capture("marc", places.get(6), 3), "Quartier Latin", "marc");
		news(now - 6 * day, medals.get("Explorateur").image(1), medalWon("alice", "Explorateur", 1), null, "alice");

		String[][] wall1 = {
				{"dave", "Qui vient reprendre le Centre Pompidou ce soir ?"}, {"alice", "Moi, vers 18 h."},
				{"gaston", "Les Renards ont posé des mines au Marais, attention."}, {"jules", "Plus de coeurs pour moi, je repasse demain."},
				{"dave", "Bien joué pour l'Hôtel de Ville !"}, {"alice", "Merci, on garde le Marais."},
				{"gaston", "Quelqu'un à l'Île de la Cité ?"}, {"jules", "J'y passe en allant au travail."},
				{"dave", "Objectif de la semaine : Notre-Dame."}, {"alice", "Je m'occupe de la Sainte-Chapelle."},
				{"gaston", "Bienvenue aux nouveaux Corbeaux !"}, {"dave", "Le mur du camp est ouvert, présentez-vous."}};
		for (int i = 0; i < wall1.length; i++) {
			wall(1, wall1[i][0], wall1[i][1], now - (i + 1) * 3 * hour);
		}
		wall(2, "bob", "Notre-Dame est à nous !", now - 4 * hour);
		wall(2, "emma", "Le Centre Pompidou aussi.", now - 6 * hour);
		wall(2, "hugo", "On tient l'Île de la Cité.", now - 2 * day);
		wall(3, "felix", "Le Quartier Latin reste aux Loups.", now - day);
		wall(3, "carol", "Je passe au Panthéon demain.", now - 2 * day);
	}

	/* ---------- building the world ---------- */

	private Camp camp(int id, String name, String color, String motto) {
		Camp c = new Camp();
		c.id = id;
		c.name = name;
		c.color = color;
		c.motto = motto;
		camps.put(id, c);
		walls.put(id, new ArrayList<Message>());
		return c;
	}

	private User user(String name, int camp, int life, int maxLife, int score, int month, int week) {
		User u = new User();
		u.username = name;
		u.password = "secret";
		u.email = name + "@example.com";
		u.campId = camp;
		u.life = life;
		u.maxLife = maxLife;
		u.score = score;
		u.month = month;
		u.week = week;
		users.put(name, u);
		return u;
	}

	private District district(int id, String name, double lat1, double lon1, double lat2, double lon2, int visits, String description) {
		District d = new District();
		d.id = id;
		d.name = name;
		d.description = description;
		d.visits = visits;
		d.border.add(new double[] {lat1, lon1});
		d.border.add(new double[] {lat1, lon2});
		d.border.add(new double[] {lat2, lon2});
		d.border.add(new double[] {lat2, lon1});
		d.ownerSince = System.currentTimeMillis() - 12L * 24 * 3600 * 1000;
		districts.add(d);
		return d;
	}

	private Place place(int id, District d, String name, double lat, double lon, int visits, String description) {
		Place p = new Place();
		p.id = id;
		p.district = d;
		p.name = name;
		p.latitude = lat;
		p.longitude = lon;
		p.visits = visits;
		p.description = description;
		p.ownerSince = System.currentTimeMillis() - 3L * 24 * 3600 * 1000;
		d.places.add(p);
		places.add(p);
		return p;
	}

	private Spot hold(Spot s, int c1, int c2, int c3) {
		s.hold.put(1, c1);
		s.hold.put(2, c2);
		s.hold.put(3, c3);
		s.owner = leader(s.hold, 0);
		return s;
	}

	private void medal(String name, String slug, String format, int... thresholds) {
		Medal m = new Medal();
		m.name = name;
		m.slug = slug;
		m.format = format;
		m.thresholds = thresholds;
		medals.put(name, m);
	}

	private void reward(District d, Object... nameLevel) {
		for (int i = 0; i < nameLevel.length; i += 2) {
			d.rewards.add(new Object[] {nameLevel[i], nameLevel[i + 1]});
		}
	}

	private void friends(String from, String to, boolean confirmed) {
		Friendship f = new Friendship();
		f.from = from;
		f.to = to;
		f.confirmed = confirmed;
		friendships.add(f);
	}

	private void product(String sku, int type) {
		Product p = new Product();
		p.sku = sku;
		p.type = type;
		products.add(p);
	}

	private News news(long date, String img, String msg, String district, String... names) {
		News n = new News();
		n.id = nextId++;
		n.date = date;
		n.img = img;
		n.msg = msg;
		n.district = district;
		Collections.addAll(n.users, names);
		news.add(n);
		news.sort(Comparator.comparingLong((News x) -> x.date).reversed());
		return n;
	}

	private Message comment(News n, String name, String text, long date) {
		Message m = message(name, text, date);
		n.comments.add(m);
		return m;
	}

	private Message wall(int camp, String name, String text, long date) {
		Message m = message(name, text, date);
		List<Message> w = walls.get(camp);
		w.add(m);
		w.sort(Comparator.comparingLong((Message x) -> x.date).reversed());
		return m;
	}

	private Message message(String name, String text, long date) {
		Message m = new Message();
		m.id = nextId++;
		m.username = name;
		m.text = text;
		m.date = date;
		return m;
	}

	/* ---------- links in news HTML ---------- */

	/** A link the app opens: user://NAME, district://NAME, medal://NAME/GRADE, the name URL-encoded (space as %20). */
	static String link(String kind, String value) {
		String text = kind.equals("medal") ? value.substring(0, value.lastIndexOf('/')) : value;
		String grade = kind.equals("medal") ? value.substring(value.lastIndexOf('/')) : "";
		String name = java.net.URLEncoder.encode(text, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
		return "<a href=\"" + kind + "://" + name + grade + "\">" + text + "</a>";
	}

	private String capture(String name, Place p, int camp) {
		return link("user", name) + " a pris " + p.name + " (" + link("district", p.district.name) + ") pour " + camps.get(camp).name + ".";
	}

	private String districtTaken(String name, District d, int camp) {
		return camps.get(camp).name + " prennent le quartier " + link("district", d.name) + " grâce à " + link("user", name) + ".";
	}

	private String medalWon(String name, String medal, int grade) {
		return link("user", name) + " a gagné la médaille " + link("medal", medal + "/" + grade) + " (niveau " + grade + ").";
	}

	/* ---------- lookups ---------- */

	/** The player of that name (exact, else ignoring case), or null. */
	public User user(String name) {
		if (name == null) {
			return null;
		}
		User u = users.get(name);
		if (u == null) {
			for (User x : users.values()) {
				if (x.username.equalsIgnoreCase(name)) {
					return x;
				}
			}
		}
		return u;
	}

	private User needUser(String name) {
		User u = user(name);
		if (u == null) {
			throw new Fail(404, "Joueur inconnu : " + name);
		}
		return u;
	}

	/** The district of that name (ignoring case and accents), or null. */
	public District district(String name) {
		for (District d : districts) {
			if (fold(d.name).equals(fold(name))) {
				return d;
			}
		}
		return null;
	}

	private Medal needMedal(String name) {
		for (Medal m : medals.values()) {
			if (fold(m.name).equals(fold(name))) {
				return m;
			}
		}
		throw new Fail(404, "Médaille inconnue : " + name);
	}

	static String fold(String s) {
		return s == null ? "" : Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
	}

	private Camp camp(User u) {
		return camps.get(u.campId);
	}

	private String colorOf(int camp) {
		return camp == 0 ? "999999" : camps.get(camp).color;
	}

	static String date(long t) {
		return DATE.format(Instant.ofEpochMilli(t));
	}

	static int leader(Map<Integer, Integer> hold, int current) {
		int best = current;
		int bestScore = current == 0 ? 0 : hold.getOrDefault(current, 0);
		for (Map.Entry<Integer, Integer> e : hold.entrySet()) {
			if (e.getValue() > bestScore) {
				best = e.getKey();
				bestScore = e.getValue();
			}
		}
		return best;
	}

	private Map<Integer, Integer> districtHold(District d) {
		Map<Integer, Integer> sum = new HashMap<Integer, Integer>(d.hold);
		for (Place p : d.places) {
			for (Map.Entry<Integer, Integer> e : p.hold.entrySet()) {
				sum.merge(e.getKey(), e.getValue(), Integer::sum);
			}
		}
		return sum;
	}

	private int districtOwner(District d, int current) {
		return leader(districtHold(d), current);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double k = Math.PI / 180;
		double x = (lon2 - lon1) * k * Math.cos((lat1 + lat2) / 2 * k);
		double y = (lat2 - lat1) * k;
		return Math.sqrt(x * x + y * y) * 6371000;
	}

	static boolean inside(List<double[]> border, double lat, double lon) {
		boolean in = false;
		for (int i = 0, j = border.size() - 1; i < border.size(); j = i++) {
			double[] a = border.get(i), b = border.get(j);
			if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1]) {
				in = !in;
			}
		}
		return in;
	}

	static int page(String s) {
		try {
			return Math.max(1, Integer.parseInt(s));
		} catch (Exception e) {
			return 1;
		}
	}

	static double number(Map<String, String> p, String key) {
		try {
			return Double.parseDouble(p.get(key));
		} catch (Exception e) {
			throw new Fail(400, "Paramètre " + key + " manquant ou invalide.");
		}
	}

	/* ---------- accounts ---------- */

	/** The player named by a Basic authorization header, or null when missing or wrong. */
	public User auth(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String creds;
		try {
			creds = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return null;
		}
		int colon = creds.indexOf(':');
		if (colon < 0) {
			return null;
		}
		User u = users.get(creds.substring(0, colon));
		return u != null && !u.banned && u.password.equals(creds.substring(colon + 1)) ? u : null;
	}

	/** POST login: the player's data, or 400 / 404 (unknown or wrong password) / 401 (deactivated) / 403 {"error"}. */
	public Map<String, Object> login(Map<String, String> p) {
		String name = p.get("username"), pass = p.get("password");
		if (empty(name) || empty(pass) || !name.matches(NAME)) {
			throw new Fail(400, "Nom de joueur ou mot de passe invalide.");
		}
		double lat = number(p, "latitude"), lon = number(p, "longitude");
		User u = users.get(name);
		if (u == null) {
			throw new Fail(404, "Joueur inconnu.");
		}
		if (!u.password.equals(pass)) {
			throw new Fail(404, "Mot de passe incorrect.");
		}
		if (u.deactivated) {
			throw new Fail(401, "Ce compte est désactivé.");
		}
		if (u.banned) {
			throw new Fail(403, Json.write(obj("error", "Ce compte a été suspendu par un modérateur.")));
		}
		u.latitude = lat;
		u.longitude = lon;
		u.udid = p.get("udid");
		u.token = p.get("token");
		return userJson(u, u);
	}

	/** GET camps. */
	public List<Object> camps() {
		List<Object> l = new ArrayList<Object>();
		for (Camp c : camps.values()) {
			l.add(obj("id", c.id, "name", c.name, "image", c.image()));
		}
		return l;
	}

	/** POST register. */
	public String register(Map<String, String> p) {
		String name = p.get("username"), pass = p.get("password"), email = p.get("email"), camp = p.get("camp");
		if (empty(name) || empty(pass) || empty(email) || empty(camp)) {
			throw new Fail(400, "Tous les champs sont obligatoires.");
		}
		if (!name.matches(NAME)) {
			throw new Fail(400, "Nom de joueur invalide : de 3 à 20 lettres ou chiffres.");
		}
		if (user(name) != null) {
			throw new Fail(409, "Ce nom de joueur est déjà pris.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new Fail(400, "Adresse e-mail invalide.");
		}
		Camp c;
		try {
			c = camps.get(Integer.parseInt(camp));
		} catch (NumberFormatException e) {
			c = null;
		}
		if (c == null) {
			throw new Fail(400, "Camp inconnu.");
		}
		User u = user(name, c.id, 4, 4, 0, 0, 0);
		u.password = pass;
		u.email = email;
		u.udid = p.get("udid");
		return "Compte créé.";
	}

	/** Lost password: takes "email" (or "username"). */
	public String lostPassword(Map<String, String> p) {
		String key = !empty(p.get("email")) ? p.get("email") : p.get("username");
		if (empty(key)) {
			throw new Fail(400, "Adresse e-mail manquante.");
		}
		for (User u : users.values()) {
			if (u.email.equalsIgnoreCase(key.trim()) || u.username.equalsIgnoreCase(key.trim())) {
				return "Un e-mail pour choisir un nouveau mot de passe a été envoyé à " + u.email + ".";
			}
		}
		throw new Fail(404, "Aucun compte ne correspond à cette adresse.");
	}

	/** PUT cgu. */
	public String acceptCgu(User u) {
		u.cgu = true;
		return "";
	}

	/** Push registration: keeps what the app sent. */
	public String pushRegistration(User u, Map<String, String> p) {
		Map<String, String> r = new LinkedHashMap<String, String>(p);
		if (u != null) {
			r.put("user", u.username);
			String token = !empty(p.get("token")) ? p.get("token") : p.get("registration_id");
			if (!empty(token)) {
				u.token = token;
			}
		}
		pushRegistrations.add(r);
		return "";
	}

	/** A player as BUserModel reads it; private fields only for the player himself. */
	public Map<String, Object> userJson(User viewer, User u) {
		Camp c = camp(u);
		Map<String, Object> m = obj("username", u.username, "picture", u.picture(), "maxLife", u.maxLife, "life", u.life,
				"score", u.score, "camp", c.name, "color", c.color);
		if (viewer == u) {
			m.put("advertising", u.advertising);
			m.put("notif_capture", u.notifCapture);
			m.put("notif_lost", u.notifLost);
			m.put("notif_mine", u.notifMine);
			m.put("notif_comment", u.notifComment);
			m.put("notif_camp", u.notifCamp);
			m.put("notif_friendship", u.notifFriendship);
			m.put("cgu_accpeted", u.cgu);
			m.put("cgu_filename", CGU_FILE);
		}
		return m;
	}

	/** GET users/NAME. */
	public Map<String, Object> userJson(User viewer, String name) {
		return userJson(viewer, needUser(name));
	}

	/** PUT users: password, notif_* ("1" or ""), or the multipart file "picture". Empty answer = done. */
	public String updateUser(User u, Map<String, String> p, Map<String, byte[]> files) {
		boolean changed = false;
		if (files.containsKey("picture")) {
			byte[] img = files.get("picture");
			if (img.length == 0) {
				throw new Fail(400, "Image vide.");
			}
			u.pictureVersion++;
			uploads.put(u.picture(), img);
			changed = true;
		}
		if (p.containsKey("password")) {
			if (empty(p.get("password"))) {
				throw new Fail(400, "Mot de passe vide.");
			}
			u.password = p.get("password");
			changed = true;
		}
		String[] keys = {"notif_capture", "notif_lost", "notif_mine", "notif_comment", "notif_camp", "notif_friendship"};
		for (String k : keys) {
			if (p.containsKey(k)) {
				boolean on = "1".equals(p.get(k));
				switch (k) {
					case "notif_capture": u.notifCapture = on; break;
					case "notif_lost": u.notifLost = on; break;
					case "notif_mine": u.notifMine = on; break;
					case "notif_comment": u.notifComment = on; break;
					case "notif_camp": u.notifCamp = on; break;
					default: u.notifFriendship = on;
				}
				changed = true;
			}
		}
		if (!changed) {
			throw new Fail(400, "Rien à modifier.");
		}
		return "";
	}

	/* ---------- check-ins ---------- */

	private static Map<String, Object> action(boolean enable, Integer amount, int type, int cost) {
		return obj("enable", enable, "amount", amount, "type", type, "cost", cost);
	}

	private Map<String, Object> checks(User u, Spot s) {
		Map<String, Object> m = obj("Visite", action(u.life >= 1, null, 1, 1));
		if (s instanceof District) {
			m.put("Patrouille", action(u.life >= 2, null, 2, 2));
		}
		return m;
	}

	private Map<String, Object> charges(User u, Spot s) {
		return obj("Renfort", action(s.owner == u.campId && u.life >= 2, null, 1, 2));
	}

	private Map<String, Object> mineActions(User u, Spot s) {
		Map<String, Object> m = obj("Mine", action(u.life >= 1, null, 1, 1));
		if (s instanceof District) {
			m.put("Mine piégée", action(u.trapMines > 0, u.trapMines, 2, 0));
		}
		return m;
	}

	private Map<String, Object> checkinJson(User u, Spot s) {
		boolean place = s instanceof Place;
		return obj("id", s.id, "name", s.name,
				"description", s.owner == 0 ? "Libre" : "Tenu par " + camps.get(s.owner).name,
				"image", place ? ((Place) s).image() : ((District) s).image(), "type", place ? 2 : 1,
				"visits", s.visits, "color", colorOf(s.owner),
				"district", place ? ((Place) s).district.name : null,
				"mines", mineActions(u, s), "charges", charges(u, s), "checks", checks(u, s));
	}

	/** GET checkins/LAT/LON: the district there (type 1), then the places within 800 m (type 2). */
	public List<Object> checkins(User u, double lat, double lon) {
		List<Object> l = new ArrayList<Object>();
		for (District d : districts) {
			if (d.visible && inside(d.border, lat, lon)) {
				l.add(checkinJson(u, d));
			}
		}
		List<Place> near = new ArrayList<Place>();
		for (Place p : places) {
			if (p.district.visible && distance(lat, lon, p.latitude, p.longitude) <= NEAR) {
				near.add(p);
			}
		}
		near.sort(Comparator.comparingDouble((Place p) -> distance(lat, lon, p.latitude, p.longitude)));
		for (Place p : near) {
			l.add(checkinJson(u, p));
		}
		return l;
	}

	private Map<String, Object> findAction(Map<String, Object> actions, String type) {
		for (Map.Entry<String, Object> e : actions.entrySet()) {
			@SuppressWarnings("unchecked")
			Map<String, Object> a = (Map<String, Object>) e.getValue();
			if (String.valueOf(a.get("type")).equals(type)) {
				a.put("name", e.getKey());
				return a;
			}
		}
		throw new Fail(400, "Action inconnue.");
	}

	/** POST checkins: a check (charge "") or a charge (charge "1") of a place (place "1") or district. */
	public Map<String, Object> check(User u, Map<String, String> p) {
		double lat = number(p, "latitude"), lon = number(p, "longitude");
		boolean charge = "1".equals(p.get("charge"));
		boolean isPlace = "1".equals(p.get("place"));
		int id;
		try {
			id = Integer.parseInt(p.get("id"));
		} catch (Exception e) {
			throw new Fail(400, "Lieu manquant.");
		}
		Spot s = null;
		for (Spot x : isPlace ? places : districts) {
			if (x.id == id) {
				s = x;
			}
		}
		if (s == null) {
			throw new Fail(404, "Lieu inconnu.");
		}
		boolean near = isPlace ? distance(lat, lon, s.latitude, s.longitude) <= REACH : inside(((District) s).border, lat, lon);
		if (!near) {
			throw new Fail(403, Json.write(obj("error", "Vous êtes trop loin de " + s.name + ".")));
		}
		Map<String, Object> a = findAction(charge ? charges(u, s) : checks(u, s), p.get("type"));
		if (!Boolean.TRUE.equals(a.get("enable"))) {
			throw new Fail(403, Json.write(obj("error", charge && s.owner != u.campId
					? "Seul le camp qui tient ce lieu peut le renforcer." : "Pas assez de coeurs.")));
		}
		int type = (Integer) a.get("type");
		int points = charge ? 20 : (type == 2 ? 25 : 10);
		int gain = charge ? 30 : points;
		u.life -= (Integer) a.get("cost");
		s.visits++;
		if (isPlace) {
			((Place) s).district.visits++;
			u.placeVisits.merge(s.id, 1, Integer::sum);
		}
		s.hold.merge(u.campId, gain, Integer::sum);
		addScore(u, points);
		String message = (charge ? "Vous avez renforcé " : "Vous avez visité ") + s.name + " : +" + gain + " pour " + camp(u).name + ".";
		message += captures(u, s);
		return result(u, charge ? "heart_full.png" : "menu_checkin.png", (String) a.get("name"), message, points);
	}

	/** POST mines: lays a mine (type 1, or 2 from the inventory with an optional message) at the nearest place. */
	public Map<String, Object> mine(User u, Map<String, String> p) {
		double lat = number(p, "latitude"), lon = number(p, "longitude");
		Spot s = null;
		double best = REACH;
		for (Place x : places) {
			double dd = distance(lat, lon, x.latitude, x.longitude);
			if (x.district.visible && dd <= best) {
				best = dd;
				s = x;
			}
		}
		for (District d : districts) {
			if (s == null && d.visible && inside(d.border, lat, lon)) {
				s = d;
			}
		}
		if (s == null) {
			throw new Fail(403, Json.write(obj("error", "Aucun lieu ici pour poser une mine.")));
		}
		String type = p.get("type");
		if (!"1".equals(type) && !"2".equals(type)) {
			throw new Fail(400, "Action inconnue.");
		}
		if ("1".equals(type) ? u.life < 1 : u.trapMines < 1) {
			throw new Fail(403, Json.write(obj("error", "1".equals(type) ? "Pas assez de coeurs." : "Plus de mines piégées.")));
		}
		if ("1".equals(type)) {
			u.life--;
		} else {
			u.trapMines--;
		}
		Mine m = new Mine();
		m.username = u.username;
		m.type = Integer.parseInt(type);
		m.message = p.get("message");
		m.spot = s;
		mines.add(m);
		int damage = m.type == 2 ? 30 : 15;
		String message = "Mine posée à " + s.name + ".";
		if (s.owner != 0 && s.owner != u.campId) {
			s.hold.put(s.owner, Math.max(0, s.hold.getOrDefault(s.owner, 0) - damage));
			message += " " + camps.get(s.owner).name + " perdent " + damage + " points.";
		}
		addScore(u, 5);
		message += captures(u, s);
		return result(u, "warning.png", m.type == 2 ? "Mine piégée" : "Mine", message, 5);
	}

	private void addScore(User u, int points) {
		u.score += points;
		u.month += points;
		u.week += points;
	}

	/** Changes owners where the hold says so; tells the player what he took. */
	private String captures(User u, Spot s) {
		String said = "";
		int before = s.owner;
		if (s instanceof Place) {
			s.owner = leader(s.hold, s.owner);
			District d = ((Place) s).district;
			if (s.owner != before) {
				s.ownerSince = System.currentTimeMillis();
				news(System.currentTimeMillis(), camps.get(s.owner).image(), capture(u.username, (Place) s, s.owner), d.name, u.username);
				if (s.owner == u.campId) {
					u.captures++;
					said += " Vous avez pris " + s.name + " !";
				}
			}
			s = d;
			before = d.owner;
		}
		District d = (District) s;
		d.owner = districtOwner(d, d.owner);
		if (d.owner != before) {
			d.ownerSince = System.currentTimeMillis();
			news(System.currentTimeMillis(), camps.get(d.owner).image(), districtTaken(u.username, d, d.owner), d.name, u.username);
			if (d.owner == u.campId) {
				u.captures++;
				said += " Votre camp prend le quartier " + d.name + " !";
			}
		}
		return said;
	}

	private Map<String, Object> result(User u, String image, String title, String message, int score) {
		List<Object> won = new ArrayList<Object>();
		award(u, "Explorateur", u.placeVisits.size(), won);
		award(u, "Conquérant", u.captures, won);
		return obj("medals", won, "check", obj("image", image, "title", title, "message", message, "score", score));
	}

	private void award(User u, String name, int count, List<Object> won) {
		Medal m = medals.get(name);
		int grade = 0;
		for (int i = 0; i < m.thresholds.length; i++) {
			if (count >= m.thresholds[i]) {
				grade = i + 1;
			}
		}
		if (grade > u.medals.getOrDefault(name, 0)) {
			u.medals.put(name, grade);
			news(System.currentTimeMillis(), m.image(grade), medalWon(u.username, name, grade), null, u.username);
			won.add(obj("image", m.image(grade), "name", name, "message", "Niveau " + grade + " : " + m.description(grade)));
		}
	}

	/** GET inventory. */
	public List<Object> inventory(User u) {
		List<Object> l = new ArrayList<Object>();
		l.add(obj("name", "Mine piégée", "image", "img/items/mine.png", "amount", u.trapMines));
		return l;
	}

	/* ---------- wall, news, comments ---------- */

	private Map<String, Object> messageJson(User viewer, Message m) {
		User a = user(m.username);
		return obj("id", m.id, "username", m.username, "image", a.picture(), "camp", camp(a).color, "message", m.text,
				"delete", m.username.equals(viewer.username) ? 1 : 0, "date", date(m.date));
	}

	private Map<String, Object> newsJson(News n) {
		return obj("msg", n.msg, "img", n.img, "date", date(n.date),
				"comments", obj("count", n.comments.size(), "url", "comments/news/" + n.id + "/"));
	}

	private static <T> List<T> slice(List<T> l, int page, int size) {
		int from = Math.min(l.size(), (page - 1) * size);
		return l.subList(from, Math.min(l.size(), from + size));
	}

	/** GET wall/camp/PAGE: the player's camp and its wall. */
	public Map<String, Object> wall(User u, int page) {
		Camp c = camp(u);
		List<Message> all = walls.get(c.id);
		List<Object> rows = new ArrayList<Object>();
		for (Message m : slice(all, page, PAGE)) {
			rows.add(messageJson(u, m));
		}
		return obj("url", "wall/camp/", "description", c.motto, "image", c.image(), "name", c.name, "wall", rows,
				"next", page * PAGE < all.size() ? "wall/camp/" + (page + 1) + "/" : null);
	}

	/** POST wall/camp: a message on the player's camp wall. */
	public String postWall(User u, Map<String, String> p) {
		String text = p.get("message");
		if (empty(text)) {
			throw new Fail(400, "Message vide.");
		}
		wall(u.campId, u.username, text, System.currentTimeMillis());
		return "";
	}

	/** GET newsfeed/PAGE. */
	public Map<String, Object> newsfeed(int page) {
		List<Object> rows = new ArrayList<Object>();
		for (News n : slice(news, page, PAGE)) {
			rows.add(newsJson(n));
		}
		return obj("newsfeed", rows, "next", page * PAGE < news.size() ? "newsfeed/" + (page + 1) + "/" : null);
	}

	/** GET user/[NAME/][PAGE/]: the news about a player. */
	public Map<String, Object> userFeed(User u, int page) {
		List<News> mine = new ArrayList<News>();
		for (News n : news) {
			if (n.users.contains(u.username)) {
				mine.add(n);
			}
		}
		List<Object> rows = new ArrayList<Object>();
		for (News n : slice(mine, page, PAGE)) {
			rows.add(newsJson(n));
		}
		return obj("newsfeed", rows);
	}

	private News needNews(String id) {
		for (News n : news) {
			if (String.valueOf(n.id).equals(id)) {
				return n;
			}
		}
		throw new Fail(404, "Actualité inconnue.");
	}

	/** GET comments/news/ID. */
	public Map<String, Object> comments(User u, String newsId) {
		News n = needNews(newsId);
		List<Object> rows = new ArrayList<Object>();
		for (Message m : n.comments) {
			rows.add(messageJson(u, m));
		}
		return obj("message", newsJson(n), "comments", rows);
	}

	/** POST comments/news/ID. */
	public String postComment(User u, String newsId, Map<String, String> p) {
		News n = needNews(newsId);
		String text = p.get("message");
		if (empty(text)) {
			throw new Fail(400, "Message vide.");
		}
		comment(n, u.username, text, System.currentTimeMillis());
		return "";
	}

	/** DELETE comments/ID: a comment or a wall message of the player. */
	public String deleteMessage(User u, String id) {
		List<List<Message>> lists = new ArrayList<List<Message>>(walls.values());
		for (News n : news) {
			lists.add(n.comments);
		}
		for (List<Message> l : lists) {
			for (Message m : l) {
				if (String.valueOf(m.id).equals(id)) {
					if (!m.username.equals(u.username)) {
						throw new Fail(403, "Vous ne pouvez supprimer que vos messages.");
					}
					l.remove(m);
					return "";
				}
			}
		}
		throw new Fail(404, "Message inconnu.");
	}

	/* ---------- districts, medals, search ---------- */

	private District needDistrict(String name) {
		District d = district(name);
		if (d == null) {
			throw new Fail(404, "Quartier inconnu : " + name);
		}
		return d;
	}

	private List<Object> points(District d) {
		List<Object> l = new ArrayList<Object>();
		for (double[] pt : d.border) {
			l.add(obj("latitude", String.valueOf(pt[0]), "longitude", String.valueOf(pt[1])));
		}
		return l;
	}

	/** GET districts/NAME. */
	public Map<String, Object> district(User u, String name) {
		District d = needDistrict(name);
		Map<Integer, Integer> hold = districtHold(d);
		int total = 0;
		for (int v : hold.values()) {
			total += v;
		}
		List<Object> scores = new ArrayList<Object>();
		for (Camp c : camps.values()) {
			double pct = total == 0 ? 0 : Math.round(1000.0 * hold.getOrDefault(c.id, 0) / total) / 10.0;
			scores.add(obj("name", c.name, "score", pct, "color", c.color));
		}
		List<Object> held = new ArrayList<Object>();
		for (Place p : d.places) {
			if (p.owner != 0) {
				held.add(obj("name", p.name, "image", p.image(), "latitude", String.valueOf(p.latitude), "longitude", String.valueOf(p.longitude)));
			}
		}
		List<Object> rewards = new ArrayList<Object>();
		for (Object[] r : d.rewards) {
			Medal m = medals.get((String) r[0]);
			int g = (Integer) r[1];
			rewards.add(obj("name", m.name, "description", m.description(g), "image", m.image(g), "level", g));
		}
		return obj("name", d.name, "origin", DateTimeFormatter.ofPattern("dd/MM/yyyy").withZone(ZoneId.of("Europe/Paris")).format(Instant.ofEpochMilli(d.ownerSince)),
				"owner", d.owner == 0 ? "personne" : camps.get(d.owner).name, "visits", d.visits, "image", d.image(),
				"description", d.description, "color", colorOf(d.owner), "alpha", 0.5, "points", points(d), "scores", scores,
				"places", held, "rewards", rewards);
	}

	/** GET captures/NAME: the news about a district. */
	public List<Object> captures(String name) {
		District d = needDistrict(name);
		List<Object> l = new ArrayList<Object>();
		for (News n : news) {
			if (d.name.equals(n.district)) {
				l.add(newsJson(n));
			}
		}
		return l;
	}

	/** GET medals/[NAME/]: a player's medals. */
	public List<Object> medalsOf(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Map.Entry<String, Integer> e : u.medals.entrySet()) {
			Medal m = medals.get(e.getKey());
			int g = e.getValue();
			l.add(obj("name", m.name, "description", m.description(g), "image", m.image(g), "level", g));
		}
		return l;
	}

	private Map<String, Object> area(District d, String description) {
		return obj("name", d.name, "description", description, "image", d.image(), "visits", d.visits, "color", colorOf(d.owner),
				"map", obj("color", "80" + colorOf(d.owner), "points", points(d)));
	}

	/** GET medal/NAME/GRADE: the medal and its conditions (places as markers, districts as areas). */
	public Map<String, Object> medal(User u, String name, String gradeText) {
		Medal m = needMedal(name);
		int g;
		try {
			g = Integer.parseInt(gradeText);
		} catch (Exception e) {
			g = 0;
		}
		if (g < 1 || g > m.thresholds.length) {
			throw new Fail(404, "Niveau inconnu : " + gradeText);
		}
		List<Object> conditions = new ArrayList<Object>();
		if (m.name.equals("Explorateur")) {
			for (Place p : places) {
				if (p.district.visible) {
					conditions.add(obj("name", p.name, "description", p.description, "image", p.image(),
							"visits", u.placeVisits.getOrDefault(p.id, 0), "color", colorOf(p.owner), "district", p.district.name,
							"picto", p.image(), "latitude", String.valueOf(p.latitude), "longitude", String.valueOf(p.longitude)));
				}
			}
		} else if (m.name.equals("Gardien du Marais")) {
			conditions.add(area(district("Marais"), "Tenir le quartier pour votre camp."));
		} else if (m.name.equals("Conquérant")) {
			for (District d : districts) {
				if (d.visible) {
					conditions.add(area(d, "Prendre des lieux dans ce quartier."));
				}
			}
		}
		return obj("name", m.name, "description", m.description(g), "image", m.image(g), "level", g, "conditions", conditions);
	}

	/** GET search/TEXT: players, medals, districts and places whose name holds the text. */
	public Map<String, Object> search(String text) {
		String q = fold(text);
		List<Object> players = new ArrayList<Object>(), rewards = new ArrayList<Object>(), zones = new ArrayList<Object>(),
				found = new ArrayList<Object>();
		for (User x : users.values()) {
			if (!x.banned && fold(x.username).contains(q)) {
				players.add(obj("username", x.username, "picture", x.picture(), "life", x.life, "maxLife", x.maxLife, "camp", camp(x).color));
			}
		}
		for (Medal m : medals.values()) {
			if (fold(m.name).contains(q)) {
				rewards.add(obj("name", m.name, "description", m.description(1), "icon", m.image(1)));
			}
		}
		for (District d : districts) {
			if (d.visible && fold(d.name).contains(q)) {
				zones.add(obj("name", d.name, "color", colorOf(d.owner), "visits", d.visits, "image", d.image()));
			}
		}
		for (Place p : places) {
			if (p.district.visible && fold(p.name).contains(q)) {
				found.add(obj("name", p.name, "zone", p.district.name, "description", p.description, "visits", p.visits,
						"color", colorOf(p.owner), "image", p.image()));
			}
		}
		return obj("players", players, "rewards", rewards, "zones", zones, "places", found);
	}

	/* ---------- friends ---------- */

	private Friendship between(String a, String b) {
		for (Friendship f : friendships) {
			if ((f.from.equals(a) && f.to.equals(b)) || (f.from.equals(b) && f.to.equals(a))) {
				return f;
			}
		}
		return null;
	}

	/** What the viewer can do with the other player: add, remove (his own request), accept, delete (a friend). */
	public Map<String, Object> friendship(User viewer, User other) {
		Friendship f = viewer == other ? null : between(viewer.username, other.username);
		boolean confirmed = f != null && f.confirmed;
		return obj("add", viewer != other && f == null, "delete", confirmed,
				"remove", f != null && !f.confirmed && f.from.equals(viewer.username),
				"accept", f != null && !f.confirmed && f.to.equals(viewer.username));
	}

	/** GET friendships/[NAME/]. */
	public Map<String, Object> friendship(User viewer, String name) {
		return friendship(viewer, empty(name) ? viewer : needUser(name));
	}

	/** GET friends/[NAME/]: own list with requests both ways, another player's confirmed friends. */
	public List<Object> friendsOf(User viewer, String name) {
		User owner = empty(name) ? viewer : needUser(name);
		List<Object> l = new ArrayList<Object>();
		for (Friendship f : friendships) {
			if (!f.from.equals(owner.username) && !f.to.equals(owner.username)) {
				continue;
			}
			if (owner != viewer && !f.confirmed) {
				continue;
			}
			User x = user(f.from.equals(owner.username) ? f.to : f.from);
			Map<String, Object> row = obj("username", x.username, "picture", x.picture(), "confirmed", f.confirmed,
					"maxLife", x.maxLife, "life", x.life, "camp", camp(x).color);
			row.putAll(friendship(viewer, x));
			l.add(row);
		}
		return l;
	}

	/** POST friends: asks a player (or confirms his pending request). */
	public String askFriend(User u, Map<String, String> p) {
		User x = needUser(p.get("username"));
		if (x == u) {
			throw new Fail(400, "Vous ne pouvez pas vous ajouter vous-même.");
		}
		Friendship f = between(u.username, x.username);
		if (f == null) {
			friends(u.username, x.username, false);
			return "";
		}
		if (f.confirmed) {
			throw new Fail(409, "Vous êtes déjà amis.");
		}
		if (f.from.equals(u.username)) {
			throw new Fail(409, "Demande déjà envoyée.");
		}
		return acceptFriend(u, p);
	}

	/** PUT friends: accepts the request of a player. */
	public String acceptFriend(User u, Map<String, String> p) {
		User x = needUser(p.get("username"));
		Friendship f = between(u.username, x.username);
		if (f == null || f.confirmed || !f.to.equals(u.username)) {
			throw new Fail(404, "Aucune demande de " + x.username + ".");
		}
		f.confirmed = true;
		news(System.currentTimeMillis(), "img/news/friends.png", link("user", f.from) + " et " + link("user", f.to) + " sont maintenant amis.",
				null, f.from, f.to);
		return "";
	}

	/** DELETE friends/NAME: ends a friendship, or withdraws or declines a request. */
	public String deleteFriend(User u, String name) {
		User x = needUser(name);
		Friendship f = between(u.username, x.username);
		if (f == null) {
			throw new Fail(404, "Aucune amitié avec " + x.username + ".");
		}
		friendships.remove(f);
		return "";
	}

	/* ---------- ranking ---------- */

	private int periodScore(User u, String period) {
		return period.equals("week") ? u.week : period.equals("month") ? u.month : u.score;
	}

	/** GET ranking/players/POOL/PERIOD/[PAGE/]: four a page, the first one at the player; next and previous as full urls. */
	public Map<String, Object> rankingPlayers(User viewer, String pool, final String period, String pageText) {
		if (!period.equals("week") && !period.equals("month") && !period.equals("season")) {
			throw new Fail(404, "Période inconnue : " + period);
		}
		List<User> list = new ArrayList<User>();
		for (User x : users.values()) {
			if (!x.banned && (pool.equals("all") || String.valueOf(x.campId).equals(pool))) {
				list.add(x);
			}
		}
		list.sort(Comparator.comparingInt((User x) -> -periodScore(x, period)).thenComparing(x -> x.username));
		int page = pageText != null ? page(pageText) : Math.max(0, list.indexOf(viewer)) / RANKING_PAGE + 1;
		List<Object> scores = new ArrayList<Object>();
		int from = (page - 1) * RANKING_PAGE;
		for (int i = from; i < Math.min(list.size(), from + RANKING_PAGE); i++) {
			User x = list.get(i);
			scores.add(obj("username", x.username, "picture", x.picture(), "camp", camp(x).color, "score", periodScore(x, period), "position", i + 1));
		}
		String url = base + "api/ranking/players/" + pool + "/" + period + "/";
		return obj("scores", scores, "next", page * RANKING_PAGE < list.size() ? url + (page + 1) + "/" : null,
				"previous", page > 1 ? url + (page - 1) + "/" : null);
	}

	/** GET ranking/camps: by average points per player. */
	public List<Object> rankingCamps() {
		long total = 0;
		final Map<Integer, long[]> sums = new HashMap<Integer, long[]>();
		for (Camp c : camps.values()) {
			sums.put(c.id, new long[2]);
		}
		for (User x : users.values()) {
			if (!x.banned) {
				sums.get(x.campId)[0]++;
				sums.get(x.campId)[1] += x.score;
				total += x.score;
			}
		}
		List<Camp> order = new ArrayList<Camp>(camps.values());
		order.sort(Comparator.comparingDouble((Camp c) -> -(double) sums.get(c.id)[1] / Math.max(1, sums.get(c.id)[0])));
		List<Object> l = new ArrayList<Object>();
		for (int i = 0; i < order.size(); i++) {
			Camp c = order.get(i);
			long[] s = sums.get(c.id);
			l.add(obj("name", c.name, "color", c.color, "image", c.image(), "players", s[0], "score", s[1], "position", i + 1,
					"percentage", total == 0 ? 0.0 : Math.round(10000.0 * s[1] / total) / 100.0,
					"ponderation", Math.round(100.0 * s[1] / Math.max(1, s[0])) / 100.0));
		}
		return l;
	}

	/* ---------- market ---------- */

	/** GET market: the products this player can buy. */
	public List<Object> market(User u) {
		List<Object> l = new ArrayList<Object>();
		for (Product p : products) {
			if (p.type == 1 || u.advertising) {
				l.add(obj("id", p.sku, "img", p.image(), "type", p.type));
			}
		}
		return l;
	}

	/** POST market: a purchase made in the store (product, transaction, os). */
	public Map<String, Object> buy(User u, Map<String, String> p) {
		String sku = p.get("product");
		if (empty(p.get("transaction"))) {
			throw new Fail(400, "Transaction manquante.");
		}
		Product prod = null;
		for (Product x : products) {
			if (x.sku.equals(sku)) {
				prod = x;
			}
		}
		if (prod == null) {
			throw new Fail(404, "Produit inconnu : " + sku);
		}
		switch (prod.sku) {
			case "heart_1": u.life = Math.min(u.maxLife, u.life + 1); break;
			case "hearts_full": u.life = u.maxLife; break;
			case "mines_5": u.trapMines += 5; break;
			default: u.advertising = false;
		}
		purchases.add(new String[] {u.username, sku, p.get("transaction")});
		return obj("advertising", u.advertising, "store", market(u));
	}

	/* ---------- map, images, pages ---------- */

	private static String kmlColor(String alpha, String rgb) {
		return alpha + rgb.substring(4, 6) + rgb.substring(2, 4) + rgb.substring(0, 2);
	}

	private static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** The KML of the world: a style and a polygon placemark (with an id) per district, a style with an icon and a point placemark per place. */
	public String kml() {
		StringBuilder k = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n<name>Battle Paris</name>\n");
		List<District> order = new ArrayList<District>(districts);
		order.sort(Comparator.comparing((District d) -> d.visible));
		for (District d : order) {
			String c = colorOf(d.owner);
			k.append("<Style id=\"district").append(d.id).append("\"><LineStyle><color>").append(kmlColor("ff", c))
					.append("</color><width>2</width></LineStyle><PolyStyle><color>").append(kmlColor("80", c))
					.append("</color><fill>1</fill></PolyStyle></Style>\n");
		}
		for (Place p : places) {
			k.append("<Style id=\"place").append(p.id).append("\"><IconStyle><Icon><href>").append(base).append(p.image())
					.append("</href></Icon></IconStyle></Style>\n");
		}
		for (District d : order) {
			StringBuilder coords = new StringBuilder();
			for (double[] pt : d.border) {
				coords.append(pt[1]).append(',').append(pt[0]).append(",0 ");
			}
			coords.append(d.border.get(0)[1]).append(',').append(d.border.get(0)[0]).append(",0");
			k.append("<Placemark id=\"district").append(d.id).append("\"><name>").append(xml(d.name)).append("</name><styleUrl>#district")
					.append(d.id).append("</styleUrl><description>").append(xml(d.description)).append("</description><visibility>")
					.append(d.visible ? 1 : 0).append("</visibility><Polygon><outerBoundaryIs><LinearRing><coordinates>").append(coords)
					.append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
		}
		for (Place p : places) {
			k.append("<Placemark><name>").append(xml(p.name)).append("</name><styleUrl>#place").append(p.id)
					.append("</styleUrl><description>").append(xml(p.description)).append("</description><visibility>")
					.append(p.district.visible ? 1 : 0).append("</visibility><Point><coordinates>").append(p.longitude).append(',')
					.append(p.latitude).append(",0</coordinates></Point></Placemark>\n");
		}
		return k.append("</Document>\n</kml>\n").toString();
	}

	/** The bytes of an image path ("img/..."): an uploaded picture, else a plain PNG of its own colour. */
	public byte[] image(String path) {
		byte[] up = uploads.get(path);
		if (up != null) {
			return up;
		}
		for (Camp c : camps.values()) {
			if (path.equals(c.image())) {
				return Png.solid(Integer.parseInt(c.color, 16), 48);
			}
		}
		return Png.solid(Png.colourFor(path), 48);
	}

	/** The terms page (cgu_filename). */
	public String cguPage() {
		return "<!DOCTYPE html>\n<html lang=\"fr\"><head><meta charset=\"utf-8\"><title>Conditions générales d'utilisation</title></head><body>\n"
				+ "<h1>Conditions générales d'utilisation</h1>\n"
				+ "<p>Le jeu se joue dans la rue : restez attentif à la circulation et respectez les lieux visités.</p>\n"
				+ "<p>Votre position n'est envoyée au serveur que lorsque vous jouez. Votre nom de joueur et vos scores sont publics.</p>\n"
				+ "<p>Les messages injurieux sont supprimés et leurs auteurs peuvent être suspendus.</p>\n"
				+ "</body></html>\n";
	}

	static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}
}
