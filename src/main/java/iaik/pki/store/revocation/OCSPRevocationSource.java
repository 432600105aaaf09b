package iaik.pki.store.revocation;

import iaik.logging.TransactionId;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.Date;

/**
 * Revocation information from an OCSP response.
 */
public interface OCSPRevocationSource extends RevocationSource {

  /**
   * Returns the OCSP response.
   *
   * @return the response, or <code>null</code> if not yet read
   */
  public OCSPResponse getOCSPResponse();

  /**
   * Returns the basic OCSP response contained in the OCSP response.
   *
   * @return the basic response, or <code>null</code> if not yet read
   */
  public BasicOCSPResponse getBasicResponse();

  /**
   * Returns the single response for the requested certificate.
   *
   * @return the single response, or <code>null</code>
   */
  public SingleResponse getSingleResponse();

  /**
   * Sets the certificate identifier the response is requested for. Must be set before the
   * response.
   *
   * @param reqCert the certificate identifier
   */
  public void setReqCert(ReqCert reqCert);

  /**
   * Sets the OCSP response.
   *
   * @param response the response
   * @param tid the transaction id, for logging
   * @throws RevocationStoreException if the response is not a successful basic OCSP response
   */
  public void setOCSPResponse(OCSPResponse response, TransactionId tid) throws RevocationStoreException;

  /**
   * Returns the archive cutoff date of the response.
   *
   * @return the archive cutoff date, or <code>null</code> if not given
   */
  public Date getArchiveCutoff();
}
