/*
 * Base for every node the response handlers build. It tracks how many content bytes of its element
 * have been consumed, so ResponseHandler can tell when the element ends.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.client.requests.CodeSource;

public abstract class Node implements CodeSource {
	/**
	 * Sum of getTotalLength over the leaf frames parsed for this node; container frames are not
	 * added.
	 */
	int bytesRead;
	/**
	 * Set by the ResponseHandler constructor to the handler that parses this node.
	 */
	ResponseHandler<? extends Node> handler;
	/**
	 * Content length of the frame that opened this element; handleFrame compares it with bytesRead
	 * for equality.
	 */
	final int length;
	public Node(final int length) { this.length = length; }
}
