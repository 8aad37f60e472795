/*
 * Finds artwork by walking an artwork provider manager's URLs, one download at a time, until a
 * usable bitmap arrives, then hands the bitmap to the loader's handler. Before walking, it writes
 * any pending artist or album override into the manager's settings, drops the provider keys and
 * restarts at index 0. The loader's single download task is created on first use and refreshed
 * with the current provider, cache directory and width on later runs. Any RuntimeException posts
 * reset message 1 before being rethrown.
 */
package net.evvivo.daaper.service;

import android.graphics.Bitmap;

import java.io.File;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.artwork.ArtworkProviderManager;

import org.json.JSONException;

public final class ArtworkRunnable implements Runnable {
    final ArtworkLoader loader;
    final File file;
    /**
     * Walk direction: -1 steps back, 1 steps forward, and 0 tries the current URL first.
     */
    final int attempt;

    public ArtworkRunnable(ArtworkLoader loader, File file, int attempt) {
        this.loader = loader;
        this.file = file;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        try {
            // The override block runs once per override because the flag is cleared at the end.
            // storePending makes this run's first finishDownload persist the settings.
            if (loader.provider.hasArtistOverride) {
                ArtworkProviderManager manager = loader.provider;
                new StringBuilder("querying meta: ").append(manager.artistQuery).append(" - ").append(manager.albumQuery);
                try {
                    // A query equal to the stored value is removed from settings instead of kept.
                    // manager.album and manager.artist must be non-null here.
                    if (manager.album.equals(manager.albumQuery)) {
                        manager.settings.remove("albumQuery");
                    } else {
                        manager.settings.put("albumQuery", manager.albumQuery);
                    }
                    if (manager.artist.equals(manager.artistQuery)) {
                        manager.settings.remove("artistQuery");
                    } else {
                        manager.settings.put("artistQuery", manager.artistQuery);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Dropping every provider key and going back to index 0 restarts the walk from the
                // first entry with the new query.
                for (String key : ArtworkProviderManager.providerKeys.keySet()) {
                    manager.settings.remove(key);
                }
                manager.provider.reset();
                manager.provider.setIndex(0);
                manager.storePending = true;
                manager.hasArtistOverride = false;
            }

            if (loader.downloadTask == null) {
                loader.downloadTask = new ArtworkLoader.ArtworkDownloadTask(loader.context, loader.provider, file, loader.artworkWidth);
            } else {
                // setProvider also reloads url, uri and useResource from the provider's current
                // URL.
                loader.downloadTask.setProvider(loader.provider);
                loader.downloadTask.cacheDir = file;
                loader.downloadTask.width = loader.artworkWidth;
            }
            int mode = attempt;
            Bitmap bitmap = null;

            // The loop ends only by delivering a bitmap or by a RuntimeException; a failed attempt
            // just steps on to another URL.
            for (; ; ) {
                ArtworkProviderManager.ensureInitialized();
                step(mode);

                // A URL equal to "404" is skipped without a download. A null URL still goes to
                // finishDownload, with no uri set.
                if (loader.downloadTask.url == null || !loader.downloadTask.url.equals("404")) {
                    bitmap = loader.downloadTask.finishDownload();
                    if (bitmap != null) {
                        Strings.format("image size h:%d w:%d", bitmap.getHeight(), bitmap.getWidth());
                        // Bitmaps 5 pixels tall or less are treated as placeholders and skipped;
                        // the loop then steps on as after a failed download.
                        if (bitmap.getHeight() > 5) {
                            // The provider's tile size goes in arg1 and its source id in arg2,
                            // which onBitmapLoaded receives as id and codec.
                            loader.handler.sendMessage(loader.handler.obtainMessage(0, loader.downloadTask.provider.provider.getTileSize(), loader.provider.provider.getSourceId(), bitmap));
                            return;
                        }
                    }
                }

                // In mode 0 the step at the top of the loop does not move, so the walk moves
                // forward here.
                if (mode == 0) {
                    ArtworkProviderManager.ensureInitialized();
                    step(1);
                }
            }
        } catch (RuntimeException e) {
            // Posting reset before rethrowing lets the listener react even though this run failed.
            loader.handler.sendMessage(loader.handler.obtainMessage(1));
            throw e;
        }
    }

    /**
     * Moves the task's provider manager one URL in the given direction and loads the URL it finds
     * into the task. Any other value, such as 0, changes nothing.
     */
    private void step(int direction) {
        switch (direction) {
            case -1: {
                ArtworkLoader.ArtworkDownloadTask task = loader.downloadTask;
                ArtworkProviderManager provider = task.provider;
                String url;
                for (; ; ) {
                    // getPreviousUrl must not return null; an empty string means this provider has
                    // no more URLs.
                    url = provider.provider.getPreviousUrl();

                    if (url.length() != 0) {
                        break;
                    }
                    if (!provider.defaultMode) {
                        // Outside defaultMode the index wraps backwards, e.g. with 3 providers
                        // index 0 becomes 2. In defaultMode the same provider is kept.
                        if (provider.providerIndex == 0) {
                            provider.providerIndex = ArtworkProviderManager.providers.size() - 1;
                        } else {
                            provider.providerIndex--;
                        }
                        provider.provider = provider.instantiate(ArtworkProviderManager.providers.get(provider.providerIndex));
                        if (!provider.hasRootNode()) {
                            provider.provider.reset();
                        }
                    }
                    // The provider is repositioned with moveToEnd before getPreviousUrl is asked
                    // again.
                    provider.provider.moveToEnd();
                }
                task.setUrl(url);
                break;
            }
            case 1: {
                ArtworkLoader.ArtworkDownloadTask task = loader.downloadTask;
                ArtworkProviderManager provider = task.provider;
                String url;
                for (; ; ) {
                    url = provider.provider.getNextUrl();

                    if (url.length() != 0) {
                        break;
                    }
                    if (!provider.defaultMode) {
                        // Forward wrap: with 3 providers, index 2 becomes 0.
                        if (provider.providerIndex == ArtworkProviderManager.providers.size() - 1) {
                            provider.providerIndex = 0;
                        } else {
                            provider.providerIndex++;
                        }
                        provider.provider = provider.instantiate(ArtworkProviderManager.providers.get(provider.providerIndex));
                        if (!provider.hasRootNode()) {
                            provider.provider.reset();
                        }
                    }
                    // setIndex(-1) resets the position before getNextUrl is asked again.
                    provider.provider.setIndex(-1);
                }
                task.setUrl(url);
                break;
            }
            default:
        }
    }
}
