/*
 * Base for requests to the backend: a subclass supplies the path and the form fields, and this
 * class turns them into a form-encoded POST and reads the reply body as one JSON object. The
 * target is host:port from the daaper.backend system property when that is set, and otherwise a
 * fixed host on port 8443.
 */
package net.evvivo.daaper.auth;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.HttpUrlBuilder;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles contacting the backend server in the doInBackground() method of {@link BackendTask} subclasses
 * 
 *
 */
abstract class BackendRequest extends net.evvivo.network.client.http.HttpRequest {

	/**
	 * host:port of a backend on this machine, read from the system property daaper.backend;
	 * without it the public host is used.
	 */
	private final String localServer = System.getProperty("daaper.backend");

	@Override
	protected final Object parseStream(final InputStream is) {
		return BackendRequest.parseJson(is);
	}

	@Override protected final URI getUri() {
		URI result;
		if ( this.localServer != null ) {
			String[] hostPort = this.localServer.split(":");
			result = new HttpUrlBuilder(hostPort[0], Integer.parseInt(hostPort[1]), this.path(), "").toUri();
		} else {
			result = new HttpUrlBuilder(true, "api.server.example", 8443, this.path(), "").toUri();
		}
		Strings.format("token verifier server: %s", result.toASCIIString());
		return result;
	}

	/**
	 * Joins all lines with no separators and parses the text as one JSON object; a read error
	 * keeps whatever was read so far, and text that is not a JSON object yields null.
	 */
	private static JSONObject parseJson(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ( (line = reader.readLine()) != null ) {
				sb.append(line);
			}
		} catch ( IOException ioe ) { ioe.printStackTrace(); }

		JSONObject result;
		try { result = new JSONObject(sb.toString()); } catch ( JSONException je ) { je.printStackTrace(); result = null; }

		return result;
	}

	@Override protected final HttpUriRequest createRequest() {
		HttpPost request = new HttpPost(this.getUri());
		// The subclass's fields are URL-form-encoded into the body of a POST to the URI that
		// getUri chose.
		List<NameValuePair> postParams = this.buildParams();
		try { request.setEntity(new UrlEncodedFormEntity(postParams)); } catch ( UnsupportedEncodingException uee ) { uee.printStackTrace(); }
		return request;
	}
	protected abstract List<NameValuePair> buildParams();
	protected abstract String path();
}
