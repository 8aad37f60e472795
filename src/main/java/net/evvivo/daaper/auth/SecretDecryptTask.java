/*
 * Task that sends encrypted secrets to the backend's decrypter path for the given mode, relying on
 * BackendTask for the id token, retries and callbacks.
 */
package net.evvivo.daaper.auth;

import java.util.List;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.lib.Strings;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public final class SecretDecryptTask extends BackendTask {
	private final String mode;
	private final String[] secrets;

	public SecretDecryptTask(DaaperApplication application, HttpContext httpContext, String mode, String[] secrets, ResultCallback callback) {
		super(application, httpContext, callback);

		this.mode = mode;
		this.secrets = secrets;
	}

	@Override
	protected final BackendRequest createRequest(List<NameValuePair> postParams, HttpContext context) {
		// These fields follow any idToken entry: count, then mode, then one field per array
		// element keyed by its index through the encryptedSecret%d pattern. For two secrets, count
		// is 2 and indexes 0 and 1 follow.
		postParams.add(new BasicNameValuePair("count", String.valueOf(this.secrets.length)));
		postParams.add(new BasicNameValuePair("mode", this.mode));
		for ( int i = 0; i < this.secrets.length; ++i ) {
			postParams.add(new BasicNameValuePair(Strings.format("encryptedSecret%d", i), this.secrets[i]));
		}

		return new DecrypterRequest(postParams, context);
	}

	@Override
	protected final BackendTask createRetry() {
		// Reuses the same secrets array, so the retry sends the same fields.
		return new SecretDecryptTask(this.application, this.httpContext, this.mode, this.secrets, this.callback);
	}

}
