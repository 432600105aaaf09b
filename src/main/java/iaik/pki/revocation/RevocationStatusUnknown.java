package iaik.pki.revocation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The status of a certificate whose revocation status could not be determined (status code
 * "Unknown").
 */
public interface RevocationStatusUnknown extends RevocationStatus {

    /**
     * All reasons why a status can be unknown. This set cannot be modified.
     */
    public static final Set ALL = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        "CertNotCovered",
        "CertificateOnHold",
        "DistributionPointName",
        "IndirectCrlCheck",
        "IssuerCertificateNotTrusted",
        "NoServiceConfigured",
        "PositiveOCSPResponder",
        "ServiceError",
        "ServiceUnavailable",
        "UnSupportedCriticalExtension",
        "Unknown",
        "Unspecified"
    })));

    /**
     * Returns the reason why the status is unknown.
     *
     * @return one of {@link #ALL}
     */
    public String getUnknownReason();
}
