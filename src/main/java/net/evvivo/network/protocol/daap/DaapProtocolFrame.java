/*
 * DAAP frame whose 8-byte starting buffer equals the header length, so the first full buffer holds
 * exactly one header; it always selects the DAAP handler.
 */
package net.evvivo.network.protocol.daap;

import net.evvivo.network.protocol.AbstractProtocolFrame;
import net.evvivo.network.protocol.FrameHandler;

public class DaapProtocolFrame extends AbstractProtocolFrame {

	@Override
	public final FrameHandler getFrameHandler() {
		return DaapFrameHandler.getInstance();
	}

	public DaapProtocolFrame() {
		super(8);
	}

	@Override
	protected final void selectHandler() {
		this.frameHandler = DaapFrameHandler.getInstance();
	}

}
