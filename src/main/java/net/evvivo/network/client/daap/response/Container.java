/*
 * Base for top-level list responses; ContainerHandler fills its counts and flags from muty, mtco
 * and mrco frames.
 */
package net.evvivo.network.client.daap.response;

public abstract class Container extends Record {
	int itemCount;
	public int totalCount;
	public int flags;

	public Container(final int length) { super(length); }
}
