/*
 * Extension handler that rejects any certificate before the last in the path when it has a
 * KeyUsage extension without the keyCertSign bit, whatever the extension's criticality. A missing
 * extension and the end certificate are always accepted.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.KeyUsage;

/**
 * The default KeyUsageHandler. keyCertSign must be set
 * to process CA certificates.
 */
class KeyUsageHandler extends ExtensionHandler {

  /**
   * Creates a new KeyUsageHandler
   */
  protected KeyUsageHandler() {
    super();
  }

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

    // A missing extension imposes no restriction, so a CA certificate without KeyUsage passes.
    if (extension != null) {
      // The extension is cast to KeyUsage without a check, so this handler must be given only
      // KeyUsage extensions.
      log_.debug(tid, "Processing KeyUsage extension.", null);

      // get the keyUsage extension and test it for CA certificates.
      KeyUsage keyUsageExtension = (KeyUsage) extension;
      // 32: keyCertSign bit
      if (!keyUsageExtension.isSet(32)) {
        log_.info(tid, "Certificate signing not permitted (keyCertSign bit not set in KeyUsage extension).", null);
        return false;
      }
    }
    
    return true;
  }

}
