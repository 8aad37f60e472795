/*
 * An immutable record of one song's metadata and playback position, built through the nested
 * Builder and compared by value. Builder holds the same fields as public mutable values, and build
 * copies them into a new SongDetails. Builder(SongDetails) copies an existing record back out, so
 * a changed copy can be built. equals and hashCode start from the superclass result and then cover
 * every field. A new field must therefore be added to the constructor, both Builder paths, equals
 * and hashCode to keep them consistent.
 */
package net.evvivo.daaper.model;

public final class SongDetails extends ServerCounter {
	public final int 
		seekPosition, songDuration;
	
	public final long serverId,
		songId;
	public final String songName,
		artistName,
		albumName,
		format,
		albumArtistName;

	public final boolean compilation,
		vbr;
	
	public final int size, discNumber,
		year,
		trackNumber,
		userRating,
		bitrate;
	
	@Override
	public final int hashCode() {
		final int prime = 31;
		// Each step multiplies by 31 and adds one field's hash, so the order of fields affects the
		// result.
		int result = super.hashCode();
		result = prime * result + ((albumArtistName == null) ? 0 : albumArtistName.hashCode());
		result = prime * result + ((albumName == null) ? 0 : albumName.hashCode());
		result = prime * result + ((artistName == null) ? 0 : artistName.hashCode());
		result = prime * result + bitrate;
		// Booleans map to 1231 and 1237, the same values Boolean.hashCode uses.
		result = prime * result + (compilation ? 1231 : 1237);
		// Folding the high 32 bits into the low 32 bits with xor matches Long.hashCode, so both
		// halves of the id affect the hash.
		result = prime * result + (int) (serverId ^ (serverId >>> 32));
		result = prime * result + (int) (songId ^ (songId >>> 32));
		result = prime * result + discNumber;
		result = prime * result + ((format == null) ? 0 : format.hashCode());
		result = prime * result + seekPosition;
		result = prime * result + songDuration;
		result = prime * result + ((songName == null) ? 0 : songName.hashCode());
		result = prime * result + size;
		result = prime * result + trackNumber;
		result = prime * result + userRating;
		result = prime * result + (vbr ? 1231 : 1237);
		result = prime * result + year;
		return result;
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		// The superclass check runs first, so super.equals must accept obj before any field here
		// is compared.
		if (!super.equals(obj))
			return false;
		// Comparing exact classes rather than using instanceof keeps equals symmetric. Since the
		// class is final, only SongDetails instances pass.
		if (getClass() != obj.getClass())
			return false;
		SongDetails other = (SongDetails) obj;
		// A null-safe comparison: two null names are equal, but a null name and a non-null name
		// are not.
		if (albumArtistName == null) {
			if (other.albumArtistName != null)
				return false;
		} else if (!albumArtistName.equals(other.albumArtistName))
			return false;
		if (albumName == null) {
			if (other.albumName != null)
				return false;
		} else if (!albumName.equals(other.albumName))
			return false;
		if (artistName == null) {
			if (other.artistName != null)
				return false;
		} else if (!artistName.equals(other.artistName))
			return false;
		if (bitrate != other.bitrate)
			return false;
		if (compilation != other.compilation)
			return false;
		if (serverId != other.serverId)
			return false;
		if (songId != other.songId)
			return false;
		if (discNumber != other.discNumber)
			return false;
		if (format == null) {
			if (other.format != null)
				return false;
		} else if (!format.equals(other.format))
			return false;
		if (seekPosition != other.seekPosition)
			return false;
		if (songDuration != other.songDuration)
			return false;
		if (songName == null) {
			if (other.songName != null)
				return false;
		} else if (!songName.equals(other.songName))
			return false;
		if (size != other.size)
			return false;
		if (trackNumber != other.trackNumber)
			return false;
		if (userRating != other.userRating)
			return false;
		if (vbr != other.vbr)
			return false;
		if (year != other.year)
			return false;
		return true;
	}

	/**
	 * count, inherited from ServerCounter, is set from builder.count.
	 */
	private SongDetails(Builder builder) { 
		this.seekPosition = builder.seekPosition;
		this.songDuration = builder.songDuration;
		this.serverId = builder.serverId;
		this.songId = builder.songId;
		this.songName = builder.songName;
		this.artistName = builder.artistName;
		this.albumName = builder.albumName;
		this.count = builder.count;
		this.format = builder.format;
		this.albumArtistName = builder.albumArtistName;
		this.compilation = builder.compilation;
		this.vbr = builder.vbr;
		this.year = builder.year;
		this.size = builder.size;
		this.discNumber = builder.discNumber;
		this.trackNumber = builder.trackNumber;
		this.userRating = builder.userRating;
		this.bitrate = builder.bitrate;
	}
	
	/**
	 * Builder fields default to zero, false and null, so calling build on a new Builder gives a
	 * record with every value unset.
	 */
	public final static class Builder {
		@SuppressWarnings("hiding")
		public int seekPosition, songDuration;
		
		@SuppressWarnings("hiding")
		public long serverId,
			songId;
		@SuppressWarnings("hiding")
		public String songName,
			artistName,
			albumName,
			format,
			albumArtistName;

		@SuppressWarnings("hiding")
		public boolean compilation,
			vbr;
		
		@SuppressWarnings("hiding")
		public int discNumber, count,
			year,
			size,
			trackNumber,
			userRating,
			bitrate;
		
		public Builder() {}
		
		/**
		 * Copies every field, including count, so a caller can change a few values and build a
		 * modified copy.
		 */
		public Builder(SongDetails info) {
			this.count = info.count;
			this.seekPosition = info.seekPosition;
			this.songDuration = info.songDuration;
			this.serverId = info.serverId;
			this.songId = info.songId;
			this.songName = info.songName;
			this.artistName = info.artistName;
			this.albumName = info.albumName;
			this.format = info.format;
			this.albumArtistName = info.albumArtistName;
			this.compilation = info.compilation;
			this.vbr = info.vbr;
			this.year = info.year;
			this.size = info.size;
			this.discNumber = info.discNumber;
			this.trackNumber = info.trackNumber;
			this.userRating = info.userRating;
			this.bitrate = info.bitrate;
		}
		
		/**
		 * Each call creates a new record. Later changes to this Builder do not affect records
		 * already built.
		 */
		public final SongDetails build() {
			return new SongDetails(this);
		}
	}
}
