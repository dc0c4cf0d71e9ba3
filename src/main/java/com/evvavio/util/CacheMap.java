/*
 * Expiring key-value cache over a ConcurrentHashMap that stores each value with the time it was
 * put or, in TTI mode, last read. get and remove check the age on the way out, and put runs a
 * sweep of expired entries at most once per timeout period.
 */
package com.evvavio.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 线程安全的过期缓存。
 * TTL：条目在最近一次 put 之后 timeout 毫秒过期；TTI：条目在最近一次 put 或 get 之后 timeout 毫秒过期。
 * 过期条目在读取时丢弃，并在 put 时按 timeout 周期清理。
 */
public class CacheMap<K, V> {

    public enum Type {
        /** 存活时间：从写入算起 */
        TTL,
        /** 空闲时间：从最近一次访问算起 */
        TTI
    }

    /**
     * time is volatile because TTI reads update it without locking while other threads compare
     * against it.
     */
    private static class Entry<V> {
        final V value;
        volatile long time;

        Entry(V value, long time) {
            this.value = value;
            this.time = time;
        }
    }

    private final ConcurrentHashMap<K, Entry<V>> map = new ConcurrentHashMap<>();
    private final long timeout;
    private final Type type;
    private volatile long lastPurge = System.currentTimeMillis();

    public CacheMap(long timeout) {
        this(timeout, Type.TTL);
    }

    public CacheMap(long timeout, Type type) {
        this.timeout = timeout;
        this.type = null == type ? Type.TTL : type;
    }

    public V get(Object key) {
        if (null == key) {
            return null;
        }
        Entry<V> e = map.get(key);
        if (null == e) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Only ages strictly greater than timeout expire: with timeout 1000, an entry put at t=0
        // is still returned at t=1000 and dropped at t=1001.
        if (now - e.time > timeout) {
            // The two-argument remove drops only this exact entry, so a fresh value put by another
            // thread meanwhile survives.
            map.remove(key, e);
            return null;
        }
        if (type == Type.TTI) {
            e.time = now;
        }
        return e.value;
    }

    public V put(K key, V value) {
        if (null == key) {
            return null;
        }
        long now = System.currentTimeMillis();
        purge(now);
        Entry<V> old = map.put(key, new Entry<>(value, now));
        // Returns the previous value only if it had not yet expired.
        return null == old || now - old.time > timeout ? null : old.value;
    }

    public V remove(Object key) {
        if (null == key) {
            return null;
        }
        Entry<V> old = map.remove(key);
        return null == old || System.currentTimeMillis() - old.time > timeout ? null : old.value;
    }

    private void purge(long now) {
        // Sweeps at most once per timeout period; lastPurge is updated before the scan.
        if (now - lastPurge > timeout) {
            lastPurge = now;
            map.entrySet().removeIf(en -> now - en.getValue().time > timeout);
        }
    }
}
