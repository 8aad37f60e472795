package net.evvivo.network.client.requests;

/**
 * start2 is called before items are written and finish after the stream closes.
 */
public interface Lifecycle
{
	public void start2();
	public void finish();
}
