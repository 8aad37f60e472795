// Stands in for the web services the app reaches by host name: the lyrics wiki (lyrics.wikia.com),
// last.fm's web service and image host, albumart.org, MusicBrainz's web service (TLS, with the
// certificate in standin.p12), the Cover Art Archive, the Amazon stores and their image host, the
// external-address service icanhazip.com and the port checker www.canyouseeme.org. One program
// answers for all of them on ports 80 and 443 and tells them apart by the Host header; every answer
// is computed from the files under its folder (stubs/servers/data/web, see MAKE.txt there).
//
// The app's requests reach it through a JVM hosts file (-Djdk.net.hosts.file, made from the
// "hosts" file of the folder at build time) that sends these names to a loopback address; the
// program listens on the address those names lead to (127.0.0.1 without a hosts file). The https
// clients trust it through -Djavax.net.ssl.trustStore=<folder>/truststore.p12.
//
// Run: WebServer [FOLDER]   (tests: new WebServer(folder).start() ... stop())
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.evvivo.standin.Http;

public final class WebServer {

	/** password of standin.p12 and truststore.p12 */
	public static final String PASSWORD = "standin";

	private final File folder;
	private final Map<String, Http.Handler> sites = new HashMap<>();
	private final Http.Handler amazon;
	private HttpServer http;
	private HttpsServer https;
	private ExecutorService executor;

	public WebServer(final File folder) {
		this.folder = folder.getAbsoluteFile();
		File lastfm = new File(this.folder, "lastfm");
		File albumart = new File(this.folder, "albumart");
		File amazonImages = new File(this.folder, "amazon");
		sites.put("lyrics.wikia.com", new Lyrics(new File(this.folder, "lyrics")));
		sites.put("ws.audioscrobbler.com", new LastFm(lastfm));
		sites.put("userserve-ak.last.fm", new Images(lastfm));
		sites.put("www.albumart.org", new AlbumArt(albumart));
		sites.put("ecx.images-amazon.com", new Images(albumart, amazonImages));
		sites.put("musicbrainz.org", new MusicBrainz(new File(this.folder, "musicbrainz")));
		sites.put("coverartarchive.org", new CoverArtArchive(new File(this.folder, "coverartarchive")));
		sites.put("icanhazip.com", exchange ->
				Http.send(exchange, 200, "text/plain", exchange.getRemoteAddress().getAddress().getHostAddress() + "\n"));
		sites.put("www.canyouseeme.org", new PortCheck());
		amazon = new Amazon(amazonImages);
	}

	public void start() throws IOException {
		InetAddress address = address();
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(address, 80), 0);
		https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.setExecutor(executor);
			Http.handle(server, this::answer);
			server.start();
		}
		System.out.println("web stand-in for " + (sites.size() + 1) + " sites on " + address.getHostAddress() + ", ports "
				+ http.getAddress().getPort() + " and " + https.getAddress().getPort() + " (TLS)");
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	private int answer(final HttpExchange exchange) throws IOException {
		String host = Http.host(exchange);
		Http.Handler site = host.startsWith("www.amazon.") ? amazon : sites.get(host);
		if (site == null) return Http.send(exchange, 404, "text/plain", "No site " + host + " here\n");
		return site.answer(exchange);
	}

	/** Where the app's host names lead when that is a loopback address, else 127.0.0.1. */
	static InetAddress address() {
		try {
			InetAddress address = InetAddress.getByName("icanhazip.com");
			if (address.isLoopbackAddress()) return address;
		} catch (UnknownHostException e) {
			// no hosts file and no name service
		}
		return InetAddress.getLoopbackAddress();
	}

	private SSLContext sslContext() throws IOException {
		try (InputStream in = new FileInputStream(new File(folder, "standin.p12"))) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, PASSWORD.toCharArray());
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, PASSWORD.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	public static void main(final String[] args) throws Exception {
		final WebServer server = new WebServer(new File(args.length > 0 ? args[0] : "stubs/servers/data/web"));
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		Thread.currentThread().join();
	}
}
