/*
 * Result of an mupd response; revision holds -1 until UpdateHandler reads a musr frame.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class UpdateInfo extends Record {
	long revision = -1;

	public UpdateInfo(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.mupd.code; }
}
