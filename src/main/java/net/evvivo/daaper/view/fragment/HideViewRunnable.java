/*
 * Runnable that hides the player's credit logo layout by setting it to `GONE`.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

final class HideViewRunnable
implements Runnable {

    private final PlayerFragment fragment;

    @Override
    public final void run() {
        this.fragment.creditLogoLayout.setVisibility(View.GONE);
    }

    HideViewRunnable(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
