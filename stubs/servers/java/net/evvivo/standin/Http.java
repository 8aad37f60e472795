// Shared by the stand-in servers in net.evvivo.standin.web, .upnp, .backend and .daap (stands in for
// nothing itself): reading a query or a posted form, sending an answer or a file, and logging each
// request as "METHOD host/path status".
package net.evvivo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

public final class Http {

	/** Answers one request and returns the status it sent. */
	public interface Handler {
		int answer(HttpExchange exchange) throws IOException;
	}

	private Http() {
	}

	/** Routes every request of server to handler, logs it and closes the exchange. */
	public static void handle(final HttpServer server, final Handler handler) {
		server.createContext("/", exchange -> {
			String request = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host")
					+ exchange.getRequestURI();
			try {
				System.out.println(request + " " + handler.answer(exchange));
			} catch (IOException | RuntimeException e) {
				System.out.println(request + " " + e);
			} finally {
				exchange.close();
			}
		});
	}

	/** The decoded parameters of a query or form ("+" and %XX decoded); the first of each name wins. */
	public static Map<String, String> params(final String raw) {
		Map<String, String> params = new HashMap<>();
		if (raw == null) return params;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			if (!name.isEmpty()) params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	public static Map<String, String> query(final HttpExchange exchange) {
		return params(exchange.getRequestURI().getRawQuery());
	}

	/** The form of a POST (application/x-www-form-urlencoded); empty for other methods. */
	public static Map<String, String> form(final HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) return new HashMap<>();
		return params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The host the request was sent to, without a port, in lower case. */
	public static String host(final HttpExchange exchange) {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host == null) return "";
		int colon = host.lastIndexOf(':');
		return (colon > 0 && host.indexOf(']') < colon ? host.substring(0, colon) : host).toLowerCase(Locale.ROOT);
	}

	public static int send(final HttpExchange exchange, final int status, final String type, final String body)
			throws IOException {
		return send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	public static int send(final HttpExchange exchange, final int status, final String type, final byte[] body)
			throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
		if (!head && body.length != 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		return status;
	}

	public static int sendFile(final HttpExchange exchange, final File file) throws IOException {
		String name = file.getName().toLowerCase(Locale.ROOT);
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
		return send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	/** text for HTML content and attribute values */
	public static String html(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("'", "&#39;");
	}

	/** one URL path segment or query value, spaces as %20 */
	public static String encode(final String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
	}

	/** A stable name for a file in URLs: 12 hex digits of the SHA-1 of its name, and its extension. */
	public static String fileId(final File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
			return HexFormat.of().formatHex(digest, 0, 6) + (dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The file of folder whose fileId is id, or null. */
	public static File byId(final File folder, final String id) {
		File[] files = folder.listFiles(File::isFile);
		if (files != null) {
			for (File file : files) {
				if (fileId(file).equals(id)) return file;
			}
		}
		return null;
	}

	/** value as an int, or otherwise if it is null or not a number */
	public static int number(final String value, final int otherwise) {
		try {
			return value != null ? Integer.parseInt(value) : otherwise;
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Lower case with runs of blanks as one space, for comparing what is asked with what is held. */
	public static String normal(final String text) {
		return text == null ? "" : text.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
	}
}
