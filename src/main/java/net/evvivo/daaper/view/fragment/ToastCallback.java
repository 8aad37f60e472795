/*
 * Shows a long toast with the application's error message for each error code that arrives.
 */
package net.evvivo.daaper.view.fragment;

import android.widget.Toast;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.task.EventTracker;

final class ToastCallback
implements EventTracker.ValueListener<Integer> {

    private final PlayerFragment fragment;

    /**
     * The code is used directly as an index into `errorMessages`. A code outside the array throws
     * `ArrayIndexOutOfBoundsException`, and a null event throws `NullPointerException`.
     */
    @Override
    public final void onValue(Integer e) {
        PlayerFragment playerFragment = this.fragment;
        String errorString = DaaperApplication.errorMessages[
                e.intValue()];
        Toast.makeText(playerFragment.getActivity(), errorString,
                Toast.LENGTH_LONG).show();
    }

    ToastCallback(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
