/*
 * Passes section-index events to `BaseListFragment.onConstraintCleared`, ignoring the payload.
 */
package net.evvivo.daaper.view.fragment;

import net.evvivo.daaper.model.SectionedCursorAdapter.SectionIndex;
import net.evvivo.task.EventTracker;

final class ConstraintCallback
implements EventTracker.ConsumableListener<SectionIndex> {

    private final BaseListFragment fragment;

    ConstraintCallback(BaseListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * The fragment's method always returns true, so every event is reported as consumed.
     */
    @Override
    public final boolean consume(SectionIndex e) {
        return this.fragment.onConstraintCleared();
    }

}
