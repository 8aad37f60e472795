// Stands in for the app maker's backend (licences and the decryption of shared servers' secrets),
// reached through the system property daaper.backend=host:port (BackendRequest). Every answer is
// HTTP 200 with a JSON object whose "status" the app reads:
//   POST /DaaperBackend/Authorization  (identity, algorithm, mode = query|purchase|revoke)
//     always refuses the licence: status 403 (400 when a field is missing or unknown).
//   POST /DaaperBackend/RSADecrypter   (count, mode = decrypt|decryptqr|unwrap, encryptedSecret0..)
//     each secret is Base64 of an 8-byte key id and an RSA/ECB/PKCS1 block made with that key's
//     public half (assets/keys/serverKeys/server.<id>); the private half is serverKey.pk8 of its
//     folder, key id 1. decrypt: the block is an 8-byte expiration and the secret, answered as
//     decryptedSecretN and decryptedExpirationN; decryptqr: the block is text, answered as
//     decryptedSecretN; unwrap: the block is a wrapped key, answered Base64 as decryptedSecretN.
//     A secret that does not decrypt, or an unknown key id, gives status 400.
//
// Run: Backend [FOLDER [PORT]]   (tests: new Backend(folder, 0).start(), then
// System.setProperty("daaper.backend", "127.0.0.1:" + backend.getPort()), ... stop())
package net.evvivo.standin.backend;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import net.evvivo.standin.Http;

public final class Backend {

	/** the id of the key pair whose public half the app ships as keys/serverKeys/server.1 */
	public static final long KEY_ID = 1;

	private static final List<String> ALGORITHMS = Arrays.asList("SHA512withRSA", "SHA256withRSA", "MD5withRSA");
	private static final List<String> LICENCE_MODES = Arrays.asList("query", "purchase", "revoke");
	private static final List<String> DECRYPT_MODES = Arrays.asList("decrypt", "decryptqr", "unwrap");

	private final File folder;
	private final int port;
	private PrivateKey key;
	private HttpServer http;
	private ExecutorService executor;

	public Backend(final File folder, final int port) {
		this.folder = folder.getAbsoluteFile();
		this.port = port;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void start() throws IOException {
		try {
			byte[] pk8 = Files.readAllBytes(new File(folder, "serverKey.pk8").toPath());
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pk8));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		executor = Executors.newCachedThreadPool();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(executor);
		Http.handle(http, this::answer);
		http.start();
		System.out.println("backend on 127.0.0.1 port " + getPort() + " (daaper.backend=127.0.0.1:" + getPort() + ")");
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	private int answer(final HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = Http.form(exchange);
		ObjectNode answer = new ObjectMapper().createObjectNode();
		if (!"POST".equals(exchange.getRequestMethod())) {
			answer.put("status", 405);
		} else if (path.equals("/DaaperBackend/Authorization")) {
			boolean complete = !form.getOrDefault("identity", "").isEmpty() && ALGORITHMS.contains(form.get("algorithm"))
					&& LICENCE_MODES.contains(form.get("mode"));
			answer.put("status", complete ? 403 : 400);
		} else if (path.equals("/DaaperBackend/RSADecrypter")) {
			boolean decrypted = decrypt(form, answer);
			if (!decrypted) answer.removeAll();
			answer.put("status", decrypted ? 200 : 400);
		} else {
			return Http.send(exchange, 404, "text/plain", "Not Found\n");
		}
		return Http.send(exchange, 200, "application/json", answer.toString());
	}

	private boolean decrypt(final Map<String, String> form, final ObjectNode answer) {
		String mode = form.get("mode");
		int count = Http.number(form.get("count"), 0);
		if (!DECRYPT_MODES.contains(mode) || count < 1) return false;
		for (int i = 0; i < count; i++) {
			try {
				ByteBuffer secret = ByteBuffer.wrap(Base64.getMimeDecoder().decode(form.getOrDefault("encryptedSecret" + i, "")));
				if (secret.remaining() <= 8 || secret.getLong() != KEY_ID) return false;
				Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				cipher.init(Cipher.DECRYPT_MODE, key);
				ByteBuffer plain = ByteBuffer.wrap(cipher.doFinal(secret.array(), 8, secret.remaining()));
				if (mode.equals("decrypt")) {
					if (plain.remaining() < 8) return false;
					answer.put("decryptedExpiration" + i, plain.getLong());
					answer.put("decryptedSecret" + i, StandardCharsets.UTF_8.decode(plain).toString());
				} else if (mode.equals("decryptqr")) {
					answer.put("decryptedSecret" + i, StandardCharsets.UTF_8.decode(plain).toString());
				} else {
					answer.put("decryptedSecret" + i, Base64.getEncoder().encodeToString(plain.array()));
				}
			} catch (IllegalArgumentException | GeneralSecurityException e) {
				return false;
			}
		}
		return true;
	}

	public static void main(final String[] args) throws Exception {
		final Backend backend = new Backend(new File(args.length > 0 ? args[0] : "stubs/servers/data/backend"),
				args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		backend.start();
		Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
		Thread.currentThread().join();
	}
}
