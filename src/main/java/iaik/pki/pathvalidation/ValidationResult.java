package iaik.pki.pathvalidation;

import java.util.List;

/**
 * The result of a path validation.
 */
public interface ValidationResult {

    /**
     * Returns the result: "VALID" or "INVALID".
     *
     * @return "VALID" or "INVALID"
     */
    String getValidationResult();

    /**
     * Returns the validated chain.
     *
     * @return a List of <code>X509Certificate</code> objects, the end entity first
     */
    List getCertificateChain();

    /**
     * Returns the revocation information gathered during the validation.
     *
     * @return a List of <code>RevocationInfo</code> objects
     */
    List getRevocationInfoList();

    /**
     * Returns additional information attached to the result.
     *
     * @return a List of objects, may be <code>null</code> or empty
     */
    List getAdditionalInfoList();
}
