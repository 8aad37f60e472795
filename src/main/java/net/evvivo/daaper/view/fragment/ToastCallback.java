package net.evvivo.daaper.view.fragment;

import android.widget.Toast;

import net.evvivo.common.event.listener.EventCallback;
import net.evvivo.daaper.DaaperApplication;

/**
 * Shows the error message whose index is the Integer event.
 */
final class ToastCallback
implements EventCallback {

    private final PlayerFragment fragment;

    @Override
    public final void onEvent(Object e) {
        PlayerFragment playerFragment = this.fragment;
        // An index outside errorMessages throws.
        String errorString = DaaperApplication.errorMessages[
                ((Integer) e).intValue()];
        Toast.makeText(playerFragment.getActivity(), errorString,
                Toast.LENGTH_LONG).show();
    }

    ToastCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
