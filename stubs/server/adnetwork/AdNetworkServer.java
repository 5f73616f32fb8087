/*
 * Stand-in for the ad network's servers (settings, ads and reports), which can't be had here.
 * It listens on 127.0.0.1 port 80, where stubs/hosts points the hosts the library names, and
 * serves what its data folder holds:
 * - GET: the file <data>/<host>/<path>/<key>, where key is the values of the request's app_id,
 *   ad_spot_no, symbol, space_no and slot that it has, in that order, joined by '_'
 *   (api.banner-network.example/sc/MEDIA_1 holds the settings of app MEDIA, spot 1). Where none
 *   is stored: 404 for settings (/sc/), an empty 204 for an ad.
 * - POST: keeps the report's form fields in reports and prints them.
 * Compiled as test code; the tests and the example start it.
 */
package adnetwork;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdNetworkServer {

	/**
	 * The key follows this array's order, not the query's: ?slot=3&app_id=MEDIA&ad_spot_no=1 gives
	 * MEDIA_1_3, and names not listed here never reach the key.
	 */
	private static final String[] KEYS = {"app_id", "ad_spot_no", "symbol", "space_no", "slot"};

	/** host and URI of each request, in the order they came */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	/** the form fields of each report posted */
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
	/**
	 * Root folder, with one subfolder for each request host.
	 */
	private final File data;
	private final HttpServer server;

	public AdNetworkServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		// One context at "/" sends every path and method to handle; the lists are copy-on-write so
		// a test can read them while the server's thread adds to them.
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// Drops any port, so "api.banner-network.example:80" names the folder
		// "api.banner-network.example".
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
		URI uri = exchange.getRequestURI();
		requests.add(host + uri);
		byte[] body = new byte[0];
		int status = 200;
		if ("POST".equals(exchange.getRequestMethod())) {
			// A post is always answered 200 with no body, whatever its fields.
			Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			reports.add(form);
			System.out.println("report received: " + form);
		} else {
			// The raw query is parsed so each name and value is decoded once, after splitting on
			// '&' and '='.
			Map<String, String> query = parse(uri.getRawQuery());
			StringBuilder key = new StringBuilder();
			for (String name : KEYS) {
				if (query.containsKey(name)) {
					key.append(key.length() == 0 ? "" : "_").append(query.get(name));
				}
			}
			// The request path is resolved under the host folder, e.g.
			// data/api.banner-network.example/sc/MEDIA_1.
			File file = new File(new File(new File(data, host), uri.getPath()), key.toString());
			if (file.isFile()) {
				body = Files.readAllBytes(file.toPath());
			} else {
				// Only the exact path /sc/ gets 404; any other missing file is an empty 204.
				status = uri.getPath().equals("/sc/") ? 404 : 204;
			}
		}
		// For HttpExchange, -1 means no body follows, while 0 would mean a chunked body, so empty
		// answers pass -1.
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Null or empty input gives an empty map; a pair with no '=' gets an empty value, a later
	 * duplicate name replaces the earlier one, and split's limit of 2 keeps any further '=' in the
	 * value.
	 */
	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new LinkedHashMap<>();
		if (form != null && !form.isEmpty()) {
			for (String pair : form.split("&")) {
				String[] nameValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return fields;
	}
}
