/*
 * LinkedHashMap that gives each newly put key a sequential insertion index, so values can also be
 * read by position. The two side maps and the counter are updated in put and cleared in clear, and
 * remove throws.
 */
package com.melrodex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

class IndexedLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private final Map<Integer, K> indexToKey = new LinkedHashMap<Integer, K>();
    private final Map<K, Integer> keyToIndex = new LinkedHashMap<K, Integer>();
    private int nextIndex = 0;

    int indexOfKey(K key) {
        // Unboxing the lookup throws NullPointerException for a key that was never put.
        return keyToIndex.get(key);
    }

    V getByIndex(int index) {
        return get(indexToKey.get(index));
    }

    @Override
    public void clear() {
        super.clear();
        nextIndex = 0;
        indexToKey.clear();
        keyToIndex.clear();
    }

    @Override
    public V put(K key, V value) {
        // Putting an existing key again keeps its original index.
        if (!keyToIndex.containsKey(key)) {
            // For example, putting a, b, then a again gives a index 0 and b index 1; nextIndex
            // ends at 2.
            indexToKey.put(nextIndex, key);
            keyToIndex.put(key, nextIndex++);
        }
        return super.put(key, value);
    }

    @Override
    public V remove(Object key) {
        throw new UnsupportedOperationException("IndexedLinkedHashMap is put/clear only");
    }
}
