/*
 * Long-press handler that switches to the Play Queue tab and scrolls that queue to the current
 * item.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;

import net.evvivo.daaper.MainActivity;

final class QueueLongClickListener
implements View.OnLongClickListener {

    private final PlayerFragment fragment;

    /**
     * The tab is selected before the fragment is looked up under the same key. If no fragment is
     * registered under it, `scrollToCurrent` throws `NullPointerException`.
     */
    @Override
    public final boolean onLongClick(View v) {
        MainActivity activity = (MainActivity) this.fragment.getActivity();
        activity.selectTab("Play Queue");
        PlayQueueFragment pqf = (PlayQueueFragment) activity.
                fragments.get("Play Queue");
        pqf.scrollToCurrent();
        return true;
    }

    QueueLongClickListener(PlayerFragment fragment) {
        super();
        this.fragment = fragment;
    }

}
