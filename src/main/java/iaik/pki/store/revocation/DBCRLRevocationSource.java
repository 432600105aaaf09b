package iaik.pki.store.revocation;

import iaik.asn1.structures.Name;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.x509.X509Certificate;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;

/**
 * Revocation information from CRLs kept in a database.
 */
public interface DBCRLRevocationSource extends CRLRevocationSource {

  /**
   * Selects the CRL to check the given certificate against and looks the certificate up.
   *
   * @param crlUri the URI of the CRL
   * @param concernedDate the date the status is checked for
   * @param cert the certificate whose status is checked
   * @param issuer the name of the CRL issuer, may be <code>null</code>
   * @throws RevocationStoreException if no CRL can be found or read
   */
  public void init(String crlUri, Date concernedDate, X509Certificate cert, Name issuer)
      throws RevocationStoreException;

  /**
   * Returns the entry of the given certificate on the CRL.
   *
   * @param certificate the certificate
   * @return the entry, or <code>null</code> if the certificate is not on the CRL
   */
  public RevokedCertificateDBEntry containsCertificate(X509Certificate certificate);

  /**
   * Returns the certificate of the CRL issuer.
   *
   * @return the CRL issuer's certificate
   */
  public X509Certificate getIssuerCert();

  /**
   * Returns the stored CRL file.
   *
   * @return a stream of the encoded CRL
   */
  public InputStream getCRL();

  /**
   * Removes the entry of a certificate from the database.
   *
   * @param serialNr the serial number of the certificate
   * @param issuerName the name of the certificate's issuer
   * @return <code>true</code> if the entry was removed
   */
  public boolean removeRevokedCertificateEntry(BigInteger serialNr, String issuerName);
}
