/*
 * Task that runs an authorization call to the backend: BackendTask does the token fetch, sending
 * and retrying, while this class only supplies the request built from its three strings.
 */
package net.evvivo.daaper.auth;

import java.util.List;

import net.evvivo.daaper.DaaperApplication;

import org.apache.http.NameValuePair;
import org.apache.http.protocol.HttpContext;

public final class AuthorizationTask extends BackendTask {
	private String identity;
	private String algorithm;
	private String mode;

	public AuthorizationTask(DaaperApplication application, HttpContext httpContext, ResultCallback callback, String identity, String algorithm, String mode) {
		super(application, httpContext, callback);
		this.identity = identity;
		this.algorithm = algorithm;
		this.mode = mode;
	}

	@Override
	protected final BackendRequest createRequest(List<NameValuePair> params, HttpContext context) {
		return new AuthorizationRequest(context, params, this.identity, this.algorithm, this.mode);
	}

	@Override
	protected final BackendTask createRetry() {
		// An AsyncTask can execute only once, so each retry is a fresh task with the same
		// arguments; BackendTask then copies over the retry count and delay flag.
		return new AuthorizationTask(this.application, this.httpContext, this.callback, this.identity, this.algorithm, this.mode);
	}

}
