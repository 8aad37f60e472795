package net.evvivo.network.client.requests;

/**
 * Receives each decoded item between start and finish.
 */
public interface ItemSink extends Lifecycle
{
	public void write(CodeSource item);
}
