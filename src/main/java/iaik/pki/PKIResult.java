package iaik.pki;

import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationResult;

/**
 * The result of a certificate validation by a {@link PKIModule}.
 */
public interface PKIResult {

    /**
     * Tells whether the certificate is valid: the key usage check passed and a chain was
     * validated with the result "VALID".
     *
     * @return <code>true</code> if the certificate is valid
     */
    boolean isCertificateValid();

    /**
     * Returns the result of the path validation.
     *
     * @return the validation result, or <code>null</code> if no chain was validated
     */
    ValidationResult getValidationResult();

    /**
     * Returns the result of the path construction.
     *
     * @return the construction result, or <code>null</code> if the chain was given or no path
     *         was built
     */
    ConstructionResult getConstructionResult();
}
