package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509CRL;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides functionality for retrieving all CA certificates that can be used to verify the signature of a
 * CRL.
 */
public class CrlIssuerFinder extends IssuerFinder {

  /** Instance of this class. */
  protected static CrlIssuerFinder instance_ = new CrlIssuerFinder();


  /** this class should be instantiated with getInstance(). */
  private CrlIssuerFinder() {
  }


  /**
   * Returns the single instance of this class.
   *
   * @return CrlIssuerFinder
   */
  public static CrlIssuerFinder getInstance() {
    // One shared instance, replaceable through setCrlIssuerFinder; all callers share its
    // retrievers.
    return instance_;
  }


  /**
   * This method *should* be used with great care.
   *
   * @param instance having a new instance of the CrlIssuerFinder as parameter, being the new default
   * CrlIssuerFinder.
   */
  public static void setCrlIssuerFinder(CrlIssuerFinder instance) {
    // Null is rejected so that getInstance keeps returning a usable finder.
    if (instance == null) {
      throw new NullPointerException("CrlIssuerFinder instance must not be null");
    }
    instance_ = instance;
  }


  /**
   * This method retrieves a CRL and returns a <code>Set</code> of certificates that can be used to verify the
   * signature of this CRL.
   *
   * @param crl CRL for which the CAs are to be retrieved.
   * @param transactionId the transaction ID.
   * @return Set of <code>X509Certificate</code>s.
   */
  public synchronized Set getCertificates(X509CRL crl, TransactionId transactionId) {
    // A HashSet, so equal certificates found by several retrievers appear only once.
    Set certificates = new HashSet();
    CertRetriever cr;
    // Every registered retriever is queried, even after one has returned certificates.
    for (int i = 0; i < retrievers_.size(); i++) {
      cr = (CertRetriever) getCertRetriever(i);
      Set retrievedCertificates = cr.getCertificates(crl, transactionId);
      // Null and empty results are skipped, so the result is empty when no retriever finds
      // anything.
      if (retrievedCertificates != null && !retrievedCertificates.isEmpty()) {
        certificates.addAll(retrievedCertificates);
      }
    }
    return certificates;
  }

  /**
   * This method retrieves from a given AuthorityInfoAccess extension and returns a {@link java.util.Set} of certificates
   * which can be used for the OCSP verification.
   *
   * @param aia Extension
   * @param transactionId the transaction ID.
   * @return Set of <code>X509Certificate</code>s.
   */
  public synchronized Set getCertificates(AuthorityInfoAccess aia, TransactionId transactionId) {
    // Same union as for CRLs, but each retriever is asked with the AIA extension itself.
    Set certificates = new HashSet();
    CertRetriever cr;
    for (int i = 0; i < retrievers_.size(); i++) {
      cr = (CertRetriever) getCertRetriever(i);
      // The extension is passed on as is; a retriever decides how to handle a null extension.
      Set retrievedCertificates = cr.getCertificates(aia, transactionId);
      if (retrievedCertificates != null && !retrievedCertificates.isEmpty()) {
        certificates.addAll(retrievedCertificates);
      }
    }
    return certificates;
  }

} // CrlIssuerFinder
