/*
 * Lists a database's containers, sending the session id without a revision id.
 */
package net.evvivo.network.client.requests;

public final class ContainersRequest extends DaapRequest
{
	public ContainersRequest(int databaseId, long sessionId)
	{
		super(String.format("/databases/%d/containers", databaseId), sessionId, 0L);
	}
}
