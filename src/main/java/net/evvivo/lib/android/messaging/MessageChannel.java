package net.evvivo.lib.android.messaging;

import net.evvivo.lib.android.TypeToken;

/**
 * Sending side of a pair, where each obj is checked against the type registered for its key.
 */
public interface MessageChannel {  
	
	/**
	 * Sends an event with an Object argument. The event data type is
	 * checked before the event is sent.
	 * 
	 * @param <T> the data object type
	 * @param key the event key
	 * @param arg1 integer argument 1
	 * @param arg2 integer argument 2 
	 * @param data the event data object 
	 * @param dataType the class of the data object (for checking only)
	 */
	public <T> void send(
			int key, int arg1, int arg2,
			T data, 
			TypeToken<T> dataType);
}
