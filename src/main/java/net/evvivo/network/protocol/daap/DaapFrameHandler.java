/*
 * Stateless singleton handler whose header is always the shared DaapFrameHeader, which gives a
 * header length of 8 through BaseFrameHandler.
 */
package net.evvivo.network.protocol.daap;

import net.evvivo.network.protocol.BaseFrameHandler;
import net.evvivo.network.protocol.FrameHeader;

public final class DaapFrameHandler extends BaseFrameHandler {

	private static final DaapFrameHandler instance;

	@Override
	public final FrameHeader getFrameHeader() {
		return DaapFrameHeader.getInstance();
	}

	private DaapFrameHandler() {}

	public static final DaapFrameHandler getInstance() {
		return instance;
	}

	static {
		instance = new DaapFrameHandler();
	}

}
