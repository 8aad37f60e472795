/*
 * Stateless touch listener that consumes a touch only when the player feature check passes.
 */
package net.evvivo.daaper.view.fragment;

import android.view.MotionEvent;
import android.view.View;

final class TouchConsumer
implements View.OnTouchListener {

    private TouchConsumer() {
        super();
    }

    static final View.OnTouchListener INSTANCE = new TouchConsumer();

    /**
     * Returning true marks the touch as handled, so the view's own touch handling does not run.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        return PlayerFragment.isFeatureEnabled();
    }

}
