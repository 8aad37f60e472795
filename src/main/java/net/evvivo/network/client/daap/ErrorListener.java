/*
 * Receives the text notices a DAAP connection reads from its error channel.
 */
package net.evvivo.network.client.daap;

public interface ErrorListener {

    void onErrorNotification(String message, int logLevel, int type, int length);
}
