/*
 * Reads an mlog response into a LoginResponse. mlid becomes sessionId, and the mstt and msts
 * status frames are handled by ElementHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class LoginHandler extends ElementHandler<LoginResponse> {
	public LoginHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new LoginResponse(frame.contentLength), parent); }

	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		// readUInt32 fills a long field rather than an int.
		case mlid:
			node.sessionId = frame.readUInt32();
			break;

		default:
			super.parseFrame(frame);
		}
	}
}
