/*
 * Base for artwork HTTP requests that parse to a JSONObject. The constructor requires both query
 * strings, and createRequest sends a plain GET to the subclass's getUri.
 */
package net.evvivo.network.client.http.artwork;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

import net.evvivo.network.client.http.HttpRequest;

abstract class ArtworkRequest extends HttpRequest<JSONObject> {

    protected String primary;
    protected String secondary;

    protected ArtworkRequest(final String primary, final String secondary) {
        this.primary = primary;
        this.secondary = secondary;

        // The fields are assigned before the check, and a null in either one throws
        // IllegalStateException, so subclasses can build URIs from them directly.
        if (this.primary == null || this.secondary == null) {
            throw new IllegalStateException("required parameters not set");
        }
    }

    @Override
    protected HttpUriRequest createRequest() {
        return new HttpGet(getUri());
    }
}
