/*
 * Supplies an HTTP client together with the URI it is meant to reach.
 */
package net.evvivo.network.client.http;

import java.net.URI;

import org.apache.http.client.HttpClient;

public interface HttpClientProvider {
    HttpClient getClient();
    URI getUri();
}
