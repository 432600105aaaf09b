package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.pki.Configurator;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DirectoryNameFormatter {

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The instance is created before the static block runs. The constructor doesn't touch the cache
   * or the digest, so this order is fine.
   */
  protected static DirectoryNameFormatter instance_ = new DirectoryNameFormatter();

  /**
   * The Cache mapping subject DNs to their generated directory names.
   */
  protected static Cache cache_;

  /**
   * The default size of the cache
   */
  public static final int CACHE_SIZE = 10;

  /**
   * The default in-memory size of the cache.
   */
  public static final int CACH_IN_MEMORY_SIZE = 0;

  /**
   * Key under which the size of the DirectoryCertStore Cache can be set.
   */
  public static final String CACHE_KEY = "DirectoryNameFormatter.CacheSize";

  /**
   * Key under which the size of the in memory cache size can be set.
   */
  public static final String IN_MEMORY_KEY = "DirectoryNameFormatter.InMemoryCacheSize";

  /**
   * The configured size of the cache.
   */
  protected static int cacheSize_ = Configurator.getPKIPropertyAsInt(CACHE_KEY, CACHE_SIZE);

  /**
   * The configured in-memory size of the cache.
   */
  protected static int inMemoryCacheSize_ = Configurator.getPKIPropertyAsInt(IN_MEMORY_KEY, CACH_IN_MEMORY_SIZE);

  protected static MessageDigest md_;

  static {
    try {
      // The size fields are declared above this block, so they are already set here. Failures are
      // only logged, and the fields they would set stay null; the digest comes first, as
      // getDirectoryName works without the cache but not without it.
      md_ = MessageDigest.getInstance("SHA-1");
      cache_ = CacheFactory.getInstance(false, cacheSize_, inMemoryCacheSize_);
    } catch (UtilsException e) {
      log_.error(null, "Can't instatiate cache", e);
    } catch (NoSuchAlgorithmException e) {
      log_.error(null, "Can't instatiate md", e);
    }
  }

  protected DirectoryNameFormatter() {
  }

  public static DirectoryNameFormatter getInstance() {
    return instance_;
  }

  /**
   * Method creating the directory name of a SubjectDN: the SHA-1 hash of the normalized name as a string.
   * Synchronized because md_ is shared between callers.
   * 
   * @param subjectDN The name which the directory representation is requested of.
   * @return created directory name for the normalized SubjectDN.
   * @throws DirectoryStoreException if the name can't be normalized.
   */
  protected synchronized String makeDirectoryName(Name subjectDN) throws DirectoryStoreException {
    String directoryName = null;

    try {
      // Normalizing first makes different spellings of the same DN map to one directory.
      directoryName = NameUtils.getNormalizedName(subjectDN);

      // getBytes() uses the platform default charset, so the hash of a name with non-ASCII
      // characters depends on it.
      byte[] sha = md_.digest(directoryName.getBytes());

      // The 20-byte SHA-1 digest is turned into a string with an empty separator, which gives the
      // directory name.
      directoryName = Util.toString(sha, 0, sha.length, "");

    } catch (UtilsException e) {
      throw new DirectoryStoreException("Error creating directory name.", e,
          new StringBuilder(String.valueOf(getClass().getName())).append(":1").toString());
    }

    return directoryName;
  }

  /**
   * Method formatting the SubjectDN and returning its directory representation.
   * 
   * @param name The name which the directory representation is requested of.
   * @return created directory name for the normalized SubjectDN.
   * @throws DirectoryStoreException if the directory name can't be created.
   */
  public String getDirectoryName(Name name) throws DirectoryStoreException {
    if (name == null) {
      throw new NullPointerException("name mustn't be null");
    }

    if (cache_ != null) {
      // The cache key is the name's encoding, of which the directory name is made: Name.equals
      // ignores the case of values that the normalized name keeps (IA5String ones).
      Object key = name.toASN1Object();
      String dir = (String) cache_.getFromCache(key);

      if (dir == null) {
        dir = makeDirectoryName(name);

        cache_.addToCache(key, dir);
      }

      return dir;
    } else {
      // Cache is null if the cache couldn't be created in the class initializer.
      return makeDirectoryName(name);
    }
  }
}
