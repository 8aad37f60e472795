/*
 * Parses a DAAP response as a stack of handlers that share one SessionContext. The session sends
 * every frame to context.state, whose parseFrame either stores a field in its node or pushes a
 * child handler for a nested element. Leaf frames add their lengths to the node until the sum
 * reaches the opening frame's content length. The handler then writes its node to the listeners
 * and the sink, and its parent becomes current again.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.lib.Strings;
import net.evvivo.network.client.requests.ItemSink;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public abstract class ResponseHandler<T extends Node> implements ResultListener {
	ResponseHandler<? extends Node> previousState;
	protected final String tag = getClass().getSimpleName();

	protected T node;

	/**
	 * The handler that becomes current again once this one's node is complete.
	 */
	ResponseHandler<? extends Node> parent;
	final SessionContext context;

	@Override
	public final void onResult(final FrameBuffer packet) { handleFrame((DaapProtocolFrame) packet); }

	/**
	 * Links the node back to this handler and copies the parent's context, so every handler under
	 * one RootHandler writes to the same outputs. parent must be non-null.
	 */
	public ResponseHandler(final T node, final ResponseHandler<? extends Node> parent) {
		node.handler = this;
		this.node = node;
		this.parent = parent;
		context = parent.context;
	}

	/**
	 * Used by RootHandler. node and parent stay null here.
	 */
	protected ResponseHandler(final SessionContext context) { this.context = context; }

	/**
	 * The subclass's parseFrame runs first, so a nested frame has already pushed its child before
	 * the container branch runs. Container frames leave bytesRead unchanged.
	 */
	public final void handleFrame(final DaapProtocolFrame frame) {
		parseFrame(frame);

		if (frame.containerFrame) {
			assert previousState != null;
			finishElement();

		}
		else {
			// check for end of this element
			node.bytesRead += frame.getTotalLength();
			// The element closes only when the summed lengths equal node.length exactly. For a
			// node of length 20 whose leaf frames total 12 and then 8, the second frame closes it.
			if (node.length == node.bytesRead) {
				final ResponseHandler<? extends Node> handler = node.handler;
				handler.finishElement();
				// Making the parent current and clearing its previousState pops this handler, so
				// the next frame is parsed by the enclosing element.
				handler.context.state = handler.parent;
				handler.parent.previousState = null;
			}
		}
	}

	// hands the parsed node to every listener and to the session's sink
	private void finishElement() {
		// The check covers RootHandler, which has no node.
		if (node != null) {
			final SessionContext sessionContext = context;
			final T element = node;
			for (final ItemSink listener : sessionContext.listeners) {
				listener.write(element);
			}

			// Listeners receive the node before the session sink, and the sink may be null.
			if (sessionContext.handler != null) { sessionContext.handler.write(element); }
		}
	}

	/**
	 * Makes the child the current state and records it in previousState. handleFrame's assert
	 * expects this after a container frame, and the parent's previousState is cleared when the
	 * child closes.
	 */
	protected final void pushState(final ResponseHandler<? extends Node> state) {
		context.state = state;
		previousState = state;
	}

	protected void parseFrame(final DaapProtocolFrame frame) {
		final DaapCode code = DaapCode.fromCode(frame.frameType);

		// invd ends parsing with an IllegalStateException naming the code.
		if (code == DaapCode.invd) throw new IllegalStateException(DaapCode.fromCode(frame.frameType).codeString + " element out of sequence");
		else Strings.format("unsupported element %s", new Object[] { code.codeString });
	}
}
