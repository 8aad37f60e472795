package net.evvivo.network.client.http;

import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * One GET of path on the request source's server, run on an executor. The body goes buffer by
 * buffer to the output sink; an IOException resumes the exchange until handleIOException clears
 * succeeded or the exchange is stopped.
 */
public abstract class Exchange<T extends FrameBuffer> implements Runnable, Stoppable {
    private static final int BUFFER_SIZE = 8192;
    /** milliseconds an error report waits before the exchange resumes */
    private static final long RESUME_DELAY = 1000;

    private final AuthenticatedRequest<T> authRequest;
    /**
     * Interned so every exchange shares one String token instance.
     */
    private final TypeToken<String> stringType = TypeInterner.intern(new TypeToken<String>() {});
    private HttpClient client;
    private HttpGet request;
    private HttpResponse response;
    private volatile boolean stopped;

    /** path and query, appended to the request source's URI */
    protected String path;
    protected OutputSink outputSink;
    /** set while the server accepts the credentials; a cleared flag makes the next request use a new client */
    protected boolean authenticated;
    /** cleared once the exchange has failed; a failed exchange is not resumed */
    protected boolean succeeded = true;
    /**
     * Set in finally, before close, to whether another attempt follows.
     */
    protected boolean resumed;
    protected boolean rangeRequested;
    /**
     * Set only by stop; a stopped exchange is never resumed.
     */
    protected boolean aborted;
    protected boolean closed;

    public Exchange(AuthenticatedRequest<T> authRequest, String path) {
        this.authRequest = authRequest;
        this.path = path;
    }

    public Exchange(AuthenticatedRequest<T> authRequest) {
        this(authRequest, "");
    }

    protected ResultProvider getRequestSource() {
        return authRequest;
    }

    /**
     * Runs attempts until one ends without an IOException that may be resumed, then calls onFinish
     * once.
     */
    @Override
    public void run() {
        onBeforeRequest();
        // The sink is created once per run and kept across attempts, so a Result keeps its partly
        // filled frame when the transfer resumes.
        outputSink = getOutputSink();
        // Without a sink there is nothing to write the body to.
        if (outputSink == null) {
            return;
        }
        boolean resume;
        do {
            resume = false;
            // Cleared for each attempt so stop can abort the new request.
            closed = false;
            boolean connected = false;
            try {
                final InputStream stream = openStream();
                // Set only once openStream has returned, so onResume learns whether the failure
                // came before or after the response.
                connected = true;
                // A null stream (HTML or a status outside 2xx) ends the run without finish,
                // onComplete or a resume.
                if (stream != null) {
                    final byte[] buffer = new byte[BUFFER_SIZE];
                    int length;
                    // A stopped exchange or an interrupted thread ends the transfer early.
                    while (!stopped && !Thread.currentThread().isInterrupted()
                        && (length = stream.read(buffer)) != -1) {
                        onBufferReceived(buffer, length);
                    }
                    finish();
                    onComplete();
                }
            } catch (final IOException e) {
                handleIOException(e);
                // The base handleIOException clears succeeded, so only a subclass that keeps it
                // set gets a resume.
                resume = succeeded && !aborted && !stopped;
                // Marks the next attempt as a continuation of this one.
                rangeRequested = resume;
            } catch (final Exception e) {
                // Any other exception never resumes.
                handleException(e);
            } finally {
                // set before close, so only a session that goes on keeps what the next request needs
                resumed = resume;
                close();
            }
            if (resume) {
                // Runs after close and before the next attempt.
                onResume(connected);
            }
        } while (resume);
        // The client is shut down once, after the last attempt.
        onFinish();
    }

    protected void onBeforeRequest() {
    }

    protected HttpGet buildGet() {
        return new HttpGet(getRequestSource().getUri() + path);
    }

    @SneakyThrows(IOException.class)
    protected HttpResponse executeWithAuth() {
        // The previous response is consumed first so its connection is freed before a new request.
        release();
        // The client is kept across attempts while authenticated; after a 401 its connections are
        // shut down and a new client is fetched.
        if (client == null || !authenticated) {
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            client = getRequestSource().getClient();
        }
        request = buildGet();
        response = client.execute(request);
        // Only a 401 clears the flag; other error statuses keep the client.
        authenticated = response.getStatusLine().getStatusCode() != HttpStatus.SC_UNAUTHORIZED;
        return response;
    }

    /**
     * Sends the status line on channel 1 of the request's config (arg1 0, the code in arg2) and an
     * HTML body as content (arg1 1). Only a successful, non-HTML body is returned.
     */
    protected InputStream openStream() throws IOException {
        final HttpResponse response = executeWithAuth();
        final StatusLine status = response.getStatusLine();
        final MessageChannel config = getRequestSource().getConfig();
        if (config != null) {
            config.send(1, 0, status.getStatusCode(), status.toString(), stringType);
        }
        final Header type = response.getFirstHeader("Content-Type");
        // startsWith also matches a type with a charset parameter, such as "text/html;
        // charset=utf-8".
        if (type != null && type.getValue().startsWith("text/html")) {
            // The HTML body is read fully here, so close only releases an entity that was already
            // consumed.
            final String content = Strings.readAll(ResponseStreamReader.getResponseStream(response));
            if (config != null) {
                config.send(1, 1, 0, content, stringType);
            }
            return null;
        }
        // Any status outside 200..299 gives null.
        return status.getStatusCode() / 100 == 2 ? ResponseStreamReader.getResponseStream(response) : null;
    }

    protected void onBufferReceived(byte[] buffer, int length) throws BufferProcessingException {
        outputSink.write(buffer, length);
    }

    /**
     * Feeds the frame from offset and returns the offset after the bytes it took.
     */
    protected int processAudioFrame(byte[] src, int offset, int length, FrameBuffer frame) throws ID3TagNotFoundException {
        // The returned offset must pass the given one while bytes remain, or Result.write never
        // ends.
        return frame.feed(src, offset, length);
    }

    /** The listener that receives each complete frame of the default sink. */
    protected ResultListener createFrameListener() {
        return getRequestSource().getListener();
    }

    protected OutputSink createOutputSink() {
        return new Result(createFrameListener());
    }

    protected OutputSink getOutputSink() {
        return createOutputSink();
    }

    /** The end of the body was reached. */
    protected void finish() throws IOException {
    }

    protected void onComplete() throws IOException {
    }

    protected void handleIOException(IOException e) {
        e.printStackTrace();
        succeeded = false;
    }

    protected void handleException(Exception e) {
        e.printStackTrace();
        succeeded = false;
    }

    /**
     * Reports an error through onError; an interrupt while it waits stops the exchange.
     */
    protected final void notifyError(int code, String message) {
        try {
            onError(code, message);
        } catch (InterruptedException e) {
            // stop sets aborted, so the run does not resume after an interrupted wait.
            stop();
        }
    }

    /** Waits before the failed exchange is resumed. */
    protected void onError(int code, String message) throws InterruptedException {
        Thread.sleep(RESUME_DELAY);
    }

    /** Called before a failed exchange is sent again. */
    protected void onResume(boolean alreadyConnected) {
    }

    /** Releases the response of this attempt. */
    protected void close() {
        release();
        closed = true;
    }

    protected void onFinish() {
        if (client != null) {
            client.getConnectionManager().shutdown();
        }
    }

    private void release() {
        if (response != null) {
            // consumeQuietly reads the rest of the entity so the connection can be reused, and
            // ignores errors while doing so.
            EntityUtils.consumeQuietly(response.getEntity());
            response = null;
        }
    }

    protected static int parseContentLength(HttpResponse response) {
        final Header length = response.getFirstHeader("Content-Length");
        // -1 when the header is missing; a non-numeric value or one above 2147483647 throws
        // NumberFormatException.
        return length != null ? Integer.parseInt(length.getValue()) : -1;
    }

    @Override
    public void setStopped(boolean stopped) {
        // The field is volatile, so the read loop on the executor thread sees a stop set from
        // another thread.
        this.stopped = stopped;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    /** Stops the transfer for good; an open request is aborted so a blocked read ends. */
    @Override
    public void stop() {
        setStopped(true);
        aborted = true;
        // request is the one of the latest attempt; it is not aborted once that attempt has been
        // closed.
        if (!closed && request != null) {
            // Aborting makes a blocked read throw IOException, which the loop does not resume
            // because aborted is set.
            request.abort();
        }
    }

    /** Receives the body of the response buffer by buffer. */
    public interface OutputSink {
        void write(byte[] buffer, int length) throws BufferProcessingException;
    }

    /**
     * Parses the body into frames of the request source and hands each complete frame to the
     * stream.
     */
    public final class Result implements OutputSink {
        public final ResultListener stream;
        private FrameBuffer frame;

        Result(ResultListener stream) {
            this.stream = stream;
            // The first frame buffer is taken up front; a new one is taken after each complete
            // frame.
            frame = getRequestSource().getResult();
        }

        @Override
        public final void write(byte[] buffer, int length) throws BufferProcessingException {
            int offset = 0;
            while (offset < length) {
                offset = processAudioFrame(buffer, offset, length - offset, frame);
                if (frame.isComplete()) {
                    // One buffer may complete several frames, and one frame may span several
                    // buffers.
                    stream.onResult(frame);
                    frame = getRequestSource().getResult();
                }
            }
        }
    }
}
