/*
 * Click handler that passes the main activity to `PlayerFragment.handleBackPress`.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

import net.evvivo.daaper.MainActivity;

public final class PlayerOpenClickListener
implements View.OnClickListener {

    private final MainActivity activity;

    public PlayerOpenClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        PlayerFragment.handleBackPress(this.activity);
    }

}
