/*
 * Session that forwards decoded items to a MessageSender as code 2 messages: sofm on start, each
 * item under its own code, and eofm on finish. Items whose code equals headValue are counted
 * instead of forwarded, and the count is reported as cntr.
 */
package net.evvivo.network.client.daap;

import net.evvivo.lib.android.TypeToken;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.messaging.MessageSender;
import net.evvivo.network.client.requests.CodeSource;
import net.evvivo.network.client.requests.DaapSink;
import net.evvivo.network.client.daap.response.Session;
import net.evvivo.network.protocol.daap.DaapCode;

public final class ItemStream extends Session
{
	public ItemStream(MessageSender messageSender, DaapCode headValue)
	{
		super(new ItemStreamSink(messageSender, headValue));
	}
	
	static final class ItemStreamSink implements DaapSink 
	{
		private int itemCount;
		private TypeToken<CodeSource> codeClass = TypeInterner.intern(new TypeToken<CodeSource>() {});
		private MessageSender messenger;
		private final DaapCode code;
		
		private ItemStreamSink(MessageSender messenger, DaapCode headValue) 
		{
			this.messenger = messenger;
			this.code = headValue;
		}
		
		@Override
		public final void write(CodeSource item) 
		{
			// A null headValue forwards every item.
			if (this.code == null || this.code.code != item.getCode())
			{
				messenger.send(2, item.getCode(), 0, item, codeClass);
			}
			else
			{
				this.itemCount++;
				
				// report progress every 100 items of the counted code
				if (this.itemCount % 100 == 0)
				{
					// With 250 counted items this sends 100 and 200, and finish then sends 250.
					messenger.send(2, DaapCode.cntr.code, this.itemCount);
				}
			} 
		}

		@Override
		public final void start() {
			this.messenger.send(2, DaapCode.sofm.code, 0);
		}

		@Override
		public final void finish() 
		{
			// A count of 200 is sent again here, after the progress message at 200.
			if (this.code != null && itemCount != 0)
	 		{
	 			this.messenger.send(2, DaapCode.cntr.code, this.itemCount);
	 		}
			 
			this.messenger.send(2, DaapCode.eofm.code, 0);
		}
	}
}
