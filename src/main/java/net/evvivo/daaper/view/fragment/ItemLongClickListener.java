/*
 * Forwards a list long press to `PlayQueueFragment.onItemLongPress` with the row view and
 * position.
 */
package net.evvivo.daaper.view.fragment;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener
implements AdapterView.OnItemLongClickListener {

    private final PlayQueueFragment fragment;

    ItemLongClickListener(PlayQueueFragment fragment) {
        super();
        this.fragment = fragment;
    }

    /**
     * The fragment's result decides whether the long press counts as handled.
     */
    @Override
    public final boolean onItemLongClick(AdapterView parent,
            View v, int position, long id) {
        return fragment.onItemLongPress(v, position);
    }

}
