package iaik.pki.store.cache;

import java.util.Iterator;

/**
 * A bounded key/value cache. Instances are created by {@link CacheFactory}.
 */
public interface Cache {

    /**
     * Adds a value to the cache, replacing the value of an equal key.
     * 
     * @param key
     *            the key of the value
     * @param value
     *            the value to add
     */
    void addToCache(Object key, Object value);

    /**
     * Removes a value from the cache.
     * 
     * @param key
     *            the key of the value
     * @return the removed value, or <code>null</code> if there was none
     */
    Object removeFromCache(Object key);

    /**
     * Gets a value from the cache.
     * 
     * @param key
     *            the key of the value
     * @return the value, or <code>null</code> if there is none
     */
    Object getFromCache(Object key);

    /**
     * Returns an iterator over the keys of the cache.
     * 
     * @return an iterator over the keys
     */
    Iterator getKeys();
}
