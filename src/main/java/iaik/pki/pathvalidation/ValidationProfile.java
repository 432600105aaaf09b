package iaik.pki.pathvalidation;

import java.util.Set;

/**
 * The per-validation settings of the path validation.
 */
public interface ValidationProfile {

    /**
     * Tells whether the revocation status of the certificates is checked.
     *
     * @return <code>true</code> to check revocation
     */
    boolean getRevocationChecking();

    /**
     * Returns the user-initial-policy-set.
     *
     * @return a Set of policy OIDs as dotted strings ("2.5.29.32.0" is anyPolicy), never
     *         <code>null</code>
     */
    Set getInitialPolicySet();

    /**
     * Returns the initial-policy-mapping-inhibit value.
     *
     * @return <code>true</code> if policy mapping is inhibited
     */
    boolean getInitialPolicyMappingInhibit();

    /**
     * Returns the initial-explicit-policy value.
     *
     * @return <code>true</code> if an explicit policy is required
     */
    boolean getInitialExplicitPolicy();

    /**
     * Returns the initial-any-policy-inhibit value.
     *
     * @return <code>true</code> if anyPolicy is inhibited
     */
    boolean getInitialAnyPolicyInhibit();

    /**
     * Tells whether name constraints are processed.
     *
     * @return <code>true</code> to process name constraints
     */
    boolean getNameConstraintsProcessing();

    /**
     * Tells whether certificate policies are processed.
     *
     * @return <code>true</code> to process policies
     */
    boolean getPolicyProcessing();
}
