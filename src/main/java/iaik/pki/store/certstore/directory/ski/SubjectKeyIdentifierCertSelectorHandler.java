/*
 * Factory for subject key identifier selectors of stores of type "directory"; both overloads
 * return the package-private SubjectKeyIdentifierCertSelector with its "subjectkeyid" index
 * already computed. Only the certificate overload can throw, because only that selector
 * constructor declares CertStoreException.
 */
package iaik.pki.store.certstore.directory.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * Creates the subject key identifier selectors of the directory cert store (type "directory").
 */
public class SubjectKeyIdentifierCertSelectorHandler
  implements iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorHandler {

  /**
   * Gets the store type of this handler.
   *
   * @return "directory"
   */
  public String getSupportedType() {
    // IndexedSubjectKeyIdentifierCertSelectorHandler overrides only this method.
    return "directory";
  }

  /**
   * Creates a selector for the subject key identifier of the given certificate.
   *
   * @param cert the certificate
   * @return the selector
   * @throws CertStoreException if the certificate has no subject key identifier
   */
  public iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector getCertSelector(
    X509Certificate cert) throws CertStoreException {
    return new SubjectKeyIdentifierCertSelector(cert);
  }

  /**
   * Creates a selector for the given subject key identifier.
   *
   * @param subjectKeyIdentifier the subject key identifier
   * @return the selector
   */
  public iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector getCertSelector(
    SubjectKeyIdentifier subjectKeyIdentifier) {
    return new SubjectKeyIdentifierCertSelector(subjectKeyIdentifier);
  }
}
