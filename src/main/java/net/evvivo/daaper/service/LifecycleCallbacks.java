/*
 * Declares three no-argument callbacks, onShow, onHide and onDestroy, for implementers.
 */
package net.evvivo.daaper.service;

public interface LifecycleCallbacks {
    void onShow();
    void onHide();
    void onDestroy();
}
