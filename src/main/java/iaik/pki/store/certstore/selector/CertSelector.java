package iaik.pki.store.certstore.selector;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

/**
 * Selects certificates from a cert store.
 */
public interface CertSelector {

  /**
   * Tells whether the given certificate meets the criteria of this selector.
   *
   * @param cert the certificate to test
   * @param tid the transaction id for logging
   * @return <code>true</code> if the certificate is selected
   * @throws CertStoreException if the certificate can't be tested
   */
  boolean matches(X509Certificate cert, TransactionId tid) throws CertStoreException;
}
