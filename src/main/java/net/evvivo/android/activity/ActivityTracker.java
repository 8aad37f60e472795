package net.evvivo.android.activity;

import net.evvivo.common.util.KeyValueStore;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.Dlass;
import net.evvivo.lib.android.TypeInterner;

/**
 * Records lifecycle event codes for one activity instance in a key-value store, keyed by name and
 * hash code.
 */
public final class ActivityTracker implements Identifiable {
    private final KeyValueStore store;

    public final String identifier;

    public ActivityTracker(String activityName, int hashCode, KeyValueStore store) {
        this.store = store;
        // For example, "MainActivity" with hash code 42 gives "MainActivity.42", so two live
        // instances of one class keep separate keys.
        this.identifier = Strings.format("%s.%d", activityName, hashCode);
        intType = TypeInterner.intern(new Dlass<Integer>() {});
    }

    private final Dlass<Integer> intType;

    @Override
    public final String getIdentifier() {
        return identifier;
    }

    public final void trackEvent(int event) {
        // Each call overwrites the previous value under this key, so only the latest event code is
        // kept.
        store.put(identifier, intType, event);
        // Persisted on every event so the last recorded state survives if the process is killed.
        store.persist(identifier);
    }
}
