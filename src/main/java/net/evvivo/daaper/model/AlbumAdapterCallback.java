package net.evvivo.daaper.model;

import net.evvivo.async.task.Invocation;
import net.evvivo.async.task.Task;

public final class AlbumAdapterCallback implements Task.Callback {

  private final AlbumAdapter adapter;

  public AlbumAdapterCallback(AlbumAdapter adapter) {
    this.adapter = adapter;
  }

  @Override
  public final Object call(Invocation method, Object[] args) {
    // Passes the task arguments through to the adapter as database handles.
    return adapter.queryIndex((DatabaseAccess[]) args);
  }
}
