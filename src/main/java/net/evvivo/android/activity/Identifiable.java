package net.evvivo.android.activity;

/**
 * An object which has an identifier.
 */
public interface Identifiable {
    /**
     * Used as the key under which lifecycle events are stored.
     */
    public String getIdentifier();
}
