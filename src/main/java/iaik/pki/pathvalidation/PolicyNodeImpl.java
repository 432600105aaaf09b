package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.PolicyQualifierInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class implements a node in a valid_policy_tree
 */
class PolicyNodeImpl implements PolicyNode {
    
    /**
     * Shared read-only empty set, used for the root node's qualifiers and returned in place of a
     * null qualifier set, so callers never get null and cannot add to it.
     */
    private static final Set EMPTY_SET_ = Collections.
        unmodifiableSet(new HashSet());

    /**
     * The depth of this tree node
     */
    private int depth_;
    
    /**
     * The parent of this tree node
     */
    private PolicyNodeImpl parent_;
    
    /**
     * The valid policy
     */
    private String validPolicy_;
    
    /**
     * A set of qualifiers, of the format PolicyQualifierInfo
     */
    private Set policyQualifiers_;
    
    /**
     * criticality of this node, true == critical
     */
    private boolean critical_;
    
    /**
     * A set of expected policies (as policy OID strings). Initially it 
     * contains the valid policy of this node.
     */
    private Set expectedPolicies_;

    /**
     * A list of child nodes
     */
    private List children_;

    /**
     * this node is immutable or not
     */
    private boolean immutable_;

    /**
     * Creates an instance of a PolicyNodeImpl for a root node (i.e "any policy")
     */
    protected PolicyNodeImpl() {
        // The root has no parent, depth 0, no qualifiers and is not critical. Its valid policy is
        // the anyPolicy OID, the same literal that getAnyPolicyChildren compares against, so the
        // two strings must stay identical.
        parent_ = null;
        validPolicy_ = "2.5.29.32.0";
        policyQualifiers_ = EMPTY_SET_;
        children_ = new ArrayList();
        expectedPolicies_ = new HashSet();
        expectedPolicies_.add("2.5.29.32.0");
        critical_ = false;
        depth_ = 0;
    }
    
    /**
     * Creates an instance of a PolicyNodeImpl for a non root node
     */
    protected PolicyNodeImpl(PolicyNodeImpl parent, 
            String validPolicy,
            Set policyQualifiers, 
            boolean critical) {
        // parent must not be null, because depth is parent depth + 1. For example, a child of the
        // root has depth 1 and its child has depth 2.
        parent_ = parent;
        validPolicy_ = validPolicy;
        policyQualifiers_ = policyQualifiers;
        children_ = new ArrayList();
        expectedPolicies_ = new HashSet();
        // The expected policy set starts out holding only this node's own valid policy.
        expectedPolicies_.add(validPolicy);
        critical_ = critical;
        depth_ = parent.depth_ + 1;
    }
    
    /**
     * Return the parent of this node, or null if this is the root node
     */
    public PolicyNode getParent() {
        return parent_;
    }

    /**
     * Return an iterator over the child nodes.
     */
    public Iterator getChildren() {
        return children_.iterator();
    }
    
    /**
     * Adds a node as child
     */
    protected PolicyNodeImpl addChild(String validPolicy, Set policyQualifiers, 
            boolean critical) {
        // The child is appended, so children are iterated in insertion order. This throws
        // UnsupportedOperationException once makeImmutable has wrapped children_.
        PolicyNodeImpl child = new PolicyNodeImpl(this, 
                validPolicy, policyQualifiers, critical);
        children_.add(child);
        return child;
    }

    /**
     * Remove a child node
     */
    protected void removeChild(PolicyNodeImpl child) {
        children_.remove(child);
    }
    
    /**
     * Get depth of current node
     */
    public int getDepth() {
        return depth_;
    }

    /**
     * return whether this node is mutable or not
     */
    public boolean isImmutable() {
        return immutable_;
    }
    
    /**
     * Return whether this policy is critical
     */
    public boolean isCritical() {
        return critical_;
    }
    
    /**
     * Get expected policies. The expected policy set is a set of strings, 
     * representing valid_policies.
     */
    public Set getExpectedPolicies() {
        // Returns the live set: before makeImmutable, changes made by the caller change this node.
        return expectedPolicies_;
    }
    
    /**
     * Set the expected policies
     */
    public void setExpectedPolicies(Set expectedPolicies) {
        // The given set is stored as is, not copied.
        expectedPolicies_ = expectedPolicies;
    }
    
    /**
     * Get the policy qualifiers of type PolicyQualifierInfo
     */
    public Set getPolicyQualifiers() {
        if (policyQualifiers_ == null) {
            return EMPTY_SET_;
        }
        return policyQualifiers_;
    }
    
    /**
     * Get the valid policy represented by this node
     */
    public String getValidPolicy() {
        return validPolicy_;
    }
    
    /**
     * Make this policy tree immutable.
     */
    protected void makeImmutable() {
        // Returning early keeps repeated calls from wrapping already wrapped collections again.
        if (isImmutable()) {
            return;
        }
        // The unmodifiable wrappers still allow reading, so the children can be iterated and made
        // immutable below. immutable_ is set only after the whole subtree is done.
        children_ = Collections.unmodifiableList(children_);
        expectedPolicies_ = Collections.unmodifiableSet(expectedPolicies_);
        if (policyQualifiers_ != null) {
            policyQualifiers_ = Collections.unmodifiableSet(policyQualifiers_);
        }
        Iterator t = getChildren();
        while (t.hasNext()) {
            PolicyNodeImpl next = (PolicyNodeImpl)t.next();
            next.makeImmutable();
        }
        immutable_ = true;
    }

    /**
     * Returns the list of PolicyNode objects of specified depth in this tree,
     * a depth of 0 is the root node.
     */
    protected List getNodes(int depth) {
        List list = new ArrayList();
        getNodes(depth, list);
        return list;
    }

    /**
     * Depth-first, left-to-right collection. Recursion stops at a node of the requested depth, so
     * its descendants are never visited. If no node has that depth, the list stays empty.
     */
    protected void getNodes(int depth, List list) {
        if (depth_ != depth) {
            for (Iterator t = children_.iterator(); t.hasNext();) {
                PolicyNodeImpl next = (PolicyNodeImpl)t.next();
                next.getNodes(depth, list);
            }
            return;
        }
        list.add(this);
    }

    /**
     * Prunes this tree
     */
    protected PolicyNodeImpl pruneTree(int depth) {
        // Nodes deeper than depth are kept untouched. A node at or above depth survives only if
        // some child survives, so every branch that does not reach depth + 1 is removed. For
        // example, with pruneTree(1), a depth-1 leaf is dropped, but a depth-1 node with a depth-2
        // child is kept. A null result for the root means the whole tree is empty.
        if (depth_ > depth) {
            return this;
        }
        for (Iterator t = children_.iterator(); t.hasNext();) {
            PolicyNodeImpl child = (PolicyNodeImpl)t.next();
            child = child.pruneTree(depth);
            if (child == null) {
                // the child has no descendants deeper than 'depth',
                // so it is removed
                t.remove();
            }
        }
        if (children_.isEmpty()) {
            // remove that on too, as it has no more children
            return null;
        }
        return this;
    }

    /**
     * Returns the list of children of all nodes which have 
     * "any policy" as valid policy.
     */
    protected List getAnyPolicyChildren() {
        List list = new ArrayList();
        getAnyPolicyChildren(list);
        return list;
    }

    /**
     * Collects the children of every anyPolicy node in the subtree, this node included. An
     * anyPolicy child is added and its own children are added later, so the list goes from shallow
     * to deep along each branch.
     */
    private void getAnyPolicyChildren(List list) {
        if (validPolicy_.equals("2.5.29.32.0")) {
            list.addAll(children_);
        }
        for (Iterator t = children_.iterator(); t.hasNext();) {
            PolicyNodeImpl next = (PolicyNodeImpl)t.next();
            next.getAnyPolicyChildren(list);
        }
    }

    /**
     * Render the tree in a string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        toString(sb, "");
        // Every node line ends in "\n", so there is always at least one character, and this
        // removes only the last newline.
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }
    
    private void toString(StringBuffer sb, String ident) {
        sb.append(ident);
        sb.append("Valid policy: ");
        sb.append(validPolicy_);
        sb.append("\n");
        // Each level is indented two more spaces.
        String newIdent = new StringBuilder("  ").append(ident).toString();
        for (Iterator t = children_.iterator(); t.hasNext();) {
            PolicyNodeImpl child = (PolicyNodeImpl)t.next();
            child.toString(sb, newIdent);
        }
    }

    /**
     * Render the tree in a string
     * including policy qualifiers, criticals and expected policies.
     */
    public String toStringForDebug() {
        StringBuffer sb = new StringBuffer();
        toStringForDebug(sb, "");
        return sb.toString();
    }

    private void toStringForDebug(StringBuffer sb, String ident) {
        // Uses the platform line separator, unlike toString, which uses "\n".
        String lineSeparator = System.getProperty("line.separator");
        sb.append(ident);
        sb.append("Valid policy: ");
        sb.append(validPolicy_);
        sb.append(lineSeparator);
        
        sb.append(ident);
        sb.append("Policy qualifiers: ");
        // Padding for continuation lines, so values line up under the labels "Policy qualifiers: "
        // and "Expected policies: ", which are both 19 characters long.
        String space = "                   ";
        if (policyQualifiers_ == null || policyQualifiers_.isEmpty()) {
            sb.append("none");
            sb.append(new StringBuilder(String.valueOf(lineSeparator)).
                append("  ").toString());
        }
        else {
            for (Iterator t = policyQualifiers_.iterator(); t.hasNext();) {
                PolicyQualifierInfo info = (PolicyQualifierInfo)t.next();
                ObjectID policyQualifierId = info.getPolicyQualifier();
                sb.append(new StringBuilder("policyQualifierId: ").append(
                    policyQualifierId.getName()).toString());
                sb.append(new StringBuilder(String.valueOf(lineSeparator)).
                    append(ident).
                    append(space).toString());
                if (policyQualifierId.equals(ObjectID.id_pkix_cps)) {
                    sb.append(new StringBuilder("CPS URI: ").
                        append(info.getCPSuri()).toString());
                    sb.append(new StringBuilder(String.valueOf(lineSeparator)).
                        append(ident).
                        append(space).toString());
                }
                else if (policyQualifierId.equals(ObjectID.id_pkix_unotice)) {
                    if (info.getOrganization() != null) {
                        sb.append(new StringBuilder("organization: ").
                                append((Object) info.getOrganization().getValue()).
                                toString());
                        sb.append(new StringBuilder(
                                String.valueOf(lineSeparator)).
                                append(ident).
                                append(space).toString());
                    }
                    if (info.getNoticeNumbers() != null) {
                        for (int i = 0; i < info.getNoticeNumbers().length; 
                            i++) {
                            sb.append(new StringBuilder("noticeNumber[").
                                    append(i).append("]: ").
                                    append(info.getNoticeNumbers()[i]).
                                    toString());
                            sb.append(new StringBuilder(String.
                                    valueOf(lineSeparator)).append(ident).
                                    append(space).toString());
                        }
                    }
                    if (info.getExplicitText() != null) {
                        sb.append(new StringBuilder("displayText: ").
                                append((Object) info.getExplicitText().getValue()).
                                toString());
                        sb.append(new StringBuilder(String.
                                valueOf(lineSeparator)).append(ident).
                                append(space).toString());
                    }
                }
                else {
                    sb.append(new StringBuilder("Unknown qualifier ").
                        append(policyQualifierId).toString());
                    sb.append(new StringBuilder(String.
                        valueOf(lineSeparator)).append(ident).
                        append(space).toString());
                }
            }
        }
        
        // Every branch above ends with a line separator plus padding. This deletes from the last
        // separator up to, but not including, the final character, so one trailing space remains
        // before the separator appended next.
        sb.delete(sb.toString().lastIndexOf(lineSeparator), sb.length() - 1);
        
        sb.append(lineSeparator);
        sb.append(ident);
        sb.append(new StringBuilder("critical: ").
            append(critical_).toString());
        sb.append(lineSeparator);
        
        sb.append(ident);
        sb.append("Expected policies: ");
        for (Iterator t = expectedPolicies_.iterator(); t.hasNext();) {
            sb.append(t.next());
            sb.append(new StringBuilder(String.valueOf(lineSeparator)).
                append(ident).
                append(space).toString());
        }
        // Same trimming for the expected-policies lines as for the qualifier lines.
        sb.delete(sb.toString().lastIndexOf(lineSeparator), sb.length() - 1);
        sb.append(lineSeparator);
        
        // Children are indented four more spaces per level in the debug output.
        String newIdent = new StringBuilder("    ").append(ident).toString();
        for (Iterator t = children_.iterator(); t.hasNext();) {
            PolicyNodeImpl child = (PolicyNodeImpl)t.next();
            child.toStringForDebug(sb, newIdent);
        }
    }
}
