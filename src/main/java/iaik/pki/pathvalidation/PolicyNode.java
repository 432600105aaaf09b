package iaik.pki.pathvalidation;

import java.util.Iterator;
import java.util.Set;

/**
 * A node of the valid policy tree built during path validation.
 */
public interface PolicyNode {

    /**
     * Returns the parent of this node.
     *
     * @return the parent, or <code>null</code> for the root
     */
    PolicyNode getParent();

    /**
     * Returns the children of this node.
     *
     * @return an Iterator over <code>PolicyNode</code> objects
     */
    Iterator getChildren();

    /**
     * Returns the depth of this node; the root has depth 0.
     *
     * @return the depth
     */
    int getDepth();

    /**
     * Returns the policy this node represents.
     *
     * @return the policy OID as dotted string
     */
    String getValidPolicy();

    /**
     * Returns the policy qualifiers of the policy this node represents.
     *
     * @return a Set of <code>PolicyQualifierInfo</code> objects
     */
    Set getPolicyQualifiers();

    /**
     * Returns the policies the next certificate may assert to be valid for this node.
     *
     * @return a Set of policy OIDs as dotted strings
     */
    Set getExpectedPolicies();

    /**
     * Tells whether the certificate policies extension of the certificate that asserted this
     * policy was critical.
     *
     * @return <code>true</code> if it was critical
     */
    boolean isCritical();
}
