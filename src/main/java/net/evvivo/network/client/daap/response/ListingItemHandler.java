/*
 * Base handler for mlit items. It reads miid into the item's id and passes any other code on to
 * ResponseHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public class ListingItemHandler<T extends ListingItem> extends ResponseHandler<T> {
	public ListingItemHandler(final T item, final ResponseHandler<?> parent) { super(item, parent); }

	@Override
	protected void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case miid:
			node.id = frame.readInt32();
			break;

		// Subclass handlers reach this branch through their own default case, so it is the last
		// stop before ResponseHandler.
		default:
			super.parseFrame(frame);
		}
	}
}
