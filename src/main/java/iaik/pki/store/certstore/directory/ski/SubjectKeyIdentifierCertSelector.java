/*
 * Subject key identifier selector that also yields the "subjectkeyid" index. Each constructor lets
 * the superclass set subjectKeyIdentifier_ and then computes the index once from that field, so
 * getIndex is a field read.
 */
package iaik.pki.store.certstore.directory.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * A {@link DirectoryCertSelector} for the virtual store "subjectkeyid", with the index as
 * computed by {@link SubjectKeyIdentifierIndexer}.
 */
class SubjectKeyIdentifierCertSelector extends DefaultSubjectKeyIdentifierCertSelector
  implements DirectoryCertSelector {

  /**
   * The index of the subject key identifier.
   */
  String index_;

  /**
   * Only this constructor declares CertStoreException, and it comes from super(cert); the index
   * step itself declares none.
   */
  SubjectKeyIdentifierCertSelector(X509Certificate cert) throws CertStoreException {
    super(cert);
    index_ = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(
      subjectKeyIdentifier_);
  }

  /**
   * The identifier is given directly, so this constructor declares no exception.
   */
  SubjectKeyIdentifierCertSelector(SubjectKeyIdentifier subjectKeyIdentifier) {
    super(subjectKeyIdentifier);
    index_ = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(
      subjectKeyIdentifier_);
  }

  /**
   * Gets the index of the subject key identifier.
   *
   * @return the index
   */
  public String getIndex() {
    return index_;
  }

  /**
   * Gets the name of the virtual store to search.
   *
   * @return "subjectkeyid"
   */
  public String getSelectorName() {
    return "subjectkeyid";
  }
}
