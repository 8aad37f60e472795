/*
 * Calls the subclass's createCache once, in this constructor before subclass fields are
 * initialized, and keeps that EventTracker for getCache.
 */
package net.evvivo.android.activity;

import net.evvivo.task.EventTracker;

public abstract class CacheProvider {

    private final EventTracker cache;

    public EventTracker getCache() {
        return this.cache;
    }
    public abstract EventTracker createCache();

    public CacheProvider() {
        this.cache = createCache();
    }
}
