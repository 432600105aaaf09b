/*
 * Holds the settings of a directory cert store: its root directory, whether a new store may be
 * created there, and four virtual stores built in the constructor, all rooted at that same
 * directory. The type "directory" is fixed and passed to the generic parameters together with the
 * id and read-only flag. getVirtualStores returns the field itself rather than a copy, so a caller
 * that changes the set changes these parameters.
 */
package iaik.pki.store.certstore.directory;

import iaik.pki.GenericCertStoreParameters;

import java.util.HashSet;
import java.util.Set;

/**
 * Default parameters of a directory cert store (type "directory"). The store gets the virtual
 * stores "mail", "issuerserial", "keyvalue" and "subjectkeyid" below its root directory.
 */
public class DefaultDirectoryCertStoreParameters extends GenericCertStoreParameters
  implements DirectoryCertStoreParameters {

  /**
   * The root directory of the store.
   */
  protected String rootDirectory_;

  /**
   * Whether a new store may be created.
   */
  protected boolean createNew_;

  /**
   * The virtual stores of the store.
   */
  protected Set virtualStores_ = new HashSet(4);

  /**
   * Creates the parameters of a directory cert store.
   *
   * @param storeId the id of the store
   * @param rootDirectory the root directory of the store
   * @param createNew whether a new store may be created if the root directory holds none
   * @param readOnly whether the store is read only
   */
  public DefaultDirectoryCertStoreParameters(String storeId, String rootDirectory,
    boolean createNew, boolean readOnly) {
    super(storeId, readOnly, "directory");
    // The null check must come before the virtual stores are built, since each of them receives
    // this path.
    if (rootDirectory == null) {
      throw new NullPointerException("Argument \"rootDirectory\" must not be null.");
    }
    rootDirectory_ = rootDirectory;
    createNew_ = createNew;

    // The set is a HashSet, so its iteration order need not follow the order in which the stores
    // are added here.
    virtualStores_.add(new VirtualMailCertStore(rootDirectory));
    virtualStores_.add(new VirtualIssuerSerialCertStore(rootDirectory));
    virtualStores_.add(new VirtualKeyValueCertStore(rootDirectory));
    virtualStores_.add(new VirtualSubjectKeyIdentifierCertStore(rootDirectory));
  }

  /**
   * Gets the root directory of the store.
   *
   * @return the root directory
   */
  public String getRootDirectory() {
    return rootDirectory_;
  }

  /**
   * Tells whether a new store may be created if the root directory holds none.
   *
   * @return <code>true</code> if a new store may be created
   */
  public boolean createNew() {
    return createNew_;
  }

  /**
   * Gets the virtual stores of the store.
   *
   * @return a set of {@link VirtualCertStore}s
   */
  public Set getVirtualStores() {
    return virtualStores_;
  }
}
