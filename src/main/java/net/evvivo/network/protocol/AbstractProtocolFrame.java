/*
 * Accumulates a byte stream into one frame in stages. It fills a small initial buffer, has the
 * subclass pick a handler, and lets that handler's header parse the buffered bytes to set the
 * type, the content length and the container flag. It then grows the buffer to hold the whole
 * frame. The header parser writes back through the FrameBuffer methods, so feed, the header and
 * the setters all share the public fields here. Callers feed bytes until isComplete or
 * isFrameValid tells them to stop, then read content with the read methods; reset returns the
 * object to its start state for reuse.
 */
package net.evvivo.network.protocol;

import java.io.Serializable;

public abstract class AbstractProtocolFrame implements Serializable, FrameBuffer {

	private static final long serialVersionUID = -6821385002041725381L;

	private static final String className = AbstractProtocolFrame.class.getName();

	/**
	 * Sentinel meaning no handler has been chosen yet; feed and hasHeader compare against the
	 * sentinels by identity.
	 */
	protected static final FrameHandler nullHandler = new FrameHandler() {
		@Override
		public final int getHeaderLength() {
			return 0;
		}

		@Override
		public final FrameHeader getFrameHeader() {
			return nullHeader;
		}
	};

	protected static final FrameHeader nullHeader = new FrameHeader(-1) {
		@Override
		public final boolean parse(final FrameBuffer frame) {
			return true;
		}
	};

	private int initialSize;

	public byte[] frameBuffer;

	public int contentLength;

	public int frameBufferOffset = 0;

	public int frameType = -1;

	public boolean containerFrame;

	/**
	 * Stage of feed: 0 awaits handler selection, 1 awaits header parsing, and 2 means the header
	 * was accepted and only content remains.
	 */
	private int progress;

	public FrameHandler frameHandler = nullHandler;

	private FrameHeader header = nullHeader;

	private boolean validFrame;

	public AbstractProtocolFrame() {
	}

	public AbstractProtocolFrame(final int size) {
		this.initialSize = size;
		frameBuffer = new byte[size];
	}

	/**
	 * Allocates a fresh buffer of initialSize, so a grown buffer is dropped and a reused frame
	 * starts again with a header-sized buffer.
	 */
	public final void reset() {
		frameType = -1;
		containerFrame = false;
		frameBufferOffset = 0;
		validFrame = false;
		progress = 0;
		contentLength = 0;
		frameBuffer = new byte[initialSize];
		frameHandler = nullHandler;
		header = nullHeader;
	}

	@Override
	public final void setContentLength(final int length) {
		this.contentLength = length;
	}

	@Override
	public final int getContentLength() {
		return contentLength;
	}

	@Override
	public final int getTotalLength() {
		return contentLength + header.length;
	}

	@Override
	public final int feed(final byte[] inputBytes, int inputOffset, int inputLen) {

		// Copy input into the frame buffer; each time the buffer fills up,
		// advance from handler selection to header parsing, growing the
		// buffer as needed. Returns the new input offset.

		ScanLoop: while (true) {

			int rlen = clampLength(inputLen);

			if (rlen > 0) {
				System.arraycopy(inputBytes, inputOffset, frameBuffer,
						frameBufferOffset, rlen);
				frameBufferOffset += rlen;
				inputOffset += rlen;
				inputLen -= rlen;
			} else {
				break ScanLoop;
			}

			if (frameBufferOffset != frameBuffer.length) {
				continue;
			}

			// Reached only when the buffer is full. Worked DAAP case: an 8-byte buffer fills with
			// a header announcing 4 content bytes. Case 0 picks the handler and falls through to
			// case 1, the header sets the total to 12, the buffer grows to 12, and the loop copies
			// 4 more bytes. On the next fill progress is 2, no case matches, and the loop ends.
			switch (progress) {
			case 0:
				selectHandler();

				if (frameHandler != nullHandler) {
					progress++;

					// Falls through into case 1 when the buffer already holds a whole header, so
					// parsing happens in the same pass.
					if (frameBuffer.length < frameHandler.getHeaderLength()) {
						growBuffer(frameHandler.getHeaderLength());
						continue ScanLoop;
					}
				} else {
					frameBufferOffset = -1;
					break;
				}
			case 1:

				header = frameHandler.getFrameHeader();
				validFrame = header.parse(this);

				if (validFrame) {
					++progress;

					// Container frames stop after the header, and their content stays in the input
					// from the returned offset. A frame whose total equals the buffer size, such
					// as one with zero content, is already complete here.
					if (!containerFrame && frameBuffer.length < getTotalLength()) {
						growBuffer(getTotalLength());
						continue ScanLoop;
					}
				} else {
					// A rejected header returns at once with progress left at 1, so isFrameValid
					// reports false.
					return inputOffset;
				}
			}

			break ScanLoop;
		}

		return inputOffset;
	}

	public final boolean hasHeader() {
		return header != nullHeader;
	}

	public final boolean isFrameValid() {
		return hasHeader() && validFrame;
	}

	@Override
	public final boolean isComplete() {
		if (containerFrame) {
			// A container counts as complete as soon as its header is buffered.
			return frameBufferOffset == header.length;
		} else {
			return frameBufferOffset == getTotalLength();
		}
	}

	/**
	 * Sets frameHandler; if it is left at nullHandler, feed stops at the first full buffer.
	 */
	protected abstract void selectHandler();

	/**
	 * Both callers grow only to a strictly larger size, since resizeArray rejects equal or smaller
	 * sizes.
	 */
	private void growBuffer(final int newSize) {
		frameBuffer = ByteUtils.resizeArray(frameBuffer, newSize);
	}

	public FrameHandler getFrameHandler() {
		return this.frameHandler;
	}

	@Override
	public final byte[] getFrameBuffer() {
		return frameBuffer;
	}

	/**
	 * Limits a copy to the free space left in the buffer; zero or negative input gives 0, which
	 * ends the feed loop.
	 */
	private int clampLength(int inputLen) {

		if (inputLen <= 0) {
			inputLen = 0;
		} else {
			int rlen = frameBuffer.length - frameBufferOffset;
			if (inputLen >= rlen) {
				inputLen = rlen;
			}
		}

		return inputLen;
	}

	@Override
	public final void setFrameType(final int type) {
		frameType = type;
	}

	@Override
	public final void markContainer() {
		containerFrame = true;
	}

	/**
	 * Every read method starts at the header length, which is the first content byte; readUInt8
	 * adds its offset to that.
	 */
	public final long readUInt32() {
		return ByteUtils.readUInt32(frameBuffer, frameHandler.getHeaderLength());
	}

	public final short readUInt8(final int offset) {
		return ByteUtils.readUInt8(frameBuffer, frameHandler.getHeaderLength()
				+ offset);
	}

	public final byte readByte() {
		return ByteUtils.readByte(frameBuffer, frameHandler.getHeaderLength());
	}

	public final int readInt32() {
		return ByteUtils.readInt32(frameBuffer, frameHandler.getHeaderLength());
	}

	public final short readInt16() {
		return ByteUtils.readInt16(frameBuffer, frameHandler.getHeaderLength());
	}

	public final String readString(final int length) {
		return ByteUtils.readUtf8String(frameBuffer,
				frameHandler.getHeaderLength(), length);
	}

}
