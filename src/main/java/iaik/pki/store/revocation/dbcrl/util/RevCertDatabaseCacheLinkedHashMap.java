/*
 * Bounded map from string keys to revoked certificate entries that evicts its oldest entry once it
 * grows past five, whatever initial capacity is given.
 */
package iaik.pki.store.revocation.dbcrl.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache for database index, this is an extended linked HashMap
 * 
 * the oldest entries will eventually be removed from the cache
 */
public class RevCertDatabaseCacheLinkedHashMap extends LinkedHashMap<String, RevokedCertificateDBEntry> {
  
  private static final long serialVersionUID = 1L;
  
  
  /**
   * @param size the initial capacity of the cache
   */
  public RevCertDatabaseCacheLinkedHashMap(int size)
  {
    super(size);
  }
  
  
  /**
   * The map is built without access order, so age means insertion order: putting a sixth key drops
   * the first key put.
   */
  @Override
  protected boolean removeEldestEntry(Map.Entry<String, RevokedCertificateDBEntry> eldest)
  {
    //keeps at most 5 entries
    if(size() > 5)
    {
      return true;
    }
    return false;
  }

}
