/*
 * Holds one playlist parsed from an aply response, filled field by field by AlbumHandler. setTitle
 * keeps the raw title, which getLabel uses, and also stores a copy with separator runs replaced by
 * spaces.
 */
package net.evvivo.network.client.daap.response;

import java.util.regex.Pattern;

/**
 * Playlist entry; the label is the title followed by itemCount in brackets.
 */
public final class Album extends ListingItem {
	/**
	 * Matches one or more underscores or hyphens in a row, so "road_trip--mix" becomes "road trip
	 * mix".
	 */
	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("[_-]+");
	int persistentId;
	public int itemCount;
	int parentContainerId;
	public boolean smartPlaylist;
	public boolean basePlaylist;
	int sortOrder;
	private String normalizedTitle;

	public Album(final int length) { super(length); }
	/**
	 * Pattern.matcher throws NullPointerException on a null title, so a title must be present
	 * before this is called.
	 */
	@Override
	public final void setTitle(final String title) {
		super.setTitle(title);
		normalizedTitle = SEPARATOR_PATTERN.matcher(title).replaceAll(" ");
	}
	/**
	 * For title "Road Trip" and itemCount 12 the label is "Road Trip (12)"; the normalized title
	 * is not used here.
	 */
	@Override
	public final String getLabel() { return String.format("%s (%d)", title, itemCount); }
}
