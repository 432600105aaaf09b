/*
 * Selects certificates in the database by subject DN, given as a string, a Name or a certificate.
 * On each call getIndex passes getSubjectDN() to SubjectDNIndexer, and
 * DBAbstractCertTable.getCertificates binds the result into its select statement, then keeps only
 * the rows for which matches returns true.
 */
package iaik.pki.store.certstore.database.sdn;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

public class DBSubjectDNCertSelector extends DefaultSubjectDNCertSelector
      implements DBCertSelector {

  public DBSubjectDNCertSelector (String subjectDNString)
      throws CertStoreException {
    super(subjectDNString);
  }
  
  public DBSubjectDNCertSelector (Name subjectDN) throws CertStoreException {
    super(subjectDN);
  }

  public DBSubjectDNCertSelector (X509Certificate cert)
      throws CertStoreException {
    super(cert);
  }


  public String getSelectorName() {
    return "pkim_subjectdn";
  }

  public String getIndex() throws DBStoreException {
    try {
      return SubjectDNIndexer.getInstance().getSubjectIndex(getSubjectDN());
    } catch (CertStoreException exc) {
      throw new DBStoreException(
          "Error creating index.", exc, getClass().getName() + ":1");
    }
  }

}
