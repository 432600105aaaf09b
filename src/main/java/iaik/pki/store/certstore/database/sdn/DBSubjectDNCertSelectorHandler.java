/*
 * Builds database subject-DN selectors from a DN string, a Name or a certificate. Each overload
 * constructs a new DBSubjectDNCertSelector and lets that constructor's CertStoreException
 * propagate to the caller, and getSupportedType returns "database".
 */
package iaik.pki.store.certstore.database.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler;
import iaik.x509.X509Certificate;

public class DBSubjectDNCertSelectorHandler
    implements SubjectDNCertSelectorHandler {

  public SubjectDNCertSelector getCertSelector(String subjectDNString)
      throws CertStoreException {
    return new DBSubjectDNCertSelector(subjectDNString);
  }

  public SubjectDNCertSelector getCertSelector(Name subjectName)
      throws CertStoreException {
    return new DBSubjectDNCertSelector(subjectName);
  }

  public SubjectDNCertSelector getCertSelector(X509Certificate cert)
      throws CertStoreException {
    return new DBSubjectDNCertSelector(cert);
  }

  public String getSupportedType() {
    return "database";
  }

}
