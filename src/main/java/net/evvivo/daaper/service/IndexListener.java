package net.evvivo.daaper.service;

/**
 * Callback for an index change.
 */
public interface IndexListener {
    /** Notifies listener about updated index */
    void onIndexChanged(final int index);
}
