package net.evvivo.daaper.model;

import net.evvivo.lib.android.Dlass;

/**
 * Holds the artist adapter for a section-index task.
 */
public final class ArtistAdapter$1 extends Dlass<SectionedCursorAdapter.SectionIndex> {

  final ArtistAdapter adapter;

  public ArtistAdapter$1(ArtistAdapter adapter) {
    this.adapter = adapter;
  }
}
