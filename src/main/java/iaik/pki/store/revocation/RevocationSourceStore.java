package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.store.revocation.archive.Archive;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Date;

/**
 * Provides revocation information, downloading it where needed.
 */
public interface RevocationSourceStore {

  /**
   * Configures this store. A store can be configured only once.
   *
   * @param config the revocation configuration
   * @throws RevocationStoreException if the store is already configured
   */
  public void configure(RevocationConfiguration config) throws RevocationStoreException;

  /**
   * Sets the archive downloaded revocation information is stored in.
   *
   * @param archive the archive, or <code>null</code> for no archiving
   */
  public void setArchive(Archive archive);

  /**
   * Sets the retriever for revocation information of the given type.
   *
   * @param retriever the retriever
   * @param revocationSourceType "crl" or "ocsp"
   * @throws RevocationStoreException if the type is not supported
   */
  public void setRetriever(RevocationInfoRetriever retriever, String revocationSourceType)
      throws RevocationStoreException;

  /**
   * Returns the retriever for revocation information of the given type.
   *
   * @param type "crl" or "ocsp"
   * @return the retriever
   * @throws RevocationStoreException if no retriever is set for this type
   */
  public RevocationInfoRetriever getRetriever(String type) throws RevocationStoreException;

  /**
   * Returns acceptable revocation information for a certificate.
   *
   * @param uri the URI of the distribution point or OCSP responder
   * @param type "crl" or "ocsp"
   * @param concernedDate the date the status is checked for
   * @param age the maximum revocation age in milliseconds (see
   *        {@link iaik.pki.revocation.RevocationProfile#getMaxRevocationAge(String)})
   * @param cert the certificate whose status is checked
   * @param supplementalRevocationSource revocation information given by the caller, may be
   *        <code>null</code>
   * @param useSupplementalRevocationSourceOnly <code>true</code> if nothing may be downloaded
   * @param additionalInfo further data for the download: {@link
   *        iaik.pki.revocation.CRLDistributionPointInfo} objects for CRLs, the
   *        {@link iaik.x509.ocsp.OCSPRequest} for OCSP
   * @param tid the transaction id, for logging
   * @return the revocation information, or <code>null</code> if none is acceptable
   * @throws RevocationStoreException if the revocation information cannot be obtained
   */
  public RevocationSource getRevocationSource(String uri, String type, Date concernedDate, long age,
      X509Certificate cert, RevocationSource supplementalRevocationSource,
      boolean useSupplementalRevocationSourceOnly, Collection additionalInfo, TransactionId tid)
      throws RevocationStoreException;
}
