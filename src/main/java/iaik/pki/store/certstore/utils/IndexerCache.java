package iaik.pki.store.certstore.utils;

import iaik.asn1.structures.Name;
import iaik.pki.Configurator;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.UtilsException;

/**
 * This abstract class enhances the Indexer with caching.
 * 
 *
 */
public abstract class IndexerCache extends Indexer {

    /**
     * The default cache size.
     */
    public static final int CACHE_SIZE = 10;
    
    /**
     * The default in-memory cache size.
     */
    public static final int CACHE_IN_MEMORY_SIZE = 0;

    /**
     * The key for the config param for the cache size.
     */
    public static final String CACHE_KEY = "IndexerCache.CacheSize";

    /**
     * The key for the config param for the in-memory cache size.
     */
    public static final String IN_MEMORY_KEY = "IndexerCache.InMemoryCacheSize";

    /**
     * The cache size.
     */
    protected static int cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);
    
    /**
     * The in-memory cache size.
     */
    protected static int inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACHE_IN_MEMORY_SIZE);
    
    /**
     * The cache.
     */
    protected static Cache cache_;   
    
    static {
        try {
            // The sizes come from the configuration keys, falling back to 10 and 0.
            cache_ = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
        } catch (UtilsException e) {
            // When creation fails, cache_ stays null and getIndex computes every index without
            // caching.
            log_.error(null, "Can't instatiate cache", e);
        }
    }

    
    /**
     * Computes the index of the given object. The caching is applied before calling
     * {@link #computeIndex(Object)} to compute the index.
     * 
     * @param object Object Object for which the index should be generated.
     *
     * @return String
     *
     * @throws CertStoreException If an error occurs during key generation. 
     */
    public String getIndex(Object object) throws CertStoreException {
        
        if (object == null) {
            // Null is rejected before the cache lookup, whether or not a cache exists.
            throw new NullPointerException("\"object\" parameter must not be null.");
        }
        if (cache_ != null) {
            // The cache is static and keyed only by the object, so all subclasses share it. Two
            // subclasses indexing the same object get the same cached index.
            // A name is cached under its encoding, of which the index is made: Name.equals ignores
            // the case of values that the normalized name keeps (IA5String ones).
            Object key = (object instanceof Name) ? ((Name) object).toASN1Object() : object;
            String index = (String)(cache_.getFromCache(key));
            // A null from the cache is treated as a miss. The computed index is then stored for
            // later calls.
            if (index == null) {
                // not in cache
                index = computeIndex(object);
                cache_.addToCache(key, index);
            } 
            return index;
        } 

        return computeIndex(object);
    }    
    
    
    /**
     * Computes the index of the given object.
     * 
     * @param object Object Object for which the index should be generated.
     *
     * @return String
     *
     * @throws CertStoreException If an error occurs during key generation. 
     */
    public abstract String computeIndex(Object object) throws CertStoreException;
}
