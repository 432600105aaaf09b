/*
 * Subject DN selector whose index is the name of the directory below "subjectdn" that holds the
 * subject's certificates. Unlike the other directory selectors it keeps no index field: getIndex
 * asks DirectoryNameFormatter on every call, using the subjectDN_ the superclass set. A failure in
 * that step therefore shows up only at lookup time, not at construction.
 */
package iaik.pki.store.certstore.directory.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.directory.DirectoryNameFormatter;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.x509.X509Certificate;

/**
 * A {@link DirectoryCertSelector} for the "subjectdn" directory of the directory cert store. As
 * a {@link DefaultSubjectDNCertSelector} it makes the store read the subject's directory
 * directly; the index is the name of that directory.
 */
class SubjectDNCertSelector extends DefaultSubjectDNCertSelector
  implements DirectoryCertSelector {

  /**
   * All three constructors only pass their argument on, so any CertStoreException comes from the
   * superclass.
   */
  SubjectDNCertSelector(X509Certificate cert) throws CertStoreException {
    super(cert);
  }

  SubjectDNCertSelector(Name subjectDN) throws CertStoreException {
    super(subjectDN);
  }

  SubjectDNCertSelector(String subjectDN) throws CertStoreException {
    super(subjectDN);
  }

  /**
   * Gets the name of the subject's directory below "subjectdn".
   *
   * @return the directory name
   * @throws CertStoreException if the directory name can't be computed
   */
  public String getIndex() throws CertStoreException {
    // Nothing is cached, so each call repeats the formatting.
    return DirectoryNameFormatter.getInstance().getDirectoryName(subjectDN_);
  }

  /**
   * Gets the name of the directory to search.
   *
   * @return "subjectdn"
   */
  public String getSelectorName() {
    return "subjectdn";
  }
}
