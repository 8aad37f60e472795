/*
 * Downloads DAAP tracks into a local file cache on a background worker, handling one intent at a
 * time. onHandleIntent picks the tracks: the whole play queue, one stored queue, or a single track
 * from the extras. It skips tracks already cached or refused by shouldDownload and calls
 * downloadSong for each of the rest. downloadSong builds the authenticated request and runs a
 * MediaDownloader synchronously; its FileBufferSink writes the body into a FileCache entry named
 * after the track. Status codes go through StatusHandler into the AppServices key
 * trackDownloadStatus, and the flags set during a download can stop the stored-queue loop.
 */
package net.evvivo.daaper.service.android;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.R;
import net.evvivo.daaper.controller.AudioFileStore;
import net.evvivo.daaper.controller.PlaybackNotifier;
import net.evvivo.daaper.controller.PlaybackPolicy;
import net.evvivo.daaper.model.AppServices;
import net.evvivo.daaper.model.DaapDatabaseHelper;
import net.evvivo.daaper.model.DaapServerStore;
import net.evvivo.daaper.model.PlayQueueNavigator;
import net.evvivo.daaper.model.PlayqueueItemDelegate;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.ConnectivityReceiver;
import net.evvivo.daaper.service.FileCache;
import net.evvivo.lib.android.AppUtils;
import net.evvivo.lib.android.ExternalFilesLocator;
import net.evvivo.network.client.requests.DaapRequest;
import net.evvivo.network.client.daap.StreamRequest;
import net.evvivo.network.client.http.AuthenticatedRequest;
import net.evvivo.network.client.http.BufferProcessingException;
import net.evvivo.network.client.http.DigestAuthRequest;
import net.evvivo.network.client.http.Exchange;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.FrameBuffer;

import org.apache.http.HttpResponse;

public class DaapDownloadService extends IntentService {
	/**
	 * Rebuilt on every intent with that intent's cache limit, and used only for the isTrackCached
	 * checks.
	 */
	private AudioFileStore controller;
	/**
	 * Created when the service object is constructed, which happens on the main thread, so its
	 * messages are handled on the main looper rather than on the download worker.
	 */
	private StatusHandler statusHandler = new StatusHandler();
	/**
	 * Set after each song from the request's aborted flag; once true, the play-queue loop stops
	 * starting further downloads of that intent. Each play-queue intent starts with it cleared.
	 */
	private boolean cancelled;

	public DaapDownloadService() {
		super("DaapDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			DaaperApplication application = (DaaperApplication) getApplicationContext();
			DaapServerStore store         = application.dataModel;

			ConnectivityReceiver.NetworkState networkState = ConnectivityReceiver.readNetworkState(application);
			boolean emulator          = intent.getBooleanExtra("emulator", false);

			// Determine the cache limit
			int limitCount;
			if (intent.getBooleanExtra("productOwned", false))
				// Owners may cache all of the music on their devices
				limitCount = 0;
			else
				// 25 song limit for non-owners
				limitCount = 25;

			ExternalFilesLocator musicDir = application.musicDirectory;
			// The limit is passed through downloadSong to MediaDownloader, where a limit of 0
			// skips the cached-file count entirely.
			this.controller = new AudioFileStore(application, musicDir, limitCount);

			// With external storage selected the primary directory is used, otherwise
			// getExternalDir(false); each server's subpath and cache are created under this
			// directory.
			File privateDir = application.useExternalStorage
							? musicDir.getPrimaryDir()
							: musicDir.getExternalDir(false);

			PlaybackNotifier notifier = PlaybackNotifier.InstanceHolder.INSTANCE;
			SharedPreferences preferences =
					PreferenceManager.getDefaultSharedPreferences(application);
			// With both preferences unset, downloadMobile is false because the Wi-Fi box defaults
			// to checked, while HD streaming on mobile is allowed.
			boolean downloadMobile = !preferences.getBoolean("wifi_checkbox", true);
			boolean streamHdOnMobile = preferences.getBoolean("hd_mobile_checkbox", true);

			// There are three modes: a negative playqueue_id walks the whole queue through
			// PlayQueueNavigator, a non-negative one walks that stored queue's items, and without
			// the extra a single track is taken from the song extras.
			if (intent.hasExtra("playqueue_id")) {
				long playqueue_id         = intent.getLongExtra("playqueue_id", -1);
				DaapDatabaseHelper helper = new DaapDatabaseHelper(getApplicationContext());

				// The -1 default is never used here because hasExtra was checked first, so only an
				// explicit negative value selects the navigator walk.
				if (playqueue_id < 0) {
					PlayQueueNavigator navigator = new PlayQueueNavigator(helper);
					try {
						navigator.open();
						// This walk checks neither cancellation flag, so it runs to the last queue
						// row even after an abort or a full cache.
						while (navigator.moveToNext()) {
							if ( ! this.controller.isTrackCached(navigator.getServerId(), navigator.getTrackId())) {

								ServerInfo info = store.getServer(navigator.getServerId());
								if (shouldDownload(info, navigator.getFormat(), networkState, downloadMobile,
												   streamHdOnMobile)) {

									// Computed for each row, since rows may belong to different
									// servers.
									boolean sameSession = DaaperApplication.matchesSession(info, networkState, emulator);

									notifier.showDownloadNotification(navigator.getSongName(), navigator.getArtistName());
									downloadSong(application, privateDir, info, navigator.getTrackId(),
												 sameSession, limitCount);
								}
							}
						}
					} finally {
						navigator.close();
					}

				} else {
					// The helper is closed in finally even if a download throws.
					helper.open();
					try {
						PlayqueueItemDelegate delegate = new PlayqueueItemDelegate(null, null,
																  helper, playqueue_id, 0, "");

						int count = delegate.getCount();
						// Cleared here so that an abort from an earlier intent does not stop this
						// queue; downloadSong overwrites it after each song.
						this.cancelled = false;
						for (int i=0; i<count && !this.cancelled; ++i) {
							// Its only assignment sets it to true, in createOutputSink when the
							// cache limit is reached, so after that every later stored-queue walk
							// on this service instance breaks at once.
							if (statusHandler.cancelled) break;

							long serverId = delegate.getServerId(i);
							long trackId  = delegate.getSongId(i);
							if ( ! this.controller.isTrackCached(serverId, trackId)) {
								ServerInfo info = store.getServer(serverId);
								if (shouldDownload(info, delegate.getFormat(i), networkState, downloadMobile,
												   streamHdOnMobile)) {

									boolean sameSession = DaaperApplication.matchesSession(info, networkState, emulator);

									notifier.showDownloadNotification(delegate.getSongName(i), delegate.getArtistName(i));
									downloadSong(application, privateDir, info, trackId,
												 sameSession, limitCount);
								}
							}
						}
					} finally {
						helper.close();
					}
				}

			} else {
				long serverID      = intent.getLongExtra("daapServerId", -1);
				long trackID       = intent.getLongExtra("daapSongId", -1);
				String trackName   = intent.getStringExtra("songName");
				String artistName  = intent.getStringExtra("artistName");
				String sampleRate  = intent.getStringExtra("songFormat");

				// Unlike in the queue walks, the notification is shown before the cache check, so
				// it also appears for a track that is already cached or refused.
				notifier.showDownloadNotification(trackName, artistName);
				if ( ! this.controller.isTrackCached(serverID, trackID)) {
					ServerInfo info = store.getServer(serverID);
					if (shouldDownload(info, sampleRate, networkState, downloadMobile, streamHdOnMobile)) {
						boolean sameSession = DaaperApplication.matchesSession(info, networkState, emulator);
						downloadSong(application, privateDir, info, trackID,
								     sameSession, limitCount);
					}
				}
			}
		}
	}

	/**
	 * Returns true only when every condition holds; they are checked left to right and stop at the
	 * first false. The first condition needs either no server info or an info.size of 0. The
	 * format string arrives as sampleRate and must pass the PlaybackPolicy.isNull check.
	 */
	private static boolean shouldDownload(ServerInfo info, String sampleRate,
	                                      ConnectivityReceiver.NetworkState networkState,
										  boolean downloadMobile, boolean hdOnMobile) {
		return (null == info || info.size == 0) &&
			 ! PlaybackPolicy.isNull(sampleRate) &&
			 ( ! PlaybackPolicy.canPlayFormat(sampleRate, networkState, hdOnMobile) || PlaybackPolicy.isPresent(info)) &&
			 PlaybackPolicy.hasFileSize(info) &&
			 PlaybackPolicy.isOffline(info) == false &&
			 PlaybackPolicy.isCached(info) == false &&
			 PlaybackPolicy.hasLocalSource(info) &&
			 PlaybackPolicy.canPlay(networkState, downloadMobile);
	}

	/**
	 * Runs one track's download to completion on the calling worker thread and records whether the
	 * request was aborted. The item URL comes from the daap_server_item string formatted with
	 * server.version and the track id. Files go under baseDir plus the subpath taken from
	 * server.lastSeen, in a cache named after this service's hash code.
	 */
	private void downloadSong(final DaaperApplication application, final File baseDir,
							  final ServerInfo server, final long trackID, boolean sameSession,
							  int limitCount) {

		String template = application.getString(R.string.daap_server_item);
		DaapRequest req = new DaapRequest(String.format(template, server.version, trackID),
				server.createdTime);

		// DownloadTask supplies the DownloadRequest whose aborted flag MediaDownloader may set and
		// which is read back below.
		DownloadTask downloader = new DownloadTask(server, sameSession);
		new MediaDownloader(downloader.request, req.build(), baseDir,
				AudioFileStore.getServerSubpath(server.lastSeen), trackID, limitCount, this.hashCode(),
				this.statusHandler).run();

		// An IO retry or a write failure sets aborted, and this ends the stored-queue loop after
		// the current song.
		this.cancelled = downloader.request.aborted;
	}

	/**
	 * The authenticated request that MediaDownloader runs with, using 10-second connect and socket
	 * timeouts; the body goes through the file sink, so getResult and getListener return null.
	 */
	private static final class DownloadRequest extends AuthenticatedRequest<FrameBuffer> {
		/**
		 * Set by MediaDownloader on an IO retry or a BufferProcessingException, and read by
		 * downloadSong after run returns.
		 */
		private boolean aborted;

		DownloadRequest(final ServerInfo server, final URI uri) {
			super("daaper", server.libraryName, uri, null);
			this.connectTimeout = 10000;
			this.socketTimeout = 10000;
		}

		@Override
		public final FrameBuffer getResult() {
			return null;
		}

		@Override
		public final ResultListener<FrameBuffer> getListener() {
			return null;
		}
	}

	/**
	 * The DownloadRequest is built after super returns, so it takes the uri field as
	 * StreamRequest's constructor leaves it.
	 */
	private static final class DownloadTask extends StreamRequest {
		DownloadRequest request;

		private DownloadTask(final ServerInfo server, boolean sameSession) {
			super(null, server, sameSession);
			this.request = new DownloadRequest(server, this.uri);
		}
	}

	/**
	 * Digest-authenticated download of one track into a FileBufferSink that posts status codes to
	 * StatusHandler; it reopens the file after the first two IO errors and gives up on the third.
	 */
	private static final class MediaDownloader extends DigestAuthRequest<FrameBuffer> {
		private File   file;
		private String path;
		private long   trackId;
		/**
		 * retryCount counts IO errors for this one download; ownerHashCode becomes the cache's
		 * name.
		 */
		private int    ownerHashCode, cacheLimit, retryCount;
		private StatusHandler statusHandler;

		MediaDownloader(DownloadRequest authRequest, String uri,
		                File privateFilesDir, String path, long trackId, int limit,
						int hashCode, StatusHandler handler) {
			super(authRequest, uri);
			this.file           = privateFilesDir;
			this.path           = path;
			this.trackId        = trackId;
			this.ownerHashCode  = hashCode;
			this.cacheLimit     = limit;
			this.statusHandler  = handler;
		}

		@Override
		protected final Exchange.OutputSink createOutputSink() {
			Exchange.OutputSink sink = new FileBufferSink(this.file, this.path, this.trackId,
												 this.ownerHashCode);
			// Only a nonzero limit is enforced, and the sink with its cache entry is already
			// opened before the count. Example: with a limit of 25 and 25 mp3 files counted, the
			// download is refused, code 2 is posted, the stored-queue loop is told to stop, and a
			// null sink is returned.
			if (this.cacheLimit != 0) {
				boolean canDownload = true;
				FileCache cache = ((FileBufferSink) sink).cache;
				// The files are counted in the directory above the cache's own directory.
				File trackDir = cache.cacheDir.getParentFile();

				int ownedCount = cache.countMp3Files(trackDir, false);
				if (this.cacheLimit != 0 && ownedCount >= this.cacheLimit) {
					canDownload = false;
				}

				if ( ! canDownload) {
					this.statusHandler.sendEmptyMessage(2);
					this.statusHandler.cancelled = true;
					sink = null;
				}
			}
			return sink;
		}

		@Override
		protected final void onBeforeRequest() {
			AppUtils.setAudioPriority();
		}

		@Override
		protected final HttpResponse executeWithAuth() {
			HttpResponse response = super.executeWithAuth();
			// The sink is opened for the length the response reports; closeFile keeps the file only
			// when that many bytes arrived.
			int fileSize = parseContentLength(response);
			((FileBufferSink) this.outputSink).seek(fileSize);
			return response;
		}

		@Override
		protected final void onComplete() throws IOException {
			super.onComplete();
			// Code 1 is posted before closeFile runs, so listeners hear of completion even when
			// the file is then dropped for a short byte count.
			this.statusHandler.sendEmptyMessage(1);
			((FileBufferSink) this.outputSink).close();
		}

		@Override
		protected final void handleIOException(final IOException e) {
			// Example: the first and second IO errors post code 4, mark the request aborted and
			// reopen the entry at its stored length; the third sets succeeded to false and leaves
			// the sink as it is.
			this.retryCount++;
			if (this.retryCount >= 3) {
				this.succeeded = false;

			} else {
				this.statusHandler.sendEmptyMessage(4);
				((DownloadRequest) getAuthRequest()).aborted = true;
				FileBufferSink sink = (FileBufferSink) this.outputSink;

				// Reopen the file at the bytes already written
				if (sink.cacheEntry != null) {
					long size = sink.cacheEntry.contentLength;
					sink.close();
					sink.seek((int) size);
				}
			}
		}

		@Override
		protected final void handleException(final Exception e) {
			super.handleException(e);
			// FileBufferSink.write throws BufferProcessingException when the file write fails; any
			// other exception gets only the superclass handling.
			if (e instanceof BufferProcessingException) {
				this.statusHandler.sendEmptyMessage(3);
				((DownloadRequest) getAuthRequest()).aborted = true;
				((FileBufferSink) this.outputSink).close();
			}
		}
	}

	/**
	 * Writes the response body into a FileCache entry named after the track id plus .mp3, under
	 * baseDir/relativePath, in a cache named by the owner hash code.
	 */
	private static final class FileBufferSink implements Exchange.OutputSink {
		final FileCache cache;
		FileCache.CacheEntry cacheEntry;

		private FileBufferSink( final File baseDir, String relativePath,
                                final long trackID, final int ownerHashCode) {
			final File parentDir = new File(baseDir, relativePath);
			this.cache = new FileCache(parentDir, String.valueOf(ownerHashCode));

			// If openEntry fails, the stack trace is printed and cacheEntry is left null.
			try {
				String filePath = String.valueOf(trackID) + ".mp3";
				this.cacheEntry = this.cache.openEntry(filePath, false);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Opens the entry's output stream at byte offset pos. It is called with the Content-Length
		 * once the response arrives, and with the stored length on an IO retry.
		 */
		final void seek(final int pos) {
			this.cacheEntry.openOutputStream(pos);
		}

		final void close() {
			try {
				this.cacheEntry.closeFile();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public final void write(final byte[] buffer, final int length)
				throws BufferProcessingException {
			try {
				// totalBytes is raised before the write, so it also counts a chunk whose write
				// then fails.
				this.cacheEntry.totalBytes += length;
				this.cacheEntry.outputStream.write(buffer, 0, length);
			} catch (final IOException e) {
				// The IOException is wrapped so that MediaDownloader.handleException can recognise
				// a file failure and post code 3.
				throw new BufferProcessingException(e);
			}
		}
	}

	/**
	 * Moves download status from the worker onto the main thread and publishes it; cancelled tells
	 * the stored-queue loop that the cache limit was hit.
	 */
	private static final class StatusHandler extends Handler {
		private AppServices stateStore = AppServices.getInstance();
		private boolean cancelled;

		@Override
		public final void handleMessage(final Message msg) {
			// The codes are 1 finished, 2 refused by the cache limit, 3 file write failed, and 4
			// IO error being retried; any other what value is ignored.
			switch (msg.what) {
				case 1:
				case 2:
				case 3:
				case 4:
					this.stateStore.putInteger("trackDownloadStatus", Integer.valueOf(msg.what));
					// Notifying after the put lets listeners read the new value from the store.
					this.stateStore.notifyListeners("trackDownloadStatus", false);
					break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PlaybackNotifier notifier = PlaybackNotifier.InstanceHolder.INSTANCE;
		notifier.cancelDownloadNotification();
	}

}
