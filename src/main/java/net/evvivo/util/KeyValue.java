/*
 * Mutable Map.Entry pair holding a key and a value. setValue stores the new value and returns the
 * old one, and the no-argument constructor leaves both null.
 */
package net.evvivo.util;

import java.util.Map;

public final class KeyValue<K, V> implements Map.Entry<K, V> {
    private K key;
    private V value;

    public KeyValue() {

    }

    public KeyValue(K key, V value) {
        this.key = key;
        this.value = value;
    }



    @Override
    public final K getKey() {
        return key;
    }

    @Override
    public final V getValue() {
        return value;
    }

    @Override
    public final V setValue(V object) {
        V old = value;
        value = object;
        return old;
    }
}
