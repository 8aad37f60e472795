package net.evvivo.daaper.model;

import net.evvivo.lib.android.Dlass;

/**
 * Holds the album adapter for a section-index task.
 */
public final class AlbumAdapter$1 extends Dlass<SectionedCursorAdapter.SectionIndex> {

  final AlbumAdapter adapter;

  public AlbumAdapter$1(AlbumAdapter adapter) {
    this.adapter = adapter;
  }
}
