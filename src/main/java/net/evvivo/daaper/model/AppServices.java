package net.evvivo.daaper.model;

import net.evvivo.task.EventTracker;
import net.evvivo.daaper.service.android.DaapMediaPlayerService;
import net.evvivo.lib.android.Dlass;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.network.client.requests.CodeSource;

/**
 * Process-wide singleton, created eagerly when the class loads.
 */
public final class AppServices extends EventTracker {
  private final static AppServices instance = new AppServices();

  private final Dlass<DaapMediaPlayerService> mediaPlayerService;
  public final Dlass<CodeSource> daapClient;
  public final Dlass<Object> uiHandler = TypeInterner.intern(new Dlass<Object>() {});

  private AppServices() {
    // The anonymous subclasses capture the generic type argument; interning makes equal tokens
    // share one instance.
    mediaPlayerService = TypeInterner.intern(new Dlass<DaapMediaPlayerService>() {});
    daapClient = TypeInterner.intern(new Dlass<CodeSource>() {});
  }

  public static AppServices getInstance() {
    return instance;
  }
}
