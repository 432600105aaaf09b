package iaik.pki.revocation;

import java.util.Date;

/**
 * The status of a revoked certificate (status code "Invalid").
 */
public interface RevocationStatusRevoked extends RevocationStatus {

    /**
     * The revocation reasons, indexed by the CRLReason code of RFC 5280. Code 7 is not assigned
     * there. Code 6 (certificateHold) and code 8 (removeFromCRL) do not lead to a revoked status.
     */
    public static final String[] ALL_ARRAY = new String[] {
        "unspecified",          // 0
        "keyCompromise",        // 1
        "cACompromise",         // 2
        "affiliationChanged",   // 3
        "superseded",           // 4
        "cessationOfOperation", // 5
        "certificateHold",      // 6
        "unused",               // 7
        "removeFromCRL",        // 8
        "privilegeWithdrawn",   // 9
        "aACompromise"          // 10
    };

    /**
     * Returns the revocation reason.
     *
     * @return one of {@link #ALL_ARRAY}
     */
    public String getRevocationReason();

    /**
     * Returns the date the certificate was revoked.
     *
     * @return the revocation date
     */
    public Date getRevocationDate();
}
