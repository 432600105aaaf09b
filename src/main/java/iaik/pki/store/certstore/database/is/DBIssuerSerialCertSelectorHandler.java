/*
 * Builds database-backed issuer/serial selectors, either from a Name issuer or from an issuer
 * string with a normalization flag, and reports its type as "database"; any CertStoreException
 * from a selector constructor propagates unchanged.
 */
package iaik.pki.store.certstore.database.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorHandler;

import java.math.BigInteger;

public class DBIssuerSerialCertSelectorHandler
    implements IssuerSerialCertSelectorHandler {

  public IssuerSerialCertSelector getCertSelector(Name issuer,
        BigInteger serialNumber) throws CertStoreException {
    return new DBIssuerSerialCertSelector(issuer, serialNumber);
  }

  /**
   * The flag is passed on to the selector constructor, but that selector's getIndex always calls
   * IssuerSerialIndexer with normalization set to true.
   */
  public IssuerSerialCertSelector getCertSelector(String issuer,
        boolean normalizeIssuerString, BigInteger serialNumber) 
        throws CertStoreException {
    return new DBIssuerSerialCertSelector(
        issuer, normalizeIssuerString, serialNumber);
  }

  public String getSupportedType() {
    return "database";
  }

}
