/*
 * Stand-in for the app's server (BaseApplication.serverUrl), which cannot be had. It serves the
 * updater's bootstrap and the archive it lists (packed at start from stubs/server/archive/), the
 * gate's getAutoGoConfig (read from stubs/server/settings.properties on every request), and keeps
 * the four GPS-service posts, answering resultCode as decimal text. Geocoding (GET
 * /maps/api/geocode/json) answers from stubs/server/places.tsv: latlng= the places nearest first,
 * address= the places whose address contains the text.
 * Run from the project root: java stubs/server/ServerStandIn.java [port]; in-process:
 * start(port), then url() and posts().
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ServerStandIn {

	/** One kept post: the API name (e.g. saveStartGoOrder), its fields as text, its body and answer. */
	public record Post(String api, Map<String, String> fields, String body, int resultCode) {
	}

	public static final Path DIR = Path.of("stubs", "server");
	public static final String ARCHIVE = "app.zip";

	/** resultCode answers: a complete record, and the field a record lacks. */
	public static final int OK = 0, NO_ENGINEER = 1, NO_POSITION = 2, NO_ORDER = 3;

	private static final String API = "/go/android/api/";
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

	private final HttpServer server;
	private final Path settings;
	private final byte[] archive;
	private final List<Post> posts = new CopyOnWriteArrayList<>();

	private ServerStandIn(int port, Path settings) throws IOException {
		this.settings = settings;
		this.archive = zip(DIR.resolve("archive"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts on the loopback address; port 0 takes a free one. Settings come from stubs/server/settings.properties. */
	public static ServerStandIn start(int port) throws IOException {
		return start(port, DIR.resolve("settings.properties"));
	}

	/** As {@link #start(int)}, with the getAutoGoConfig settings read from the given file. */
	public static ServerStandIn start(int port, Path settings) throws IOException {
		return new ServerStandIn(port, settings);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The base URL to put into BaseApplication.serverUrl, ending with '/'. */
	public String url() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + port() + "/";
	}

	/** The posts received so far, in order. */
	public List<Post> posts() {
		return Collections.unmodifiableList(posts);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		System.out.println("server stand-in: " + method + " " + path);
		try {
			if (method.equals("GET") && (path.equals("/start_android.json") || path.equals("/start_android_server.json"))) {
				send(exchange, 200, "application/json", bootstrap().getBytes(StandardCharsets.UTF_8));
			} else if (method.equals("GET") && path.equals("/" + ARCHIVE)) {
				send(exchange, 200, "application/zip", archive);
			} else if (method.equals("GET") && path.equals("/maps/api/geocode/json")) {
				sendJson(exchange, geocode(exchange.getRequestURI().getRawQuery()));
			} else if (method.equals("GET") && path.equals(API + "getAutoGoConfig")) {
				Properties values = new Properties();
				try (InputStream in = Files.newInputStream(settings)) {
					values.load(in);
				}
				sendJson(exchange, "{\"appVersion\":\"" + values.getProperty("appVersion", "1.0")
						+ "\",\"defaultCycle\":\"" + values.getProperty("defaultCycle", "30.0") + "\"}");
			} else if (method.equals("POST") && path.startsWith(API) && isPost(path.substring(API.length()))) {
				String api = path.substring(API.length());
				String text = new String(body, StandardCharsets.UTF_8);
				Map<String, String> fields = fields(text);
				int resultCode = check(api, fields);
				posts.add(new Post(api, fields, text, resultCode));
				System.out.println("server stand-in: " + api + " " + text + " -> resultCode " + resultCode);
				sendJson(exchange, "{\"resultCode\":\"" + resultCode + ".0\"}");
			} else {
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private static boolean isPost(String api) {
		return api.equals("saveGoingTracking") || api.equals("saveStartGoOrder")
				|| api.equals("saveArriveGoOrder") || api.equals("saveFinishGoOrder");
	}

	/** The updater's bootstrap: one archive under the common OS, unpacked into the app path. */
	private static String bootstrap() {
		return "{\"runtime\":{\"resource\":{\"Android\":{\"timeout\":\"30\",\"retry\":\"1\",\"autoupdate\":\"auto\","
				+ "\"updatetype\":\"update\",\"common\":{\"resources\":[{\"type\":\"File\",\"file\":\"" + ARCHIVE
				+ "\",\"targetpath\":\"\",\"version\":\"1.0.0\",\"failpass\":\"false\"}]}}}}}";
	}

	/** Geocoding answer: {"results":[{"formatted_address","geometry":{"location":{"lat","lng"}}}],"status"}. */
	private static String geocode(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		List<String[]> places = new ArrayList<>();
		for (String line : Files.readAllLines(DIR.resolve("places.tsv"), StandardCharsets.UTF_8)) {
			if (!line.isBlank() && !line.startsWith("#")) {
				places.add(line.split("\t"));
			}
		}
		String latlng = params.get("latlng"), address = params.get("address");
		if (latlng != null) {
			String[] at = latlng.split(",");
			double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
			places.sort(Comparator.comparingDouble(p -> Math.hypot(Double.parseDouble(p[0]) - lat, Double.parseDouble(p[1]) - lng)));
		} else if (address != null) {
			places.removeIf(p -> !p[2].toLowerCase().contains(address.trim().toLowerCase()));
		} else {
			return "{\"results\":[],\"status\":\"INVALID_REQUEST\",\"error_message\":\"latlng or address is needed\"}";
		}
		StringBuilder results = new StringBuilder();
		for (String[] p : places) {
			results.append(results.length() > 0 ? "," : "").append("{\"formatted_address\":\"").append(p[2].replace("\"", "'"))
					.append("\",\"geometry\":{\"location\":{\"lat\":").append(p[0]).append(",\"lng\":").append(p[1]).append("}}}");
		}
		return "{\"results\":[" + results + "],\"status\":\"" + (places.isEmpty() ? "ZERO_RESULTS" : "OK") + "\"}";
	}

	/** Every record needs engineerCode and a position; order events also need both order numbers. */
	private static int check(String api, Map<String, String> fields) {
		if (missing(fields, "engineerCode")) {
			return NO_ENGINEER;
		}
		if (missing(fields, "xPoint") || missing(fields, "yPoint")) {
			return NO_POSITION;
		}
		if (!api.equals("saveGoingTracking") && (missing(fields, "receptionNumber") || missing(fields, "goOrderNumber"))) {
			return NO_ORDER;
		}
		return OK;
	}

	private static boolean missing(Map<String, String> fields, String name) {
		String value = fields.get(name);
		return value == null || value.isEmpty() || value.equals("null");
	}

	/** The members of a flat JSON object, string values without their quotes. */
	private static Map<String, String> fields(String json) {
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher m = FIELD.matcher(json);
		while (m.find()) {
			fields.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
		}
		return fields;
	}

	private static byte[] zip(Path folder) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<Path> files = new ArrayList<>();
		try (Stream<Path> walk = Files.walk(folder)) {
			walk.filter(Files::isRegularFile).sorted().forEach(files::add);
		}
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (Path file : files) {
				out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
				out.write(Files.readAllBytes(file));
				out.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static void sendJson(HttpExchange exchange, String json) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		ServerStandIn server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
		System.out.println("server stand-in on " + server.url());
	}
}
