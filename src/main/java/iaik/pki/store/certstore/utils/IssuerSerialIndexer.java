/*
 * Computes a lookup key for a certificate from its issuer name and serial number by hashing the
 * two together with the inherited digest md_. Each overload normalizes the issuer unless told it
 * already is, feeds the issuer bytes to md_ with update, and then passes the serial number's bytes
 * to digest. Util.toString turns the digest result into a string with an empty separator.
 */
package iaik.pki.store.certstore.utils;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.math.BigInteger;

/**
 * IssuerSerialIndexer
 *
 */
public class IssuerSerialIndexer extends Indexer {

  /**
   * Created eagerly and shared by every caller; the package-private constructor keeps other
   * packages from making more instances.
   */
  protected static IssuerSerialIndexer instance_ = new IssuerSerialIndexer();
  String index_;
  
  IssuerSerialIndexer() {
  }
  
  static public IssuerSerialIndexer getInstance() {
    return instance_;
  }
  
  /**
   * Not synchronized itself, since it only reads the certificate and delegates to the synchronized
   * overload that touches md_.
   */
  public String getIssuerSerialIndex(X509Certificate certificate) throws CertStoreException {
    return getIssuerSerialIndex(
        (Name)certificate.getIssuerDN(), 
         certificate.getSerialNumber());
  }
  
  /**
   * Synchronized because update and digest are two separate calls on the shared md_, and another
   * thread's input must not get in between them.
   */
  public synchronized String getIssuerSerialIndex(Name issuerDN, BigInteger serialNumber) throws CertStoreException {
    try {
      String normalizedIssuer = NameUtils.getNormalizedName(issuerDN);
      
      md_.update(normalizedIssuer.getBytes());
      // BigInteger.toByteArray gives the minimal two's-complement form, so serial 255 hashes as
      // the bytes 0x00 0xFF; all three overloads hash the same serial value the same way.
      return Util.toString(md_.digest(serialNumber.toByteArray()), "");
      
    } catch (UtilsException e) {
      throw new CertStoreException(
          "Error computing index from issuerDN: \"" +
          issuerDN + "\" and serial number: \"" + serialNumber + "\".",
          e, getClass().getName() + ":1");
    }
  }
  
  /**
   * Pass issuerIsNormalized as true only for a string that is already in normalized form, since
   * the string is then hashed exactly as given.
   */
  public synchronized String getIssuerSerialIndex(String issuer, boolean issuerIsNormalized, BigInteger serialNumber) throws CertStoreException {
    String normalizedIssuer = issuer;
    if (!issuerIsNormalized) {
      try {
        normalizedIssuer = NameUtils.getNormalizedName(issuer);
      } catch (UtilsException e) {
        throw new CertStoreException(
            "Error computing index from issuerDN: \"" +
            issuer + "\" and serial number: \"" + serialNumber + "\".",
            e, getClass().getName() + ":2");
      }
    }
    md_.update(normalizedIssuer.getBytes());
    return Util.toString(md_.digest(serialNumber.toByteArray()), "");
  }

  public synchronized String getIssuerSerialIndex(String issuer, boolean issuerIsNormalized, String serialNumber) throws CertStoreException {
    String normalizedName = issuer;
    if (!issuerIsNormalized) {
      try {
        normalizedName = NameUtils.getNormalizedName(issuer);
      } catch (UtilsException e) {
        throw new CertStoreException(
            "Error computing index from issuerDN: \"" +
            issuer + "\" and serial number: \"" + serialNumber + "\".",
            e, getClass().getName() + ":3");
      }
    }
    
    md_.update(normalizedName.getBytes());
    // serialNumber must be a decimal integer string, because BigInteger(String) parses it in base
    // 10.
    BigInteger sn = new BigInteger(serialNumber);
    return Util.toString(md_.digest(sn.toByteArray()), "");
  }
}
