/*
 * Base endpoint that submits tasks to a shared executor and derives uri from the server model and
 * the enabled flag, recomputing it in the constructor and on every setEnabled.
 */
package net.evvivo.network.client.daap;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.lib.util.DialogUtils;
import net.evvivo.util.KeyValue;
import net.evvivo.network.client.http.HttpEndpoint;

public abstract class StreamRequest extends HttpEndpoint
{
	protected URI uri;
	public ServerInfo model;
	private final ExecutorService executor;
	
	public StreamRequest(ExecutorService executor, ServerInfo serverInfo, boolean enabled)
	{
		super(enabled);
		this.model = serverInfo;
		this.executor = executor;
		updateUri();
	}
	
	protected final Future<?> submitTask(Runnable runnable)
	{
		return this.executor.submit(runnable);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Recomputed after the superclass call, so subclasses reading uri after setEnabled get the
		// new one.
		updateUri();
	}
	
	private void updateUri()
	{
		KeyValue<String, Integer> location = DialogUtils.resolveTitle(this.model, enabled);
	    this.uri = buildUri(location.getKey(), location.getValue());
	}
}
