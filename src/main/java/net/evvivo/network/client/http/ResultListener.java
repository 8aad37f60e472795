/*
 * Callback that receives the FrameBuffer result of a request.
 */
package net.evvivo.network.client.http;

import net.evvivo.network.protocol.FrameBuffer;

public interface ResultListener<T extends FrameBuffer> {

    void onResult(T result);
}
