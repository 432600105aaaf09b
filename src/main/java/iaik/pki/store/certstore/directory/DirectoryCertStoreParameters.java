package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Set;

/**
 * The parameters of a directory cert store.
 */
public interface DirectoryCertStoreParameters extends CertStoreParameters {

  /**
   * Gets the root directory of the store.
   *
   * @return the root directory
   */
  String getRootDirectory();

  /**
   * Tells whether a new store may be created if the root directory holds none.
   *
   * @return <code>true</code> if a new store may be created
   */
  boolean createNew();

  /**
   * Gets the virtual stores (indices) of the store.
   *
   * @return a set of {@link VirtualCertStore}s
   */
  Set getVirtualStores();
}
