/*
 * Adds HTTP credentials to a client request. The public constructor turns a username and password
 * into one credentials object, replacing a null with an empty string. Each client built through
 * newClient registers those credentials for the request URI's host and port. getClient is final
 * and delegates to newClient, so callers get a fresh client with credentials either way.
 */
package net.evvivo.network.client.http;

import java.net.URI;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class AuthenticatedRequest<T extends FrameBuffer> extends ClientRequest<T> implements HttpService {
    private static final String TAG = AuthenticatedRequest.class.getSimpleName();
    /**
     * Package-visible, so the digest request in this package can read the credentials when it
     * answers a challenge.
     */
    UsernamePasswordCredentials credentials;

    @Override
    public final HttpClient getClient() {
        return newClient();
    }

    public AuthenticatedRequest(String username, String password, URI uri, MessageChannel config) {
        super(uri, config);
        Strings.format("received password %s", password);
        this.credentials = new UsernamePasswordCredentials(
            username != null ? username : "",
            password != null ? password : ""
        );
    }

    /**
     * The copy shares the same credentials object; it does not build a new one.
     */
    protected AuthenticatedRequest(AuthenticatedRequest request) {
        super(request);
        this.credentials = request.credentials;
    }

    @Override
    public synchronized final DefaultHttpClient newClient() {
        final DefaultHttpClient client = super.newClient();
        if (credentials != null) {
            // A URI with no explicit port gives -1 here, which AuthScope treats as any port.
            AuthScope scope = new AuthScope(uri.getHost(), uri.getPort());
            client.getCredentialsProvider().setCredentials(scope, credentials);
        }
        return client;
    }
}
