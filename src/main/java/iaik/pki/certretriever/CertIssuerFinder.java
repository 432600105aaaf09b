package iaik.pki.certretriever;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Set;

/**
 * This class provides functionality for retrieving all CA certificates that can be used to verify the signature of a
 * certificate.
 */
public class CertIssuerFinder extends IssuerFinder {

  /** Instance of this class. */
  protected static CertIssuerFinder instance_ = new CertIssuerFinder();

  /** this class should be instantiated with getInstance(). */
  private CertIssuerFinder(){
  }


  /**
   * Returns the single instance of this class.
   *
   * @return CertIssuerFinder
   */
  public static CertIssuerFinder getInstance() {
    // One shared instance, replaceable through setCertIssuerFinder; retrievers registered on it
    // are seen by all callers.
    return instance_;
  }


  /**
   * This method *should* be used with great care.
   *
   * @param instance having a new instance of the CertIssuerFinder as parameter, being the new default
   * CertIssuerFinder.
   */
  public static void setCertIssuerFinder(CertIssuerFinder instance) {
    // Null is rejected so that getInstance keeps returning a usable finder.
    if (instance == null) {
      throw new NullPointerException("CertIssuerFinder instance must not be null");
    }
    instance_ = instance;
  }


  /**
   * This method retrieves a certificate and returns a <code>Set</code> of certificates that can be used to verify
   * the signature of this certificate.
   *
   * @param cert certificate for which the CAs are to be retrieved.
   * @param transactionId the transaction ID.
   * @return <code>Set</code> of <code>X509Certificate</code>s.
   */
  public synchronized Set getCertificates(X509Certificate cert, TransactionId transactionId) {
    // A HashSet, so equal certificates found by several retrievers appear only once.
    Set certificates = new HashSet();
    CertRetriever cr;
    // Every registered retriever is queried in order; there is no early exit after the first hit.
    for (int i = 0; i < retrievers_.size(); i++) {
      cr = (CertRetriever) getCertRetriever(i);
      Set retrievedCertificates = cr.getCertificates(cert, transactionId);
      // Null and empty results from a retriever are skipped rather than treated as errors.
      if (retrievedCertificates != null && !retrievedCertificates.isEmpty()) {
        certificates.addAll(retrievedCertificates);
      }
    }
    return certificates;
  }

}
