package iaik.pki.store.certstore.database.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.database.DBCertSelector;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;

import java.math.BigInteger;

/**
 * Selector for the pkim_issuerserial table, keyed by the issuer name and serial number held by the
 * superclass.
 */
class DBIssuerSerialCertSelector extends DefaultIssuerSerialCertSelector
  implements DBCertSelector {

/**
 * Specify certificate by <code>Name</code>-issuer field value and
 * serial number.
 * 
 * @param issuer <code>Name</code> of issuer.
 * @param serialNumber the serial number as <code>BigInteger</code> value.
 * 
 * @throws CertStoreException if <code>issuer</code> is <code>null</code>.
 */
  DBIssuerSerialCertSelector (Name issuer, BigInteger serialNumber)
      throws CertStoreException {
    super(issuer, serialNumber);
  }


/**
 * Specify certificate by issuer field value and serial number.
 * 
 * @param issuer the string-representation of issuer
 * @param normalizeIssuerString if <code>issuer</code> should be normalized.
 * @param serialNumber the serial number as <code>BigInteger</code> value.
 * 
 * @throws CertStoreException if <code>issuer</code> is <code>null</code>.
 */
    DBIssuerSerialCertSelector (String issuer,
        boolean normalizeIssuerString, BigInteger serialNumber)
          throws CertStoreException {
    super(issuer, normalizeIssuerString, serialNumber);
  }

  public String getSelectorName() {
    return "pkim_issuerserial";
  }
  

  /**
   * The index is recomputed from issuer_ and serialNumber_ on every call rather than cached.
   */
  public String getIndex() throws DBStoreException {
    try {
      return IssuerSerialIndexer.getInstance().getIssuerSerialIndex(
        issuer_, true, serialNumber_);
    } catch (CertStoreException exc) {
      // Indexer failures are rethrown as DBStoreException, so callers of getIndex see one
      // exception type. The ":1" suffix marks this throw site.
      throw new DBStoreException(
          "Error creating index.", exc, getClass().getName() + ":1");
    }
  }

}
