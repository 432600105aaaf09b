/*
 * Factory for subject DN selectors of stores of type "directory". Each of the three overloads
 * builds the package-private SubjectDNCertSelector from its argument unchanged, so the store
 * receives a selector that also names its directory below "subjectdn". Any CertStoreException
 * comes from the selector's superclass constructors.
 */
package iaik.pki.store.certstore.directory.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.x509.X509Certificate;

/**
 * Creates the subject DN selectors of the directory cert store (type "directory").
 */
public class DirectoryCertSelectorHandler
  implements iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorHandler {

  /**
   * Gets the store type of this handler.
   *
   * @return "directory"
   */
  public String getSupportedType() {
    return "directory";
  }

  /**
   * Creates a selector for the subject DN of the given certificate.
   *
   * @param cert the certificate
   * @return the selector
   * @throws CertStoreException if the subject DN can't be normalized
   */
  public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(
    X509Certificate cert) throws CertStoreException {
    // Only the certificate is passed on; taking its subject DN is left to the selector's
    // superclass.
    return new SubjectDNCertSelector(cert);
  }

  /**
   * Creates a selector for the given subject DN.
   *
   * @param subjectDN the subject DN
   * @return the selector
   * @throws CertStoreException if the subject DN can't be normalized
   */
  public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(
    Name subjectDN) throws CertStoreException {
    return new SubjectDNCertSelector(subjectDN);
  }

  /**
   * Creates a selector for the given subject DN in RFC 2253 form.
   *
   * @param subjectDN the subject DN
   * @return the selector
   * @throws CertStoreException if the subject DN can't be parsed or normalized
   */
  public iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelector getCertSelector(
    String subjectDN) throws CertStoreException {
    // Unlike the LDAP handler, this overload does not parse the string itself; the string goes
    // straight to the selector's string constructor.
    return new SubjectDNCertSelector(subjectDN);
  }
}
