/*
 * Selects certificates in the database by subject key identifier. Both constructors compute the
 * index once through SubjectKeyIdentifierIndexer and keep it in subjectKeyIdentifierIndex_, so
 * getIndex returns a fixed value and never calls the indexer again.
 */
package iaik.pki.store.certstore.database.ski;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.SubjectKeyIdentifier;

public class DBSubjectKeyIdentifierCertSelector extends
    DefaultSubjectKeyIdentifierCertSelector
      implements DBCertSelector {

  /**
   * Set only in the constructors and read only by getIndex, so later changes to the inherited
   * identifier are not reflected in the index.
   */
  protected String subjectKeyIdentifierIndex_;

  public DBSubjectKeyIdentifierCertSelector(
      SubjectKeyIdentifier subjectKeyIdentifier) {
    super(subjectKeyIdentifier);
    this.subjectKeyIdentifierIndex_ =
        SubjectKeyIdentifierIndexer.getInstance().
            getSubjectKeyIdentifierIndex(subjectKeyIdentifier);
  }

  public DBSubjectKeyIdentifierCertSelector(X509Certificate x509Cert)
      throws CertStoreException {
    super(x509Cert);
    // Reads the inherited subjectKeyIdentifier_ field as super(x509Cert) left it, not a parameter;
    // if that superclass constructor throws CertStoreException, no index is built.
    this.subjectKeyIdentifierIndex_ =
        SubjectKeyIdentifierIndexer.getInstance().
            getSubjectKeyIdentifierIndex(subjectKeyIdentifier_);
  }

  public String getSelectorName() {
    return "pkim_subjectkeyid";
  }

  /**
   * Return the index computed from the subject key identifier when this
   * selector was created.
   * 
   * @return index
   * @throws DBStoreException never thrown by this implementation.
   */
  public String getIndex() throws DBStoreException {
    return subjectKeyIdentifierIndex_;
  }

}
