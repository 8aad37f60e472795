package net.evvivo.task;

import net.evvivo.lib.android.Dlass;
import net.evvivo.util.Storable;

/**
 * put stores a value under a key along with its type token.
 */
public interface DataStoreApi extends Storable {
    <T> void put(String key, Dlass<T> clazz, T object);
    boolean hasValue(String key);
    void remove(String key);
    void notifyKeep(String key);
    void notifyAndRemove(String key);
}
