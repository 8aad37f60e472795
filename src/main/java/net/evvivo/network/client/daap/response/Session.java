/*
 * Entry point for one DAAP session. The constructor wraps the sink in a new SessionContext and
 * installs a RootHandler as its state. onResult then hands each incoming frame to whichever
 * handler is current.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.client.requests.DaapSink;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public abstract class Session implements ResultListener {
	private static final String TAG = Session.class.getSimpleName();

	public final SessionContext context;

	@Override
	public final void onResult(final FrameBuffer packet) {
		final DaapProtocolFrame frame = (DaapProtocolFrame) packet;
		// context.state moves as handlers push children and close. A packet that is not a
		// DaapProtocolFrame fails the cast with a ClassCastException.
		context.state.handleFrame(frame);
	}

	protected Session(final DaapSink sink) {
		context = new SessionContext(sink);
		context.state = new RootHandler<>(context);
	}
}
