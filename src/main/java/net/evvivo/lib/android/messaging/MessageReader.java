package net.evvivo.lib.android.messaging;

import android.os.Message;

import java.util.Map;

import net.evvivo.lib.android.TypeToken;

/**
 * Reads messages received by a {@link CommunicationHandler}. A MessageReader
 * shares a mapping of types with its associated
 * {@link CommunicationPairBuilder}. Instances of this class are usually
 * created by a CommunicationPairBuilder.
 *
 */
public final class MessageReader {

	/** A map of message types, identified by their {@link Message#what} fields. */
	private Map<Integer, TypeToken<?>> types;
	
	/**
	 *  Creates a new {@code MessageReader} instance with the supplied message
	 *  types. 
	 *  
	 *  @param types
	 *  	A map of valid message types. Each key is a value of a message's
	 *  	{@link Message#what} field and each value is the {@link TypeToken} of the
	 *  	data contained in correspnding messages' {@link Message#obj} field.
	 */
	public MessageReader (Map<Integer, TypeToken<?>> types) {
		// The map is kept by reference, not copied, so it is the same map the builder fills and
		// the sender checks against.
		this.types = types;
	}
	
	/**
	 * Reads the supplied message as an instance of the specified type. 
	 * <p>
	 * This implementation first checks if the {@code type}
	 * matches the supplied message type, and then casts the Object.
	 * </p>
	 * 
	 * @param message
	 *            The message to be read 
	 * @param type
	 *            The type of the message to be read.
	 * @return 
	 * 	The object contained in the {@code Message.obj}, cast to the type.
	 * 	
	 * @throws IllegalArgumentException
	 *             if {@code type} does not match the type registed with the
	 *             Message's {@link Message#what int}. 
	 */
	public final <T> T read(Message message, TypeToken<T> type) {
		// An unregistered what gives null here, which is rejected below together with a registered
		// but different type.
		TypeToken<T> registeredType = (TypeToken<T>) types.get(message.what);
		if (registeredType == null || !registeredType.equals(type))
			throw new IllegalArgumentException("type mismatch");
		// Only the registered type is compared, so the cast trusts whoever sent the message to
		// have supplied a matching obj.
		return (T) message.obj;
	}
}
