// Stand-in for the prediction site http://heavens-above.com/: answers as an HTTP proxy on 127.0.0.1,
// with pass and flare rows computed from the query and the time of the request.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public class PredictionSite {
	static final String[] NAMES = {"ISS", "Tiangong", "HST", "SL-16 R/B", "Envisat", "Lacrosse 5", "Cosmos 2082 R/B", "NOAA 19"};
	static final int[] IDS = {25544, 48274, 20580, 23088, 27386, 28646, 22566, 33591};
	static final double[] MAGS = {-2.5, -1.6, 1.5, 2.2, 3.0, 2.7, 3.3, 4.4};
	static final String[] POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
	static final long MIN = 60000L, HOUR = 60 * MIN, DAY = 24 * HOUR;
	static HttpServer server;

	public static synchronized int start() {
		if (server == null) {
			try {
				HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				s.createContext("/", PredictionSite::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "prediction-site");
					t.setDaemon(true);
					return t;
				}));
				// The dispatcher thread takes the daemon flag of the thread that starts it.
				Thread t = new Thread(s::start);
				t.setDaemon(true);
				t.start();
				t.join();
				server = s;
			} catch (Exception e) {
				throw new IllegalStateException("Prediction site did not start", e);
			}
		}
		return server.getAddress().getPort();
	}

	public static int proxy() {
		int port = start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	/** Request lines come in absolute form through a proxy; the path alone picks the page. */
	static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			Map<String, String> q = new HashMap<String, String>();
			if (uri.getRawQuery() != null) {
				for (String pair : uri.getRawQuery().split("&")) {
					int i = pair.indexOf('=');
					if (i > 0) {
						q.put(pair.substring(0, i).toLowerCase(Locale.ROOT), decode(pair.substring(i + 1)));
					}
				}
			}
			long now = System.currentTimeMillis();
			String body;
			// Only these three paths give tables. Any other path gets a 200 placeholder page that
			// names the path, where the real site would serve its own page.
			if (path.equalsIgnoreCase("/allsats.asp")) {
				body = passes(q, now, false);
			} else if (path.equalsIgnoreCase("/passes.asp")) {
				body = passes(q, now, true);
			} else if (path.equalsIgnoreCase("/iridium.asp")) {
				body = flares(q, now);
			} else {
				String p = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				body = "<html><head><title>" + p + "</title></head><body><p>Page " + p + "</p></body></html>\n";
			}
			byte[] b = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
		} finally {
			ex.close();
		}
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	static double num(String s, double def) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (Exception e) {
			return def;
		}
	}

	/** Evening (now to now+12h), morning (&AM=T: now+12h to now+24h) or ten days of one satellite. */
	static String passes(Map<String, String> q, long now, boolean tenDay) {
		Site s = new Site(q);
		long ws = now - now % MIN + (!tenDay && "T".equalsIgnoreCase(q.get("am")) ? 12 * HOUR : 0);
		long we = ws + (tenDay ? 10 * DAY : 12 * HOUR);
		// Rows come from a Random seeded with the page, the observer, the zone and the request
		// minute, so a repeat within one minute gives the same rows. The real site computes its
		// passes from orbits instead.
		Random r = s.random(tenDay ? "passes" + q.get("satid") : "allsats", ws);
		StringBuilder b = s.header(ws, we, "HH:mm, dd MMMM, yyyy", tenDay ? "Passes" : "Passes of all satellites");
		b.append("<table><tr><th>").append(tenDay ? "Date</th><th>" : "").append("Satellite</th><th>Mag</th><th>Starts</th><th>Alt</th><th>Az</th><th>Max. altitude</th><th>Alt</th><th>Az</th><th>Ends</th><th>Alt</th><th>Az</th></tr>");
		if (tenDay) {
			int id = (int) num(q.get("satid"), 0), k = 0;
			id = id <= 0 ? 25544 : id;
			while (k < IDS.length && IDS[k] != id) {
				k++;
			}
			String name = k < IDS.length ? NAMES[k] : "Object " + id;
			double base = k < IDS.length ? MAGS[k] : 2.0 + id % 30 / 10.0;
			for (long day = ws; day < we; day += DAY) {
				int m = 1 + r.nextInt(2);
				for (int i = 0; i < m; i++) {
					s.passRow(b, r, id, name, base, day + i * DAY / m, day + (i + 1) * DAY / m, true, 99);
				}
			}
		} else {
			double maxMag = num(q.get("mag"), Double.MAX_VALUE);
			int n = 3 + (int) Math.abs(s.lat) % 4 + (int) Math.abs(s.lng) % 3;
			for (int i = 0; i < n; i++) {
				int k = i % NAMES.length;
				s.passRow(b, r, IDS[k], NAMES[k], MAGS[k], ws + i * (we - ws) / n, ws + (i + 1) * (we - ws) / n, false, maxMag);
			}
		}
		return b.append("</table>\n</body></html>\n").toString();
	}

	/** Flares over the next Dur days (default 7, kept within 1..30), one or two a day. */
	static String flares(Map<String, String> q, long now) {
		Site s = new Site(q);
		int days = Math.max(1, Math.min(30, (int) num(q.get("dur"), 7)));
		long ws = now - now % MIN, we = ws + days * DAY;
		Random r = s.random("iridium", ws);
		StringBuilder b = s.header(ws, we, "HH:mm, EEEE, dd MMMM, yyyy", "Iridium flares");
		b.append("<table><tr><TH>Date</TH><TH>Time</TH><TH>Mag</TH><TH>Alt</TH><TH>Azimuth</TH><TH>Distance to flare centre</TH><TH>Mag at centre</TH><TH>Satellite</TH></tr>");
		for (long day = ws; day < we; day += DAY) {
			int m = 1 + r.nextInt(2);
			for (int i = 0; i < m; i++) {
				long a = day + i * DAY / m, t = a + MIN + (long) (r.nextDouble() * (DAY / m - 2 * MIN));
				int mag = -1 - r.nextInt(8), mac = mag - r.nextInt(mag + 9), az = r.nextInt(360), sat = 2 + r.nextInt(97);
				b.append("<tr><td>").append(s.fmt("dd MMM", t)).append("</td><td><a href=\"flaredetails.asp?fid=").append(sat)
						.append("&mjd=").append(mjd(t)).append(s.loc).append("\">").append(s.fmt("HH:mm:ss", t)).append("</a></td><td>").append(mag)
						.append("</td><td>").append(10 + r.nextInt(71)).append("&#176;</td><td>").append(az).append("&#176; (").append(point(az))
						.append(" )</td><td>").append(String.format(Locale.US, "%.1f", r.nextInt(300) / 10.0)).append(" km (").append(POINTS[r.nextInt(8) * 2])
						.append(")</td><td>").append(mac).append("</td><td><a href=\"satinfo.asp?SatID=").append(24790 + sat).append("\">Iridium ")
						.append(sat).append("</a></td></tr>");
			}
		}
		return b.append("</table>\n</body></html>\n").toString();
	}

	static String point(int az) {
		return POINTS[(int) Math.round(az / 22.5) % 16];
	}

	static String mjd(long t) {
		return String.format(Locale.US, "%.5f", t / (double) DAY + 40587);
	}

	/** Observer and zone of one request. */
	static class Site {
		final double lat, lng, alt;
		final String tz, loc;
		final TimeZone zone;

		Site(Map<String, String> q) {
			lat = num(q.get("lat"), 0);
			lng = num(q.get("lng"), 0);
			alt = num(q.get("alt"), 0);
			tz = q.get("tz") == null ? "GMT" : q.get("tz").replaceAll("[^A-Za-z0-9+_/-]", "");
			zone = TimeZone.getTimeZone(tz);
			loc = "&lat=" + lat + "&lng=" + lng + "&alt=" + alt + "&tz=" + tz;
		}

		Random random(String page, long ws) {
			return new Random(Objects.hash(page, lat, lng, alt, tz, ws / MIN));
		}

		String fmt(String pattern, long t) {
			SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
			f.setTimeZone(zone);
			return f.format(t);
		}

		StringBuilder header(long ws, long we, String pattern, String title) {
			return new StringBuilder("<html><head><title>").append(title).append("</title></head><body>\n<h2>").append(title)
					.append("</h2>\n<table><tr><td>Start:</td><td>").append(fmt(pattern, ws)).append("</td></tr><tr><td>End:</td><td>")
					.append(fmt(pattern, we)).append("</td></tr></table>\n");
		}

		/** One pass of satellite id inside (a, e), a few minutes from start to maximum to end; none if fainter than maxMag. */
		void passRow(StringBuilder b, Random r, int id, String name, double base, long a, long e, boolean date, double maxMag) {
			long up = 2 * MIN + r.nextInt(240000), down = 2 * MIN + r.nextInt(240000);
			long st = a + MIN + (long) (r.nextDouble() * (e - a - 2 * MIN - up - down)), mt = st + up, et = mt + down;
			double mag = Math.round((base + (r.nextInt(13) - 6) / 10.0) * 10) / 10.0;
			int saz = r.nextInt(360), maz = (saz + 60 + r.nextInt(60)) % 360, eaz = (saz + 150 + r.nextInt(60)) % 360;
			int salt = 10 + r.nextInt(6), malt = 15 + r.nextInt(74), ealt = 10 + r.nextInt(6);
			if (mag > maxMag) {
				return;
			}
			if (date && !fmt("dd", st).equals(fmt("dd", et))) {
				// A ten-day row has one date cell, so a pass over local midnight moves to one side of it.
				long mid = Instant.ofEpochMilli(et).atZone(zone.toZoneId()).toLocalDate().atStartOfDay(zone.toZoneId()).toInstant().toEpochMilli();
				long shift = mid - a > e - mid ? mid - 1000 - et : mid + 1000 - st;
				st += shift;
				mt += shift;
				et += shift;
			}
			b.append("<tr>").append(date ? "<td>" + fmt("dd MMM", st) + "</td>" : "").append("<td><a href=\"satinfo.asp?SatID=").append(id)
					.append("\">").append(name).append("</a></td><td>").append(String.format(Locale.US, "%.1f", mag)).append("</td><td>")
					.append(fmt("HH:mm:ss", st)).append("</td><td>").append(salt).append("&#176;</td><td>").append(point(saz))
					.append("</td><td><a href=\"passdetails.asp?satid=").append(id).append("&mjd=").append(mjd(st)).append(loc).append("\">")
					.append(fmt("HH:mm:ss", mt)).append("</a></td><td>").append(malt).append("&#176;</td><td>").append(point(maz))
					.append("</td><td>").append(fmt("HH:mm:ss", et)).append("</td><td>").append(ealt).append("&#176;</td><td>")
					.append(point(eaz)).append("</td></tr>");
		}
	}
}
