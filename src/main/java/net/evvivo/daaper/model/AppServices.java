/*
 * Holds one process-wide instance, created when the class loads and returned by getInstance, that
 * carries three TypeTokens typed for DaapMediaPlayerService, CodeSource and Object. Each token is
 * an anonymous subclass passed through TypeInterner.intern, and the returned instance is the one
 * kept.
 */
package net.evvivo.daaper.model;

import net.evvivo.task.EventTracker;
import net.evvivo.daaper.service.android.DaapMediaPlayerService;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.network.client.requests.CodeSource;

public final class AppServices extends EventTracker {
  private final static AppServices instance = new AppServices();

  private final TypeToken<DaapMediaPlayerService> mediaPlayerService;
  public final TypeToken<CodeSource> daapClient;
  public final TypeToken<Object> uiHandler = TypeInterner.intern(new TypeToken<Object>() {});

  private AppServices() {
    mediaPlayerService = TypeInterner.intern(new TypeToken<DaapMediaPlayerService>() {});
    daapClient = TypeInterner.intern(new TypeToken<CodeSource>() {});
  }

  public static AppServices getInstance() {
    return instance;
  }
}
