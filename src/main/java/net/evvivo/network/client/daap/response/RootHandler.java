/*
 * Routes the outermost frame of each response to a new handler for that response type and makes it
 * the current state. It has no node of its own, so it only routes.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

/**
 * Maps each top-level response code to its handler; apso and adbs share PlaylistItemsHandler.
 */
public final class RootHandler<T extends Node> extends ResponseHandler<T> {
	/**
	 * Starts each session; the context passed in is the one every child handler copies.
	 */
	public RootHandler(final SessionContext context) { super(context); }

	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case mlog:
			pushState(new LoginHandler(frame, this));
			break;

		case mupd:
			pushState(new UpdateHandler(frame, this));
			break;

		case msrv:
			pushState(new ServerInfoHandler(frame, this));
			break;

		case avdb:
			pushState(new DatabaseListHandler(frame, this));
			break;

		case aply:
			pushState(new PlaylistListHandler(frame, this));
			break;

		case apso:
			pushState(new PlaylistItemsHandler(frame, this));
			break;

		case adbs:
			pushState(new PlaylistItemsHandler(frame, this));
			break;

		// Any other top-level code goes to ResponseHandler.parseFrame, where invd throws.
		default:
			super.parseFrame(frame);
			break;
		}
	}
}
