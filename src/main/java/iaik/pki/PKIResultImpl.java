package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;

import java.util.Iterator;
import java.util.List;

/**
 * Default implementation of the {@link PKIResult} interface defined.
 * 
 */
class PKIResultImpl implements PKIResult {

    /**
     * Holds the result of the certificate path construction.
     */
    protected ConstructionResult constructionResult_;

    /**
     * Holds the rsult of the certificate path validation.
     */
    protected ValidationResult validationResult_;

    /**
     * Holds the result of the key usage check.
     */
    protected boolean keyUsageValid_;

    /**
     * Creates an instance of the default <tt>PKIResult</tt> implementation.
     *
     * @param keyUsageValid
     *                      Shows whether the keu usage check passed or not.
     * @param constructionResult
     *                      A <tt>ConstructionResult</tt> containing the
     *                      constructed chains, may be <tt>null</tt>.
     * @param validationResult
     *                      A <tt>ValidationResult</tt> containing the result of
     *                      the certificate path validation, may be
     *                      <tt>null</tt>.
     */
    PKIResultImpl(boolean keyUsageValid,
            ConstructionResult constructionResult,
            ValidationResult validationResult) {
        keyUsageValid_ = keyUsageValid;
        constructionResult_ = constructionResult;
        validationResult_ = validationResult;
    }

    /* (non-Javadoc)
     * @see iaik.pki.PKIResult#getConstructionResult()
     */
    public ConstructionResult getConstructionResult() {
        return constructionResult_;
    }

    /* (non-Javadoc)
     * @see iaik.pki.PKIResult#getValidationResult()
     */
    public ValidationResult getValidationResult() {
        return validationResult_;
    }

    /* (non-Javadoc)
     * @see iaik.pki.PKIResult#isCertificateValid()
     */
    public boolean isCertificateValid() {
        // A certificate counts as valid only if the key usage check passed and a validation result
        // exists whose value equals "VALID". The construction result is not consulted.
        if (keyUsageValid_ == false) {
            return false;
        } else if (validationResult_ == null) {
            // override key usage check result to false
            return false;
        }
        // This is an exact, case-sensitive string comparison.
        return (validationResult_.getValidationResult().equals("VALID"));
    }

    /**
     * Returns whether the key usage check passed or not.
     *
     * @return whether the key usage check passed or not.
     */
    public boolean isKeyUsageValid() {
        return keyUsageValid_;
    }

    /**
     * @see java.lang.Object#toString()
     * 
     * @return String A string representation of this object.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("Key usage check ");
        // Only a passed check is reported. A failed check leaves just the header text.
        if (keyUsageValid_) {
            sb.append(" PASSED");
            sb.append(Constants.LINE_SEPARATOR);
        }
        if (constructionResult_ != null) {
            sb.append("Construced ");
            sb.append(constructionResult_.getChainsCount());
            sb.append(" certificate chains");
            sb.append(Constants.LINE_SEPARATOR);
        }
        if (validationResult_ != null) {
            sb.append("Validated the following chain :");
            sb.append(Constants.LINE_SEPARATOR);
            List chain = validationResult_.getCertificateChain();
            // Chain entries are numbered from 1, in list order.
            int i = 1;
            for (Iterator iter = chain.iterator(); iter.hasNext();) {
                X509Certificate certificate = (X509Certificate) iter.next();
                sb.append(i++);
                sb.append(". ");
                sb.append(certificate.getSubjectDN());
                sb.append(Constants.LINE_SEPARATOR);
                sb.append(Constants.LINE_SEPARATOR);
            }
            if (validationResult_.getValidationResult().equals("VALID")) {
                sb.append("Chain successfully validated !!");
            } else {
                sb.append("Chain validation failed");
                sb.append(Constants.LINE_SEPARATOR);
                // Any non-VALID result is read as a ValidationResultInvalid to obtain the failing
                // index and reason.
                ValidationResultInvalid validationResultInvalid = (ValidationResultInvalid) validationResult_;
                sb.append("Validation failed for certificate ");
                sb.append(validationResultInvalid.getIndex());
                sb.append(Constants.LINE_SEPARATOR);
                sb.append("Reason: ");
                sb.append(validationResultInvalid.getFailedReason());
                // The certificate status is appended only when the reason is "REVOCATION".
                if (validationResultInvalid.getFailedReason().equals("REVOCATION")) {
                    sb.append("  ");
                    sb.append(validationResultInvalid.getCertificateStatus());
                }
            }
        }
        return sb.toString();
    }
}
