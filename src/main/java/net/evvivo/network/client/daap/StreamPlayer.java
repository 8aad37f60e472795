/*
 * Owns the client side of audio streaming. The constructor builds a MessageHandler, registers a
 * payload key for each message code that carries data, and creates the StreamContext that shares
 * the resulting MessageSender with every DurationStreamer submitted by stream. Messages the
 * streamers send come back through MessageHandler.handleMessage, which decodes payloads with the
 * same keys and turns each code into a PlaybackListener call, or into an HttpEndpoint.Callback
 * call for code 1. setEnabled recomputes the URI and pushes it into the shared StreamContext.
 */
package net.evvivo.network.client.daap;

import android.os.Message;

import java.io.File;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.evvivo.daaper.DaaperApplication;
import net.evvivo.daaper.model.ServerInfo;
import net.evvivo.daaper.service.AudioProxyServer.DaapRequest;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.messaging.CommunicationHandler;
import net.evvivo.lib.android.messaging.CommunicationPairBuilder;
import net.evvivo.network.client.http.HttpEndpoint;
import net.evvivo.network.client.http.Stoppable;
import net.evvivo.network.client.http.proxy.AudioStates;

public class StreamPlayer extends StreamRequest
{
	private static final String tag = StreamPlayer.class.getSimpleName();
	final static TypeToken<byte[]> artworkKey = TypeInterner.intern(new TypeToken<byte[]>() {});
	final static TypeToken<Stoppable> frameKey = TypeInterner.intern(new TypeToken<Stoppable>() {});
	final static TypeToken<String> stringKey = DaaperApplication.getAppState().stringType;
	public final MessageHandler handler;
	private final CommunicationPairBuilder messenger;
	public StreamContext stream;
	
	public static final class MessageHandler extends CommunicationHandler
	{
		/**
		 * Used without a null check for codes 3, 4, 5, 6, 8 and 9, so it has to be set before
		 * those arrive.
		 */
		public PlaybackListener listener;
		public StreamPlayer owner;
		public boolean released;
		
		private MessageHandler(StreamPlayer owner)
		{
			this.owner = owner;
		}
		
		@Override
		public final void handleMessage(Message message)
		{
			super.handleMessage(message);
			
			// Once released, messages are dropped after the superclass has seen them.
			if (this.released)
			{
				return;
			}
			else if (this.reader == null)
			{
				throw new IllegalStateException("null ITC Message Receiver");
			}
			
			switch (message.what) 
			{
				case 8:
				{
					switch (message.arg1) 
					{
						case 0:
						{
							// Parses the seek offset text from DurationStreamer.resetFlags; a
							// non-numeric string throws before onFlagsReset.
							Long.parseLong((String)message.obj);
							listener.onFlagsReset(message.arg2);
							break;
						}
						case 1:
						{
							listener.onStreamError((String)message.obj);
							break;
						}
						case 2:
						{
							listener.onResumed();
						};
					}
					
					return;
				}
				case 9:
				{
					listener.onFinish();
					return;
				}
				// Code 5 is sent when a DurationStreamer starts running, and code 6 after it
				// finishes.
				case 5:
				{
					final Stoppable stopperResumer = reader.read(message, frameKey);
					listener.onFrame(stopperResumer);
					return;
				}
				case 6:
				{
					final Stoppable stopperResumer = reader.read(message, frameKey);
					listener.onFrameWritten(stopperResumer);
					return;
				}
				case 4:
				{
					final byte[] data = reader.read(message, artworkKey);
					{
						listener.onArtwork(data);
					}
					
					return;
				}
				case 1:
				{
					// Code 1 goes to the owner's HttpEndpoint.Callback, which may be null, not to
					// the PlaybackListener.
					HttpEndpoint.Callback listener = owner.listener;
					String content = reader.read(message, stringKey);
					
					// arg1 1 carries a message body, and arg1 0 an error with the status code in
					// arg2; other values are ignored.
					switch (message.arg1) 
					{
						case 1:
						{
							String.format("HTML response:\n %s", content);
							
							if (listener != null)
							{
								listener.onMessage(content);
							}
							
							return;
						}
						case 0:
						{
							int statusCode = message.arg2;
							String.format("HTTP %d %s", statusCode, content);
							
							if (listener != null)
							{
								listener.onError(statusCode, content);
							}
							
							return;
						}
						default:
						{
							return;
						}
					}
				}
				case 3:
				{
					// arg1 0 and 1 come from DurationStreamer's computed duration, CBR or VBR; 2
					// carries the truncated seek duration.
					switch (message.arg1)
					{
						case 0:
						{
							Strings.format("received and notifying computed duration: %d cbr", message.arg2);
							listener.onDurationComputed(message.arg2, false);
							return;
						}
						case 1:
						{
							Strings.format("received and notifying computed duration: %d vbr", message.arg2);
							listener.onDurationComputed(message.arg2, true);
							return;
						}
						case 2:
						{
							listener.onSeek(message.arg2);
							return;
						}
					}
				}
			}
		}
	}
	
	public StreamPlayer(ExecutorService threadPool, ServerInfo model, AudioStates audioStates, File cacheFile, boolean enabled)
	{
		super(threadPool, model, enabled);
		
		this.handler = new MessageHandler(this);
		this.messenger = new CommunicationPairBuilder(this.handler);
		// Codes 3 and 9 carry no payload and are not registered.
		this.messenger.register(4, artworkKey);
		this.messenger.register(0, stringKey);
		this.messenger.register(1, stringKey);
		this.messenger.register(5, frameKey);
		this.messenger.register(8, stringKey);
		this.messenger.register(6, frameKey);
		this.messenger.create();
		// A zero size selects the library name as the password and turns appendTags on.
		boolean isSharingName = model.size == 0l;
		// this.uri is already set here because the StreamRequest constructor computed it.
		this.stream = new StreamContext(isSharingName ? model.libraryName : model.versionString, this.uri, audioStates, this.messenger.pair, cacheFile, isSharingName);
	}
	
	@Override
	public final void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// Runs after super.setEnabled, which recomputes uri, so the stream gets the new value.
		stream.setUri(uri);
	}
	
	public final Future<?> stream(Socket track, DaapRequest endpoint)
	{
		// Each call creates a new DurationStreamer sharing the single StreamContext and hands it
		// to the executor.
		return submitTask(new DurationStreamer(this.stream, track, endpoint)); 
	}
	
	/**
	 * Callbacks are invoked from MessageHandler.handleMessage as the matching codes arrive.
	 */
	public static interface PlaybackListener
	{
		public void onResumed();
		public void onSeek(int duration);
		public void onDurationComputed(int durationInSeconds, boolean vbr);
		public void onStreamError(String message);
		public void onFrame(Stoppable playbackProgress);
		public void onArtwork(byte[] artworkDetail);
		public void onFinish();
		public void onFlagsReset(int errorType);
		public void onFrameWritten(Stoppable stopper);
	}
}
