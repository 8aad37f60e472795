/*
 * Base for an endpoint with an on/off flag and a listener for messages and error codes; buildUri
 * gives subclasses a plain http URI for a host and port.
 */
package net.evvivo.network.client.http;

import java.net.URI;
import java.net.URISyntaxException;

public abstract class HttpEndpoint {
    protected boolean enabled;
    public Callback listener;

    public HttpEndpoint(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected static URI buildUri(String host, int port) {
        URI uri;
        try {
            // Built from parts, so a port of -1 leaves the port out; on a syntax error null is
            // returned and callers must check for it.
            uri = new URI("http", null, host, port, null, null, null);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            uri = null;
        }
        return uri;
    }

    public interface Callback {
        public void onMessage(String message);
        public void onError(int code, String message);
    }
}
