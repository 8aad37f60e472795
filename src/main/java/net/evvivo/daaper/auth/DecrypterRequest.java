/*
 * Request to the backend's decrypter path. Its form fields are the list the task built, returned
 * unchanged.
 */
package net.evvivo.daaper.auth;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.protocol.HttpContext;

final class DecrypterRequest extends BackendRequest {
	private final List<NameValuePair> params;

	public DecrypterRequest(List<NameValuePair> params, HttpContext httpContext) {
		this.context = httpContext;
		this.params = params;
	}

	@Override
	protected final String path() {
		return "/DaaperBackend/RSADecrypter";
	}

	@Override
	protected final List<NameValuePair> buildParams() {
		return this.params;
	}
}
