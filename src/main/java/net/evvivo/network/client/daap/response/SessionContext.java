/*
 * Holds what every handler of one session shares: the sink, extra listeners, and the handler that
 * receives the next frame.
 */
package net.evvivo.network.client.daap.response;

import java.util.ArrayList;
import java.util.List;
import net.evvivo.network.client.requests.DaapSink;
import net.evvivo.network.client.requests.ItemSink;

public final class SessionContext {
	public List<ItemSink> listeners = new ArrayList<>();
	/**
	 * May be null; finishElement then writes only to the listeners.
	 */
	public DaapSink handler;
	/**
	 * The handler that receives the next frame; it is replaced by pushState and when an element
	 * closes.
	 */
	ResponseHandler<? extends Node> state;

	public SessionContext(final DaapSink handler) { this.handler = handler; }
}
