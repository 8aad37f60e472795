package net.evvivo.lib.android.messaging;

import android.os.Handler;

/**
 * Receiving side of a pair, with its reader supplied by the builder.
 */
public class CommunicationHandler extends Handler {
	
	/** The reader set by {@link CommunicationPairBuilder#create()} */
	public MessageReader reader;
	
	public CommunicationHandler() {
		super();
	}
}
