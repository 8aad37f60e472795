package net.evvivo.network.client.requests;

/**
 * start is called before items are written and finish after the stream closes.
 */
public interface Lifecycle
{
	public void start();
	public void finish();
}
