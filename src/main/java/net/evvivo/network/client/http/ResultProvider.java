/*
 * Describes a source of a FrameBuffer result: the client and URI to use, the result, the listener
 * to notify and the MessageChannel config.
 */
package net.evvivo.network.client.http;

import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.protocol.FrameBuffer;

public interface ResultProvider<T extends FrameBuffer> extends HttpClientProvider {
    T getResult();
    ResultListener<T> getListener();
    MessageChannel getConfig();
}
