/*
 * Factory that hands out issuer and serial number selectors for stores of type "directory". Both
 * overloads build the package-private IssuerSerialCertSelector, whose constructor computes the
 * "issuerserial" index, so any CertStoreException from that constructor surfaces from
 * getCertSelector. The implemented interface has the same simple name as this class, which is why
 * it and its selector type are written with their full package names.
 */
package iaik.pki.store.certstore.directory.is;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;

import java.math.BigInteger;

/**
 * Creates the issuer and serial number selectors of the directory cert store (type
 * "directory").
 */
public class IssuerSerialCertSelectorHandler
  implements iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorHandler {

  /**
   * Gets the store type of this handler.
   *
   * @return "directory"
   */
  public String getSupportedType() {
    // IndexedIssuerSerialCertSelectorHandler overrides only this method and reuses both factory
    // methods below.
    return "directory";
  }

  /**
   * Creates a selector for the given issuer name and serial number.
   *
   * @param issuerDN the issuer name
   * @param serialNumber the serial number
   * @return the selector
   * @throws CertStoreException if the issuer name can't be normalized
   */
  public iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector getCertSelector(
    Name issuerDN, BigInteger serialNumber) throws CertStoreException {
    return new IssuerSerialCertSelector(issuerDN, serialNumber);
  }

  /**
   * Creates a selector for the given issuer name and serial number.
   *
   * @param issuer the issuer name, in RFC 2253 form or normalized
   * @param isNormalized <code>true</code> if <code>issuer</code> is already normalized
   * @param serialNumber the serial number
   * @return the selector
   * @throws CertStoreException if the issuer name can't be normalized
   */
  public iaik.pki.store.certstore.selector.is.IssuerSerialCertSelector getCertSelector(
    String issuer, boolean isNormalized, BigInteger serialNumber) throws CertStoreException {
    // The string and its normalized flag go to the selector unchanged; no parsing is done here.
    return new IssuerSerialCertSelector(issuer, isNormalized, serialNumber);
  }
}
