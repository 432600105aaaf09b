/*
 * Decides, under the more lenient legacy policy, whether a certificate before the last in the path
 * may act as a CA. Version 1 and 2 certificates are accepted outright. With a BasicConstraints
 * extension the decision comes from checkBasicConstraints, which also tightens the maximum path
 * length held in the ValidationStatus. Without one the KeyUsage extension decides, and only a
 * critical KeyUsage lacking the certificate-signing bit leads to rejection.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.KeyUsage;

public class LegacyBasicConstraintsHandler extends ExtensionHandler {

  /**
   * @see iaik.pki.pathvalidation.ExtensionHandler#handleExtension(iaik.pki.pathvalidation.ValidationStatus, iaik.x509.X509Certificate, iaik.x509.V3Extension, iaik.logging.TransactionId)
   */
  public boolean handleExtension(ValidationStatus currentStatus,
                                 X509Certificate cert,
                                 V3Extension extension,
                                 TransactionId tid) throws ValidationException {
    log_.debug(tid, "Using LegacyBasicConstraintsHandler.", null);
    if (currentStatus.isLastCertificate()) { // always priority for basic constraints
    return true;
    }

    // getVersion counts from 1, so this covers V1 and V2 certificates, which cannot carry
    // extensions.
    if (cert.getVersion() < 3) {
      log_.info(tid, "Certificate is a V" + cert.getVersion() + " certificate. "+
                      "Accepting as CA certificate without performing further checks.",
                      null);
      return true;  // accepting because legacy code
    }

    boolean ca = false;

    if (extension != null) {
      ca = checkBasicConstraints(currentStatus, cert, extension, tid);

    } else {
      log_.debug(tid, "No BasicConstraints extension extension included ", null);
      try {
        // KeyUsage is read from the certificate here because the extension argument is meant for
        // BasicConstraints, and that extension is absent.
        KeyUsage keyUsageExtension = (KeyUsage) cert.getExtension(KeyUsage.oid);
        if (keyUsageExtension != null) {
          if (keyUsageExtension.isCritical()) {
            // accepting only if CertSign bit (0x20) set
            ca = (keyUsageExtension.get() & 0x20) != 0;
            if (ca) { // accepting because legacy code
              log_.info(tid,
                              "Certificate is accepted as CA certificate because " +
                              "critical KeyUsage extension present and KeyCertSign bit set ",
                              null);
            }
          } else { // accepting because legacy code
            // A non-critical KeyUsage is accepted without looking at its bits.
            ca = true;
            log_.info(tid,
                            "Certificate is accepted as CA certificate because " +
                            "KeyUsage extension is not critical",
                            null);
          }
        } else { // no KeyUsage, no Basic Constraints
            log_.debug(tid,
                       "Certificate is accepted as CA certificate because "+
                       "no KeyUsage extension included",
                       null);
            ca = true;  // accept because legacy code
        }
      } catch (X509ExtensionInitException e) { // accept because legacy code
        log_.debug(tid, "Certificate is accepted as CA certificate because " +
                        "KeyUsage cannot be parsed", null);
        ca = true;
      }
    }

    if (!ca) {
      log_.info(tid, "Not a ca certificate " + cert, null);
      return false;
    }
    return true;
  }

  /**
   * Processes a BasicConstraints extension and returns the CA boolean value.
   *
   * @param currentStatus A ValidationStatus with the state when the extension was encountered
   * @param cert The certificate that contains the BasicConstraints extension
   * @param extension Must be a BasicConstraints extension
   * @param tid The current transaction ID
   *
   * @return true if this extension indicates that the certificate must be processed as a CA certificate
   */
  protected boolean checkBasicConstraints(ValidationStatus currentStatus,
                                          X509Certificate cert,
                                          V3Extension extension,
                                          TransactionId tid) throws ValidationException {
    if (currentStatus.isLastCertificate()) {
      // always priority given to basic constraints extension
      // and end system certificate always allowed to process
      return true;
    }

    // The CA flag and the path length constraint are taken from currentStatus, not from the
    // extension argument, so they must already be stored there before this method runs.
    boolean ca = currentStatus.isCaBooleanSet();

    log_.debug(tid, "Processing BasicConstraints extension ...", null);

    if (ca) {
      int len =  currentStatus.getPathLenConstraint();
      log_.debug(tid, "Ca boolean is set.", null);
      log_.debug(tid, "PathLengthConstraint = " + len + ".", null);
      // A negative length leaves the limit unchanged, and the limit can only decrease: a
      // constraint of 2 with a current maximum of 5 makes the maximum 2, while a constraint of 7
      // leaves it at 5.
      if (len >= 0) {
         if (len < currentStatus.getMaxPathLength()) {
           log_.debug(tid, "Changing maxPathLength variable from " + currentStatus.getMaxPathLength() +
                           " to "+len+".",null);
           currentStatus.setMaxPathLength(len);
         }
      }
    }
    // When the CA flag is not set, false is returned and the path length is left alone.
    return ca;
  }
}
