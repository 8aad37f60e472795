/*
 * Result of an mlog response; sessionId stays -1 until LoginHandler reads an mlid frame.
 */
package net.evvivo.network.client.daap.response;

import net.evvivo.network.protocol.daap.DaapCode;

public final class LoginResponse extends Record {
	public long sessionId = -1;

	public LoginResponse(final int length) { super(length); }
	@Override
	public final int getCode() { return DaapCode.mlog.code; }
}
