/*
 * Base for requests that fetch a FrameBuffer result over HTTP. It holds the target URI, a
 * MessageChannel config and two timeouts, and newClient builds a fresh HTTP/1.0 client from those
 * timeouts on every call. The copy constructor carries the URI, config and timeouts over, so a
 * derived request reaches the same endpoint with the same limits.
 */
package net.evvivo.network.client.http;

import java.net.URI;

import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class ClientRequest<T extends FrameBuffer> implements ResultProvider<T> {
    protected final String tag;
    /**
     * Milliseconds; these stay at zero unless set, and HttpClient reads zero as no timeout.
     */
    protected int connectTimeout;
    protected int socketTimeout;
    protected URI uri;
    private final MessageChannel config;

    @Override
    public HttpClient getClient() {
        return newClient();
    }

    public ClientRequest(URI uri, MessageChannel config) {
        this.tag = this.getClass().getSimpleName();
        this.uri = uri;
        this.config = config;
    }

    protected ClientRequest(ClientRequest request) {
        // Taken from the copy's own runtime class, not from the source request.
        this.tag = this.getClass().getSimpleName();
        this.uri = request.uri;
        this.config = request.config;
        this.connectTimeout = request.connectTimeout;
        this.socketTimeout = request.socketTimeout;
    }

    public final void setUri(URI uri) {
        this.uri = uri;
    }

    @Override
    public MessageChannel getConfig() {
        return this.config;
    }

    @Override
    public final URI getUri() {
        return uri;
    }

    /**
     * Nothing is cached, so a timeout changed after a client is built does not reach that client.
     */
    public DefaultHttpClient newClient() {
        final DefaultHttpClient client = new DefaultHttpClient();
        final HttpParams params = client.getParams();
        params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_0);
        HttpConnectionParams.setConnectionTimeout(params, this.connectTimeout);
        HttpConnectionParams.setSoTimeout(params, this.socketTimeout);
        return client;
    }
}
