/*
 * Collects listener registrations per key and applies them to an EventTracker as a group. bind and
 * bindConsumable only record a Registration; attach installs them in the store, detach takes them
 * out, and deliver pushes the store's current value to one registration. Each key can be
 * registered once per binder. The registered flag makes attach and detach act only when the state
 * changes, while deliver and deliverAll do not check it.
 */
package net.evvivo.task;

import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.evvivo.lib.android.TypeToken;
import net.evvivo.task.EventTracker.BaseListener;
import net.evvivo.task.EventTracker.ConsumableListener;
import net.evvivo.task.EventTracker.ValueListener;

public final class PropertyBinder {
	public boolean registered;
	public Map<String, Registration<?>> registrations;
	/**
	 * The tracker whose listener maps attach and detach change.
	 */
	public EventTracker store;

	public PropertyBinder(EventTracker store) {
		registrations = new HashMap<>();
		this.store = store;
	}

	public final <T> void bind(String key, TypeToken<T> type, ValueListener<T> listener) {
		bind(key, type, listener, null);
	}

	public final <T> void bind(String key, TypeToken<T> type, ValueListener<T> listener, T fallback) {
		register(key, type, listener, fallback, false);
	}

	public final <T> void bindConsumable(String key, TypeToken<T> type, ConsumableListener<T> listener) {
		register(key, type, listener, null, true);
	}

	private <T> void register(String key, TypeToken<T> type, BaseListener<T> listener, T fallback, boolean consumable) {
		// A second registration for a key throws, whichever listener kind either one uses.
		if (registrations.containsKey(key)) {
			throw new IllegalArgumentException("resultType already exists");
		}

		registrations.put(key, new Registration<>(listener, consumable, fallback, type));
	}

	/**
	 * Repeated calls do nothing. Value listeners are added with the same checks addListener makes,
	 * but into the valueListeners set. A throw partway leaves earlier keys attached while registered
	 * stays false.
	 */
	public final void attach() {
		if (registered) {
			return;
		} else {
			for (String key : registrations.keySet()) {
				Registration<?> registration = registrations.get(key);

				if (registration.consumable) {
					store.addListener(key, registration.type, (ConsumableListener) registration.listener);
				} else {
					EventTracker tracker = store;
					TypeToken type = registration.type;
					ValueListener listener = (ValueListener) registration.listener;
					if (tracker.enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
						throw new IllegalStateException("must be called in main thread");
					}
					if (tracker.consumableListeners.containsKey(key)) {
						throw new IllegalArgumentException("consumable listener exists on " + key);
					}
					// Fixes or checks the key's type token in the store, so a mismatch throws
					// before the listener is added.
					tracker.ensureType(key, type);
					Set set = tracker.valueListeners.get(key);
					// The first value listener for a key creates the set; it is stored back each
					// time.
					if (set == null) {
						set = new HashSet<>();
					}
					set.add(listener);
					tracker.valueListeners.put(key, set);
				}
			}
			registered = true;
		}
	}

	public final void detach() {
		if (!registered) {
			return;
		} else {
			for (String key : registrations.keySet()) {
				Registration<?> registration = registrations.get(key);

				if (registration.consumable) {
					String.format("datum listener removed: %s", key);
					// Removes whatever consumable listener the store holds for this key.
					store.consumableListeners.remove(key);
				} else {
					ValueListener listener = (ValueListener) registration.listener;
					// A key with no value listener set in the store is skipped.
					Set set = store.valueListeners.get(key);
					if (set != null) {
						// Throws when this binder's listener is no longer in the set.
						if (!set.remove(listener)) {
							throw new IllegalArgumentException("listener does not exist: " + key);
						}
						String.format("datum listener removed: %s", key);
						// An empty set passes removeListener's size check, so the key is dropped
						// from valueListeners.
						if (set.isEmpty()) {
							store.removeListener(key);
						}
					}
				}
			}
			registered = false;
		}
	}

	public final void deliver(String key) {
		Registration<?> registration = registrations.get(key);
		// Keys absent from the store are skipped; a key without a registration in this binder
		// throws a NullPointerException when it is read below.
		if (store.hasKey(key)) {
			Object notifiedValue = store.get(key, registration.type);
			// The fallback replaces only a stored null, never a stored value.
			if (notifiedValue == null && registration.defaultValue != null) {
				notifiedValue = registration.defaultValue;
			}

			// Null is delivered only for Void tokens. Example: an Integer key holding null with no
			// fallback notifies nothing.
			if (notifiedValue != null || registration.type.getRawType() == Void.class) {
				final boolean consumed;
				if (registration.consumable) {
					consumed = ((ConsumableListener) registration.listener).consume(notifiedValue);
				} else {
					((ValueListener) registration.listener).onValue(notifiedValue);
					consumed = false;
				}
				// Only a consumable listener returning true removes the key from the store.
				if (consumed) {
					store.remove(key);
				}
			}
		}
	}

	public final void deliverAll() {
		// Delivers to each registration in HashMap order, whether attached or not.
		for (String key : registrations.keySet()) {
			deliver(key);
		}
	}

	/**
	 * Record of one binding: listener, type token, kind and fallback value.
	 */
	private static final class Registration<T> {
		BaseListener<T> listener;
		TypeToken<T> type;
		boolean consumable;
		T defaultValue;

		private Registration(BaseListener<T> listener, boolean consumable, T defaultValue, TypeToken<T> type) {
			this.listener = listener;
			this.type = type;
			this.consumable = consumable;
			this.defaultValue = defaultValue;
		}
	}

}
