/*
 * Shared parser for top-level list responses. It reads the update flags and the total and returned
 * counts into the Container and handles status codes through ElementHandler. On an mlcl frame it
 * pushes the listing handler that the subclass creates.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public abstract class ContainerHandler<T extends Container> extends ElementHandler<T> {
	@Override
	public final void parseFrame(final DaapProtocolFrame frame) {
		switch (DaapCode.fromCode(frame.frameType)) {
		case muty:
			// The update type is one byte.
			node.flags = frame.readByte();
			break;

		case mtco:
			node.totalCount = frame.readInt32();
			break;

		case mrco:
			// the count of items returned
			node.itemCount = frame.readInt32();
			break;

		// The pushed child takes every frame until its listing's bytes are read. parseFrame is
		// final, so a subclass can vary only the child, through createChild.
		case mlcl:
			pushState(createChild(frame));
			break;

		default:
			super.parseFrame(frame);
			break;
		}
	}

	protected abstract ResponseHandler<?> createChild(DaapProtocolFrame frame);
	public ContainerHandler(final T container, final ResponseHandler<?> parent) { super(container, parent); }
}
