/*
 * Fills a ServerInfo from the frames nested in an msrv response. Numeric codes are read from the
 * frame content and presence-only codes set a boolean. mstt, msts and other codes fall through to
 * ElementHandler and then ResponseHandler.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.ByteUtils;
import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public final class ServerInfoHandler extends ElementHandler<ServerInfo> {
	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mpro:
			// mpro fills dmapVersion and apro fills daapVersion; both use the same four-byte version
			// layout.
			node.dmapVersion = parseVersion(frame);
			break;

		case apro:
			node.daapVersion = parseVersion(frame);
			break;

		case mstm:
			node.timeoutInterval = frame.readInt32();
			break;

		case minm:
			node.serverName = frame.readString(frame.contentLength);
			break;

		// Only the first content byte is read, as an unsigned byte stored in a short.
		case msau:
			node.authMethod = frame.readUInt8(0);
			break;

		// Each of these flag codes counts by presence alone; its content is not read.
		case msex:
			node.supportsExtensions = true;
			break;

		case msix:
			node.supportsIndex = true;
			break;

		case msbr:
			node.supportsBrowse = true;
			break;

		case msqy:
			node.supportsQuery = true;
			break;

		case mspi:
			node.supportsPersistentIds = true;
			break;

		case mslr:
			node.loginRequired = true;
			break;

		case msal:
			node.supportsAutologout = true;
			break;

		case msup:
			node.supportsUpdate = true;
			break;

		case msrs:
			node.supportsResolve = true;
			break;

		// msdc, mstm and aeSV are read as signed 32-bit ints.
		case msdc:
			node.databaseCount = frame.readInt32();
			break;

		case aeSV:
			node.protocolVersion = frame.readInt32();
			break;

		// ated and asgr are read as signed 16-bit values into shorts.
		case ated:
			node.extendedVersion = frame.readInt16();
			break;

		case asgr:
			node.groupFlags = frame.readInt16();
			break;

		// mstt and msts are handled by ElementHandler here, and anything else goes on to
		// ResponseHandler.
		default:
			super.parseFrame(frame);
			break;
		}
	}

	// version is stored as a 16-bit major followed by one byte each for minor and patch
	private static Version parseVersion(final DaapProtocolFrame frame) {
		// The major part is read straight from frameBuffer at offset zero past the header length.
		// Minor and patch use the frame's readUInt8 at offsets 2 and 3.
		return new Version(ByteUtils.readUInt16(frame.frameBuffer, frame.frameHandler.getHeaderLength() + 0), frame.readUInt8(2), frame.readUInt8(3));
	}

	public ServerInfoHandler(final DaapProtocolFrame frame, final ResponseHandler<?> parent) { super(new ServerInfo(frame.contentLength), parent); }
}
