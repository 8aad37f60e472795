/*
 * Background worker that passes its arguments, cast to DatabaseAccess[], to
 * ArtistAdapter.queryIndex and returns the result.
 */
package net.evvivo.daaper.model;

import net.evvivo.task.LockedTask;
import net.evvivo.task.ProgressPublisher;

public final class ArtistAdapterCallback implements LockedTask.Worker {

  private final ArtistAdapter adapter;

  public ArtistAdapterCallback(ArtistAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final Object work(ProgressPublisher publisher, Object... args) {
    return adapter.queryIndex((DatabaseAccess[]) args);
  }
}
