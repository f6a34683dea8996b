package com.belronia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside services that the app reaches for, which can't be had here (not
 * rebuilt, plain): the weather service's station list and METAR reports, the two elevation
 * services, and the SNS sign-in page, as one small HTTPS server on 127.0.0.1:443. The build's
 * hosts file points their names here and its trust store trusts the key it made (build-res.sh).
 * Its data is three stations, each with a METAR that holds a pressure group; an elevation is the
 * nearest station's.
 */
public class OutsideServices {
	/** ICAO, name, latitude, longitude, elevation (m), METAR */
	static final Object[][] STATIONS = {
			{ "RKSS", "SEOUL/GIMPO", 37.55, 126.80, 18, "RKSS 161200Z 32006KT CAVOK 03/M06 Q1021 NOSIG" },
			{ "RKSI", "INCHEON INTL", 37.47, 126.43, 7, "RKSI 161200Z 30008KT 9999 FEW030 04/M05 A3006 NOSIG" },
			{ "RKPC", "JEJU INTL", 33.52, 126.50, 36, "RKPC 161200Z 34012KT 9999 SCT025 08/01 Q0999 RMK SLP986" } };
	static final String SIGN_IN = "<html><head><link rel=\"stylesheet\" href=\"/signin/style.css\"></head><body>"
			+ "<input type=\"text\" id = \"loginName\"><input type=\"password\" id = \"loginPassword\">"
			+ "<a href=\"javascript:;\" class=\"btn btnRed\" id = \"loginAction\">Log in</a></body></html>";
	private static HttpsServer server;

	/** Starts the server once for the process; the key is the build's (target/outside.p12). */
	public static synchronized void start() throws Exception {
		if (server != null) return;
		KeyStore key = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("outside.keystore", "target/outside.p12"))) {
			key.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(key, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");	// the host's provider, as its clients'
		tls.init(keys.getKeyManagers(), null, null);
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 20);
		} catch (BindException e) {
			return;	// served already, from another of the host's class loaders (a test's own mode)
		}
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", OutsideServices::serve);
		server.start();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			in.readAllBytes();
		}
		String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
		URI uri = exchange.getRequestURI();
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		String body = null;
		if (host.equals("www.aviationweather.gov") && uri.getPath().equals("/docs/metar/stations.txt")) {
			StringBuilder list = new StringBuilder("!   Station list (fixed-width)\n");
			for (Object[] s : STATIONS) list.append(stationLine(s)).append('\n');
			body = list.toString();
		} else if (host.equals("www.aviationweather.gov") && uri.getPath().equals("/metar/data")) {
			for (Object[] s : STATIONS) {
				if (query.contains("ids=" + s[0] + "&")) body = "<html><body>\n<code>" + s[5] + "</code><br/>\n</body></html>\n";
			}
		} else if (host.equals("api.open-elevation.com") || host.equals("api.opentopodata.org")) {
			String[] point = query.replaceAll(".*locations=", "").split("[,&]");
			double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
			body = String.format(Locale.ROOT, "{\"results\": [{\"latitude\": %s, \"longitude\": %s, \"elevation\": %d}]}", lat, lon, nearest(lat, lon)[4]);
		} else if (host.equals("passport.sina.cn")) {
			body = uri.getPath().endsWith(".css") ? "body { font-family: sans-serif; }\n".repeat(200) : SIGN_IN;
		}
		byte[] bytes = body == null ? "not found\n".getBytes() : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** One 83-character line of the station list: state, name, ICAO, position, elevation, country. */
	static String stationLine(Object[] s) {
		char[] line = String.format(Locale.ROOT, "%-83s", "").toCharArray();
		put(line, 0, "KR");
		put(line, 3, String.format("%-16s", s[1]));
		put(line, 20, (String) s[0]);
		double lat = (Double) s[2], lon = (Double) s[3];
		put(line, 39, String.format(Locale.ROOT, "%02d %02d%c", (int) Math.abs(lat), Math.round(Math.abs(lat) % 1 * 60), lat >= 0 ? 'N' : 'S'));
		put(line, 47, String.format(Locale.ROOT, "%03d %02d%c", (int) Math.abs(lon), Math.round(Math.abs(lon) % 1 * 60), lon >= 0 ? 'E' : 'W'));
		put(line, 55, String.format(Locale.ROOT, "%4d", (Integer) s[4]));
		put(line, 81, "KR");
		return new String(line);
	}

	private static void put(char[] line, int at, String text) {
		text.getChars(0, text.length(), line, at);
	}

	/** The station nearest to a point (flat distance: the stations are near each other). */
	static Object[] nearest(double lat, double lon) {
		Object[] best = STATIONS[0];
		for (Object[] s : STATIONS) {
			if (Math.hypot((Double) s[2] - lat, (Double) s[3] - lon) < Math.hypot((Double) best[2] - lat, (Double) best[3] - lon)) best = s;
		}
		return best;
	}
}
