package iaik.pki.store.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.Name;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Revocation information from a CRL.
 */
public interface CRLRevocationSource extends RevocationSource {

  /**
   * Returns the name of the CRL issuer.
   *
   * @return the issuer name, or <code>null</code> if the CRL has not been read yet
   */
  public Name getIssuerName();

  /**
   * Returns the version of the CRL.
   *
   * @return the version
   */
  public int getVersion();

  /**
   * Returns the CRL extension with the given object identifier.
   *
   * @param oid the object identifier of the extension
   * @return the extension, or <code>null</code> if the CRL does not contain it
   * @throws RevocationStoreException if the CRL has not been read yet or the extension cannot be
   *         parsed
   */
  public V3Extension getExtension(ObjectID oid) throws RevocationStoreException;

  /**
   * Verifies the signature of the CRL.
   *
   * @param publicKey the key to verify with
   * @param issuerCert the certificate the key belongs to, may be <code>null</code>
   * @throws RevocationStoreException if the signature is not valid
   */
  public void verify(PublicKey publicKey, X509Certificate issuerCert) throws RevocationStoreException;

  /**
   * Tells whether the CRL has a critical extension that is not supported.
   *
   * @return <code>true</code> if the CRL has an unsupported critical extension
   */
  public boolean hasUnsupportedCriticalExtensions();

  /**
   * Returns the time before which expired certificates may have been removed from the CRL.
   *
   * @return -2 if not yet determined, -1 if expired certificates are never removed, 0 if not
   *         known, otherwise the time in milliseconds
   */
  public long getCrlArchiveCutoffTime();
}
