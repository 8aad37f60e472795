/*
 * Notified when a DAAP connection reports an interruption notice.
 */
package net.evvivo.network.client.daap;

public interface InterruptedListener {

    void onShow();

}
