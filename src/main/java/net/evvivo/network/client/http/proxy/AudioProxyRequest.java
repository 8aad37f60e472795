/*
 * Sets up a file download whose received data is parsed as MP3 frames: every result buffer is a
 * new MP3AudioProtocolFrame and every listener a new AudioFrameProcessor. The request itself
 * carries the AudioStates and an appendTags flag.
 */
package net.evvivo.network.client.http.proxy;

import java.io.File;
import java.net.URI;

import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.client.http.FileRequest;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.FrameBuffer;

public class AudioProxyRequest extends FileRequest {

    public AudioStates states;
    public boolean appendTags;

    @Override
    public final FrameBuffer getResult() {

        return FrameFactory.getInstance().newFrame();
    }

    @Override
    public final ResultListener getListener() {

        return new AudioFrameProcessor();
    }

    public AudioProxyRequest(final String password, final URI uri, final AudioStates state,
        final MessageChannel channel,
        final File destination, final boolean appendTags) {
        super("", password, uri, channel, destination);
        // A null state is replaced by a fresh AudioStates, so states is never null after this
        // constructor.
        states = state == null ? new AudioStates() : state;
        this.appendTags = appendTags;
        connectTimeout = 20000;
        socketTimeout = 20000;
    }

    /**
     * Both requests then read and write the very same AudioStates object.
     */
    protected AudioProxyRequest(final AudioProxyRequest other) {
        super(other);
        // shallow copy
        states = other.states;
        appendTags = other.appendTags;
    }

    /**
     * The returned processor has no states attached; it must be given one before onResult is
     * called.
     */
    public static AudioFrameProcessor newFrameHandler() {

        return new AudioFrameProcessor();
    }
}
