/*
 * Supplies subject-DN selectors under the type "DEFAULT", each a DefaultSubjectDNCertSelector. A
 * selector built from a certificate also requires an equal SHA fingerprint; one built from a name
 * or DN string matches on the normalized subject DN alone.
 */
package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

class DefaultSubjectDNCertSelectorHandler implements SubjectDNCertSelectorHandler {

  @Override
  public SubjectDNCertSelector getCertSelector(final X509Certificate cert)
                                               throws CertStoreException {
    return new DefaultSubjectDNCertSelector(cert);
  }

  @Override
  public SubjectDNCertSelector getCertSelector(final Name subjectDN)
                                               throws CertStoreException {
    return new DefaultSubjectDNCertSelector(subjectDN);
  }

  @Override
  public SubjectDNCertSelector getCertSelector(final String subjectDN)
                                               throws CertStoreException {
    try {
      // Parsing here turns a bad DN string into this handler's ":1" CertStoreException; a later
      // normalization failure still surfaces with the selector's own code.
      Name name = NameUtils.getName(subjectDN);
      return new DefaultSubjectDNCertSelector(name);
    } catch (UtilsException e) {
      throw new CertStoreException("Error parsing subjectDN.", null,
                                   getClass().getName() + ":1");
    }

  }

  @Override
  public String getSupportedType() {
    return "DEFAULT";
  }
}
