package iaik.pki.store.cache;

import java.util.Iterator;

/**
 * Evicts an arbitrary key other than the one added last. setCache must be called before
 * getExpungeKeys.
 */
class PrimitiveStrategy implements ExpungeStrategy {

    /**
     * The last key added to the Cache
     */
    protected Object lastAdded_;

    /**
     * The Cache this expunger is used by.
     */
    protected Cache cache_;

    /**
     * Constructor.
     */
    public PrimitiveStrategy() {};

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#addCalled(java.lang.Object)
     */
    public void addCalled(Object key) {
        lastAdded_ = key;
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#removeCalled(java.lang.Object)
     */
    public void removeCalled(Object key) {}

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#getCalled(java.lang.Object)
     */
    public void getCalled(Object key) {}

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#getExpungeKeys()
     */
    public Object[] getExpungeKeys() {
        // next() throws NoSuchElementException if the cache holds no keys.
        Iterator i = cache_.getKeys();
        Object key = i.next();
        // The key just added is skipped so a new entry is not evicted at once. If it is the only
        // key, it is returned anyway.
        while (key.equals(lastAdded_))
            if (i.hasNext())
                key = i.next();
            else
                break;
        return new Object[] { key };
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#newInstance()
     */
    public ExpungeStrategy newInstance() {
        // A nested MemoryCache given this strategy ends up with no strategy at all.
        return null;
    }

    /*
     * @see iaik.pki.store.cache.ExpungeStrategy#setCache(iaik.pki.store.cache.Cache)
     */
    public void setCache(Cache cache) {
        cache_ = cache;
    }
}
