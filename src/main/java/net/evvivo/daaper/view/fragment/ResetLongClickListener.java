/*
 * Long-press handler that asks the player's media controller to restart if needed, then consumes
 * the press so no click follows it.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class ResetLongClickListener implements View.OnLongClickListener {

    private final PlayerFragment fragment;

    @Override
    public final boolean onLongClick(View v) {
        fragment.mediaPlayerController.restartIfNeeded();
        return true;
    }

    ResetLongClickListener(PlayerFragment fragment) {
        this.fragment = fragment;
    }
}
