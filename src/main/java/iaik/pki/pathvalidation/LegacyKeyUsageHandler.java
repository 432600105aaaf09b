/*
 * Legacy counterpart of KeyUsageHandler: for certificates before the last it rejects only a
 * KeyUsage extension that is marked critical and lacks the keyCertSign bit, so a non-critical
 * KeyUsage never blocks a CA certificate.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

public class LegacyKeyUsageHandler extends ExtensionHandler {

  /**
   * @see iaik.pki.pathvalidation.ExtensionHandler#handleExtension(iaik.pki.pathvalidation.ValidationStatus, iaik.x509.X509Certificate, iaik.x509.V3Extension, iaik.logging.TransactionId)
   */
  public boolean handleExtension(ValidationStatus currentStatus,
                                 X509Certificate cert,
                                 V3Extension extension,
                                 TransactionId tid) throws ValidationException {
    if (currentStatus.isLastCertificate()) {
      // always priority given to basic constraints extension
      // therefore ignore this extension for end system certificate
      return true;
    }

    // A certificate without a KeyUsage extension is accepted.
    if (extension != null) {
      log_.debug(tid, "Processing KeyUsage extension.", null);

      // if this certificate's keyUsage extension is marked as critical, it
      // must be checked for keyCertSign (32) for CA certificates.
      // if it is marked as non-critical, it can be ignored.
      KeyUsage keyUsageExtension = (KeyUsage) extension;
      // Example: a non-critical KeyUsage that allows only digitalSignature passes, while the same
      // extension marked critical is rejected.
      if (keyUsageExtension.isCritical() && !keyUsageExtension.isSet(32)) {
        log_.info(tid, "Certificate signing not permitted.", null);
        return false;
      }
    }
    
    return true;
  }

}
