/*
 * Forwards a click on a play-queue row's button to the row-menu listener, reading the row's group
 * and child positions from the ViewHolder tagged on the button's parent view.
 */
package net.evvivo.daaper.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

final class ChildClickListener implements View.OnClickListener {

	private final PlayqueueItemDelegate item;

	ChildClickListener(PlayqueueItemDelegate item) {
		this.item = item;
	}

	@Override
	public final void onClick(View v) {
		final ViewGroup vg = (ViewGroup) v.getParent();
		final PlayqueueItemDelegate.ViewHolder holder = ((PlayqueueItemDelegate.ViewHolder) vg.getTag());
		item.listener.onMenuRequested(false, (ImageButton) v, holder.groupPosition, holder.childPosition);
	}

}
