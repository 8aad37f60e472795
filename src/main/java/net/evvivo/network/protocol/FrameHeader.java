/*
 * Base for header parsers: length is the header's byte size, and parse reports fields through the
 * frame and returns whether the header is accepted.
 */
package net.evvivo.network.protocol;

import java.io.Serializable;

public abstract class FrameHeader implements Serializable {

	private static final long serialVersionUID = 7064626471094530510L;

	public int length;

	public FrameHeader(final int length) {
		this.length = length;
	}

	public abstract boolean parse(final FrameBuffer frame);

}
