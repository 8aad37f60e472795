/*
 * Finds where downloaded audio is stored on the device and maps servers and tracks to paths under
 * that root. The root is chosen at construction and kept in directory. Call refreshDirectory again
 * after the storage preference changes. getServerDirectory and isTrackCached read whatever
 * directory holds when they are called.
 */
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
	
	public final void refreshDirectory() {
		// When useExternalStorage is true this uses getPrimaryDir; when it is false it uses
		// getExternalDir(false).
		directory = getApplication().useExternalStorage ? storage.getPrimaryDir() : storage.getExternalDir(false);
	}
	
	/**
	 * A negative id maps to the bare folder. For example, -1 gives "diapenteAudio" and 42 gives
	 * "diapenteAudio/42".
	 */
	public static String getServerSubpath(long serverId) {
		if (serverId < 0)
			return "diapenteAudio";
		else return Strings.format("%s/%d", "diapenteAudio", serverId);
	}
	
	public final FileCache getServerDirectory(long serverId) {
		return new FileCache(new File(directory, getServerSubpath(serverId)));
	}
	
	/**
	 * A track is a file named "<trackId>.mp3" in its server folder. For example, track 7 of server
	 * 42 is diapenteAudio/42/7.mp3 under directory.
	 */
	public final boolean isTrackCached(long serverId, long trackId) {
		FileCache serverDirectory = getServerDirectory(serverId);
		File file = new File(serverDirectory.cacheDir, Strings.format("%d.mp3", trackId));
		return file.exists();
	}
}
