/*
 * Audio proxy request whose config is the MessageSender, read back through getMessenger; the copy
 * constructor keeps another context's settings but writes to remainderFile.
 */
package net.evvivo.network.client.daap;

import java.io.File;
import java.net.URI;

import net.evvivo.lib.android.messaging.MessageSender;
import net.evvivo.network.client.http.proxy.AudioProxyRequest;
import net.evvivo.network.client.http.proxy.AudioStates;

public final class StreamContext extends AudioProxyRequest
{
	StreamContext(String password, URI baseUri, AudioStates audioStates, MessageSender messenger, File cacheFile, boolean appendTags)
	{
		super(password, baseUri, audioStates, messenger, cacheFile, appendTags);
	}

	public StreamContext(StreamContext copy, File remainderFile)
	{
		super(copy);
		// Set after super(copy), so it replaces whatever file the copy set.
		this.file = remainderFile;
	}
	
	public final MessageSender getMessenger()
	{
		return (MessageSender)super.getConfig();
	}
}
