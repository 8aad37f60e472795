/*
 * Hands out DAAP frames: the singleton instance holds no state, and the static createFrame returns
 * a new frame on each call.
 */
package net.evvivo.network.protocol.daap;

public final class DaapFrameFactory {

	private static final DaapFrameFactory instance;


	private DaapFrameFactory() {
	}

	public static final DaapFrameFactory getInstance() {
		return instance;
	}

	public static DaapProtocolFrame createFrame() {
		return new DaapProtocolFrame();
	}

	static {
		instance = new DaapFrameFactory();
	}
}
