package net.evvivo.lib.android.messaging;

import android.os.Handler;

import java.util.Map;

import net.evvivo.lib.android.TypeToken;

/**
 * Sends messages through a handler after checking each data type against the map shared with the
 * reader.
 */
public final class MessageSender implements MessageChannel {
	
	/** The handler attached to the message queue */
	public Handler handler;
	
	/** A map of valid message types. */
	private Map<Integer, TypeToken<?>> types;
	
	/** Not instantiated directly. */
	MessageSender(Handler handler, Map<Integer, TypeToken<?>> types) {
		this.handler = handler;
		this.types = types;
	}
	
	/**
	 * Sends an event with no extra arguments (what, arg1 and arg2 only).
	 * 
	 * @param what the event id (what)
	 * @param arg1 first int argument
	 * @param arg2 second int argument
	 */
	public final void send(int what, int arg1, int arg2) {
		// No type check here, because the message carries no obj for the reader to cast.
		this.handler.sendMessage(handler.obtainMessage(what, arg1, arg2));
	}
	
	public final <T> void send(
			final int what, 
			final T obj, 
			final TypeToken<T> type) {
		
		// Rejecting at send time makes a mismatch fail on the sender's thread instead of inside
		// the receiving handler.
		if (!checkType(what, type))
			throw new IllegalArgumentException("incorrect type");
		
		handler.sendMessage(handler.obtainMessage(what, obj));
	}
	
	@Override
	public final <T> void send(
			final int what, 
			final int arg1,
			final int arg2,
			final T obj, 
			final TypeToken<T> type) {
		
		if (!checkType(what, type)) 
			throw new IllegalArgumentException("incorrect type");
		
		handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
	}
	
	/**
	 * Checks that the supplied event key matches the supplied type.
	 * 
	 * @param what the event key
	 * @param type the message type
	 */
	private <T> boolean checkType(int what, TypeToken<T> type) {
		// An unregistered what is treated as a mismatch rather than allowed through.
		TypeToken<?> registeredType = this.types.get(what);
		if (registeredType != null)
			return registeredType.equals(type);
		return false;
	}
}
