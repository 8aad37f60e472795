package net.evvivo.network.client.http.artwork;

import java.io.File;

import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.util.KeyValue;

/**
 * What artwork is looked for: the album, and the DAAP server item whose own artwork is tried
 * first. Without a server host stays null and no server artwork is asked for.
 */
public final class ArtworkLookup
{
	public final File cacheDir;
	public final String artist;
	public final String album;
	/**
	 * Part of the request's identity: ArtworkProviderManager.matchesRequest compares it with
	 * artist and album.
	 */
	public final int providerIndex;
	/** the item id of the song */
	public final long itemId;
	/** host and port of the server */
	public String host;
	public int port;
	/** session id */
	public long sessionId;
	/** database id */
	public int databaseId;

	public ArtworkLookup(final ServerInfo server, final File cacheDir, final String artist, final String album,
		final int providerIndex, final long itemId, final boolean currentSession)
	{
		this.cacheDir = cacheDir;
		this.artist = artist;
		this.album = album;
		this.providerIndex = providerIndex;
		this.itemId = itemId;
		// Without a server, port, sessionId and databaseId also stay 0.
		if (server != null)
		{
			// The address in the current network, as for the other requests to this server.
			KeyValue<String, Integer> location = DialogUtils.resolveTitle(server, currentSession);
			host = location.getKey();
			port = location.getValue();
			// The item is later addressed with these two values.
			sessionId = server.createdTime;
			databaseId = server.version;
		}
	}
}
