package iaik.pki.store.truststore;

import java.util.List;

/**
 * The answer of a trust store to the question whether a certificate is trusted.
 */
public interface TrustStoreResult {

  /**
   * Tells whether the certificate is trusted.
   *
   * @return <code>true</code> if the certificate is trusted
   */
  boolean isCertificateTrusted();

  /**
   * Gets additional information the trust store gives with the answer.
   *
   * @return the additional information, or <code>null</code> if there is none
   */
  List getAdditionalInfoList();
}
