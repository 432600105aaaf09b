/*
 * Defines the per-certificate state read and updated while a certification path is checked: the
 * path-length limits, the CA flag, the policy tree with its explicit-policy, policy-mapping and
 * any-policy counters, and the permitted and excluded name subtrees.
 */
package iaik.pki.pathvalidation;

public interface ValidationStatus {

    boolean isLastCertificate();

    int getMaxPathLength();

    int getPathLenConstraint();

    boolean isCaBooleanSet();

    void setMaxPathLength(int maxPathLength);

    PolicyNode getPolicyTree();

    void clearPolicyTree();

    int getRequireExplicitPolicy();

    void setRequireExplicitPolicy(int requireExplicitPolicy);

    int getCertificateIndex();

    int getInhibitPolicyMapping();

    void setInhibitPolicyMapping(int inhibitPolicyMapping);

    int getInhibitAnyPolicy();

    void setInhibitAnyPolicy(int inhibitAnyPolicy);

    PermittedSubtrees getPermittedSubtrees();

    /**
     * The setter's name is spelled setPermtittedSubtrees, so implementors and callers must use
     * that exact spelling.
     */
    void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees);

    ExcludedSubtrees getExcludedSubtrees();

    void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees);
}
