package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Adds the mstt status and msts status string shared by all Record types; other codes pass to
 * ResponseHandler.
 */
public class ElementHandler<T extends Record> extends ResponseHandler<T> {
	public ElementHandler(final T record, final ResponseHandler<?> parent) { super(record, parent); }

	@Override
	public void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mstt:
			node.status = frame.readInt32();
			break;

		case msts:
			node.statusString = frame.readString(frame.contentLength);
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}
}
