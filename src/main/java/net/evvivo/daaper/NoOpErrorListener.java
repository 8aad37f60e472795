/*
 * Shared error listener that drops every error notification; LibrarySync installs it on the
 * session before importing items.
 */
package net.evvivo.daaper;

import net.evvivo.network.client.daap.ErrorListener;

final class NoOpErrorListener implements ErrorListener {

    static final ErrorListener INSTANCE = new NoOpErrorListener();

    private NoOpErrorListener() {
    }


    @Override
    public final void onErrorNotification(String msg, int errorCount, int completed, int remaining) {
        LibrarySync.noOp();
    }

}
