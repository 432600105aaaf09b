package iaik.pki.store.cache;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.utils.UtilsException;

/**
 * The class CacheFactory is a factory class for creating Cache objects.
 */
public class CacheFactory {

    // the name of this class.
    public static final String CLASS_NAME = "iaik.pki.store.cache.CacheFactory";

    // singleton approach.
    protected static CacheFactory uniqueInstance_ = null;

    // an empty constructor.
    protected CacheFactory() {}

    /**
     * Creates a new Cache instance.
     * 
     * @param compareReferences
     *            Keys are compared by its reference, not by equals().
     * @param maxSize
     *            The maximum size of the cache
     * @param inMemory
     *            optionally, a reference to a number of ExpirationObjects is
     *            stored in a separate transient cache.
     */
    public static Cache getInstance(boolean compareReferences, int maxSize,
            int inMemory) throws UtilsException {
        // lazy initialization of the unique instance.
        if (uniqueInstance_ == null) {
            // The lock ensures only one thread creates the instance; the outer check lets later
            // calls skip locking once it is set.
            synchronized (CacheFactory.class) {
                if (uniqueInstance_ == null) {
                    // create the unique instance.
                    try {
                        // The instance is created reflectively from CLASS_NAME. If creation
                        // throws, uniqueInstance_ stays null and the branch below handles it.
                        Class clazz = Class.forName(CacheFactory.CLASS_NAME);
                        uniqueInstance_ = (CacheFactory) clazz.newInstance();
                    } catch (Exception e) {
                    }
                }
            }
        }
        // When no factory instance could be made, callers get null instead of an exception.
        if (uniqueInstance_ != null)
            // and create the Cache to return.
            return uniqueInstance_.createCache(compareReferences, maxSize,
                    inMemory);
        else {
            Log log = LogFactory.getLog("pki");
            log.error(
                    null,
                    "Cannot get an UtilsFactory instance",
                    null);
            return null;
        }
    }

    /**
     * Creates a Cache instance based on the given parameters.
     * 
     * @param compareReferences
     *            Keys are compared by its reference, not by equals().
     * @param maxSize
     *            The maximum size of the cache
     * @param inMemory
     *            the maximum size of the separate transient cache
     */
    protected Cache createCache(boolean compareReferences, int maxSize,
            int inMemory) throws UtilsException {
        MemoryCache mc = null;
        // compareReferences picks C_EQ_REFERENCE, otherwise C_EQ_OBJECT. A maxSize smaller than
        // inMemory makes the MemoryCache constructor throw UtilsException.
        if (compareReferences)
            mc = new MemoryCache(maxSize, MemoryCache.C_EQ_REFERENCE, inMemory);
        else
            mc = new MemoryCache(maxSize, MemoryCache.C_EQ_OBJECT, inMemory);
        // The cache and the strategy reference each other. setExpungeStrategy also gives any
        // nested cache its own instance via newInstance.
        ExpungeStrategy strategy = new LRUExpunger();
        strategy.setCache(mc);
        mc.setExpungeStrategy(strategy);
        return mc;
    }

}
