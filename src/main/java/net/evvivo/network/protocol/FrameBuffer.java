/*
 * Lets a header parser report the type, length and container status back to a frame, and lets
 * callers feed bytes and check completion.
 */
package net.evvivo.network.protocol;

public interface FrameBuffer {

	public void setContentLength(final int length);

	public int getContentLength();

	public int getTotalLength();

	public byte[] getFrameBuffer();

	public void markContainer();

	public void setFrameType(final int type);

	public int feed(final byte[] inputBytes, int inputOffset, int inputLen);

	public boolean isComplete();
}
