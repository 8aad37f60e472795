/*
 * Asks an external port-check web page over HTTP whether the given port on the given IP can be
 * reached from outside, and reduces the reply to a Boolean. It posts the IP and port as form
 * fields and allows 45 s of socket wait for the page to answer.
 */
package net.evvivo.daaper.auth;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.HttpRequest;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

public final class PortCheckRequest extends HttpRequest {
	private final int port;
	private final String ip;

	@Override
	protected final Object parseStream(InputStream is) {
		// Yields true only if the page text contains "Success:"; any other reply gives false.
		return Strings.readAll(is).contains("Success:");
	}

	public PortCheckRequest(int port, String ip) {
		this.port = port;
		this.ip = ip;
	}

	@Override
	protected final URI getUri() {
		return new net.evvivo.network.client.http.HttpUrlBuilder("www.canyouseeme.org", "", "").toUri();
	}

	@Override
	protected final HttpUriRequest createRequest() {
		HttpPost request = new HttpPost(this.getUri());
		List<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("ip", this.ip));
		postParams.add(new BasicNameValuePair("port", String.valueOf(this.port)));
		// The IP is sent twice, under a lowercase key and an uppercase key.
		postParams.add(new BasicNameValuePair("IP", this.ip));
		try { request.setEntity(new UrlEncodedFormEntity(postParams)); } catch ( UnsupportedEncodingException uee ) { uee.printStackTrace(); }
		return request;
	}

	@Override
	protected final HttpClient createClient() {
		HttpClient client = super.createClient();
		// Sets a 45000 ms socket timeout on the client that the base class creates.
		HttpConnectionParams.setSoTimeout(client.getParams(), 45000);
		return client;
	}
}
