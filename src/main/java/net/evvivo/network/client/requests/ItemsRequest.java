/*
 * Lists the items of one container in a database, sending the session id.
 */
package net.evvivo.network.client.requests;

public final class ItemsRequest extends DaapRequest
{
	public ItemsRequest(long sessionId, int databaseId, int containerId)
	{
		super(String.format("/databases/%d/containers/%d/items", databaseId, containerId), sessionId, 0L);
	}
}
