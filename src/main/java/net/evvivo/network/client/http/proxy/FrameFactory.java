/*
 * Holds one eagerly created instance, but newFrame is static and returns a new, empty
 * MP3AudioProtocolFrame on every call, so frames are never pooled or reused.
 */
package net.evvivo.network.client.http.proxy;

import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;

/** lightweight frame allocator */
public final class FrameFactory {

    private static final FrameFactory instance = new FrameFactory();

    private FrameFactory() {
        super();
    }

    public static final FrameFactory getInstance() {

        return instance;
    }

    public static MP3AudioProtocolFrame newFrame() {

        return new MP3AudioProtocolFrame();
    }
}
