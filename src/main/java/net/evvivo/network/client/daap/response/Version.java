/*
 * Immutable three-part version built by ServerInfoHandler.parseVersion for the DAAP and DMAP
 * versions.
 */
package net.evvivo.network.client.daap.response;

public final class Version {
	private final int major;
	private final short minor;
	private final short patch;
	/**
	 * Joins the parts with dots: major 3, minor 12 and patch 0 give "3.12.0".
	 */
	@Override
	public final String toString() { return String.format("%d.%d.%d", major, minor, patch); }
	public Version(final int major, final short minor, final short patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}
}
