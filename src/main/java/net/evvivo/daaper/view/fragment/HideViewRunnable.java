package net.evvivo.daaper.view.fragment;

import android.view.View;

/**
 * Hides the credit logo layout.
 */
final class HideViewRunnable
implements Runnable {

    private final PlayerFragment view;

    @Override
    public final void run() {
        this.view.creditLogoLayout.setVisibility(View.GONE);
    }

    HideViewRunnable(PlayerFragment view) {
        super();
        this.view = view;
    }

}
