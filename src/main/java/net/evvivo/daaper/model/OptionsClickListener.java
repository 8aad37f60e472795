/*
 * Click handler for an album row's options button. It reads the AlbumViewHolder tagged on the
 * button's parent view and passes that row's position to the adapter's IndexListener, so the
 * parent must carry the holder tag.
 */
package net.evvivo.daaper.model;

import android.view.View;
import android.view.ViewGroup;

final class OptionsClickListener implements View.OnClickListener {

  private final AlbumAdapter adapter;

  OptionsClickListener(AlbumAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final void onClick(View view) {
    final AlbumAdapter.AlbumViewHolder holder =
        (AlbumAdapter.AlbumViewHolder) ((ViewGroup) view.getParent()).getTag();
    adapter.fragment.onPageSelected(holder.position);
  }

}
