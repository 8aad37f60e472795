/*
 * Authenticated request whose config is a MessageSender; each getListener call builds a fresh
 * ItemStream that reports to that sender with the given headValue, and getResult returns a new
 * frame from DaapFrameFactory.
 */
package net.evvivo.network.client.daap;

import java.net.URI;

import net.evvivo.lib.android.messaging.MessageChannel;
import net.evvivo.lib.android.messaging.MessageSender;
import net.evvivo.network.client.http.AuthenticatedRequest;
import net.evvivo.network.client.http.ResultListener;
import net.evvivo.network.protocol.FrameBuffer;
import net.evvivo.network.protocol.daap.DaapCode;
import net.evvivo.network.protocol.daap.DaapFrameFactory;

public final class ItemStreamRequest extends AuthenticatedRequest
{
	private final long sessionId;
	private final DaapCode code;
	
	@Override
	public final FrameBuffer getResult()
	{
		DaapFrameFactory.getInstance();
		return DaapFrameFactory.createFrame();
	}
	
	@Override
	public final ResultListener getListener()
	{
		// The cast assumes that getConfig returns the MessageSender given to the constructor.
		return new ItemStream((MessageSender)super.getConfig(), this.code);
	}
	
	@Override
	public final MessageChannel getConfig()
	{
		return (MessageSender)super.getConfig();
	}

	/**
	 * sessionId and headValue are kept here; the password, URI and sender go to the superclass.
	 */
	public ItemStreamRequest(long sessionId, String password, URI requestUri, MessageSender config, DaapCode headValue)
	{
		super("diapente", password, requestUri, config);
		this.sessionId = sessionId;
		this.connectTimeout = 10000;
		this.socketTimeout = 5000;
		this.code = headValue;
	}
	
	public final MessageSender getMessenger()
	{
		return (MessageSender)super.getConfig();
	}
}
