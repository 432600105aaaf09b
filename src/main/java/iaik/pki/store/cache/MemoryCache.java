package iaik.pki.store.cache;

import iaik.pki.utils.UtilsException;

import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Hashtable-backed cache. It can hold values through SoftReferences and can keep strong copies of
 * recent values in a smaller nested MemoryCache.
 */
class MemoryCache implements Cache {

    /**
     * The default size of an uninitialized MemoryCache
     */
    protected static final int DEFAULT_SIZE = 50;

    /**
     * The load factor of the cache's Map.
     */
    private static final float DEFAULT_LOAD_FACTOR = 0.75f;

    /**
     * Key equality is determined by a call to Object.equals()
     * 
     * @see #MemoryCache(int, int, int)
     */
    public static final int C_EQ_OBJECT = 1;

    /**
     * Key equality is determined by comparing references.
     * 
     * @see #MemoryCache(int, int, int)
     */
    public static final int C_EQ_REFERENCE = 2;

    /**
     * Identifies this Cache
     */
    public static final String TYPE = "Memory Cache";

    /**
     * A MemoryCache instance contains a Map which stores all Cache values.
     */
    protected Map cacheMap_;

    /**
     * The maximum number of entries in the Map
     */
    protected int maxSize_;

    /**
     * Determines the type of key comparison.
     */
    protected int eqType_;

    /**
     * If true, soft references are used
     */
    protected boolean useRef_;

    /**
     * If a memory cache for soft references is wanted, a second Map is stored
     * here.
     */
    protected MemoryCache memCache_;

    /**
     * A wrapper for the referencing key
     */
    protected UniqueObject uobj_;

    /**
     * The strategy used to determine which cache values to delete.
     */
    protected ExpungeStrategy expunger_;

    /**
     * The default constructor.
     */
    protected MemoryCache() {
        try {
            init(-1, C_EQ_OBJECT, -1);
        } catch (UtilsException e) {
        }
    }

    /**
     * Instances of this class will contain at most maxSize entries
     * 
     * @param maxSize
     *            the maximum size of the MemoryCache
     */
    protected MemoryCache(int maxSize) {
        try {
            init(maxSize, C_EQ_OBJECT, -1);
        } catch (UtilsException e) {
        }
    }

    /**
     * @param maxSize
     *            The maximum size of the cache
     * @param eqType
     *            Indicates how two keys are compared. Valid values are
     *            MemoryCache.C_EQ_OBJECT and MemoryCache.C_EQ_REFERENCE
     * @param inMemory
     *            this Cache may hold a reference to a maximum of inMemory
     *            ExpirationObjects in a second cache.
     */
    protected MemoryCache(int maxSize, int eqType, int inMemory)
            throws UtilsException {
        init(maxSize, eqType, inMemory);
    }

    /**
     * Initializes a new MemoryCache
     * 
     * @param maxSize
     *            the maximum size of the MemoryCache's main Map
     * @param eqType
     *            one of C_EQ_OBJECT or C_EQ_REFERENCE
     * @param inMemory
     *            the maximum size of the MemoryCache's second Map
     * 
     */
    protected void init(int maxSize, int eqType, int inMemory)
            throws UtilsException {
        // first set up the key equality type...
        if (eqType == C_EQ_REFERENCE) {
            // A single UniqueObject is reused for every lookup and removal to avoid allocating one
            // per call. Its obj field is overwritten each time, so it is only meaningful inside
            // the synchronized methods.
            eqType_ = C_EQ_REFERENCE;
            uobj_ = new UniqueObject(null);
        } else if (eqType == C_EQ_OBJECT) {
            eqType_ = C_EQ_OBJECT;
        } else
            throw new UtilsException("Memory Cache eqType unknown", null,
                    "iaik.utils.cache.MemoryCache.1");

        // then the maximum size...
        if (maxSize < 0)
            maxSize = DEFAULT_SIZE;
        // This check runs after defaulting, so with maxSize -1 (becoming 50) any inMemory up to 50
        // is accepted.
        if (maxSize < inMemory)
            throw new UtilsException(
                    "Invalid cache prameters, maxSize mustn't be smaller than inMemory",
                    null, "iaik.utils.cache.MemoryCache.1");
        maxSize_ = maxSize;

        // then the map itself...
        int mapSize = (int) (maxSize / DEFAULT_LOAD_FACTOR) + 1;
        // Capacity is chosen so maxSize entries fit the load factor. For example, 50 / 0.75 =
        // 66.67, truncated to 66, plus 1 gives 67.
        cacheMap_ = new Hashtable(mapSize, DEFAULT_LOAD_FACTOR);

        // then, if a memory cache is requested, set it up.
        useRef_ = (inMemory >= 0);
        // inMemory >= 0 stores values as SoftReferences, and only inMemory > 0 adds the nested
        // cache. 0 means soft values with no strong copy; a negative value means plain strong
        // values. The nested cache uses C_EQ_OBJECT and -1, so it holds strong values and has no
        // further nesting. Its keys are this cache's already wrapped keys.
        if (inMemory > 0)
            memCache_ = new MemoryCache(inMemory, C_EQ_OBJECT, -1);
    }

    /**
     * Adds a new element to the cache.
     * 
     * @param key
     *            the identifier for the value
     * @param value
     *            the value to add
     */
    public synchronized void addToCache(Object key, Object value) {
        // Null keys and values are rejected here; Hashtable would not accept them either.
        if (key == null)
            throw new NullPointerException("Cache key mustn't be null");
        if (value == null)
            throw new NullPointerException("Cache value mustn't be null");

        // Stored keys get their own wrapper, separate from the shared lookup wrapper uobj_, so
        // later lookups never alter a stored key.
        if (eqType_ == C_EQ_REFERENCE) {
            // because the given key object may be reused, a new Wrapper is
            // created:
            key = new UniqueObject(key);
        }

        // pre-add notification
        if (expunger_ != null)
            expunger_.addCalled(key);

        // add value to memory cache if referenced
        if (memCache_ != null)
            memCache_.addToCache(key, value);

        // Wrapping happens after the nested cache received the plain value. That strong copy keeps
        // the soft reference from being cleared while it stays in the nested cache.
        if (useRef_) {
            value = new SoftReference(value);
        }

        // Putting an equal key replaces its value without growing the map, so no expunge follows.
        cacheMap_.put(key, value);

        // check if the cache is full
        if (cacheMap_.size() > maxSize_)
            expunge();
    }

    /**
     * Removes a value from the cache
     * 
     * @param key
     *            identifier for the value to remove.
     * 
     * @return Value removed.
     */
    public synchronized Object removeFromCache(Object key) {
        if (key == null)
            throw new NullPointerException("Cache key mustn't be null");
        // Lookup goes through the shared wrapper, matching the wrapped keys stored by addToCache.
        if (eqType_ == C_EQ_REFERENCE) {
            uobj_.obj = key;
            key = uobj_;
        }

        // pre-removal notification
        if (expunger_ != null)
            expunger_.removeCalled(key);

        // With useRef_ the stored value is a SoftReference and must be unwrapped before returning.
        Object value = cacheMap_.remove(key);
        if (memCache_ != null)
            memCache_.removeFromCache(key);

        // This can return null for a present key whose referent was already collected.
        if (value != null && useRef_)
            return (((Reference) value).get());

        return value;
    }

    /**
     * Retrieves the value associated with the given key from the cache.
     * 
     * @param key
     *            the key
     * @return the value associated with identifier, null only if no value was
     *         found at all (i.e. it was not present or it was present but the
     *         reference was deleted).
     */
    public synchronized Object getFromCache(Object key) {
        // set up a wrapper if reference equality is needed.
        if (eqType_ == C_EQ_REFERENCE) {
            // Same shared-wrapper lookup as in removeFromCache.
            uobj_.obj = key;
            key = uobj_;
        }

        // pre-retrieval notification
        if (expunger_ != null)
            expunger_.getCalled(key);

        Object value = cacheMap_.get(key);

        // A missing key returns null without touching the nested cache.
        if (value == null)
            // if the value is null, we're done.
            return null;
        if (useRef_) {
            value = ((Reference) value).get();
            // A cleared soft reference counts as a miss, and its entry is dropped from the map and
            // from the expunger's bookkeeping.
            if (value == null) {
                // reference has been destroyed, remove key from hashtable
                if (expunger_ != null)
                    expunger_.removeCalled(key);
                cacheMap_.remove(key);
            }
        }
        // if there's a memory cache and a value, put it there

        if (value != null && memCache_ != null)
            memCache_.addToCache(eqType_ == C_EQ_REFERENCE ? new UniqueObject(
                    uobj_.obj) : key, value);
        return value;
    }

    /**
     * Delete at least one cache entry. Keys to be removed are determined using
     * the cache's ExpungeStrategy.
     */
    synchronized private void expunge() {
        if (expunger_ != null) {
            Object[] keys = expunger_.getExpungeKeys();
            // removeFromCache notifies the expunger, so removed keys also leave its bookkeeping.
            // In reference mode the stored keys are wrappers, so their obj is passed and wrapped
            // again.
            for (int i = 0; i < keys.length; i++) {

                if (eqType_ == C_EQ_REFERENCE) {
                    uobj_ = (UniqueObject) keys[i];
                    removeFromCache(uobj_.obj);
                } else
                    removeFromCache(keys[i]);

            }
            return;
        }

        // without a strategy, remove the first key of the map
        Iterator t = cacheMap_.keySet().iterator();
        // Without a strategy, the key removed is the first one in Hashtable iteration order. That
        // order is not insertion order, so it may be the key just added.
        t.next();
        t.remove();
    }

    /**
     * Returns an iterator over the Cache keys. Any call to the cache's other
     * methods can cause the iterator to behave unexpectedly.
     * 
     * @return an iterator over the Cache keys.
     * 
     * @see iaik.pki.store.cache.ExpungeStrategy#getExpungeKeys()
     * @see iaik.pki.store.cache.ExpungeStrategy#removeCalled(Object)
     */
    public Iterator getKeys() {
        // Not synchronized. Hashtable iterators throw ConcurrentModificationException if the cache
        // changes during iteration.
        return cacheMap_.keySet().iterator();
    }

    /**
     * Returns the type of this Cache.
     * 
     * @return the type name of this Cache.
     */
    public String getType() {
        return TYPE;
    }

    /**
     * Returns an iterator over values of this cache. Any call to the cache's
     * other methods can cause the iterator to behave unexpectedly.
     * 
     * @return an Iterator over this cache's values.
     */
    public Iterator getValues() {
        // With useRef_ these values are SoftReferences, not the cached objects.
        return cacheMap_.values().iterator();
    }

    /**
     * Sets the CacheExpungeStrategy for this Cache
     * 
     * @param es
     *            the CacheExpungeStrategy object for this cache. A new
     *            instance of it is set as expunge strategy for the second
     *            cache
     */
    protected void setExpungeStrategy(ExpungeStrategy es) {
        // The nested cache gets newInstance() of the strategy, so its eviction state is
        // independent. A strategy returning null there leaves the nested cache with first-key
        // removal.
        expunger_ = es;
        if (memCache_ != null)
            memCache_.setExpungeStrategy(es.newInstance());
    }
}
