package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selects certificates by their subject DN.
 */
public interface SubjectDNCertSelector extends CertSelector {

  /**
   * Gets the subject DN certificates are selected by.
   *
   * @return the subject DN
   */
  Name getSubjectDN();

  /**
   * Gets the normalized form of the subject DN.
   *
   * @return the normalized subject DN
   */
  String getNormalizedSubjectDN();
}
