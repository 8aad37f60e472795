/*
 * Holds the shared pieces of a local audio proxy: a cached thread pool, a socket server built on
 * this instance, the current stream player and saved audio states. Lifecycle events pass to an
 * optional delegate. updateStorage picks the audio directory and moves any active stream onto it.
 * loadAudioStates restores saved states once from filesDir. parseRequest turns a raw HTTP request
 * on a socket into a DaapRequest carrying the server id, track id, seek offset and Range start.
 */
package net.evvivo.daaper.service;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.network.client.daap.DaapConnection;
import net.evvivo.network.client.daap.StreamContext;
import net.evvivo.network.client.daap.StreamPlayer;
import net.evvivo.network.client.http.proxy.AudioStates;

public class AudioProxyServer implements LifecycleCallbacks {
    private static final String TAG = AudioProxyServer.class.getSimpleName();
    /**
     * The optional '&' on both sides lets the removal below keep exactly one separator; e.g. in
     * 'a=1&seekto=500&b=2' the match is '&seekto=500&'.
     */
    private static final Pattern SEEK_PATTERN = Pattern.compile("&?seekto=(\\d+)&?");
    /**
     * Anchored at the start of the path: '/server/7/databases/1' yields server id 7, and
     * replaceFirst leaves '/databases/1'.
     */
    private static final Pattern SERVER_PATTERN = Pattern.compile("^/server/(\\d+)");
    /**
     * Captures the last path segment before a session-id query that ends the URI; e.g.
     * '/databases/1/items/42.mp3?session-id=99' gives '42.mp3'. Any parameter left after
     * session-id stops the match.
     */
    private static final Pattern TRACK_PATTERN = Pattern.compile("[^/].*/(.*)\\?session-id=\\d+$");

    /**
     * Shared by every DaapConnection that newRequestHandler creates.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final LocalSocketServer connectionHandler = new LocalSocketServer(this);
    public StreamPlayer httpProxy;
    public AudioStates audioStates;
    private final DaaperApplication application;

    /**
     * Receives the lifecycle events; while it is null they are dropped.
     */
    public LifecycleCallbacks delegate;
    public File filesDir;

    public File audioDir;

    public AudioProxyServer(DaaperApplication application) {
        this.application = application;
        filesDir = application.getFilesDir();
        updateStorage();
    }

    /**
     * A true useExternalStorage selects getPrimaryDir and a false one selects
     * getExternalDir(false). A live stream is replaced by a StreamContext built from the old one
     * and the new directory. When the constructor calls this, httpProxy is not yet set, so that
     * call only sets audioDir.
     */
    public final void updateStorage() {
        ExternalFilesLocator locator = application.musicDirectory;
        audioDir = application.useExternalStorage ? locator.getPrimaryDir() : locator.getExternalDir(false);

        if (httpProxy != null && httpProxy.stream != null) {
            httpProxy.stream = new StreamContext(httpProxy.stream, audioDir);
        }
    }

    public static void initialize() {
    }

    /**
     * Each lifecycle callback only forwards to delegate, and only when one is set.
     */
    @Override
    public final void onDestroy() {
        if (delegate != null) {
            delegate.onDestroy();
        }
    }

    @Override
    public final void onHide() {
        if (delegate != null) {
            delegate.onHide();
        }
    }

    @Override
    public final void onShow() {
        if (delegate != null) {
            delegate.onShow();
        }
    }

    /**
     * Each call builds a new DaapConnection on the shared executor and passes proxyMode through
     * unchanged.
     */
    public final DaapConnection newRequestHandler(ServerInfo server, boolean proxyMode) {
        return new DaapConnection(application, executor, server, proxyMode);
    }

    /**
     * Reads only when nothing is loaded yet. A missing 'audio_states' file, a read error or an
     * unknown class leaves audioStates null, so a later call tries again.
     */
    public final void loadAudioStates() {
        if (audioStates == null) {
            File audioStatesFile = new File(filesDir, "audio_states");
            if (audioStatesFile.exists()) {
                FileInputStream inputStream = null;
                ObjectInputStream objectInputStream = null;
                try {
                    inputStream = new FileInputStream(audioStatesFile);
                    objectInputStream = new ObjectInputStream(inputStream);
                    audioStates = (AudioStates) objectInputStream.readObject();
                } catch (ClassNotFoundException | IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Each stream is closed in its own try, so a failure closing one still lets
                    // the other close.
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        if (objectInputStream != null) {
                            objectInputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the request line, then header lines up to the first blank one, keeping only a Range
     * start. It then takes the URI and removes the /server/N prefix and then the seekto parameter
     * before matching the track id. An IOException returns the fields filled so far.
     */
    static DaapRequest parseRequest(Socket socket) {
        DaapRequest request = new DaapRequest();

        try {
            InputStream socketInputStream = socket.getInputStream();
            BufferedReader clientSocketInputReader = new BufferedReader(new InputStreamReader(socketInputStream), 2048);

            // The request line comes first, so the header loop starts on the second line.
            String requestLine = clientSocketInputReader.readLine();
            String clientRequestLine;
            // readLine returns null at end of stream, so a connection closed before the blank line
            // ends the headers there.
            while ((clientRequestLine = clientSocketInputReader.readLine()) != null && !clientRequestLine.isEmpty()) {
                String.format("clientRequestLine: '%s'", clientRequestLine);
                if (clientRequestLine.startsWith("Range:")) {
                    // Only the start of 'bytes=N-' is kept; e.g. 'Range: bytes=1024-2047' sets
                    // rangeStart to 1024 and drops the end.
                    Matcher matcher = Pattern.compile("bytes=(\\d+)-").matcher(clientRequestLine);
                    if (matcher.find()) {
                        request.rangeStart = Integer.parseInt(matcher.group(1));
                        String.format("clientRange: %d", request.rangeStart);
                    }
                }
            }

            // Split into method, URI and protocol; only the URI at index 1 is used after this.
            String[] requestParts = requestLine.split(" ");
            new StringBuilder("method: ").append(requestParts[0]);
            new StringBuilder("uri: ").append(requestParts[1]);

            Matcher matcher = SERVER_PATTERN.matcher(requestParts[1]);
            String uri = requestParts[1];

            if (matcher.find()) {
                request.daapServerId = Long.parseLong(matcher.group(1));
                new StringBuilder("daapServerId: ").append(request.daapServerId);
                uri = matcher.replaceFirst("");
            }

            matcher = SEEK_PATTERN.matcher(uri);
            if (matcher.find()) {
                request.seekOffset = Integer.parseInt(matcher.group(1));
                new StringBuilder("range: ").append(request.seekOffset);
                String group0 = matcher.group();
                // With '&' on both sides the parameter sat between two others, so one '&' is put
                // back: 'a=1&seekto=5&b=2' becomes 'a=1&b=2'. For
                // '/items/42.mp3?seekto=5&session-id=3' the match is 'seekto=5&', which is removed
                // whole, leaving '?session-id=3' for the track pattern.
                uri = matcher.replaceFirst(group0.startsWith("&") && group0.endsWith("&") ? "&" : "");
            }

            matcher = TRACK_PATTERN.matcher(uri);
            if (matcher.find()) {
                request.trackId = matcher.group(1);
                new StringBuilder("track id: ").append(matcher.group(1));
            }

            // path keeps the URI after both removals, with its query still on it.
            request.path = uri;
            if (AppUtils.isApiLevelAtLeast(Build.VERSION_CODES.GINGERBREAD)) {
                request.appendTags = true;
            }
        } catch (IOException e) {
            // returns what was parsed so far
        }

        return request;
    }

    public static class RequestBase {
        public String path;
    }

    /**
     * Fields that parseRequest does not reach keep Java defaults: 0 for the ids, offsets and
     * range, null for trackId and false for appendTags.
     */
    public static final class DaapRequest extends RequestBase {
        public long daapServerId;
        public String trackId;
        public int seekOffset;
        public int rangeStart;
        public boolean appendTags;
    }
}
