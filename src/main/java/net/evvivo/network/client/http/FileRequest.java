/*
 * An authenticated request that also carries a File set at construction; the copy constructor
 * keeps the same File reference, so both requests point at one file.
 */
package net.evvivo.network.client.http;

import java.io.File;
import java.net.URI;

import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.protocol.FrameBuffer;

public abstract class FileRequest<T extends FrameBuffer> extends AuthenticatedRequest<T> {
    public File file;

    public FileRequest(String username, String password, URI uri, MessageChannel config, File file) {
        super(username, password, uri, config);
        this.file = file;
    }

    protected FileRequest(FileRequest request) {
        super(request);
        this.file = request.file;
    }
}
