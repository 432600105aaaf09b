package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelector;

/**
 * A selector of the directory and indexed directory cert stores. It names the index (virtual
 * store or index table) to search and the index value to look up there.
 */
public interface DirectoryCertSelector extends CertSelector {

  /**
   * Gets the index value to look up.
   *
   * @return the index value
   * @throws CertStoreException if the index can't be computed
   */
  String getIndex() throws CertStoreException;

  /**
   * Gets the name of the index to search, e.g. "mail", "issuerserial", "keyvalue",
   * "subjectkeyid" or "subjectdn".
   *
   * @return the name of the index
   */
  String getSelectorName();
}
