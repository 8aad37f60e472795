/*
 * One database entry from an avdb listing, filled by DatabaseItemHandler with its ids, counts and
 * media kind.
 */
package net.evvivo.network.client.daap.response;

public final class Listing extends ListingItem {
	int persistentId;
	public int itemCount;
	int containerCount;
	public int databaseId;
	public int mediaKind;

	public Listing(final int length) { super(length); }
}
