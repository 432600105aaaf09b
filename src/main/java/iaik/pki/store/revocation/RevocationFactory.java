package iaik.pki.store.revocation;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.revocation.archive.Archive;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * A factory for RevocationSources and the RevocationStore.
 */
public class RevocationFactory
{
  /**
   * Defaults used when the properties under CACHE_KEY and IN_MEMORY_KEY are absent.
   */
  public static final int CACHE_SIZE = 10;
  public static final int CACH_IN_MEMORY_SIZE = 5;

  public static final String CACHE_KEY = "RevocationFactory.CacheSize";
  public static final String IN_MEMORY_KEY = "RevocationFactory.InMemoryCacheSize";

  protected static Log log_ = LogFactory.getLog("pki");

  protected static RevocationFactory instance_  = null;
  
  protected static int  cacheSize_;
  
  protected static int inMemoryCacheSize_;
  
  protected static boolean keepRevocationInfo_ = false;
  
  protected RevocationSourceStore revocationSourceStore_;
  
  /**
   * Read once at class loading, so later property changes do not affect the cache sizes.
   */
  static
  {
    cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY,
                                                  CACHE_SIZE);
    
    inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY,
                                                          CACH_IN_MEMORY_SIZE);
  }
  
  
  /**
   * Creates a new revocation factory.
   */
  protected RevocationFactory()
  {
  }

  /**
   * Returns the singleton instance of the revocation factory.<br>
   * Creates the instance, if not yet existing.
   * @param tid the transaction id
   *
   * @return the singleton instance of the revocation factory
   */
  public static RevocationFactory getInstance(TransactionId  tid,
                                              boolean        supportDBCrl)
  {
    // The first successful call decides the implementation; a later call with supportDBCrl
    // replaces a plain factory, so a database CRL configuration given later takes effect.
    if (instance_ == null || (supportDBCrl && instance_.getClass() == RevocationFactory.class))
    {
      synchronized(RevocationFactory.class)
      {
        if (instance_ == null || (supportDBCrl && instance_.getClass() == RevocationFactory.class))
        {
          if (!supportDBCrl)
          {
            instance_ = new RevocationFactory();
          }
          else
          {
            if (Configurator.isJava5OrHiger())
            {
              // Loaded by name so this class has no compile-time dependency on the Java 5
              // implementation. Any failure falls back to the plain factory below.
              try
              {
                // new instance is created using reflection
                Class revFactory15 = Class.forName("iaik.pki.store.revocation.j15.RevocationFactory15");
                instance_ = (RevocationFactory)revFactory15.newInstance();
              }
              catch (Exception e)
              {
                log_.info(tid, "Could not load revocation factory with database support.", e);
              }
            }            
            
            if (instance_ == null)
              // use default
              instance_ = new RevocationFactory();          
          }
        }
      }
    }
    return instance_;
  }

  /**
   * Returns the singleton instance of the revocation factory.<br>
   * Creates the instance, if not yet existing. This is the same as if a call to
   * {@link #getInstance(TransactionId, boolean)} with <code>supportDBCrl</code> set to <code>false</code>
   * @param tid the transaction id
   *
   * @return the singleton instance of the revocation factory
   */
  public static RevocationFactory getInstance(TransactionId  tid)
  {
    return getInstance(tid, false);
  }
  
  /**
   * Throws until configure has been called.
   */
  public synchronized RevocationSourceStore getRevocationSourceStore()
  	throws RevocationStoreException
  {
    if (revocationSourceStore_ == null)
      throw new RevocationStoreException("Revocation source store not yet configured.",
                                         null,
                                         getClass().getName() + ":1");
    return revocationSourceStore_;
  }
  
  /**
   * Each call replaces the store and the keepRevocationInfo setting for every user of the
   * singleton. A null archive only disables archiving.
   */
  public synchronized void configure(RevocationConfiguration revocationConfig,
                                     Archive                 archive,
                                     int                     connectTimeout,
                                     int                     readTimeout,
                                     TransactionId           tid)
    throws RevocationStoreException
  {
    if (revocationConfig == null)
      throw new NullPointerException("Revocation config must not be null.");

    if (archive == null)
      log_.info(tid, "Archiving disabled", null);

    // The cache stays null on failure, and the store then works without caching.
    Cache cache = null;
    try
    {
      cache = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
    }
    catch (UtilsException e)
    {
    	log_.warn(tid, "Can't initialize the cache, caching disabled", e);
    }


    RevocationSourceStore delegate;
    delegate = new RevocationSourceStoreImpl();

    RevocationInfoRetriever crlRetriever = null;
    RevocationInfoRetriever ocspRetriever = null;

    // The Java 5 retrievers are loaded by name. Throwable is caught so that missing classes or a
    // missing version property also fall back to the default retrievers.
    try
    {
      String jdkVersion = System.getProperty("java.version");

      if (jdkVersion.compareTo("1.5") < 0)
      {
        // Java version below 1.5
        crlRetriever = new CRLRetriever();
        ocspRetriever = new OCSPRetriever();
      }
      else
      {
        // using reflection to create instances
        Class crlRetrieverClass = Class.forName("iaik.pki.store.revocation.j15.CRLRetriever");
        crlRetriever = (RevocationInfoRetriever)crlRetrieverClass.newInstance();

        Class ocspRetrieverClass = Class.forName("iaik.pki.store.revocation.j15.OCSPRetriever");
        ocspRetriever = (RevocationInfoRetriever)ocspRetrieverClass.newInstance();
      }
    }
    catch (Throwable t)
    {
      // use default
      log_.debug(tid, "Could not get java version; using default CRL and OCSP retriever.", null);
      crlRetriever = new CRLRetriever();
      ocspRetriever = new OCSPRetriever();
    }

    crlRetriever.setConnectTimeout(connectTimeout);
    crlRetriever.setReadTimeout(readTimeout);

    ocspRetriever.setConnectTimeout(connectTimeout);
    ocspRetriever.setReadTimeout(readTimeout);

    delegate.setRetriever(crlRetriever, "crl");
    delegate.setRetriever(ocspRetriever, "ocsp");

    // use cache only for CRL
    revocationSourceStore_ = new RevocationSourceStoreCache(delegate, cache, null);

    // set the configuration
    revocationSourceStore_.configure(revocationConfig);
    revocationSourceStore_.setArchive(archive);

    // This is static, so the last configure call applies to all callers.
    keepRevocationInfo_ = revocationConfig.getKeepRevocationInfo();

    log_.debug(tid, "Revocation factory successfully configured.", null);
  }
  
  /**
   * Creates a RevocationSource instance according to the given parameters.
   *
   * @param uri the URI of the revocation information
   * @param type the type of revocation information (crl or ocsp)
   * @return the created RevocationSource instance
   */
  public RevocationSource createRevocationSource(String uri,
                                                 String type)
    throws RevocationStoreException
  {
    if (uri == null)
      throw new NullPointerException("uri mustn't be null");

    if (type == null)
      throw new NullPointerException("type mustn't be null");

    if ("crl".equals(type))
      return new MemoryCRLRevocationSourceImpl(uri);

    if ("ocsp".equals(type))
      return new OCSPRevocationSourceImpl(uri);

    throw new RevocationStoreException("Revocation type not supported",
                                       null,
                                       getClass().getName() + ":1");
  }
  
  public SupplementalRevocationSources createSupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly)
  {
    return new SupplementalRevocationSources(useSupplementalRevocationSourcesOnly);
  }

  /**
   * Returns null unless keeping revocation info is configured, so callers must handle null.
   */
  public RevocationInfo createRevocationInfo(X509Certificate certificate, RevocationSource revocationSource)
  {
    if (keepRevocationInfo_)
      return new RevocationInfoImpl(certificate, revocationSource);
    return null;
  }

  public RevocationInfo createRevocationInfo(X509Certificate certificate, Collection revocationSources)
  {
    if (keepRevocationInfo_)
      return new RevocationInfoImpl(certificate, revocationSources);
    return null;
  }

}
