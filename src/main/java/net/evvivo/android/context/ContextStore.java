/*
 * Keeps a Context fixed at construction and an EventTracker that subclasses assign to store;
 * getStore returns null until they do.
 */
package net.evvivo.android.context;

import android.content.Context;

import net.evvivo.task.EventTracker;

public abstract class ContextStore {

    protected EventTracker getStore() {
        return store;
    }

    protected final Context context;

    public ContextStore(Context context) {
        this.context = context;
    }

    protected EventTracker store;
}
