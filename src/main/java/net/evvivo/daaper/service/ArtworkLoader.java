/*
 * Loads album artwork into bitmaps for a listener. The artwork comes either from this app's
 * drawables or from the URL an artwork provider manager currently points at. ArtworkDownloadTask
 * holds the provider, cache directory and target width. Its peekResult serves a cached file named
 * after the provider; its response hooks accept only image content types under a size cap;
 * saveStream writes the body into the cache before decoding it. finishDownload writes the provider
 * label and index that were used to the manager's settings file. Results reach the listener
 * through a Handler as message 0 (a bitmap plus two ints) or message 1 (reset).
 */
package net.evvivo.daaper.service;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.lib.android.FileCache;
import net.evvivo.network.client.http.NullableRequest;
import net.evvivo.network.client.http.artwork.ArtworkProviderManager;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;

public class ArtworkLoader {
    static final String TAG = ArtworkLoader.class.getSimpleName();
    public final Context context;
    public final ExecutorService executor;
    public ExternalFilesLocator musicDirectory;
    public ArtworkProviderManager provider;
    /**
     * Target width given to each download task and passed as the width argument of
     * decodeSampledBitmapFromFile.
     */
    public int artworkWidth;
    Handler handler;

    /**
     * Reused by ArtworkRunnable across runs: it is created on the first run and then updated in
     * place.
     */
    ArtworkDownloadTask downloadTask;
    /**
     * Must be set before any message is handled, because the handler calls it without a null
     * check.
     */
    public ArtworkListener listener;

    public ArtworkLoader(Context context) {
        this.context = context;
        DaaperApplication application = (DaaperApplication) context.getApplicationContext();

        executor = application.serviceManager.executor;
        musicDirectory = application.musicDirectory;

        // A Handler built with no Looper argument binds to the constructing thread's Looper, so
        // that thread needs a Looper and the listener is called on it. Message 0 carries the
        // bitmap in obj and two ints in arg1 and arg2; message 1 means reset.
        handler = new Handler() {
            @Override
            public final void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        listener.onBitmapLoaded((Bitmap) msg.obj, msg.arg1, msg.arg2);
                        break;
                    }
                    case 1: {
                        listener.onReset();
                        break;
                    }
                    default:
                }
            }
        };
    }

    /**
     * Uses the third dot-separated segment of the URL as a drawable name, e.g. "R.drawable.cover"
     * gives "cover", and decodes that resource from this app's package. A URL with fewer than
     * three segments throws ArrayIndexOutOfBoundsException.
     */
    public static Bitmap loadResourceBitmap(Context context, String url) {
        url = url.split("\\.")[2];
        Resources resources = context.getResources();
        String resourcePackageName = context.getPackageName();
        int resourceId = resources.getIdentifier(url, "drawable", resourcePackageName);
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }

    public interface ArtworkListener {
        void onReset();

        void onBitmapLoaded(Bitmap bitmap, int id, int codec);
    }

    static final class ArtworkDownloadTask extends NullableRequest {
        /**
         * matches() needs the whole header value to be one of these types, compared
         * case-insensitively, so a value with parameters after the type is rejected.
         */
        private static final Pattern IMAGE_TYPE_PATTERN = Pattern.compile("image/(jpeg|pjpeg|gif|png)", Pattern.CASE_INSENSITIVE);
        final private int timeoutMs = 1000;
        private final Context context;
        int width;
        File cacheDir;
        ArtworkProviderManager provider;
        String url;
        /**
         * useResource and uri are set together by setUrl, and at most one of them selects a
         * source.
         */
        private boolean useResource;
        /**
         * Set by onResponse when the declared length is over the cap, and cleared again by
         * parseResponse after it aborts the request.
         */
        private boolean tooLarge;
        /**
         * Cache file name taken from the provider. peekResult sets it and parseStream reads it, so
         * peekResult must run first for a download to be saved under a name.
         */
        private String requestFile;
        private URI uri;

        /**
         * setProvider runs first, so url, uri and useResource come from the provider's current URL
         * at construction.
         */
        ArtworkDownloadTask(Context context, ArtworkProviderManager provider, File file, int width) {
            setProvider(provider);
            this.context = context;
            this.width = width;
            cacheDir = file;
        }

        @Override
        protected final Object parseStream(InputStream in) {
            BufferedInputStream buf = new BufferedInputStream(in);
            return saveStream(requestFile, buf);
        }

        @Override
        protected final Object parseResponse(HttpUriRequest httpUriRequest, InputStream inputStream) {
            // The base handling runs first. Only after it does a body flagged as too large get its
            // request aborted, and the flag is reset so the task can be reused.
            super.parseResponse(httpUriRequest, inputStream);
            if (tooLarge) {
                tooLarge = false;
                httpUriRequest.abort();
            }
            return null;
        }

        /**
         * Load artwork downloading it if not in cache
         */
        @Override
        public final Object execute() {
            return finishDownload();
        }

        /**
         * Returns a bitmap without any request when it can: a drawable for R.drawable URLs, or an
         * existing cache file named by the provider. Otherwise it returns null.
         */
        @Override
        protected final Object peekResult() {
            Bitmap bitmap = null;

            if (useResource) {
                bitmap = loadResourceBitmap(context, url);

            } else if (uri != null) {
                requestFile = provider.provider.getName();
                Strings.format("checking file name: %s/%s", cacheDir.getAbsolutePath(), requestFile);
                if (requestFile != null) {
                    File file = new File(cacheDir, requestFile);
                    if (file.exists()) {
                        // Refreshes the modification time so the file counts as just used.
                        file.setLastModified(System.currentTimeMillis());
                        Strings.format("loadBitmap artworkWidth: %d", width);
                        bitmap = AppUtils.decodeSampledBitmapFromFile(file.getAbsolutePath(), width);
                    }
                }
            }
            return bitmap;
        }

        final void setProvider(ArtworkProviderManager provider) {
            this.provider = provider;

            // A manager without a root node gets its provider reset before the current URL is
            // read.
            if (!provider.hasRootNode()) {
                provider.provider.reset();
            }

            setUrl(provider.provider.getCurrentUrl());
        }

        @Override
        protected final URI getUri() {
            return uri;
        }

        /**
         * Handles three cases: null or empty clears both sources, an R.drawable prefix selects a
         * drawable and clears uri, and anything else is parsed as a URI.
         */
        final void setUrl(String url) {
            this.url = url;

            if (this.url == null || this.url.length() == 0) {
                uri = null;
                useResource = false;
            } else if (url.startsWith("R.drawable")) {
                useResource = true;
                uri = null;
            } else {
                useResource = false;
                try {
                    uri = new URI(this.url);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected final void onResponse(HttpResponse response) {
            Header headerType = response.getFirstHeader("Content-Type");
            // Only a matching image Content-Type marks the response as received; a missing header
            // rejects it.
            responseReceived = headerType != null && IMAGE_TYPE_PATTERN.matcher(headerType.getValue()).matches();
            headerType = response.getFirstHeader("Content-Length");
            if (headerType != null) {
                // The cap is 3 * 1024 * 1000 = 3,072,000 bytes. For example, a declared length of
                // 3,100,000 clears responseReceived and sets tooLarge. Integer.parseInt throws
                // NumberFormatException on a non-numeric value, and without the header no length
                // check happens.
                int length = Integer.parseInt(headerType.getValue());
                Strings.format("validate: length: %d", length);
                if (length > 3 * 1024 * 1000) {
                    responseReceived = false;
                    tooLarge = true;
                }
            }
        }

        @Override
        protected final HttpUriRequest createRequest() {
            return new HttpGet(getUri());
        }

        /**
         * Prunes the cache and makes sure the directory exists before writing. A null name returns
         * null without reading the stream.
         */
        private Bitmap saveStream(String fileName, InputStream inputStream) {
            FileCache.pruneCache(cacheDir);
            if (!cacheDir.exists()) {
                cacheDir.mkdir();
            }
            Bitmap bitmap = null;

            if (fileName != null) {
                File file = new File(cacheDir, fileName);
                BufferedOutputStream outputStream = null;
                try {
                    if (file.exists()) {
                        file.delete();
                    }
                    file.createNewFile();
                    outputStream = new BufferedOutputStream(new FileOutputStream(file));

                    byte[] buf = new byte[4096];
                    int count;
                    // Copies in 4096-byte chunks until read returns -1. The flush pushes every
                    // byte to the file before the file is decoded back from disk.
                    while ((count = inputStream.read(buf)) != -1) {
                        outputStream.write(buf, 0, count);
                    }
                    outputStream.flush();

                    Strings.format("loadBitmap artworkWidth: %d", width);
                    return AppUtils.decodeSampledBitmapFromFile(file.getAbsolutePath(), width);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A failed copy deletes the partial file so peekResult cannot serve it later.
                    file.delete();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return bitmap;
        }

        public final Bitmap finishDownload() {
            // The base request's result is cast to Bitmap, and null means no artwork.
            Bitmap bitmap = (Bitmap) super.execute();

            ArtworkProviderManager manager = provider;
            boolean failed = bitmap == null;
            String lastUsed = manager.getLastUsed();
            int lastUsedIndex = manager.getLastUsedIndex();
            String name = manager.provider.getLabel();
            // remember which provider and index delivered the artwork
            if (manager.storePending || !name.equals(lastUsed) || manager.provider.getIndex() != lastUsedIndex) {
                String.format("storeLastRetrieved provider %s index %d", name, manager.provider.getIndex());
                if (failed) {
                    manager.provider.markFailed();
                }
                int index = manager.provider.getIndex();
                try {
                    manager.settings.put("lastUsed", name);
                    manager.settings.put("lastUsedIndex", index);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The settings file is written only when the JSON holds at least one key.
                if (manager.settings.length() != 0) {
                    FileCache.writeJson(manager.settingsFile, manager.settings);
                }
                // With storePending cleared, a later call with the same label and index writes
                // nothing.
                manager.storePending = false;
            }

            return bitmap;
        }
    }
}
