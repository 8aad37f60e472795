package net.evvivo.android.activity;

import net.evvivo.common.util.KeyValueStore;

/**
 * Holds a store that is built once, when the object is constructed.
 */
public abstract class CacheProvider {

    private final KeyValueStore cache;

    public KeyValueStore getCache() {
        return this.cache;
    }
    public abstract KeyValueStore createCache();

    public CacheProvider() {
        // Calls an abstract method from the constructor, so subclass fields are not yet set when
        // createCache runs.
        this.cache = createCache();
    }
}
