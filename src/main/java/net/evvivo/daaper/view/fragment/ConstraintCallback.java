package net.evvivo.daaper.view.fragment;

import net.evvivo.common.event.listener.EventHandler;

/**
 * Tells the fragment that the constraint has been cleared.
 */
final class ConstraintCallback
implements EventHandler {

    private final BaseListFragment fragment;

    ConstraintCallback(BaseListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public final boolean handle(Object e) {
        return this.fragment.onConstraintCleared();
    }

}
