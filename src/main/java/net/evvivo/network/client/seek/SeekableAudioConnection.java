/*
 * Serves an MP3 stream from an upstream HTTP request to a client socket so that playback can start
 * at a requested time or byte range. The constructor and onResume call initSeekState, which copies
 * the shared AudioStates and turns a seek duration into a byte seekPosition. It uses the Xing TOC
 * when an entry matches and a linear estimate otherwise, and buildGet then asks upstream for bytes
 * from that position. Incoming buffers go through processAudioFrame, which counts the bytes
 * skipped before a frame into audioOffset or seekAudioOffset. Once states.frameProcessingDisabled
 * is set, it writes the held-back headers with a recomputed Content-Length and the saved frames,
 * and later buffers then pass through writeBuffer. Range requests (rangeStart > 0) forward headers
 * unchanged and have writing enabled from the start.
 */
package net.evvivo.network.client.seek;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

import net.evvivo.daaper.service.AudioProxyServer;
import net.evvivo.daaper.service.FileCache;
import net.evvivo.lib.Strings;
import net.evvivo.lib.search.GroupInterval;
import net.evvivo.lib.search.PositionKey;
import net.evvivo.network.client.http.AuthenticatedRequest;
import net.evvivo.network.client.http.BufferProcessingException;
import net.evvivo.network.client.http.Exchange;
import net.evvivo.network.client.http.ID3TagNotFoundException;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.client.http.ResultProvider;
import net.evvivo.network.client.http.proxy.AudioFrameProcessor;
import net.evvivo.network.client.http.proxy.AudioProxyRequest;
import net.evvivo.network.client.http.proxy.AudioStates;
import net.evvivo.network.client.http.proxy.IdentityHeaderRewriter;
import net.evvivo.network.client.http.proxy.PartialContentHeaders;
import net.evvivo.network.client.http.proxy.ProxyStreamSession;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.mp3.MP3AudioProtocolFrame;
import net.evvivo.network.protocol.mp3.XingHeaderInfo;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicHeader;

/**
 * Proxy session that streams MP3 audio to the client, rewriting the response headers
 * and leading frames so that playback can start at a seek position.
 */
@SuppressLint("DefaultLocale")
public class SeekableAudioConnection extends ProxyStreamSession {

	@SuppressWarnings("unused")
	private static final String TAG         = SeekableAudioConnection.class.getSimpleName();
	/**
	 * Cache entry for this track, opened in the constructor and returned by getStreamSource; its
	 * contentLength and resumeOffset are used to size a seek response.
	 */
	protected FileCache.CacheEntry cacheEntry;

	public SeekableAudioConnection(AudioProxyRequest conf, Socket socket, AudioProxyServer.DaapRequest request) {
		// A range request uses IdentityHeaderRewriter so upstream headers pass unchanged; any
		// other request uses PartialContentHeaders.
		super(conf,
			request.rangeStart > 0 ? IdentityHeaderRewriter.getInstance() : PartialContentHeaders.getInstance(),
			socket, request);

		// Must be set before initSeekState, which copies config.states.
		config = conf;
		initSeekState(request.appendTags, request.seekOffset);

		//intended range request seek
		if (request.rangeStart > 0) {
			seekRequested = true;
			// Set after initSeekState, which always leaves writeEnabled false, so range-request
			// buffers are written straight through without waiting for frame processing.
			writeEnabled = true;
			states.seekPosition = request.rangeStart;
		}

		cacheFile = new FileCache(new File(conf.file,
			Strings.format("diapenteAudio/%d", request.daapServerId)),
			String.valueOf(hashCode()));

		try {
			cacheEntry = cacheFile.openEntry(request.trackId, seekRequested || !conf.appendTags);
			new StringBuilder("cache file ").append(cacheEntry.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public final AudioProxyServer.RequestBase getService() {
		// Returns the same object as getDaapRequest, typed as the base request class required by
		// the override.
		return (AudioProxyServer.DaapRequest) super.getService();
	}

	protected final AudioProxyServer.DaapRequest getDaapRequest() {
		return (AudioProxyServer.DaapRequest) super.getService();
	}

	@Override
	public final FileCache.CacheEntry getStreamSource() {
		return cacheEntry;
	}

	@Override
	public AuthenticatedRequest getAuthRequest() {
		return getAudioProxyRequest();
	}

	@Override
	public ResultProvider getRequestSource() {
		return getAudioProxyRequest();
	}

	@Override
	protected final ResultListener createFrameListener() {
		AudioFrameProcessor processor = AudioProxyRequest.newFrameHandler();
		// The processor gets this session's states object itself, so both read and write the same
		// fields.
		processor.states = states;
		return processor;
	}

	@Override
	public final Exchange.OutputSink getOutputSink() {
		// Each call builds a new ForwardingListener through createListener, which drops the
		// delegate for range requests.
		return createListener();
	}

	/**
	 * Returns the offset in src where parsing continues; returning hi tells the caller the whole
	 * window was consumed. There are three modes: after frame processing is disabled the response
	 * is emitted; when not seeking, frames are parsed and skipped bytes count toward audioOffset;
	 * when seeking, the window is scanned for the next complete frame using the saved secondary
	 * sync byte.
	 */
	@Override
	protected final int processAudioFrame(final byte[] src, final int outbufferOffset,
			final int outLength, FrameBuffer frame) throws ID3TagNotFoundException {

		final MP3AudioProtocolFrame mp3Frame =
			(MP3AudioProtocolFrame) frame;
		int bufferOffset = outbufferOffset;
		// hi is the exclusive end of the window src[outbufferOffset, outbufferOffset + outLength).
		int hi = outbufferOffset + outLength;

		if (states.frameProcessingDisabled) {
			// Appending tags needs the captured ID3 tag frame; without it the exception leads
			// handleException to report EXCEPTION_TAG_MISSING.
			if (states.appendTags && states.tagFrame == null) {
				throw new ID3TagNotFoundException();
			}

			if (!seekState.isSeeking()) {
				String.format("audioOffset %d", states.audioOffset);
			} else {
				// Without a usable TOC, seekDuration is recomputed from the bytes actually
				// skipped: audio length 1,000,000 with 400,000 bytes left gives 0.6, so a
				// songDuration of 200 yields 120.
				if (!seekState.isTocSeekable()) {
					String.format("calculateSeekDuration audioDuration %d seekPositionPct %f",
						states.songDuration, seekState.getSeekPositionPct());
					seekState.states.seekDuration =
						seekState.states.songDuration * seekState.getSeekPositionPct();
				}
				String.format("seekAudioOffset %d", states.seekAudioOffset);
			}
			String.format("saving secondary sync byte %s",
				Integer.toBinaryString(states.secondarySyncByte));
			// Writes this session's states back to the shared config, so a later initSeekState
			// copies the frames and offsets found here.
			config.states = states;

			// The whole window follows the rewritten headers and saved frames, and the listener is
			// cleared, so returning hi marks every byte consumed.
			writeHeadersAndFrames(src, bufferOffset, outLength);
			clearListener();
			return hi;
		}


		if (!seekState.isSeeking()) {
			bufferOffset = parseAudioFrame(src, bufferOffset, outLength, mp3Frame);
			if (mp3Frame.isFrameValid()) {
				if (mp3Frame.isComplete()) {
					// For frameType 1, the second header byte is saved as the secondary sync byte;
					// seeking later passes it to findSyncByte to match frame starts.
					if (mp3Frame.frameType == 1) {
						secondarySyncByte = mp3Frame.frameBuffer[1] & 0xff;
						states.secondarySyncByte = secondarySyncByte;

						String.format("secondary sync byte found: %s",
							Integer.toBinaryString(secondarySyncByte));
					}
				}
			}

			else if (mp3Frame.hasHeader()) {
				// The header matched but the frame failed validation, so its buffered bytes are
				// reparsed from index 1 to look for a real sync inside them.
				byte[] copy = mp3Frame.frameBuffer;
				mp3Frame.reset();



				int offset = 1;
				int length = mp3Frame.frameBuffer.length - offset;


				int index = parseAudioFrame(copy, offset, length, mp3Frame);
				// A sync was found inside the copy: the bytes from index onward (length - (index -
				// 1) of them) are fed back, and the index bytes before it are counted as skipped.
				if (index < mp3Frame.frameBuffer.length) {
					mp3Frame.feed(copy, index, length - (index - 1));
					seekState.setFrameLength(index);
				}

				else {
					// No sync in the rest of the copy. A trailing 0xff byte may begin a frame
					// split across buffers, so only that byte is kept and the bytes before it are
					// counted; otherwise just one byte is counted as skipped.
					if ((copy[copy.length - 1] & 0xff) == 255) {
						mp3Frame.feed(copy, length, 1);
						seekState.setFrameLength(length);
					} else {
						seekState.setFrameLength(offset);
					}
				}
			}
		}

		else {
			do {
				if (!mp3Frame.isFrameValid()) {
					// Scans what is left of the window, outLength minus the bytes already
					// consumed, for a frame start matching the saved secondary sync byte.
					bufferOffset = MP3AudioProtocolFrame.findSyncByte(
						src, bufferOffset, outLength - (bufferOffset - outbufferOffset),
						(byte) secondarySyncByte);
				}

				// No sync in this buffer: outLength is added to seekAudioOffset and the loop
				// stops, returning hi.
				if (bufferOffset == hi) {
					seekState.setFrameLength(outLength);
					break;
				}


				int frameStart = bufferOffset;
				bufferOffset = super.processAudioFrame(src, bufferOffset, outLength - (bufferOffset - outbufferOffset), mp3Frame);
				if (mp3Frame.isFrameValid()) {
					if (mp3Frame.isComplete()) {
						// Complete frame: the bytes before it count toward seekAudioOffset, and
						// the returned offset points past the frame.
						seekState.setFrameLength(frameStart - outbufferOffset);
						if (!frameFound) {
							frameFound = true;
						}
						break;
					} else {
						// The frame runs into the next buffer. Its start offset is counted only if
						// no frame was found earlier, and hi is returned so that the next buffer
						// continues the frame.
						if (!frameFound) {
							seekState.setFrameLength(frameStart - outbufferOffset);
						}
						return hi;
					}

				} else {
					mp3Frame.reset();
					// An invalid frame that consumed no bytes would loop forever, so it is raised
					// as a parser error.
					if (frameStart == bufferOffset) {
						throw new IllegalStateException("something has gone wrong with frame parser");
					}
				}

			} while (true);
		}

		return bufferOffset;
	}

	/**
	 * Holds the Xing header and the result of the last TOC lookup; getPosition and getLowerBound
	 * throw while tocIndex is negative.
	 */
	private final static class TocRangeHelper {

		final XingHeaderInfo info;
		final boolean isXing;

		/** requested seek duration of the last successful TOC lookup */
		int requestedPosition;
		int tocIndex;
		GroupInterval range;

		private TocRangeHelper(XingHeaderInfo info) {
			this.info = info;
			isXing = "Xing".equals(info.type);
		}

		/**
		 * Byte offset of the matched TOC entry; initSeekState adds audioOffset to it to get
		 * seekPosition.
		 */
		final int getPosition() {
			if (tocIndex < 0) {
				throwNoRange();
			}
			return info.positionArray[tocIndex];
		}

		private static void throwNoRange() {
			throw new IllegalStateException("no range exception");
		}

		/**
		 * Start of the matched TOC range, used as the effective seekDuration so that the timing
		 * matches the chosen byte position.
		 */
		final int getLowerBound() {
			if (tocIndex < 0) {
				throwNoRange();
			}
			return range.lo;
		}
	}

	/**
	 * Routes offsets and lengths to either the plain or the seek fields of AudioStates, depending
	 * on whether seekDuration is nonzero, and derives the lengths used for Content-Length and the
	 * seek fraction.
	 */
	static class SeekState {

		private final static String TAG = SeekState.class.getSimpleName();

		private final AudioStates states;
		private final TocRangeHelper tocHelper;

		SeekState(AudioStates states) {
			this.states = states;
			XingHeaderInfo vbrInfo = states.vbrInfo;
			if (vbrInfo != null) tocHelper = new TocRangeHelper(vbrInfo);
			else tocHelper = null;
		}

		private boolean isTocSeekable() {
			// TOC seeking needs a VBR header whose type is exactly "Xing" and that has a TOC;
			// otherwise the linear estimate is used.
			return tocHelper != null && tocHelper.isXing && tocHelper.info.hasToc() ? true : false;
		}

		/**
		 * Adds length to the running offset rather than setting it.
		 */
		final void setFrameLength(int length) {
			if (isSeeking()) {
				states.advanceSeekAudioOffset(length);
			} else {
				states.advanceAudioOffset(length);
			}
		}

		final void setSongLength(int songLength) {
			if (isSeeking()) {
				states.seekSongLength = songLength;
			} else {
				states.songLength = songLength;
			}
		}

		/** tag frame */
		private int getTagFrameLength() {
			MP3AudioProtocolFrame tagFrame = states.tagFrame;
			return tagFrame != null ? tagFrame.getTotalLength() : 0;
		}

		/** vbr frame */
		private int getVbrFrameLength() {
			MP3AudioProtocolFrame vbrFrame = states.vbrFrame;
			return vbrFrame != null ? vbrFrame.getTotalLength() : 0;
		}

		private int getAudioLength() {
			// Audio bytes after the leading offset, without the VBR frame: songLength 5,000,000,
			// audioOffset 2,000 and a 417-byte VBR frame give 4,997,583.
			return states.songLength - states.audioOffset - getVbrFrameLength();
		}

		private int getSeekAudioLength() {
			String.format("getSeekAudioLength seekSongLength %d seekAudioOffset %d",
				states.seekSongLength, states.seekAudioOffset);
			// Bytes of the partial response left after the frames skipped while seeking.
			return states.seekSongLength - states.seekAudioOffset;
		}

		private int getAdditionalFrameLength() {
			String.format("getAdditionalFrameLength tagFrameLength %d vbrFrameLength %d",
				getTagFrameLength(), getVbrFrameLength());
			return getTagFrameLength() + getVbrFrameLength();
		}

		private float getSeekPositionPct() {
			// Fraction of the audio skipped by the seek, from the full audio length and the bytes
			// remaining in the partial response.
			return (float) (getAudioLength() - getSeekAudioLength()) / (float) getAudioLength();
		}

		private boolean isSeeking() {
			// Any nonzero seekDuration counts as seeking; 0 means playback from the start.
			return states.seekDuration != 0f;
		}
	}

	private SeekState seekState;
	/**
	 * True for a client range request; such sessions forward headers unchanged, drop the listener
	 * delegate and are never reinitialized on resume.
	 */
	private boolean seekRequested;

	/** gates passing buffers through writeBuffer */
	private boolean writeEnabled;
	/**
	 * Set once bytes have reached the client; onResume and close use it to choose between
	 * restarting and continuing.
	 */
	private boolean firstFrameWritten;
	/** bufferedBytes when the request was last resumed */
	private int resumedBytes;
	/**
	 * Set at the first complete frame found while seeking; after that, a partial frame at a
	 * buffer's end no longer adds to seekAudioOffset.
	 */
	private boolean frameFound;
	private boolean initialized;
	private boolean appendPortToError;
	private int secondarySyncByte;
	private int exceptionType;
	/**
	 * Upstream header lines held back by writeHeaders until writeHeadersAndFrames rewrites
	 * Content-Length.
	 */
	private String[] responseHeaders;
	private final FileCache cacheFile;
	private final AudioProxyRequest config;
	/**
	 * This session's own copy of the shared states, replaced on each initSeekState.
	 */
	private AudioStates states;

	@Override
	public final ProxyStreamSession.ForwardingListener createListener() {
		ProxyStreamSession.ForwardingListener listener = super.createListener();
		if (seekRequested) {
			listener.delegate = null;
		}
		return listener;
	}

	@Override
	protected final void onFinish() {}

	@Override
	protected final HttpGet buildGet() {
		HttpGet get = super.buildGet();
		// The open-ended range, such as "bytes=751417-", asks upstream for everything from
		// seekPosition to the end.
		if (seekState.isSeeking() || rangeRequested || seekRequested) {
			get.setHeader(new BasicHeader("Range", "bytes=" + states.seekPosition + "-"));
		}
		return get;
	}

	@Override
	public HttpResponse executeWithAuth() {
		HttpResponse response = super.executeWithAuth();
		new StringBuilder("extracted content-length: ").append(responseLength);
		// A fresh request records responseLength as songLength or seekSongLength; after a range
		// request, rangeRequested is cleared instead, so only that one response goes unrecorded.
		if (!rangeRequested) {
			seekState.setSongLength(responseLength);
		} else {
			rangeRequested = false;
		}
		if (seekState.isSeeking()) {
			String.format("executeRequest songLength %d partial songLength %d seekPosition %d total %d",
				states.songLength, responseLength, states.seekPosition,
				states.seekPosition + responseLength);
		}
		return response;
	}

	@Override
	public final Map<String, String> buildHeaders(FileCache.CacheEntry entry) {
		Map<String, String> map = super.buildHeaders(entry);
		if (seekState.isSeeking()) {
			// The client length is what remains after seekPosition: contentLength 5,000,000 and
			// seekPosition 751,417 give 4,248,583.
			map.put("Content-Length", String.valueOf(cacheEntry.contentLength - states.seekPosition));
		}
		return map;
	}

	@Override
	public final int getContentLength() {
		int length;
		if (seekState.isSeeking()) {
			// Also stores seekPosition as the entry's resumeOffset before returning the same
			// remainder that buildHeaders reports.
			cacheEntry.resumeOffset = states.seekPosition;
			length = (int) (cacheEntry.contentLength - states.seekPosition);
		} else {
			length = super.getContentLength();
		}
		return length;
	}

	public AudioProxyRequest getAudioProxyRequest() {
		return (AudioProxyRequest) super.getAuthRequest();
	}



	/**
	 * Emits the held-back headers with Content-Length recomputed, then the tag frame, the VBR
	 * frame (only when seeking), the first frame and the rest of src. The status line is skipped
	 * because writeHeaders has already sent it.
	 */
	public void writeHeadersAndFrames(byte[] src, int offset, int length) {
		StringBuilder sb = new StringBuilder();
		for (String header : responseHeaders) {
			if (header.startsWith("HTTP")) continue;

			if (header.toLowerCase().startsWith("content-length")) {
				int contentLength;
				if (seekState.isSeeking()) {
					int seekAudioLength = seekState.
						getSeekAudioLength();
					String.format("getSeekClientContentLength seekAudioLength %d additionalFrameLength %d",
						seekAudioLength, seekState.getAdditionalFrameLength());
					// Seeking: 2,000,000 remaining bytes plus a 10,000-byte tag frame and a
					// 417-byte VBR frame give 2,010,417.
					contentLength = seekAudioLength + seekState.
						getAdditionalFrameLength();
				} else {
					String.format("getClientContentLength audioLength %d additionalFrameLength %d",
						seekState.getAudioLength(), seekState.getAdditionalFrameLength());
					contentLength = seekState.
						getAudioLength() + seekState.
						getAdditionalFrameLength();
				}

				header = "Content-Length: " + contentLength;
			}
			sb.append(header + "\r\n");
		}
		sb.append("\r\n");

		writeString(sb.toString());

		// processAudioFrame throws ID3TagNotFoundException before reaching here when appendTags is
		// set and tagFrame is missing.
		if (states.appendTags) {
			Strings.format("writing tag frame length %d",
				states.tagFrame.frameBuffer.length);

			writeBytes(states.tagFrame.frameBuffer);
			if (seekState.isSeeking() && states.vbrFrame != null) {
				MP3AudioProtocolFrame vbrFrame = states.vbrFrame;
				String.format("writing vbrFrame length %d", vbrFrame
					.getTotalLength());
				writeBytes(vbrFrame.frameBuffer);
			}
		}

		writeBytes(states.firstFrame.frameBuffer);
		// Marks that the client has received data; after this, onResume continues after the
		// bytes received instead of restarting the seek.
		firstFrameWritten = true;
		super.writeRange(src, offset, length);
	}

	/**
	 * Copies the shared audio states for this session and, when seeking,
	 * computes the seek position; otherwise clears the copied state.
	 */
	private void initSeekState(boolean appendTags, float seekDuration) {
		states = new AudioStates(config.states);
		// The copied values are reset so offsets start at 0 and the caller's appendTags and
		// seekDuration take effect.
		states.frameProcessingDisabled = false;
		states.seekAudioOffset = 0;
		states.appendTags = appendTags;
		states.seekDuration = seekDuration;

		seekState = new SeekState(states);

		if (seekState.isSeeking()) {
			secondarySyncByte = states.secondarySyncByte;
			String.format("secondarySyncByte %s",
				Integer.toBinaryString(secondarySyncByte));

			boolean tocFound = false;
			if (seekState.isTocSeekable()) {
				seekState.states.requestedSeekDuration = seekState.states.seekDuration;
				int position = (int) seekState.states.requestedSeekDuration;
				{
					// A negative result means no TOC range holds the position; tocIndex stays
					// negative so getPosition and getLowerBound throw until a later lookup
					// succeeds. The first range is not used either: its lower bound 0 would make
					// seekDuration 0, which is no seek at all, so the frames would never reach
					// the requested time; the position is then linear as without a TOC.
					seekState.tocHelper.tocIndex = Arrays.binarySearch(seekState.tocHelper.info.tocRangeArray, new PositionKey(position));
					if (seekState.tocHelper.tocIndex <= 0) {
						tocFound = false;
					} else {
						seekState.tocHelper.requestedPosition = position;
						seekState.tocHelper.range = seekState.tocHelper.info.tocRangeArray[seekState.tocHelper.tocIndex];
						tocFound = true;
					}
				}

				if (tocFound) {
					// seekPosition is the TOC byte offset shifted past audioOffset, and
					// seekDuration snaps to the range's lower bound to match those bytes.
					int seekPosition = seekState.tocHelper.getPosition() + (int) seekState.states.audioOffset;
					seekState.states.seekPosition = seekPosition;
					seekState.states.seekDuration = seekState.tocHelper.getLowerBound();
					String.format("seeking to TOC entry duration %d position %d audioOffset %d",
						seekState.tocHelper.getLowerBound(), seekState.tocHelper.getPosition(), states.audioOffset);
				}
			}
			if (!tocFound) {
				// Linear estimate: audio length 3,000,000, seekDuration 60 of songDuration 240,
				// audioOffset 1,000 and a 417-byte VBR frame give 750,000 + 1,000 + 417 = 751,417;
				// the cast truncates.
				int additional = seekState.getVbrFrameLength();
				int seekPosition = (int) (seekState.getAudioLength()
					* (seekState.states.seekDuration / seekState.states.songDuration)
					+ states.audioOffset + additional);
				seekState.states.seekPosition = seekPosition;
			}
		} else {
			// Not seeking: every parsed frame and offset is dropped so the stream is parsed afresh
			// from byte 0.
			states.tagFrame = null;
			states.vbrFrame = null;
			states.firstFrame = null;
			states.vbrInfo = null;

			states.seekAudioOffset = 0;
			states.seekSongLength = 0;
			states.secondarySyncByte = 0;
			states.audioOffset = 0;
			states.songDuration = 0;
			states.seekPosition = 0;
			states.songLength = 0;
			states.frameDuration = 0;
			states.seekDuration = 0;
			states.requestedSeekDuration = 0;
			states.albumCoverArt = null;

		}
		initialized = true;
		// initialized is true at this point, so writeEnabled always ends false and output waits
		// for frame processing; the constructor sets it back to true for range requests.
		writeEnabled = initialized ? false : true;
		exceptionType = EXCEPTION_NONE;
	}

	@Override
	public final void writeBuffer(byte[] buffer, int length) {
		// Until enabled, buffers are not written here; the first data goes out through
		// writeHeadersAndFrames.
		if (writeEnabled) {
			super.writeBuffer(buffer, length);
			// a range request's bytes reach the client without frames written first
			firstFrameWritten = true;
		}
	}

	@Override
	public final void onBufferReceived(byte[] src, final int len) throws BufferProcessingException {
		// Checked after super.onBufferReceived, so once frame processing has been disabled,
		// writeBuffer passes later buffers through.
		super.onBufferReceived(src, len);
		if (states.frameProcessingDisabled && !writeEnabled) {
			writeEnabled = true;
		}
	}

	@Override
	public final void writeHeaders(String ascii, Map fromServer, OutputStream outs) throws IOException {
		// For a normal stream the headers are split and stored for writeHeadersAndFrames, and only
		// a 200 OK status line goes out now; range requests forward headers through the base
		// class.
		if (initialized && !seekRequested) {
			responseHeaders = buildHeaderBlock(ascii, fromServer).split("\\r\\n");
			if (responseHeaders[0].endsWith("200 OK"))
				writeString(responseHeaders[0] + "\r\n");
		} else {
			super.writeHeaders(ascii, fromServer, outs);
		}
	}

	@Override public final InputStream openStream() {
		InputStream ins = super.openStream();
		// A complete cache entry supplies the length that executeWithAuth would otherwise record.
		if (cacheEntry.complete) {
			seekState.setSongLength(responseLength);
		}
		return ins;
	}

	@Override
	public void finish() throws IOException {
		int length;
		// The expected byte count is the full song, or the partial response length when seeking.
		if (seekState.isSeeking()) length = states.seekSongLength;
		else length = states.songLength;

		Strings.format("handleEndOfStream totalBytesWritten %d "
			+ "pTotalBytesRead %d audioStates seekLength %d helper song length %d isSeek %b",
			bytesWritten, bufferedBytes, states.seekSongLength, states.songLength,
			seekState.isSeeking());

		boolean prematureEnd =
			!writeFailed && length != bufferedBytes;


		if (prematureEnd) {
			Strings.format("handleEndOfStream length %d", length);
			throw new IOException("premature end of stream");
		}
		super.finish();
	}

	private int parseAudioFrame(byte[] src, int offset, int outLen,
			MP3AudioProtocolFrame frame) throws ID3TagNotFoundException {
		// A frame that already holds bytes from the previous buffer is continued directly;
		// otherwise the bytes up to the next possible sync are counted as skipped.
		boolean noPendingData = frame.frameBufferOffset == 0;
		if (!noPendingData) {
			return super.processAudioFrame(src, offset, outLen, frame);
		}

		final int index = MP3AudioProtocolFrame.findPossibleSync(src, offset, outLen);
		seekState.setFrameLength(index - offset);
		return super.processAudioFrame(src, index, outLen - (index - offset), frame);
	}

	public void resetFlags(int type) {
		rangeRequested         = false;
		closed                 = false;
	}

	@Override
	public void close() {
		super.close();
		// With nothing written to the client yet, rangeRequested is cleared so that a resume
		// starts a normal request.
		if (!firstFrameWritten) {
			rangeRequested  = false;
		}
	}

	/**
	 * Codes passed to reportError and notifyError; EXCEPTION_NONE marks no pending error.
	 */
	private static final int EXCEPTION_NONE          = -1;
	private static final int EXCEPTION_FATAL         = 0;
	private static final int EXCEPTION_CANT_CONNECT   = 1;
	private static final int EXCEPTION_TAG_MISSING   = 2;

	@Override
	protected final void handleException(Exception e) {
		if (e instanceof ID3TagNotFoundException) {
			exceptionType = EXCEPTION_TAG_MISSING;
			reportError(exceptionType, e.getMessage());

		} else {
			super.handleException(e);
		}
	}

	@Override
	protected final void handleIOException(IOException e) {
		Strings.format("handleIOException %s", e.getClass().getSimpleName());
		// Connection refusals and connect timeouts map to EXCEPTION_CANT_CONNECT; any other
		// IOException is fatal.
		exceptionType = e instanceof ConnectException ||
				e instanceof ConnectTimeoutException ? EXCEPTION_CANT_CONNECT : EXCEPTION_FATAL;

		String port = String.valueOf(config.getUri().getPort());
		if (appendPortToError) {
			reportError(exceptionType, e.getClass().getSimpleName() + " " + port);
		} else {
			reportError(exceptionType, e.getClass().getSimpleName());
		}
	}

	public void reportError(int exceptionType, String exceptionName) {
		Strings.format("onExceptionType exceptionType: %d firstFrame: %b isAborted: %b",
			exceptionType, firstFrameWritten, aborted);
		// An aborted session reports nothing; a missing tag only resets the request flags, and
		// every other code reaches notifyError.
		if (aborted) return;

		if (exceptionType == EXCEPTION_TAG_MISSING) {
			resetFlags(exceptionType);
		} else {
			notifyError(exceptionType, exceptionName);
		}
	}

	@Override
	public void onResume(boolean alreadyConnected) {
		Strings.format("onResume() resuming hash %d", hashCode());

		exceptionType = EXCEPTION_NONE;

		// Nothing has been sent and this is not a range request, so the seek is recomputed from
		// scratch and a new output sink replaces the old one.
		if (!firstFrameWritten && !seekRequested) {
			initSeekState(states.appendTags, states.seekDuration);
			outputSink = createListener();
		} else {
			Strings.format("onResume() setSeekPosition %d", bufferedBytes);
			// Data was already sent, or a range request goes on: resuming asks upstream for the
			// bytes after those buffered since the last request, which began at seekPosition.
			states.seekPosition += bufferedBytes - resumedBytes;
			// A seekPosition of 750,000, with 3,000 bytes buffered and 1,000 at the last resume,
			// moves to 752,000.
			resumedBytes = bufferedBytes;
		}
		super.onResume(alreadyConnected);
	}
}
