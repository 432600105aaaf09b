/*
 * Builds database subject-key-identifier selectors. The identifier overload declares no
 * CertStoreException, while the certificate overload passes that exception from the selector
 * constructor on to the caller; the handler reports its type as "database".
 */
package iaik.pki.store.certstore.database.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorHandler;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

public class DBSubjectKeyIdentifierCertSelectorHandler 
    implements SubjectKeyIdentifierCertSelectorHandler {

  public SubjectKeyIdentifierCertSelector getCertSelector(
      SubjectKeyIdentifier subjectKeyIdentifier) {
    return new DBSubjectKeyIdentifierCertSelector(subjectKeyIdentifier);
  }

  public SubjectKeyIdentifierCertSelector getCertSelector(
      X509Certificate x509Cert) throws CertStoreException {
    return new DBSubjectKeyIdentifierCertSelector(x509Cert);
  }

  public String getSupportedType() {
    return "database";
  }

}
