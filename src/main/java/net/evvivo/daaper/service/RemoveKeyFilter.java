/*
 * One-shot listener: the first value for its key unregisters the listener on that key and returns
 * true. LifeCycleListener installs it for wheel keys.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.EventTracker;

final class RemoveKeyFilter implements EventTracker.ConsumableListener {
    private final BackgroundTask.TaskEntry entry;
    private final String key;

    @Override
    public final boolean consume(Object o) {
        BackgroundTask.TaskEntry entry = this.entry;
        String key = this.key;
        entry.store.removeListener(key);
        return true;
    }

    RemoveKeyFilter(BackgroundTask.TaskEntry entry, String key) {
        this.entry = entry;
        this.key = key;
    }
}
