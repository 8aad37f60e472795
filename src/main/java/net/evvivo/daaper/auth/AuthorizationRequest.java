/*
 * Describes the POST to the backend's authorization path. It carries identity, algorithm and mode
 * after whatever entries the caller already put in the list, such as the id token that BackendTask
 * adds.
 */
package net.evvivo.daaper.auth;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

final class AuthorizationRequest extends BackendRequest {
	private List<NameValuePair> params;
	private String identity;
	private String algorithm;
	private String mode;

	public AuthorizationRequest(HttpContext httpContext, List<NameValuePair> params, String identity, String algorithm, String mode) {
		this.context = httpContext;
		this.identity = identity;
		this.algorithm = algorithm;
		this.params = params;
		this.mode = mode;
	}

	@Override
	protected final String path() {
		return "/DaaperBackend/Authorization";
	}

	@Override
	protected final List<NameValuePair> buildParams() {
		// Appends to the caller's list and returns that same list, so the three fields follow any
		// earlier entries; each call to this method adds them again.
		this.params.add(new BasicNameValuePair("identity", this.identity));
		this.params.add(new BasicNameValuePair("algorithm", this.algorithm));
		this.params.add(new BasicNameValuePair("mode", this.mode));
		return this.params;
	}
}
