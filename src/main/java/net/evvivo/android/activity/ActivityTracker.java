/*
 * Records integer events for one activity instance into a shared EventTracker. The key is the
 * activity name and hash code joined by a dot, so name Main with hash 42 gives "Main.42". Each
 * event is stored under that key as an int, typed by an interned Integer token, and then the key
 * is notified.
 */
package net.evvivo.android.activity;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.task.EventTracker;

public final class ActivityTracker implements Identifiable {
    private final EventTracker store;

    public final String identifier;

    public ActivityTracker(String activityName, int hashCode, EventTracker store) {
        this.store = store;
        this.identifier = Strings.format("%s.%d", activityName, hashCode);
        intType = TypeInterner.intern(new TypeToken<Integer>() {});
    }

    private final TypeToken<Integer> intType;

    @Override
    public final String getIdentifier() {
        return identifier;
    }

    public final void trackEvent(int event) {
        store.put(identifier, intType, event);
        // Listeners on the key, such as a BackgroundTask following this activity, hear every event.
        store.notifyKeep(identifier);
    }
}
