package iaik.pki.store.certstore;

/**
 * The parameters a cert store is created with. The type selects the
 * {@link CertStoreHandler} that {@link CertStoreFactory} uses.
 */
public interface CertStoreParameters {

  /**
   * Gets the id of the cert store.
   *
   * @return the id of the cert store
   */
  String getId();

  /**
   * Gets whether the cert store shall be read only.
   *
   * @return <code>true</code> if the cert store shall be read only
   */
  boolean isReadOnly();

  /**
   * Gets the type of the cert store, e.g. "memory", "directory", "indexeddirectory",
   * "database" or "ldap".
   *
   * @return the type of the cert store
   */
  String getType();
}
