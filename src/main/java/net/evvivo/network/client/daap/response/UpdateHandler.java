/*
 * Reads an mupd response into an UpdateInfo. musr becomes the revision, and status frames fall
 * through to ElementHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class UpdateHandler extends ElementHandler<UpdateInfo> {
	public UpdateHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new UpdateInfo(frame.contentLength), parent); }

	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		// readUInt32 fills a long field, not an int.
		case musr:
			node.revision = frame.readUInt32();
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}
}
