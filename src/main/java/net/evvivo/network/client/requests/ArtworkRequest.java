/*
 * Builds the artwork path for one item of one database, sending the session id and no revision id.
 */
package net.evvivo.network.client.requests;

public final class ArtworkRequest extends DaapRequest
{
	public ArtworkRequest(long sessionId, int databaseId, long itemId)
	{
		this(sessionId, databaseId, itemId, (byte)0);
	}
	
	private ArtworkRequest(long sessionId, int databaseId, long itemId, byte currentItem)
	{
		super(String.format("/databases/%d/items/%d/extra_data/artwork", databaseId, itemId), sessionId, 0L);
	}
}
