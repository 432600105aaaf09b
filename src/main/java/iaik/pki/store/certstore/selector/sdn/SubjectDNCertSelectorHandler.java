package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;
import iaik.x509.X509Certificate;

/**
 * Creates {@link SubjectDNCertSelector}s for one store type.
 */
public interface SubjectDNCertSelectorHandler extends CertSelectorHandler {

  /**
   * Creates a selector for the subject DN of the given certificate.
   *
   * @param cert the certificate
   * @return the selector
   * @throws CertStoreException if the selector can't be created
   */
  SubjectDNCertSelector getCertSelector(X509Certificate cert) throws CertStoreException;

  /**
   * Creates a selector for the given subject DN.
   *
   * @param subjectDN the subject DN
   * @return the selector
   * @throws CertStoreException if the selector can't be created
   */
  SubjectDNCertSelector getCertSelector(Name subjectDN) throws CertStoreException;

  /**
   * Creates a selector for the given subject DN in RFC 2253 form.
   *
   * @param subjectDN the subject DN
   * @return the selector
   * @throws CertStoreException if the selector can't be created
   */
  SubjectDNCertSelector getCertSelector(String subjectDN) throws CertStoreException;
}
