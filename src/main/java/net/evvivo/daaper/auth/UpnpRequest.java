/*
 * Talks to a port-mapping service on port 4231 of a given host with plain HTTP GETs, asking it to
 * map or unmap an external port or to list mappings. Each reply is wrapped in a JSON object tagged
 * with the op and the HTTP status. The op string decides the path, query, parsing and timeout:
 * map, unmap and query go to /upnp, while any other op, such as ping, hits the root with no query.
 */
package net.evvivo.daaper.auth;

import java.io.InputStream;
import java.net.URI;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.HttpRequest;
import net.evvivo.network.client.http.QueryBuilder;
import net.evvivo.network.client.http.UrlBuilder;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpnpRequest extends HttpRequest {
	private final String host;
	private final String op;
	private final int extPort;
	private final int intPort;

	@Override
	protected final Object parseStream(InputStream is) {
		return this.parseResult(is);
	}
	@Override
	protected final Object parseResponse(HttpUriRequest request, InputStream is) {
		return this.parseError(request, is);
	}

	public UpnpRequest(String op, int extPort, String host, int intPort) {
		this.op = op;
		this.extPort = extPort;
		this.intPort = intPort;
		this.host = host;
	}

	@Override
	protected final URI getUri() {
		String host = this.host;
		String path;
		switch ( this.op ) {
			case "map": case "unmap": case "query":
				path = "/upnp";
				break;
			default:
				path = "";
		}
		String query;

		// Every known op asks for format=json; map adds op, extPort and intPort, unmap adds op and
		// extPort, and query sends format=json alone. E.g. map with extPort 8080 and intPort 3689
		// sends format=json, op=map, extPort=8080 and intPort=3689.
		QueryBuilder builder = new QueryBuilder("", true).addParam("format", "json");
		switch ( this.op ) {
			case "map":
				query = builder.addParam("op", this.op)
						  .addParam("extPort", String.valueOf(this.extPort))
						  .addParam("intPort", String.valueOf(this.intPort))
						  .build();
				break;
			case "unmap":
				query = builder.addParam("op", this.op)
						  .addParam("extPort", String.valueOf(this.extPort))
						  .build();
				break;
			case "query":
				query = builder.build();
				break;
			default:
				query = "";
		}
		return new UrlBuilder("http", host, 4231, path, query).toUri();
	}

	private JSONObject parseResult(InputStream is) {
		JSONObject result;
		try {
			String response = Strings.readAll(is);
			switch ( this.op ) {
				// For the three known ops, the body must be a JSON array, which is stored under
				// results; otherwise the method returns null. Other ops keep only op and status.
				case "map": case "unmap": case "query":
					result = new JSONObject()
							.put("op", this.op)
							.put("status", this.statusCode)
							.put("results", new JSONArray(response));
					break;
				default:
					result = new JSONObject()
							.put("op", this.op)
							.put("status", this.statusCode);
			}
		} catch ( JSONException je ) {
			je.printStackTrace();
			result = null;
		}

		return result;
	}

	private JSONObject parseError(HttpUriRequest request, InputStream is) {
		// The base class's parseResponse runs first, then the remaining body becomes errorMessage;
		// status here is a string, unlike the integer that parseResult stores.
		super.parseResponse(request, is);

		JSONObject result;
		String response = Strings.readAll(is);
		try {
			result = new JSONObject()
					.putOpt("status", String.valueOf(this.statusCode))
					.putOpt("op", this.op)
					.putOpt("errorMessage", response);
		} catch ( JSONException je ) {
			je.printStackTrace();
			result = null;
		}

		return result;
	}

	@Override
	protected final HttpUriRequest createRequest() {
		return new HttpGet(this.getUri());
	}

	@Override
	protected final HttpClient createClient() {
		HttpClient client = super.createClient();
		// Every op except ping gets a 45 s socket timeout; ping keeps the client's default.
		if ( !"ping".equals(this.op) ) {
			HttpConnectionParams.setSoTimeout(client.getParams(), 45000);
		}
		return client;
	}

}
