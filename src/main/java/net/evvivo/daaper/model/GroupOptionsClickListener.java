/*
 * Forwards a tap on a group row's options button to the row menu listener, passing the button and
 * the group id and position read from the GroupHolder tagged on the button's parent view.
 */
package net.evvivo.daaper.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.evvivo.lib.Strings;

final class GroupOptionsClickListener implements View.OnClickListener {
    private final PlayQueueCursor group;

    @Override
    public final void onClick(View v) {
        final PlayQueueCursor.GroupHolder holder = (PlayQueueCursor.GroupHolder) ((ViewGroup) v.getParent()).getTag();
        group.listener.onMenuRequested(true, (ImageButton) v, holder.groupId, holder.groupPosition);
        Strings.format("clicked %s", v.getClass().getSimpleName());
    }

    GroupOptionsClickListener(PlayQueueCursor group) {
        this.group = group;
    }
}
