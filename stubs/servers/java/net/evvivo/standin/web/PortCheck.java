// Stands in for the open port checker www.canyouseeme.org: GET / shows the form with the caller's
// address; POST / with the form fields ip (or IP) and port really tries to connect to that address
// and port, and answers "Success: I can see your service on ..." or "Error: I could not see your
// service on ..." with the reason.
package net.evvivo.standin.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

import net.evvivo.standin.Http;

final class PortCheck implements Http.Handler {

	private static final String HTML = "text/html; charset=utf-8";
	private static final int TIMEOUT_MS = 10000;

	@Override
	public int answer(final HttpExchange exchange) throws IOException {
		if (!exchange.getRequestURI().getPath().equals("/")) return Http.send(exchange, 404, "text/plain", "Not Found\n");
		String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (!"POST".equals(exchange.getRequestMethod())) {
			return Http.send(exchange, 200, HTML, page("<form method=\"post\" action=\"/\">Your IP: <input name=\"IP\" value=\""
					+ caller + "\"> Port to check: <input name=\"port\"> <input type=\"submit\" value=\"Check Port\"></form>"));
		}
		Map<String, String> form = Http.form(exchange);
		String ip = form.getOrDefault("ip", form.getOrDefault("IP", ""));
		int port = Http.number(form.get("port"), 0);
		if (ip.isEmpty() || port < 1 || port > 65535) {
			return Http.send(exchange, 200, HTML, page("<p class=\"error\">Error: give an IP address and a port from 1 to 65535.</p>"));
		}
		String where = Http.html(ip) + " on port (" + port + ")";
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
			return Http.send(exchange, 200, HTML, page("<p class=\"success\"><b>Success:</b> I can see your service on " + where
					+ "<br>Your ISP is not blocking port " + port + "</p>"));
		} catch (IOException e) {
			return Http.send(exchange, 200, HTML, page("<p class=\"error\"><b>Error:</b> I could not see your service on " + where
					+ "<br>Reason: " + Http.html(String.valueOf(e.getMessage())) + "</p>"));
		}
	}

	private static String page(final String body) {
		return "<!DOCTYPE html><html><head><title>Open Port Check Tool</title></head><body>" + body + "</body></html>";
	}
}
