/*
 * Node for an mlcl listing. It extends Node rather than Record, so it has no status fields to
 * fill.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class ListingContainer extends Node {
	public ListingContainer(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.mlcl.code; }
}
