/*
 * Relays an authenticated upstream HTTP download to a proxy client socket and can record it into a
 * cache entry that subclasses supply through getStreamSource. executeWithAuth sends the request
 * with the service handle's path, opens the cache file for a fresh 200 response, and writes the
 * rewritten status line and headers to the client. openStream instead serves a complete cache
 * entry with built headers. Received buffers reach the cache file in onBufferReceived, and reach
 * the client through ForwardingListener, which also feeds the parent's sink. Client write failures
 * are recorded and interrupt the thread instead of throwing.
 */
package net.evvivo.network.client.http.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.FileCache.CacheEntry;
import net.evvivo.lib.Strings;
import net.evvivo.network.client.http.AuthenticatedRequest;
import net.evvivo.network.client.http.BufferProcessingException;
import net.evvivo.network.client.http.DigestAuthRequest;
import net.evvivo.network.client.http.Exchange;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public abstract class ProxyStreamSession<T extends FrameBuffer> extends DigestAuthRequest<T> {

    private static final String className = ProxyStreamSession.class.getSimpleName();

    /**
     * Running total of bytes received from upstream, added to in onBufferReceived; it is volatile,
     * so a read from another thread sees the latest total.
     */
    protected volatile int bufferedBytes;
    /**
     * Counts bytes handed to the client by writeRange, including bytes from writes that failed.
     */
    protected int bytesWritten;
    /**
     * Holds the upstream Content-Length, or the cached entry's length when openStream serves from
     * the cache.
     */
    protected int responseLength;
    protected boolean writeFailed;

    private final HeaderRewriter rewriter;
    private final Socket socket;
    private boolean streaming;
    /**
     * This is the client socket's stream, assigned in executeWithAuth or openStream; the write
     * helpers need one of those to have run first.
     */
    private OutputStream output;
    private AudioProxyServer.RequestBase serviceHandle;

    // wraps the parent sink so buffers also reach the proxy client
    @Override
    public Exchange.OutputSink getOutputSink() {

        // A new wrapper is built on every call; it is not cached.
        return createListener();
    }

    /**
     * Returns null when nothing is cached. It is called afresh at every use instead of being
     * stored, so each use sees whatever it returns at that moment.
     */
    public abstract CacheEntry getStreamSource();

    public ProxyStreamSession(final AuthenticatedRequest<T> request, final HeaderRewriter rewriter,
        final Socket socket, final AudioProxyServer.RequestBase serviceHandle) {
        super(request);
        streaming = true;
        this.rewriter = rewriter;
        this.socket = socket;
        this.serviceHandle = serviceHandle;
    }

    public AudioProxyServer.RequestBase getService() {

        return serviceHandle;
    }

    @Override
    public HttpResponse executeWithAuth() {

        try {

            // The upstream path is taken from the service handle before the parent runs the
            // request.
            path = serviceHandle.path;

            final HttpResponse response = super.executeWithAuth();

            // parseContentLength belongs to the parent; its result also sizes the cache file
            // below.
            responseLength = parseContentLength(response);

            output = socket.getOutputStream();

            // Only a whole file is kept in the cache entry; a resumed request goes on writing it.
            if (!resumed && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                && getStreamSource() != null) {

                getStreamSource().openOutputStream(responseLength);
            }

            if (!resumed) {

                String key = response.getStatusLine().toString();

                // Copying into a HashMap keeps one value per name, the last one received, and
                // loses the response's header order.
                final Map<String, String> values = new HashMap<String, String>();

                // copy headers from the response, writeHeaders rewrites them
                for (final Header header : response
                    .getAllHeaders()) {

                    values
                        .put(header.getName(), header
                            .getValue());
                }

                // For example, with PartialContentHeaders a 206 reply reaches the client as 200 OK
                // without Content-Range.
                writeHeaders(key, values, output);
            }
            return response;
        } catch (final Throwable t) {
            // The original throwable is rethrown unwrapped, checked ones included; the throw
            // keyword here only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    @Override
    public InputStream openStream() {

        InputStream is = null;

        try {

            final CacheEntry entry = getStreamSource();

            // serve a completely cached entry directly
            if ((entry != null) && entry.complete) {

                // The length comes from the entry's contentLength, narrowed by the int cast in
                // getContentLength.
                responseLength = getContentLength();

                output = socket.getOutputStream();

                if (!resumed) {

                    // This fixed status line still passes through the rewriter;
                    // PartialContentHeaders has no entry for it, so it leaves the line unchanged.
                    final String key = "HTTP/1.0 200 OK";
                    final Map<String, String> values = buildHeaders(entry);
                    writeHeaders(key, values, output);
                }

                is = entry.openInputStream();
            } else {

                is = super.openStream();
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
        return is;
    }

    /**
     * This requires a stream source; with none, the call throws NullPointerException.
     */
    public int getContentLength() {
        return (int) getStreamSource().contentLength;
    }

    /**
     * These are the headers for a cache hit: the length is the entry's contentLength, and the
     * other four values are fixed.
     */
    public Map<String, String> buildHeaders(final CacheEntry entry) {
        final Map<String, String> values = new HashMap<String, String>();

        values
            .put("Content-Length", String.valueOf(entry.contentLength));

        values
            .put("Content-Type", "application/x-dmap-tagged");

        values
            .put("Connection", "keep-alive");

        values
            .put("DAAP-Server", "diapente/0.0");

        values
            .put("Accept-Ranges", "bytes");

        return values;
    }

    protected final String buildHeaderBlock(final String key,
        final Map<String, String> values) {
        final StringBuilder buf = new StringBuilder();

        // Only the status line goes through rewriteName; header names are written as received.
        buf.append(rewriter.rewriteName(key)).append("\r\n");

        // Headers are written in HashMap iteration order. A rewriter that returns null for a value
        // makes the length() call throw NullPointerException.
        for (final String name : values.keySet()) {

            final String value = values.get(name);

            Strings.format("%s:%s", name, value);
            final String rewritten = rewriter.rewriteValue(name, value);

            // an empty rewritten value drops the header
            if (rewritten.length() != 0) {

                buf
                    .append(name)
                    .append(":")
                    .append(" ")
                    .append(rewritten)
                    .append("\r\n");
            }
        }

        // The empty CRLF line ends the block, for example "HTTP/1.1 200 OK", CRLF,
        // "Content-Length: 1000", CRLF, CRLF.
        return buf.append("\r\n").toString();
    }

    public void writeHeaders(final String key, final Map<String, String> values,
        final OutputStream output)
        throws IOException {
        // getBytes() encodes with the platform default charset.
        output.write((buildHeaderBlock(key, values)).getBytes());
    }

    protected final void writeString(final String string) {

        try {

            output.write(string.getBytes());

        } catch (final IOException e) {

            // The failure is recorded instead of thrown, so callers keep running.
            markWriteFailed();
        }
    }

    @Override
    public void close() {

        super.close();

        // A resumed session that was not aborted keeps the client stream, socket and cache file
        // open so the transfer can go on; any other session closes all three.
        if (resumed && !aborted) {

            Strings
                .format(
                    "skipped closing client sockets. resumed: %b aborted: %b hash %d",
                    resumed, aborted, hashCode());
        } else {

            // The closes run in order; an IOException from one skips the rest and is then ignored.
            try {

                Strings
                    .format("closing client sockets hash %d",
                        hashCode());

                if (output != null) {

                    output.close();
                }
                if (socket != null) {

                    socket.close();
                }
                if (getStreamSource() != null) {

                    getStreamSource()
                        .closeFile();
                }
            } catch (final IOException e) {
                // ignored
            }
        }
    }

    protected final void writeBytes(final byte[] buf) {

        writeRange(buf, 0, buf.length);
    }

    @Override
    public void onBufferReceived(final byte[] buffer, final int bufferLength)
        throws BufferProcessingException {

        // The count is taken before the cache write, so these bytes are counted even if that write
        // fails.
        bufferedBytes += bufferLength;

        final CacheEntry entry = getStreamSource();
        // An entry without an open output stream, for example when executeWithAuth did not call
        // openOutputStream, is left untouched.
        if (entry != null && entry.outputStream != null) {

            try {

                entry.totalBytes += bufferLength;
                entry.outputStream.write(buffer, 0, bufferLength);
            } catch (final IOException e) {

                // A cache write failure stops this buffer before the parent sees it.
                throw new BufferProcessingException(e);
            }
        }

        super.onBufferReceived(buffer, bufferLength);
    }

    public void writeBuffer(final byte[] buffer, final int length) {

        writeRange(buffer, 0, length);
    }

    protected final void writeRange(final byte[] data, final int offset, final int length) {

        // The count is taken before writing, so bytesWritten includes bytes from writes that
        // failed.
        bytesWritten += length;

        try {

            output.write(data, offset, length);

        } catch (final IOException e) {

            markWriteFailed();
        }
    }

    private void markWriteFailed() {

        Strings
            .format(
                "trapped failed write to proxy client hash %d",
                hashCode());

        writeFailed = true;
        // Interrupting the calling thread lets code that checks for interruption stop the
        // transfer, without an exception reaching the writer.
        Thread.currentThread().interrupt();
    }

    @Override
    public void finish() throws IOException {
        new StringBuilder().append("Total written to client ").append(bytesWritten);

        super.finish();
    }

    public final class ForwardingListener implements Exchange.OutputSink {

        public Exchange.OutputSink delegate;

        private ForwardingListener(final Exchange.OutputSink delegate) {

            this.delegate = delegate;
        }

        @Override
        public final void write(final byte[] buffer, final int length) throws BufferProcessingException {

            // delegate is null after clearListener, yet the client still gets every buffer.
            if (delegate != null) {

                delegate.write(buffer, length);
            }
            writeBuffer(buffer, length);
        }
    }

    public ForwardingListener createListener() {

        // super.getOutputSink() is the parent's sink, which write feeds before the client.
        return new ForwardingListener(super.getOutputSink());
    }

    /**
     * Assumes outputSink holds a ForwardingListener, otherwise the cast throws ClassCastException;
     * afterwards buffers reach only the client.
     */
    protected final void clearListener() {

        ((ForwardingListener) outputSink).delegate = null;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws E {
        // The unchecked cast is erased at run time, so the original object is thrown as-is, while
        // call sites infer E as RuntimeException.
        throw (E) thrown;
    }
}
