package iaik.pki.pathvalidation;

import iaik.pki.revocation.RevocationStatus;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * The result of a failed path validation.
 */
public interface ValidationResultInvalid extends ValidationResult {

    /**
     * All reasons a validation can fail for.
     */
    Collection ALL = Collections.unmodifiableList(Arrays.asList(new String[] {
        "CHAINING", "REVOCATION", "EXTENSIONS", "CERTIFICATE EXPIRED", "CERTIFICATE NOT YET VALID" }));

    /**
     * Returns the index in the chain of the certificate that failed; the end entity has index 0.
     *
     * @return the index
     */
    int getIndex();

    /**
     * Returns the reason of the failure.
     *
     * @return one of {@link #ALL}
     */
    String getFailedReason();

    /**
     * Returns the revocation status of the failed certificate.
     *
     * @return the status if the reason is "REVOCATION", otherwise <code>null</code>
     */
    RevocationStatus getCertificateStatus();
}
