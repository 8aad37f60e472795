package net.evvivo.network.client.daap.response;

import java.util.regex.Pattern;

/**
 * Playlist entry; the label includes albumId so entries with the same title can be told apart.
 */
public final class Album extends ListingItem {
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[_-]+");
	int trackCount;
	public int albumId;
	int artistId;
	public boolean smartPlaylist;
	public boolean basePlaylist;
	int sortOrder;
	private String normalizedTitle;

	public Album(final int length) { super(length); }
	@Override
	public final void setTitle(final String title) {
		super.setTitle(title);
		// Runs of underscores and dashes become a single space, so "a__b-c" gives "a b c"; a null
		// title would throw here.
		normalizedTitle = SEPARATOR_PATTERN.matcher(title).replaceAll(" ");
	}
	@Override
	public final String getLabel() { return String.format("%s (%d)", title, albumId); }
}
