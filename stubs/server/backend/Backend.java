/*
 * Stand-in for the e_tourist app's backend server (contract: shared/BACKEND.md). A small working
 * replacement on the JDK's com.sun.net.httpserver: the JSON API under api/, the login page, icons,
 * a speech file and the route service. Data comes from stubs/server/data.json (relative to the
 * working directory); trips, visits, ratings, comments, profiles, settings and passwords are kept
 * in memory. Every reply is computed from the request and that state.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Backend implements HttpHandler {
	static final String DIR = "stubs/server/";
	static final DateTimeFormatter START = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final int DAY_START = 8 * 60, DAY_END = 19 * 60;

	HttpServer server;
	ExecutorService pool;
	String address;
	JSONObject data;
	Map<Integer, JSONObject> locs = new HashMap<>(), pois = new LinkedHashMap<>();
	List<JSONObject> leaves = new ArrayList<>();
	Set<Integer> subPOIs = new HashSet<>();
	Map<String, JSONObject> users = new LinkedHashMap<>();
	Map<Integer, Map<String, Integer>> ratings = new HashMap<>();
	Map<Integer, JSONArray> comments = new HashMap<>();
	Map<Integer, Trip> trips = new LinkedHashMap<>();
	int nextTrip = 1;

	static class Trip {
		int id, transport, meal = -1;
		String name = "", user;
		LocalDateTime start;
		List<List<Integer>> days = new ArrayList<>();
		List<Integer> starts = new ArrayList<>();	// minute of day each day's visits begin
		Map<Integer, Boolean> visits = new HashMap<>();
	}

	/** A request the stand-in refuses: 500 on api/. */
	static class Fail extends RuntimeException {
		Fail(String m) { super(m); }
	}

	public static Backend start() {
		try {
			Backend b = new Backend();
			b.load();
			b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			b.address = "http://127.0.0.1:" + b.server.getAddress().getPort() + "/";
			b.pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "backend");
				t.setDaemon(true);
				return t;
			});
			b.server.setExecutor(b.pool);
			b.server.createContext("/", b);
			b.server.start();
			return b;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String address() { return address; }

	public String routeAddress() { return address + "route"; }

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}

	void load() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File(DIR + "data.json").toPath()), StandardCharsets.UTF_8));
		index(data.getJSONArray("locations"));
		JSONArray a = data.getJSONArray("pois");
		for (int i = 0; i < a.length(); i++) {
			JSONObject p = a.getJSONObject(i);
			int id = p.getInt("id");
			pois.put(id, p);
			JSONArray sub = p.optJSONArray("sub");
			for (int j = 0; sub != null && j < sub.length(); j++)
				subPOIs.add(sub.getInt(j));
			Map<String, Integer> r = new LinkedHashMap<>();
			JSONObject seed = p.getJSONObject("ratings");
			for (Iterator<String> k = seed.keys(); k.hasNext();) {
				String u = k.next();
				r.put(u, seed.getInt(u));
			}
			ratings.put(id, r);
			comments.put(id, p.has("comments") ? p.getJSONArray("comments") : new JSONArray());
		}
		a = data.getJSONArray("users");
		for (int i = 0; i < a.length(); i++)
			users.put(a.getJSONObject(i).getString("id"), a.getJSONObject(i));
	}

	void index(JSONArray a) throws Exception {
		for (int i = 0; i < a.length(); i++) {
			JSONObject l = a.getJSONObject(i);
			locs.put(l.getInt("id"), l);
			if (l.getJSONArray("sub").length() == 0)
				leaves.add(l);
			index(l.getJSONArray("sub"));
		}
	}

	@Override
	public void handle(HttpExchange x) {
		String path = x.getRequestURI().getRawPath();
		try {
			Map<String, List<String>> p = new HashMap<>();
			parse(x.getRequestURI().getRawQuery(), p);
			parse(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			if (path.equals("/api/loginUser"))
				login(x, p);
			else if (path.equals("/api/loginUser/logged-in"))
				send(x, 200, "text/html; charset=utf-8", "<html><body><p>Logged in.</p></body></html>");
			else if (path.startsWith("/api/")) {
				Object r;
				synchronized (this) {
					r = api(path.substring(5), p);
				}
				send(x, 200, "application/json; charset=utf-8", new JSONObject().put("data", r).toString());
			} else if (path.equals("/route"))
				send(x, 200, "application/json", route(p).toString());
			else if (path.matches("/(img|speech)/[\\w-]+\\.\\w+") && new File(DIR + path.substring(1)).isFile())
				send(x, 200, path.startsWith("/img/") ? "application/octet-stream" : "audio/wav",
						Files.readAllBytes(new File(DIR + path.substring(1)).toPath()));
			else
				send(x, 404, "text/plain", "not found");
		} catch (Exception e) {
			try {
				// api/ answers 500 (the app then gives up); the route answers JSON so its reader stops
				JSONObject r = new JSONObject().put("error", String.valueOf(e.getMessage()));
				// On the route path a failure comes back as HTTP 400 with an error field and an
				// empty routes array. The Google Directions API it mimics answers such requests
				// with HTTP 200 and a status value such as INVALID_REQUEST or NOT_FOUND. Other
				// paths outside api/, such as an unreadable icon, also fall into this 400 branch.
				send(x, path.startsWith("/api/") ? 500 : 400, "application/json", path.startsWith("/api/") ? r : r.put("routes", new JSONArray()));
			} catch (Exception ignored) {
			}
		} finally {
			x.close();
		}
	}

	static void parse(String s, Map<String, List<String>> p) {
		if (s == null)
			return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
			p.computeIfAbsent(k, n -> new ArrayList<>()).add(v);
		}
	}

	static void send(HttpExchange x, int code, String type, Object body) throws Exception {
		byte[] b = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			x.getResponseBody().write(b);
	}

	static String one(Map<String, List<String>> p, String k) {
		List<String> v = p.get(k);
		return v == null ? null : v.get(0);
	}

	static String need(Map<String, List<String>> p, String k) {
		String v = one(p, k);
		if (v == null)
			throw new Fail("missing " + k);
		return v;
	}

	static int num(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			throw new Fail("not a number: " + s);
		}
	}

	static int minutes(String hhmm) {
		String[] t = hhmm.trim().split(":");
		if (t.length != 2)
			throw new Fail("not a time: " + hhmm);
		return num(t[0]) * 60 + num(t[1]);
	}

	static LocalDateTime dateTime(String s) {
		try {
			return LocalDateTime.parse(s.trim(), START);
		} catch (Exception e) {
			throw new Fail("not a start: " + s);
		}
	}

	JSONObject user(String id) {
		JSONObject u = id == null ? null : users.get(id);
		if (u == null)
			throw new Fail("unknown user " + id);
		return u;
	}

	JSONObject poi(String id) {
		JSONObject q = pois.get(num(id));
		if (q == null)
			throw new Fail("unknown POI " + id);
		return q;
	}

	Trip trip(String id) {
		Trip t = id == null ? null : trips.get(num(id));
		if (t == null)
			throw new Fail("unknown trip " + id);
		return t;
	}

	Object api(String cmd, Map<String, List<String>> p) throws Exception {
		String l = one(p, "language");
		int lang = l != null && l.trim().matches("[1-4]") ? num(l) - 1 : 1;	// [sl, en, de, it]
		switch (cmd) {
		case "getPurposes": return named("purposes", "purpose", lang);
		case "getTransports": return named("transports", "transport", lang);
		case "getCountries": return named("countries", "country", lang);
		case "getEducations": return named("educations", "education", lang);
		case "getLocations": return locations(data.getJSONArray("locations"));
		case "getLocation": {
			double lat = Double.parseDouble(need(p, "lat")), lng = Double.parseDouble(need(p, "lng"));
			JSONObject best = null;
			double min = Double.MAX_VALUE, c = Math.cos(Math.toRadians(lat));
			for (JSONObject f : leaves) {
				double dy = f.getDouble("lat") - lat, dx = (f.getDouble("lng") - lng) * c;
				if (dy * dy + dx * dx < min) {
					min = dy * dy + dx * dx;
					best = f;
				}
			}
			return best.getInt("id");
		}
		case "getProfile": return user(need(p, "user")).getJSONObject("profile");
		case "getSettings": return user(need(p, "user")).getJSONObject("settings");
		case "updateProfile": {
			JSONObject u = user(need(p, "user")), in = new JSONObject(need(p, "profile"));
			copy(in, u.getJSONObject("profile"));
			if (in.has("password")) {
				if (in.getString("password").isEmpty())
					throw new Fail("empty password");
				u.put("password", in.getString("password"));
			}
			return u.getJSONObject("profile");
		}
		case "updateSettings": {
			JSONObject u = user(need(p, "user"));
			copy(new JSONObject(need(p, "settings")), u.getJSONObject("settings"));
			return u.getJSONObject("settings");
		}
		case "createTripPlan": return create(p);
		case "getTripPlan": return plan(trip(need(p, "tripPlan")));
		case "updateTripPlan": {
			Trip t = trip(need(p, "tripPlan"));
			List<String> in = p.getOrDefault("day", List.of());
			if (in.size() != t.days.size())
				throw new Fail("expected " + t.days.size() + " days");
			List<List<Integer>> days = new ArrayList<>();
			for (String d : in) {
				List<Integer> ids = new ArrayList<>();
				for (String s : d.split(","))
					if (!s.trim().isEmpty())
						ids.add(poi(s).getInt("id"));
				days.add(ids);
			}
			t.days = days;
			return plan(t);
		}
		case "updateTripStart": {
			Trip t = trip(need(p, "tripPlan"));
			t.start = dateTime(need(p, "start"));
			if (!t.starts.isEmpty())
				t.starts.set(0, Math.max(DAY_START, t.start.getHour() * 60 + t.start.getMinute()));
			return plan(t);
		}
		case "nameTripPlan": {
			user(need(p, "user"));
			Trip t = trip(need(p, "tripPlan"));
			t.user = need(p, "user");
			t.name = need(p, "tripName");
			return new JSONObject().put("tripId", t.id).put("tripName", t.name);
		}
		case "getTripPlans": {
			String u = need(p, "user");
			user(u);
			JSONArray a = new JSONArray();
			for (Trip t : trips.values())
				if (u.equals(t.user))
					a.put(new JSONObject().put("tripId", t.id).put("tripName", t.name));
			return a;
		}
		case "removeTripPlan": return trips.remove(trip(need(p, "tripPlan")).id).id;
		case "getPOIdata": {
			JSONObject q = poi(need(p, "POI"));
			String u = one(p, "user");
			if (u != null)
				user(u);
			int id = q.getInt("id");
			return new JSONObject().put("POIid", id).put("POIname", q.getString("name")).put("POItype", q.getString("type"))
					.put("POIinfo", q.getString("info")).put("POIaddress", q.getString("address"))
					.put("POIvisitDuration", String.format("%02d:%02d:00", q.getInt("visit") / 60, q.getInt("visit") % 60))
					.put("POIrating", rating(id)).put("UserRating", ratings.get(id).getOrDefault(u, 0))
					.put("POIdescription", description(q));
		}
		case "getPOIcomments": return comments.get(poi(need(p, "POI")).getInt("id"));
		case "updatePOIvisit": {
			int id = poi(need(p, "POI")).getInt("id");
			String u = one(p, "user"), comment = one(p, "comment"), r = one(p, "rating"), v = one(p, "isVisited");
			JSONObject who = u == null ? null : user(u);
			int stars = r == null ? 0 : num(r);
			if (stars < 0 || stars > 5 || (who == null && (r != null || comment != null)))
				throw new Fail("rating and comment need a user, ratings 0..5");
			if (v != null && !v.equalsIgnoreCase("true") && !v.equalsIgnoreCase("false"))
				throw new Fail("isVisited is True or False");
			if (r != null) {
				if (stars == 0)
					ratings.get(id).remove(u);
				else
					ratings.get(id).put(u, stars);
			}
			if (comment != null && !comment.trim().isEmpty()) {
				String name = who.getJSONObject("profile").optString("displayName");
				comments.get(id).put(new JSONObject().put("userName", name.isEmpty() ? who.getString("userName") : name)
						.put("rating", ratings.get(id).getOrDefault(u, 0)).put("comment", comment));
			}
			// the rating and comment above stand even when the trip below is unknown (500)
			if (v != null)
				trip(one(p, "tripPlan")).visits.put(id, v.equalsIgnoreCase("true"));
			return new JSONObject().put("POIid", id).put("POIrating", rating(id));
		}
		default: throw new Fail("unknown command " + cmd);
		}
	}

	/** Copies the fields dst already has from src. */
	static void copy(JSONObject src, JSONObject dst) throws Exception {
		for (Iterator<String> k = dst.keys(); k.hasNext();) {
			String n = k.next();
			if (src.has(n))
				dst.put(n, src.get(n));
		}
	}

	JSONArray named(String key, String prefix, int lang) throws Exception {
		JSONArray a = data.getJSONArray(key), out = new JSONArray();
		for (int i = 0; i < a.length(); i++)
			out.put(new JSONObject().put(prefix + "Id", a.getJSONObject(i).getInt("id"))
					.put(prefix + "Name", a.getJSONObject(i).getJSONArray("name").getString(lang)));
		return out;
	}

	JSONArray locations(JSONArray a) throws Exception {
		JSONArray out = new JSONArray();
		for (int i = 0; i < a.length(); i++) {
			JSONObject l = a.getJSONObject(i);
			out.put(new JSONObject().put("locationId", l.getInt("id")).put("locationName", l.getString("name"))
					.put("subLocations", locations(l.getJSONArray("sub"))));
		}
		return out;
	}

	void area(JSONObject l, Set<Integer> out) throws Exception {
		out.add(l.getInt("id"));
		JSONArray sub = l.getJSONArray("sub");
		for (int i = 0; i < sub.length(); i++)
			area(sub.getJSONObject(i), out);
	}

	double mean(int id) {
		return ratings.get(id).values().stream().mapToInt(Integer::intValue).average().orElse(0);
	}

	int rating(int id) {
		return (int) Math.round(mean(id));
	}

	/** Where a visit of dur minutes may begin at cur: after the meal hour if it would overlap it. */
	static int begin(Trip t, int cur, int dur) {
		return t.meal >= 0 && cur < t.meal + 60 && cur + dur > t.meal ? t.meal + 60 : cur;
	}

	JSONObject create(Map<String, List<String>> p) throws Exception {
		Trip t = new Trip();
		List<String> tr = p.getOrDefault("transport", List.of());
		t.transport = tr.isEmpty() ? 0 : num(tr.get(0));
		if (t.transport != 0 && t.transport != 1)
			throw new Fail("transport is 0 or 1");
		Set<Integer> purposes = new HashSet<>(), area = new HashSet<>();
		for (String s : p.getOrDefault("purpose", List.of()))
			purposes.add(num(s));
		for (String s : p.getOrDefault("location", List.of())) {
			JSONObject l = locs.get(num(s));
			if (l == null)
				throw new Fail("unknown location " + s);
			area(l, area);
		}
		if (area.isEmpty())
			throw new Fail("no location");
		String s = one(p, "start"), m = one(p, "meal");
		t.start = s == null ? LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES) : dateTime(s);
		t.meal = m == null || m.isEmpty() ? -1 : minutes(m);
		int hours = num(need(p, "duration"));
		if (hours < 0)
			throw new Fail("negative duration");
		List<JSONObject> left = new ArrayList<>();
		for (JSONObject q : pois.values()) {
			boolean serves = false;
			JSONArray a = q.getJSONArray("purposes");
			for (int i = 0; i < a.length(); i++)
				serves |= purposes.contains(a.getInt(i));
			if (serves && area.contains(q.getInt("loc")) && !subPOIs.contains(q.getInt("id")))
				left.add(q);
		}
		left.sort(Comparator.comparingDouble((JSONObject q) -> -mean(q.optInt("id"))).thenComparingInt(q -> q.optInt("id")));
		LocalDateTime end = t.start.plusHours(hours);
		for (LocalDate d = t.start.toLocalDate(); !d.isAfter(end.toLocalDate()); d = d.plusDays(1)) {
			int from = DAY_START, to = DAY_END;
			if (d.equals(t.start.toLocalDate()))
				from = Math.max(from, t.start.getHour() * 60 + t.start.getMinute());
			if (d.equals(end.toLocalDate()))
				to = Math.min(to, end.getHour() * 60 + end.getMinute());
			if (from >= to)
				continue;
			List<Integer> day = new ArrayList<>();
			int cur = from;
			for (Iterator<JSONObject> it = left.iterator(); it.hasNext();) {
				JSONObject q = it.next();
				int v = q.getInt("visit"), b = begin(t, cur, v);
				if (b + v <= to) {
					day.add(q.getInt("id"));
					cur = b + v;
					it.remove();
				}
			}
			t.days.add(day);
			t.starts.add(from);
		}
		t.id = nextTrip++;
		trips.put(t.id, t);
		return plan(t);
	}

	/** The plan as the app reads it, timed from the stored days: durations, warnings, visits. */
	JSONObject plan(Trip t) throws Exception {
		JSONArray days = new JSONArray();
		for (int i = 0; i < t.days.size(); i++) {
			JSONArray list = new JSONArray();
			int cur = t.starts.get(i), total = 0;
			for (int id : t.days.get(i)) {
				int v = pois.get(id).getInt("visit"), b = begin(t, cur, v);
				list.put(poi(t, pois.get(id), b));
				cur = b + v;
				total += v;
			}
			days.put(new JSONObject().put("duration", String.format("%dh %02dm", total / 60, total % 60)).put("POIs", list));
		}
		return new JSONObject().put("tripId", t.id).put("tripName", t.name).put("tripTransport", t.transport).put("days", days);
	}

	JSONObject poi(Trip t, JSONObject q, int begin) throws Exception {
		int id = q.getInt("id"), v = q.getInt("visit");
		JSONArray subs = new JSONArray(), ids = q.optJSONArray("sub");
		for (int i = 0; ids != null && i < ids.length(); i++)
			subs.put(poi(t, pois.get(ids.getInt(i)), begin));
		return new JSONObject().put("POIid", id).put("POIname", q.getString("name"))
				.put("POIicon", "img/" + q.getString("icon") + ".png").put("POItype", q.getString("type"))
				.put("POIvisitDuration", String.format("%02d:%02d:00", v / 60, v % 60)).put("POIrating", rating(id))
				.put("isVisited", t.visits.getOrDefault(id, false)).put("POIwarning", begin + v > minutes(q.getString("close")))
				.put("POIdescription", new JSONObject().put("POIdescriptionText", q.getString("text")))
				.put("POIinfo", q.getString("info")).put("POIlat", q.getDouble("lat")).put("POIlng", q.getDouble("lng"))
				.put("subPOIs", subs);
	}

	/** The description tree of a POI (or of one entry), speech as absolute URLs. */
	JSONObject description(JSONObject n) throws Exception {
		JSONObject o = new JSONObject().put("POIdescriptionText", n.getString("text"))
				.put("POIdescriptionSpeech", n.optString("speech").isEmpty() ? "" : address + "speech/" + n.getString("speech"));
		if (n.has("title"))
			o.put("POIdescriptionTitle", n.getString("title"));
		JSONArray sub = new JSONArray(), a = n.optJSONArray("desc");
		for (int i = 0; a != null && i < a.length(); i++)
			sub.put(description(a.getJSONObject(i)));
		return o.put("POIsubDescription", sub);
	}

	void login(HttpExchange x, Map<String, List<String>> p) throws Exception {
		String msg = "";
		if (x.getRequestMethod().equals("POST")) {
			synchronized (this) {
				for (JSONObject u : users.values())
					if (u.getString("userName").equals(one(p, "username")) && u.getString("password").equals(one(p, "password"))) {
						x.getResponseHeaders().add("Set-Cookie", "user=" + u.getString("id") + "; Path=/");
						x.getResponseHeaders().add("Set-Cookie", "social=false; Path=/");
						x.getResponseHeaders().set("Location", address + "api/loginUser/logged-in");
						send(x, 302, "text/html", "");
						return;
					}
			}
			msg = "<p class=\"error\">Wrong user name or password.</p>";
		}
		send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Login</title></head><body>"
				+ msg + "<form method=\"post\" action=\"" + address + "api/loginUser\">"
				+ "<p>User name <input type=\"text\" name=\"username\"></p>"
				+ "<p>Password <input type=\"password\" name=\"password\"></p>"
				+ "<p><input type=\"submit\" value=\"Log in\"></p></form></body></html>");
	}

	/** One leg per consecutive pair of points, one straight step each. */
	static JSONObject route(Map<String, List<String>> p) throws Exception {
		List<String> pts = new ArrayList<>();
		pts.add(need(p, "origin"));
		String w = one(p, "waypoints");
		if (w != null && !w.isEmpty())
			pts.addAll(Arrays.asList(w.split("\\|")));
		pts.add(need(p, "destination"));
		JSONArray legs = new JSONArray();
		for (int i = 0; i + 1 < pts.size(); i++)
			legs.put(new JSONObject().put("steps", new JSONArray().put(new JSONObject()
					.put("start_location", point(pts.get(i))).put("end_location", point(pts.get(i + 1))))));
		// Unlike the Directions API, the reply has no distances, durations, instructions,
		// polylines, bounds or overview polyline. Each leg holds a single step carrying only
		// start_location and end_location. The status is always OK once every point parses, so a
		// client drawing this route gets straight segments between the given points.
		return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", legs)));
	}

	static JSONObject point(String s) throws Exception {
		// Only "lat,lng" coordinate pairs are accepted here, whereas the Directions API also takes
		// addresses and place names and waypoint prefixes such as via: or optimize:true. Any such
		// entry fails either this length check or the parseDouble calls below, and handle then
		// turns the exception into the 400 reply.
		String[] ll = s.split(",");
		if (ll.length != 2)
			throw new Fail("not a point: " + s);
		return new JSONObject().put("lat", Double.parseDouble(ll[0].trim())).put("lng", Double.parseDouble(ll[1].trim()));
	}
}
