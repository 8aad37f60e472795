/*
 * Typed in-memory key-value store with listeners. Each key holds an Entry whose TypeToken is fixed
 * at its first put or ensureType, and later puts or gets with another token throw
 * IllegalArgumentException. A key has either one consumable listener or a set of value listeners,
 * not both, and notifyListeners hands them the current value and can remove the key. When
 * enforceMainThread is set, most operations throw unless called on the main looper's thread.
 * Void-typed keys store no value; whether they count as set is tracked in voidKeys.
 */
package net.evvivo.task;

import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.evvivo.lib.Strings;
import net.evvivo.lib.android.TypeInterner;
import net.evvivo.lib.android.TypeToken;
import net.evvivo.util.BaseRegistry;

public abstract class EventTracker extends BaseRegistry implements DataStoreApi {
	private static final String TAG = EventTracker.class.getSimpleName();

	boolean enforceMainThread;

	/**
	 * An entry may exist with a null value (ensureType creates such entries), which is why hasKey
	 * and hasValue can differ.
	 */
	private final Map<String, Entry<?>> entries;
	/**
	 * Void-typed keys that hasValue reports as set.
	 */
	private final Set<String> voidKeys;

	/**
	 * Value listener sets per key; PropertyBinder.attach writes into this map directly.
	 */
	final Map<String, Set<ValueListener<?>>> valueListeners;
	/**
	 * At most one consumable listener per key.
	 */
	final Map<String, ConsumableListener<?>> consumableListeners;

	/**
	 * Shared tokens used by the typed put and get helpers; get and put compare tokens with equals.
	 */
	public final TypeToken<Integer> intType = TypeInterner.intern(new TypeToken<Integer>() {});
	public final TypeToken<Long> longType = TypeInterner.intern(new TypeToken<Long>() {});
	public final TypeToken<String> stringType = TypeInterner.intern(new TypeToken<String>() {});
	private final TypeToken<Float> floatType = TypeInterner.intern(new TypeToken<Float>() {});
	public final TypeToken<Boolean> booleanType = TypeInterner.intern(new TypeToken<Boolean>() {});
	public final TypeToken<Void> voidType = TypeInterner.intern(new TypeToken<Void>() {});

    public EventTracker() {
    	entries = new HashMap<>();
    	voidKeys = new HashSet<>();

    	valueListeners = new HashMap<>();
    	consumableListeners = new HashMap<>();
    }

	public final boolean hasKey(String key) {
		if (enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		return entries.containsKey(key);
	}

	@Override
	public final boolean hasValue(String key) {
		if (enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		final boolean result;
		if (!hasKey(key)) {
			result = false;
		} else if(entries.get(key).type.equals(voidType)) {
			result = voidKeys.contains(key);
		} else {
			result = entries.get(key).value != null;
		}

		return result;
	}

	public final <T> T get(String key, TypeToken<T> type) {
		if (enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		Entry<T> entry;
		// Throws for a missing key or a different token; a key that exists without a value returns
		// null.
		if ((entry = (Entry<T>) entries.get(key)) == null || !type.equals(entry.type)) {
			throw new IllegalArgumentException("no matching resultType or incorrect type");
		}

		return entry.value;
	}

	public final <T> T getOrDefault(String key, TypeToken<T> type, T fallback) {
		// Missing or valueless keys give the fallback; a present value with a different token
		// still throws in get.
		return hasValue(key) ? get(key, type) : fallback;
	}

	public final String getString(String key, String fallback) {
		return getOrDefault(key, stringType, fallback);
	}

	public final Integer getInteger(String key) {
		return get(key, intType);
	}

	public final Integer getInteger(String key, Integer fallback) {
		return hasValue(key) ? getInteger(key) : fallback;
	}

	public final Boolean getBoolean(String key) {
		return get(key, booleanType);
	}

	public final Boolean getBoolean(String key, Boolean fallback) {
		return hasValue(key) ? getBoolean(key) : fallback;
	}

	@Override
	public final void remove(String key) {
		if(enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		String.format("delete %s", key);
		entries.remove(key);
		voidKeys.remove(key);
	}

	@Override
	public final <T> void put(String key, TypeToken<T> type, T value) {
		if(enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		Entry<T> entry;
		// An existing entry keeps its token, so only a matching type may replace it; void keys are
		// marked in voidKeys instead of storing a value.
		if ((entry = (Entry<T>) entries.get(key)) != null) {
			if (!entry.type.equals(type)) {
				throw new IllegalArgumentException("type mismatch");
			}
			String.format("replaced %s with %s", key, (value != null ? value : "null").toString());
			if(type.equals(voidType)) {
				voidKeys.add(key);
			} else {
				entry.value = value;
			}
		} else {
			String.format("new %s with %s", key, (value != null ? value : "null").toString());
			// A new entry stores the value as given, null included.
			entries.put(key, new Entry<>(type, value));
		}
	}

	public final <T> T pop(String key, TypeToken<T> type) {
		// get runs first, so a missing key or wrong token throws before anything is removed.
		T value = get(key, type);
		remove(key);

		return value;
	}

	@Override
	public final void notifyKeep(String key) {
		notifyListeners(key, false);
	}

	@Override
	public final void notifyAndRemove(String key) {
		notifyListeners(key, true);
	}

	public final void notifyListeners(String key, boolean remove) {
		if(enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		final boolean hasValueListeners = valueListeners.containsKey(key);
		final boolean hasConsumableListener = consumableListeners.containsKey(key);
		// With no listeners the only effect is the optional removal.
		if (hasValueListeners || hasConsumableListener) {
			Entry entry = entries.get(key);
			final Object value = entry != null ? entry.value : null;
			final boolean isNullValue = value == null;

			if(hasConsumableListener) {
				// The consumable listener decides removal by its return value; the remove argument
				// is not used on this path.
				if (((ConsumableListener) consumableListeners.get(key)).consume(value)) {
					remove(key);
				}
			} else  {
				// Every value listener gets the same value, null included, in HashSet iteration
				// order.
				for (ValueListener listener : valueListeners.get(key)) {
					Strings.format("notifying %s%s", isNullValue ? "NULL " : "", key);
					listener.onValue(value);
				}

				if (remove) {
					remove(key);
				}
			}

		} else {
			if(remove) {
				remove(key);
			}
		}
	}

	public final void putString(String key, String value) {
		put(key, stringType, value);
	}

	public final void putInteger(String key, Integer value) {
		put(key, intType, value);
	}

	public final void putLong(String key, Long value) {
		put(key, longType, value);
	}

	public final void putBoolean(String key, Boolean value) {
		put(key, booleanType, value);
	}

	public final void putNull(String key) {
		put(key, voidType, null);
	}

	/**
	 * Creates an empty entry so a listener can be registered before any put, which fixes the key's
	 * type from then on.
	 */
	final <T> void ensureType(String key, TypeToken<T> type) {
		Entry<T> entry;
		if (!hasKey(key)) {
			entry = new Entry<>(type, null);
			entries.put(key, entry);
		} else if (!type.equals(entries.get(key).type)) {
			throw new IllegalArgumentException("type mismatch");
		}
	}

	public final <T> void addListener(String key, TypeToken<T> type, ConsumableListener<T> listener) {
		if(enforceMainThread && Looper.myLooper() != Looper.getMainLooper()) {
			throw new IllegalStateException("must be called in main thread");
		}

		// Keeps the two listener kinds exclusive on one key.
		if (valueListeners.containsKey(key)) {
			throw new IllegalArgumentException("non-consumable listener exists on " + key);
		}

		ensureType(key, type);

		if(!consumableListeners.containsKey(key)) {
			consumableListeners.put(key, listener);
		} else {
			throw new IllegalArgumentException("listener is already set on " + key);
		}
	}

	/**
	 * Has no main-thread check; a value set with more than one listener throws instead of being
	 * dropped.
	 */
	public final void removeListener(String key) {
		if (consumableListeners.containsKey(key)) {
			consumableListeners.remove(key);
		} else {
			Set set = valueListeners.get(key);
			if (set != null && set.size() > 1) {
				throw new IllegalArgumentException("resultType has multiple listeners");
			}
			valueListeners.remove(key);
		}
	}

	public interface ValueListener<T> extends BaseListener<T> {
		void onValue(T value);
	}

	public interface ConsumableListener<T> extends BaseListener<T> {
		boolean consume(T value);
	}

	interface BaseListener<T> {
	}

	/**
	 * Pairs a fixed type token with a mutable value.
	 */
	private final class Entry<T> {
		final TypeToken<T> type;
		T value;

		private Entry(TypeToken<T> type, T value) {
			this.type = type;
			this.value = value;
		}
	}
}
