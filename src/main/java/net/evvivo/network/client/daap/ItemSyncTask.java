/*
 * Runs a digest-authenticated DAAP exchange whose output feeds an ItemStream session.
 * createOutputSink adds the caller's ItemSink to the session's listeners and starts every
 * listener, then the handler; close finishes them in the same order, so it depends on the sink
 * that createOutputSink made. Outcomes go to the request's MessageSender as code 0: arg1 1 on
 * completion, and arg1 0 with the exception message on IOException.
 */
package net.evvivo.network.client.daap;

import java.io.IOException;

import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.network.client.http.DigestAuthRequest;
import net.evvivo.network.client.http.Exchange;
import net.evvivo.network.client.http.ResultProvider;
import net.evvivo.network.client.requests.ItemSink;
import net.evvivo.network.client.daap.response.Session;
import net.evvivo.network.client.daap.response.SessionContext;
import net.evvivo.network.protocol.daap.DaapProtocolFrame;

public class ItemSyncTask extends DigestAuthRequest<DaapProtocolFrame>
{
	private static final String tag = ItemSyncTask.class.getName();
	private final ItemSink itemSink;
	private final TypeToken<String> resultKey;
	
	@Override
	protected final ResultProvider getRequestSource()
	{
		return (ItemStreamRequest)super.getAuthRequest();
	}

	public ItemSyncTask(ItemStreamRequest request, String path, ItemSink itemSink)
	{
		super(request, path);
		this.itemSink = itemSink;
		// The String key is interned once per task for the code 0 payloads.
		this.resultKey = TypeInterner.intern(new TypeToken<String>() {});
	}
	
	@Override
	protected final void close()
	{
		super.close();
		authenticated = false;
		// Assumes outputSink is the Exchange.Result from createOutputSink, whose stream is an
		// ItemStream.
		SessionContext context = ((ItemStream)((Exchange.Result)this.outputSink).stream).context;
		
		for (ItemSink itemSink : context.listeners)
		{
			itemSink.finish();
		}
		
		if (context.handler != null)
		{
			context.handler.finish();
		}
	}
	
	@Override
	protected final Exchange.OutputSink createOutputSink()
	{
		// The casts rely on the superclass building an Exchange.Result around an ItemStream.
		Exchange.Result result = (Exchange.Result)super.createOutputSink();
		Session session = (ItemStream)result.stream;
		
		// The sink is added before the loop so it also gets start; each call adds it again.
		if (this.itemSink != null)
		{
			session.context.listeners.add(this.itemSink);
		}
		
		SessionContext context = session.context;
		
		for (ItemSink itemSink : context.listeners)
		{
			itemSink.start();
		}
		
		if (context.handler != null)
		{
			context.handler.start();
		}
		
		return result;
	}
	
	@Override
	protected final void handleIOException(IOException e)
	{
		// The superclass handles the exception before the error message is sent.
		super.handleIOException(e);
		((ItemStreamRequest)super.getAuthRequest()).getMessenger().send(0, 0, 0, e.getMessage(), this.resultKey);
	}

	@Override
	protected final void onComplete()
	{
		((ItemStreamRequest)super.getAuthRequest()).getMessenger().send(0, 1, 0, null, this.resultKey);
	}
}
