/*
 * An access-ordered map that drops its least recently used entry when a put brings the size to 9,
 * so at most 8 entries remain.
 */
package net.evvivo.daaper.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class LRULinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private int capacity;
    private static final long serialVersionUID = 2572583714276870410L;

    public LRULinkedHashMap() {
        super((int) Math.ceil(9 / 0.7f), 0.75f, true);
        capacity = 9;
    }

    @Override
    protected final boolean removeEldestEntry(java.util.Map.Entry<K, V> eldest) {
        return capacity == size();
    }
}
