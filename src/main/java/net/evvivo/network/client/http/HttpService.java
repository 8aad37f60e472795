/*
 * Marks an HTTP client provider as a service; it adds no members of its own.
 */
package net.evvivo.network.client.http;

public interface HttpService extends HttpClientProvider {}
