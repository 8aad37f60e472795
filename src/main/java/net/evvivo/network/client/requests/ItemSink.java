package net.evvivo.network.client.requests;

/**
 * Receives each decoded item between start2 and finish.
 */
public interface ItemSink extends Lifecycle
{
	public void write(CodeSource item);
}
