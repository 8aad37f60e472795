package net.evvivo.lib.android.messaging;

import java.util.HashMap;
import java.util.Map;

import net.evvivo.lib.android.TypeToken;

/**
 * Builder class for {@link MessageSender} & {@link MessageReader} instances.
 *
 */
public final class CommunicationPairBuilder {

	/** The handler that receives the messages and the created reader */
	private CommunicationHandler handler;
	
	/**
	 * Set only by create and then handed to the handler.
	 */
	private MessageReader reader;
	
	/** A mapping of message keys and their types. */
	private Map<Integer, TypeToken<?>> types;
	
	/**
	 * Stays null until create runs, and register relies on that to detect creation.
	 */
	public MessageSender pair;
	
	public CommunicationPairBuilder(CommunicationHandler handler) {
		this.handler = handler;
		this.types = new HashMap<Integer, TypeToken<?>>();
	}
	
	/**
	 * Registers an event with this builder.
	 * <p>
	 * Registration must be performed <b>before</b> this instance's {@code create}
	 * method has been called; otherwise registration will throw an {@code
	 * IllegalStateException}.
	 * </p>
	 * 
	 * @param key 
	 *      The event key, ideally unique.
	 * @param eventType
	 *      The data type of the event.
	 * 
	 * @throws IllegalStateException
	 *      If called after the communication pair has been created, or if
	 *      the key has already been registered.
	 */               
	public final void register(int key, TypeToken<?> eventType) {
		if (pair != null) 
			throw new IllegalStateException(
					"cannot register after communication pair has been created");
		if (types.containsKey(key)) 
			throw new IllegalStateException("key already exists!");
		
		types.put(key, eventType);
	}
	
	public final void create() {
		// Both objects get the same map, so a type registered for the sender is always readable by
		// the reader.
		pair = new MessageSender(handler, types);
		reader = new MessageReader(types);
		// The handler has no reader until this runs, so messages handled earlier cannot be read
		// through it.
		this.handler.reader = reader;
	}
}
