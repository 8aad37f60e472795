package net.evvivo.network.client.daap.response;

/**
 * Database or container entry from an mlcl list under avdb.
 */
public final class Listing extends ListingItem {
	int position;
	public int itemCount;
	int containerId;
	public int databaseId;
	public int persistentId;

	public Listing(final int length) { super(length); }
}
