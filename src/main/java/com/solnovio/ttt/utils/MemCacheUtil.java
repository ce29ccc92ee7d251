/*
 * A bounded, access-ordered map shared per value class. getMemCache hands out one cache per class
 * from a static registry, and getCache and cache read and write it under the instance lock.
 */
package com.solnovio.ttt.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small in-memory LRU cache, one shared instance per value class.
 */
public class MemCacheUtil<K, V> {
    private static final int MAX_SIZE = 200;

    private static final Map<Class<?>, MemCacheUtil<?, ?>> caches = new HashMap<Class<?>, MemCacheUtil<?, ?>>();

    /**
     * The access order (true) moves an entry to the end on each get or put, so removeEldestEntry
     * drops the least recently used entry; the 201st distinct key evicts one.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            return size() > MAX_SIZE;
        }
    };

    @SuppressWarnings("unchecked")
    public static synchronized <K, V> MemCacheUtil<K, V> getMemCache(Class<V> clazz) {
        // The registry is keyed only by value class, so two callers using the same class with
        // different key types share a single map.
        MemCacheUtil<K, V> cache = (MemCacheUtil<K, V>) caches.get(clazz);
        if (cache == null) {
            cache = new MemCacheUtil<K, V>();
            caches.put(clazz, cache);
        }
        return cache;
    }

    public synchronized V getCache(K key) {
        return map.get(key);
    }

    /**
     * Caches the value; a null value removes the key.
     */
    public synchronized void cache(K key, V value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }
}
