/*
 * Streams one proxied audio request and reports its progress through the StreamContext's
 * MessageSender as numbered messages that StreamPlayer.MessageHandler dispatches: 3 for duration
 * or seek, 4 for artwork, 5 when run starts, 6 after finish, 8 with arg1 0, 1 or 2 for flag reset,
 * error or resume, and 9 once the cache entry is complete. Each override calls the superclass
 * method and sends its message either before or after it. writeHeadersAndFrames fills audioStates,
 * and executeWithAuth sets writingCache, which close later reads.
 */
package net.evvivo.network.client.daap;

import java.io.IOException;
import java.net.Socket;

import net.evvivo.daaper.service.AudioProxyServer.DaapRequest;
import net.evvivo.daaper.service.FileCache.CacheEntry;
import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.messaging.MessageSender;
import net.evvivo.network.client.http.AuthenticatedRequest;
import net.evvivo.network.client.http.ResultProvider;
import net.evvivo.network.client.http.Stoppable;
import net.evvivo.network.client.http.proxy.AudioStates;
import net.evvivo.network.client.seek.SeekableAudioConnection;

import org.apache.http.HttpResponse;

public class DurationStreamer extends SeekableAudioConnection
{
	private static final String tag = DurationStreamer.class.getSimpleName();
	private AudioStates audioStates;
	private boolean writingCache;
	/**
	 * These are the same keys StreamPlayer registers for codes 8, 5 and 6, so its reader can
	 * decode these payloads.
	 */
	private final TypeToken<String> stringKey;
	private final TypeToken<Stoppable> frameKey;
	
	@Override
	public final AuthenticatedRequest getAuthRequest()
	{
		return (StreamContext)super.getAuthRequest();
	}

	@Override
	public final ResultProvider getRequestSource()
	{
		return (StreamContext)super.getAuthRequest();
	}

	public DurationStreamer(StreamContext streamContext, Socket client, DaapRequest request)
	{
		super(streamContext, client, request);
		this.stringKey = StreamPlayer.stringKey;
		this.frameKey = StreamPlayer.frameKey;
	}
	
	@Override
	public final void writeHeadersAndFrames(byte[] header, int startFrameStart, int firstBoundary)
	{
		super.writeHeadersAndFrames(header, startFrameStart, firstBoundary);
		StreamContext streamContext = (StreamContext)super.getAuthRequest();
		this.audioStates = streamContext.states;
		MessageSender messenger = streamContext.getMessenger();
		
		// A zero seekDuration sends arg1 1 for VBR or 0 for CBR with the song duration, plus the
		// artwork; otherwise only the seek is sent.
		if (audioStates.seekDuration == 0.0f)
		{
			boolean vbr = this.audioStates.vbrInfo != null;
			Strings.format("transmitting computed duration %d vbr %b", this.audioStates.songDuration, vbr);
			messenger.send(3, vbr ? 1 : 0, this.audioStates.songDuration);
			messenger.send(4, this.audioStates.albumCoverArt, StreamPlayer.artworkKey);
		}
		else
		{
			new StringBuilder("transmitting seek duration ").append(this.audioStates.seekDuration);
			// arg1 2 makes the handler call onSeek; the float is truncated, e.g. 95.7 becomes 95.
			messenger.send(3, 2, (int)this.audioStates.seekDuration);
		}
	}
	
	@Override
	public final void reportError(int statusCode, String error)
	{
		super.reportError(statusCode, error);
	}
	
	@Override
	public void run()
	{
		Strings.format("transmitting Resumable hash %d", hashCode());
		StreamContext streamContext = (StreamContext)super.getAuthRequest();
		MessageSender messenger = streamContext.getMessenger();
		messenger.send(5, this, this.frameKey);
		super.run();
	}
	
	@Override
	public final void finish() throws IOException
	{
		Strings.format("transmitting endOfStream hash %d", hashCode());
		// Code 6 follows the superclass finish, so it is not sent if that throws.
		super.finish();
		StreamContext streamContext = (StreamContext)super.getAuthRequest();
		MessageSender messenger = streamContext.getMessenger();
		messenger.send(6, this, this.frameKey);
	}
	
	@Override
	public final HttpResponse executeWithAuth()
	{
		HttpResponse response = super.executeWithAuth();
		this.writingCache = this.cacheEntry.outputStream != null;
		return response;
	}
	
	@Override
	public final void close()
	{
		super.close();
		CacheEntry cacheEntry = this.cacheEntry;
		
		// Clearing the flag keeps code 9 from being sent again by a later close.
		if (this.writingCache && cacheEntry.complete)
		{
			this.writingCache = false;
			MessageSender messenger = ((StreamContext)super.getAuthRequest()).getMessenger();
			messenger.handler.sendMessage(messenger.handler.obtainMessage(9));
		}
	}

	@Override
	protected final void onError(int statusCode, String message) throws InterruptedException
	{
		((StreamContext)super.getAuthRequest()).getMessenger().send(8, 1, statusCode, message, this.stringKey);
		super.onError(statusCode, message);
	}

	/**
	 * arg1 2 reaches listener.onResumed before the superclass resumes.
	 */
	@Override
	public final void onResume(boolean alreadyConnected)
	{
		((StreamContext)super.getAuthRequest()).getMessenger().send(8, 2, 0);
		super.onResume(alreadyConnected);
	}

	/**
	 * The offset travels as a decimal string that the handler parses with Long.parseLong; any
	 * failure while sending is printed so that super.resetFlags still runs.
	 */
	@Override
	public final void resetFlags(int errorType)
	{
		try 
		{
			((StreamContext)super.getAuthRequest()).getMessenger().send(8, 0, errorType, String.valueOf(getDaapRequest().seekOffset), this.stringKey);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		
		super.resetFlags(errorType);
	}
}
