/*
 * Contract for a typed key-value store whose keys can be checked, removed and announced to
 * listeners.
 */
package net.evvivo.task;

import net.evvivo.lib.android.TypeToken;
import net.evvivo.util.Storable;

public interface DataStoreApi extends Storable {
    <T> void put(String key, TypeToken<T> type, T object);
    boolean hasValue(String key);
    void remove(String key);
    void notifyKeep(String key);
    void notifyAndRemove(String key);
}
