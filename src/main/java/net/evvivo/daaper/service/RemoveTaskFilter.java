/*
 * One-shot listener: the first value for the entry's key unregisters that key's listener and
 * returns true.
 */
package net.evvivo.daaper.service;

import net.evvivo.task.EventTracker;

final class RemoveTaskFilter implements EventTracker.ConsumableListener {
    private final BackgroundTask.TaskEntry entry;

    @Override
    public final boolean consume(Object o) {
        BackgroundTask.TaskEntry entry = this.entry;
        entry.store.removeListener(entry.key);
        return true;
    }

    RemoveTaskFilter(BackgroundTask.TaskEntry entry) {
        this.entry = entry;
    }
}
