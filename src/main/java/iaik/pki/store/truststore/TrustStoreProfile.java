package iaik.pki.store.truststore;

/**
 * Describes a trust store: its id, its type ("memory", "directory", "database" or "TSL") and
 * the URI of its data (a directory for "directory", a JDBC URL for "database" and "TSL").
 */
public interface TrustStoreProfile {

  /**
   * Gets the id of the trust store.
   *
   * @return the id
   */
  String getId();

  /**
   * Gets the type of the trust store.
   *
   * @return the type
   */
  String getType();

  /**
   * Gets the URI of the trust store's data.
   *
   * @return the URI, <code>null</code> for a memory trust store
   */
  String getURI();
}
