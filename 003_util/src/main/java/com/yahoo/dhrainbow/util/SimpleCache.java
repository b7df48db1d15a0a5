/*
 * A size-bounded cache whose entries also expire a fixed number of seconds after they are put. An
 * inner LinkedHashMap in access order evicts the least recently used entry once size exceeds
 * capacity. Each entry stores its own expiry time, which is checked on read, and every public
 * method is synchronized on the cache.
 */
package com.yahoo.dhrainbow.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleCache<K,V> {

  static final float LOAD_FACTOR_DEFAULT = 0.75f;
  static final boolean ACCESS_ORDER = true; // each get updates ordering from least to most recently used
  static final long SECOND_TO_MILLIS = 1000;

  final int capacity;
  final int durationInSeconds;

  final SimpleCache<K,V>.LRUCache cache;

  public SimpleCache(int capacity, int durationInSeconds) {
    this(capacity, LOAD_FACTOR_DEFAULT, durationInSeconds);
  }

  public SimpleCache(int capacity, float loadFactor, int durationInSeconds) {
    this.capacity = capacity;
    this.durationInSeconds = durationInSeconds;
    this.cache = new LRUCache(capacity, loadFactor);
  }

  public synchronized V get(K key) {
    SimpleCache<K,V>.CacheContent content = null;
    if(cache.containsKey(key)) {
      content = cache.get(key);
      // An expired entry is dropped on read, and getValue then returns null. A get never extends
      // expiry; only put does.
      if(content.isExpired()) {
        cache.remove(key);
      }
    }
    return content != null ? content.getValue() : null;
  }

  /**
   * Replacing a key creates new content, which restarts its expiry.
   */
  public synchronized void put(K key, V value) { // ignores possibility of value being null
    SimpleCache<K,V>.CacheContent content = new CacheContent(value);
    cache.put(key, content);
  }

  public synchronized V remove(K key) {
    SimpleCache<K,V>.CacheContent content = cache.remove(key);
    // Unlike get, this returns the stored value even if it has expired.
    return content != null ? content.value : null;
  }

  class LRUCache extends LinkedHashMap<K,SimpleCache<K,V>.CacheContent> {
    private static final long serialVersionUID = 1L;

    public LRUCache(int capacity, float loadFactor) {
      super(capacity, loadFactor, ACCESS_ORDER);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, SimpleCache<K,V>.CacheContent> eldest) {
      // The check runs after each insert. With capacity 100, adding a 101st key removes the entry
      // accessed least recently.
      return size() > capacity;
    }
  }

  class CacheContent {
    V value;
    long expireTime;

    public CacheContent(V value) {
      this.value = value;
      // For example, 120 seconds gives now plus 120000 ms. The multiplication is done in long
      // because SECOND_TO_MILLIS is a long.
      this.expireTime = System.currentTimeMillis() + durationInSeconds * SECOND_TO_MILLIS;
    }

    public boolean isExpired() {
      return System.currentTimeMillis() >= expireTime;
    }

    public V getValue() {
      return isExpired() ? null : value;
    }
  }

}
