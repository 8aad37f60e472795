package net.evvivo.daaper.model;

/**
 * Immutable value built through Builder. Equality and hashing cover the inherited state plus every
 * field declared here.
 */
public final class SongDetails extends ServerCounter {
	public final int 
		trackNumber, discNumber;
	
	public final long fileSize,
		dateAdded;
	public final String genre,
		album,
		artist,
		path,
		title;

	public final boolean isDownloaded,
		isHd;
	
	public final int bitrate, playCount,
		channels,
		durationMs,
		sampleRate,
		rating;
	
	/**
	 * Must use the same fields as equals. Adding a field to only one of them breaks use as a hash
	 * key.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((title == null) ? 0 : title.hashCode());
		result = prime * result + ((artist == null) ? 0 : artist.hashCode());
		result = prime * result + ((album == null) ? 0 : album.hashCode());
		result = prime * result + rating;
		result = prime * result + (isDownloaded ? 1231 : 1237);
		result = prime * result + (int) (fileSize ^ (fileSize >>> 32));
		result = prime * result + (int) (dateAdded ^ (dateAdded >>> 32));
		result = prime * result + playCount;
		result = prime * result + ((path == null) ? 0 : path.hashCode());
		result = prime * result + trackNumber;
		result = prime * result + discNumber;
		result = prime * result + ((genre == null) ? 0 : genre.hashCode());
		result = prime * result + bitrate;
		result = prime * result + durationMs;
		result = prime * result + sampleRate;
		result = prime * result + (isHd ? 1231 : 1237);
		result = prime * result + channels;
		return result;
	}
	
	/**
	 * Calls super.equals first, so the inherited state must also match.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		SongDetails other = (SongDetails) obj;
		if (title == null) {
			if (other.title != null)
				return false;
		} else if (!title.equals(other.title))
			return false;
		if (artist == null) {
			if (other.artist != null)
				return false;
		} else if (!artist.equals(other.artist))
			return false;
		if (album == null) {
			if (other.album != null)
				return false;
		} else if (!album.equals(other.album))
			return false;
		if (rating != other.rating)
			return false;
		if (isDownloaded != other.isDownloaded)
			return false;
		if (fileSize != other.fileSize)
			return false;
		if (dateAdded != other.dateAdded)
			return false;
		if (playCount != other.playCount)
			return false;
		if (path == null) {
			if (other.path != null)
				return false;
		} else if (!path.equals(other.path))
			return false;
		if (trackNumber != other.trackNumber)
			return false;
		if (discNumber != other.discNumber)
			return false;
		if (genre == null) {
			if (other.genre != null)
				return false;
		} else if (!genre.equals(other.genre))
			return false;
		if (bitrate != other.bitrate)
			return false;
		if (durationMs != other.durationMs)
			return false;
		if (sampleRate != other.sampleRate)
			return false;
		if (isHd != other.isHd)
			return false;
		if (channels != other.channels)
			return false;
		return true;
	}

	/**
	 * count, inherited from ServerCounter, is set from builder.playCount.
	 */
	private SongDetails(Builder builder) { 
		this.trackNumber = builder.trackNumber;
		this.discNumber = builder.discNumber;
		this.fileSize = builder.fileSize;
		this.dateAdded = builder.dateAdded;
		this.genre = builder.genre;
		this.album = builder.album;
		this.artist = builder.artist;
		this.count = builder.playCount;
		this.path = builder.path;
		this.title = builder.title;
		this.isDownloaded = builder.isDownloaded;
		this.isHd = builder.isHd;
		this.channels = builder.channels2;
		this.bitrate = builder.channels;
		this.playCount = builder.bitrate;
		this.durationMs = builder.durationMs;
		this.sampleRate = builder.sampleRate;
		this.rating = builder.rating;
	}
	
	public final static class Builder {
		@SuppressWarnings("hiding")
		public int trackNumber, discNumber;
		
		@SuppressWarnings("hiding")
		public long fileSize,
			dateAdded;
		@SuppressWarnings("hiding")
		public String genre,
			album,
			artist,
			path,
			title;

		@SuppressWarnings("hiding")
		public boolean isDownloaded,
			isHd;
		
		@SuppressWarnings("hiding")
		public int bitrate, playCount,
			channels2,
			channels,
			durationMs,
			sampleRate,
			rating;
		
		public Builder() {}
		
		/**
		 * Starts a builder from an existing instance, so a few fields can be changed before build.
		 */
		public Builder(SongDetails info) {
			this.playCount = info.count;
			this.trackNumber = info.trackNumber;
			this.discNumber = info.discNumber;
			this.fileSize = info.fileSize;
			this.dateAdded = info.dateAdded;
			this.genre = info.genre;
			this.album = info.album;
			this.artist = info.artist;
			this.path = info.path;
			this.title = info.title;
			this.isDownloaded = info.isDownloaded;
			this.isHd = info.isHd;
			this.channels2 = info.channels;
			this.channels = info.bitrate;
			this.bitrate = info.playCount;
			this.durationMs = info.durationMs;
			this.sampleRate = info.sampleRate;
			this.rating = info.rating;
		}
		
		public final SongDetails build() {
			return new SongDetails(this);
		}
	}
}
