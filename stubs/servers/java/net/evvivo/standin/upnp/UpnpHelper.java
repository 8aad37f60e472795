// Stands in for the Internet Access (UPnP port mapping) helper utility that runs beside the music
// share on port 4231 and asks the home router for port mappings. This machine is its own router: the
// helper keeps the router's port-mapping table itself, and a mapped public port is reachable where
// something listens on it.
//   GET /                                              ping
//   GET /upnp?format=json                              the table
//   GET /upnp?format=json&op=map&extPort=E&intPort=I   maps public port E to this host's port I
//   GET /upnp?format=json&op=unmap&extPort=E           removes the mapping of E
// Each answer of /upnp is the table after the operation, a JSON array of
// {"public":{"port":E},"private":{"host":H,"port":I},"protocol":"TCP"}, H being the address the
// request came in on. Mapping a public port that is mapped elsewhere, or removing one that is not
// mapped, fails with 500 and the router's error (ConflictInMappingEntry, NoSuchEntryInArray).
//
// Run: UpnpHelper [ADDRESS]   (tests: new UpnpHelper(address, 4231).start() ... stop())
package net.evvivo.standin.upnp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.evvivo.standin.Http;

public final class UpnpHelper {

	public static final int PORT = 4231;

	private final InetAddress address;
	private final int port;
	/** public port to private host and port */
	private final Map<Integer, InetSocketAddress> mappings = new TreeMap<>();
	private HttpServer http;
	private ExecutorService executor;

	public UpnpHelper(final InetAddress address, final int port) {
		this.address = address;
		this.port = port;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void start() throws IOException {
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(address, port), 0);
		http.setExecutor(executor);
		Http.handle(http, this::answer);
		http.start();
		System.out.println("UPnP helper on " + address.getHostAddress() + " port " + getPort());
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	private int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/")) return Http.send(exchange, 200, "text/plain", "Internet Access Utility\n");
		if (!path.equals("/upnp")) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		Map<String, String> query = Http.query(exchange);
		if (!"json".equals(query.get("format"))) return Http.send(exchange, 400, "text/plain", "format=json is the only format\n");
		String op = query.getOrDefault("op", "query");
		synchronized (mappings) {
			if (op.equals("map")) {
				int extPort = port(query.get("extPort"));
				int intPort = port(query.get("intPort"));
				if (extPort == 0 || intPort == 0) return Http.send(exchange, 400, "text/plain", "extPort and intPort must be ports\n");
				InetSocketAddress target = new InetSocketAddress(exchange.getLocalAddress().getAddress(), intPort);
				InetSocketAddress mapped = mappings.putIfAbsent(extPort, target);
				if (mapped != null && !mapped.equals(target)) {
					return Http.send(exchange, 500, "text/plain", "718 ConflictInMappingEntry: port " + extPort + " goes to "
							+ mapped.getAddress().getHostAddress() + ":" + mapped.getPort() + "\n");
				}
			} else if (op.equals("unmap")) {
				if (mappings.remove(port(query.get("extPort"))) == null) {
					return Http.send(exchange, 500, "text/plain", "714 NoSuchEntryInArray: port " + query.get("extPort") + " is not mapped\n");
				}
			} else if (!op.equals("query")) {
				return Http.send(exchange, 400, "text/plain", "op is map, unmap or query\n");
			}
			ArrayNode table = new ObjectMapper().createArrayNode();
			for (Map.Entry<Integer, InetSocketAddress> mapping : mappings.entrySet()) {
				ObjectNode entry = table.addObject();
				entry.putObject("public").put("port", mapping.getKey());
				entry.putObject("private").put("host", mapping.getValue().getAddress().getHostAddress()).put("port", mapping.getValue().getPort());
				entry.put("protocol", "TCP");
			}
			return Http.send(exchange, 200, "application/json", table.toString());
		}
	}

	private static int port(final String value) {
		int port = Http.number(value, 0);
		return port > 0 && port < 65536 ? port : 0;
	}

	public static void main(final String[] args) throws Exception {
		final UpnpHelper helper = new UpnpHelper(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.1"), PORT);
		helper.start();
		Runtime.getRuntime().addShutdownHook(new Thread(helper::stop));
		Thread.currentThread().join();
	}
}
