package net.evvivo.network.client.daap.response;

/**
 * Song entry from an mlcl list of items; numbers keep the width of their DAAP frames.
 */
public final class Track extends ListingItem {
	/**
	 * Java bytes and shorts are signed, so a value stored with its top bit set reads back negative
	 * in these fields.
	 */
	public byte itemKind;
	public int containerItemId;
	public String artistName;
	public String albumArtistName;
	public String albumName;
	public String genre;
	public String format;
	public boolean compilation;
	public int duration;
	public short year;
	public short trackNumber;
	public short discNumber;
	public byte rating;
	public int size;
	public short bitrate;

	public Track(final int length) { super(length); }
}
