package net.evvivo.daaper.controller;

import android.content.Context;

import java.io.File;

import net.evvivo.daaper.service.FileCache;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.ExternalFilesLocator;

public class AudioFileStore extends DaaperController {
	private final int mode;
	private ExternalFilesLocator storage;
	public File directory;
	private static final String TAG = AudioFileStore.class.getSimpleName();
	
	public AudioFileStore(Context context,  ExternalFilesLocator storage, int mode) {
		super(context);
		this.mode = mode;
		this.storage = storage;
		refreshDirectory();
	}
	
	/**
	 * Call again after useExternalStorage changes; directory is not updated otherwise.
	 */
	public final void refreshDirectory() {
		directory = getApplication().useExternalStorage ? storage.getPrimaryDir() : storage.getExternalDir(false);
	}
	
	/**
	 * Negative ids map to the shared root. For example, 42 gives "diapenteAudio/42" and -1 gives
	 * "diapenteAudio".
	 */
	public static String getAlbumSubpath(long albumId) {
		if (albumId < 0)
			return "diapenteAudio";
		else return Strings.format("%s/%d", "diapenteAudio", albumId);
	}
	
	public final FileCache getAlbumDirectory(long albumId) {
		return new FileCache(new File(directory, getAlbumSubpath(albumId)));
	}
	
	/**
	 * A track is a file named "<trackId>.mp3" in its album folder. For example, track 7 of album
	 * 42 is diapenteAudio/42/7.mp3 under directory.
	 */
	public final boolean isTrackCached(long albumId, long trackId) {
		FileCache album = getAlbumDirectory(albumId);
		File file = new File(album.cacheDir, Strings.format("%d.mp3", trackId));
		return file.exists();
	}
}
