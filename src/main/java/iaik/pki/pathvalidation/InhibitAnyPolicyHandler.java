/*
 * Applies the InhibitAnyPolicy extension of one certificate to the shared ValidationStatus. It
 * only ever lowers the inhibit-any-policy counter and never rejects a certificate.
 */
package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.InhibitAnyPolicy;

/**
 * Handler for the <code>InhibitAnyPolicy</code> certificate extension (RFC 5280, 6.1.4 (j)): a
 * skip count smaller than the current inhibit-any-policy value replaces it.
 */
class InhibitAnyPolicyHandler extends ExtensionHandler {

    /**
     * Creates a new InhibitAnyPolicy handler.
     */
    protected InhibitAnyPolicyHandler() {
    }

    /**
     * Lowers the inhibit-any-policy value of the validation to the skip count of the extension,
     * if that is smaller. A certificate without the extension leaves the value unchanged.
     *
     * @param currentStatus the state of the validation
     * @param cert the certificate being validated
     * @param extension the extension, or <code>null</code>
     * @param tid the transaction id for logging
     * @return always <code>true</code>
     * @throws ValidationException never
     */
    public boolean handleExtension(ValidationStatus currentStatus, X509Certificate cert,
        V3Extension extension, TransactionId tid) throws ValidationException {
        if (extension == null) {
            return true;
        }

        int skipCerts = ((InhibitAnyPolicy) extension).getSkipCerts();
        log_.debug(tid, "Processing InhibitAnyPolicy extension, skipCerts = " + skipCerts, null);
        // Worked example: with the current value 5, a skipCerts of 2 lowers it to 2, while a
        // skipCerts of 7 leaves it at 5. A negative skip count is ignored, so this handler never
        // drives the value below zero.
        if (skipCerts >= 0 && skipCerts < currentStatus.getInhibitAnyPolicy()) {
            currentStatus.setInhibitAnyPolicy(skipCerts);
        }
        return true;
    }
}
