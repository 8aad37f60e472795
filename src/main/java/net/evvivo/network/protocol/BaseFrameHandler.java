/*
 * Derives the header length from the handler's own header object, so the two values cannot
 * disagree.
 */
package net.evvivo.network.protocol;

public abstract class BaseFrameHandler implements FrameHandler {

	private static final String className = BaseFrameHandler.class
			.getSimpleName();

	protected BaseFrameHandler() {}

	@Override
	public final int getHeaderLength() {
		return getFrameHeader().length;
	}

	@Override
	public abstract FrameHeader getFrameHeader();

}
