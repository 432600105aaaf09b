package iaik.pki.store.revocation;

import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * The revocation information a certificate's status was determined from.
 */
public interface RevocationInfo {

  /**
   * Returns the certificate.
   *
   * @return the certificate
   */
  public X509Certificate getCertificate();

  /**
   * Returns the revocation information used for the certificate.
   *
   * @return a collection of {@link RevocationSource} objects
   */
  public Collection getRevocationSources();
}
