/*
 * Base for mlcl listings. parseFrame is final and pushes the subclass's item handler for each
 * mlit, so a subclass chooses only the item type.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public abstract class ListingHandler extends ResponseHandler<ListingContainer> {
	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		// The pushed child parses every frame until its item's bytes are all read; control then
		// returns here for the next mlit.
		case mlit:
			pushState(createChild(frame));
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}

	protected abstract ResponseHandler<?> createChild(DaapProtocolFrame frame);
	public ListingHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new ListingContainer(frame.contentLength), parent); }
}
