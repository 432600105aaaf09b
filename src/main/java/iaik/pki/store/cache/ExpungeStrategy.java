package iaik.pki.store.cache;

/**
 * Decides which entries a full {@link Cache} drops. The cache tells the strategy about every
 * add, remove and get.
 */
interface ExpungeStrategy {

    /**
     * Called before a key is added to the cache.
     * 
     * @param key
     *            the key
     */
    void addCalled(Object key);

    /**
     * Called before a key is removed from the cache.
     * 
     * @param key
     *            the key
     */
    void removeCalled(Object key);

    /**
     * Called before a key is looked up in the cache.
     * 
     * @param key
     *            the key
     */
    void getCalled(Object key);

    /**
     * Returns the keys to drop from the cache.
     * 
     * @return the keys to drop
     */
    Object[] getExpungeKeys();

    /**
     * Creates a new, empty strategy of the same kind.
     * 
     * @return the new strategy
     */
    ExpungeStrategy newInstance();

    /**
     * Sets the cache this strategy works for.
     * 
     * @param cache
     *            the cache
     */
    void setCache(Cache cache);
}
