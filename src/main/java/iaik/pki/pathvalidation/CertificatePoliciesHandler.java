package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.CertificatePolicies;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * <br>
 * Handler class for the <i>CertificatePolicies </i> extension of X.509v3
 * certificates.
 * 
 */
class CertificatePoliciesHandler extends ExtensionHandler {

    /** Creates a new <code>CertificatePoliciesHandler</code> object */
    protected CertificatePoliciesHandler() {
    }

    /**
     * Processes and handles the <code>CertificatePolicies</code> certificate
     * extension.
     * 
     * @param validationStatus
     *            the current validation status.
     * @param cert
     *            the X.509 certificate that passes the validation process.
     * @param ext
     *            the extension to process.
     * @param tid
     *            the id of the transaction used for logging.
     * @return false if the policy tree is null and the requireExplicitPolicy
     *         counter is not greater than zero, true otherwise.
     * @throws iaik.pki.pathvalidation.ValidationException
     *             if the extension has been handled successfully however the
     *             validation should be aborted.
     */
    public boolean handleExtension(final ValidationStatus validationStatus,
	    final X509Certificate cert, final V3Extension ext,
	    final TransactionId tid) throws ValidationException {
	// The tree may be cleared by this call. The result is false only when the tree ends up null
	// and no explicit-policy count remains.
	handleExtension0(validationStatus, cert, ext, tid);
	if (validationStatus.getPolicyTree() == null
		&& validationStatus.getRequireExplicitPolicy() <= 0) {
	    log_.debug(tid, new StringBuilder(
		    "Policy tree is null and requireExplicitPolicy is ").append(
		    validationStatus.getRequireExplicitPolicy()).toString(),
		    null);
	    return false;
	}

	return true;

    }

    /**
     * Processes the certificate policies extension (if any) and updates the
     * policy tree of the validation status. The policy tree is cleared if
     * there is no such extension, if it contains no policy informations or if
     * no nodes remain after pruning.
     * 
     * @throws iaik.pki.pathvalidation.ValidationException
     *             if the extension cannot be processed.
     */
    protected void handleExtension0(
	    final ValidationStatus validationStatus,
	    final X509Certificate cert,
	    final V3Extension ext, final TransactionId tid) throws ValidationException {

	log_.debug(tid, "Processing CertificatePolicies extension ", null);

	// maybe the policy tree has been nullified previously
	PolicyNodeImpl policyTree = (PolicyNodeImpl) validationStatus
		.getPolicyTree();
	// Once nulled, the tree stays null for the rest of the path.
	if (policyTree == null) {
	    log_
		    .debug(tid,
		    "Policy tree is null, exiting CertificatePolicies processing", null);
	    return;
	}

	// A missing extension, or an extension of another type, clears the tree for all later
	// certificates.
	if (ext == null || !(ext instanceof CertificatePolicies)) {
	    log_
		    .debug(tid,
		    "No CertificatePolicies extension, clearing policy tree",
		    null);
	    validationStatus.clearPolicyTree();
	    return;
	}

	log_.debug(tid, "Policy tree (before processing CertificatePolicies extension of certificate "
		+ cert.getSubjectDN() + "):" + Constants.LINE_SEPARATOR
		+ policyTree.toStringForDebug(), null);

	// get hold of extension object
	final CertificatePolicies policiesExtension = (CertificatePolicies) ext;

	// get included policy informations
	final PolicyInformation[] policyInformation = policiesExtension
		.getPolicyInformation();

	// If no policy informations are included in the extension, set the
	// policy tree to null.
	// RFC 3280, Section 6.1.3, Step (d), (1)
	if (policyInformation == null || policyInformation.length == 0) {
	    validationStatus.clearPolicyTree();
	    return;
	}

	// the criticality is passed on to the newly added policy nodes
	final boolean crit = ext.isCritical();

	// The index of the current certificate within the certificate chain
	// (base 1; the trust anchor has index 0).
	final int i = validationStatus.getCertificateIndex();

	// the currently processed policy information
	PolicyInformation policyInfo = null;

	// if the CertificatePolicies contains the ANY_POLICY oid
	// ([2.5.29.32.0]) this set contains the policy qualifiers for the
	// anyPolicy and will later on be used as the policy qualifier set for
	// the nodes that are added for the anyPolicy
	Set anyPolicyQualifiers = null;

	// If the CertificatePolicies extension includes the ANY_POLICY oid,
	// this variable contains its PolicyInformation. It is processed after
	// all other policies of the certificate have been processed.
	PolicyInformation anyPolicy = null;

	String poid;
	log_.debug(tid, policyInformation.length + " policies included:", null);
	for (int j = 0; j < policyInformation.length; j++) {

	    policyInfo = policyInformation[j];

	    log_.debug(tid, new StringBuilder("Policy number ").append(j + 1)
		    .append(": ").append(policyInfo.getPolicyIdentifier())
		    .toString(), null);
	    // a set of policy qualifiers which will be used if a new node
	    // has to be added
	    final Set policyQualifiers = new HashSet();

	    // if the policy quailifers are not set, the set stays empty
	    final PolicyQualifierInfo[] pqis = policyInfo.getPolicyQualifiers();
	    if (pqis != null && pqis.length > 0) {
		log_.debug(tid, new StringBuilder(String.valueOf(pqis.length))
			.append(" policy quailifiers:").toString(), null);
		for (int k = 0; k < pqis.length; k++) {
		    log_.debug(tid, new StringBuilder(
			    "Policy qualifier number ").append(k + 1).append(
			    ": ").append(pqis[k]).toString(), null);
		    policyQualifiers.add(pqis[k]);
		}
	    }

	    // RFC 3280, Certificate Policies extension process, step (d),
	    // (1)
	    // Handling for policy informations distinct to ANY_POLICY. The
	    // ANY_POLICY will be handled later (see below).
	    poid = policyInfo.getPolicyIdentifier().getID();
	    // anyPolicy is only recorded here, so every specific policy is matched against expected
	    // policies before anyPolicy adds children.
	    if (!poid.equals("2.5.29.32.0")) {

		// get all nodes of the previous certificate level
		final List nl = policyTree.getNodes(i - 1);
		PolicyNodeImpl anyNode = null;
		boolean found = false;

		for (final Iterator it = nl.iterator(); it.hasNext();) {
		    final PolicyNodeImpl node = (PolicyNodeImpl) it.next();

		    // Every parent that expects the policy gets a child, so one policy can appear under
		    // several parents.
		    if (node.getExpectedPolicies().contains(poid)) {

			// add this policy (and the policyQualifiers) to the
			// policy tree
			node.addChild(poid, policyQualifiers, crit);

			// the policy matched an expected policy, so it is not
			// added below an anyPolicy node
			anyNode = null;
			found = true;

		    }
		    if (node.getValidPolicy() == "2.5.29.32.0") {
			anyNode = node;
		    }
		}

		// A child goes under an anyPolicy parent only when no parent expected the policy. The
		// found flag keeps this rule even when an anyPolicy node appears after a match. If there
		// are several anyPolicy nodes, the last one seen is used.
		if (anyNode != null && !found) {
		    anyNode.addChild(poid, policyQualifiers, crit);
		}
	    } else {
		// this is the anyPolicy. Handling for this policy is
		// delayed until all other policies have been processed.
		anyPolicy = policyInfo;
		// Copied, so the qualifier set used for anyPolicy children is separate from the
		// per-iteration set.
		anyPolicyQualifiers = new HashSet(policyQualifiers);
	    }
	}

	// RFC 3280, chapter 6.1.3 - Basic Certificate Processing Procedure
	// Step (d), (2)
	// The anyPolicy is only processed if inhibitAnyPolicy is greater
	// than zero, or if the certificate is self-issued and not the last one.
	if (anyPolicy != null
		&& (validationStatus.getInhibitAnyPolicy() > 0 || !validationStatus.isLastCertificate()
		&& cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))) {

	    // any policy will be processed after all other policies of the
	    // certificate's extension
	    final List nl = policyTree.getNodes(i - 1);

	    Iterator it;
	    for (it = nl.iterator(); it.hasNext();) {
		final PolicyNodeImpl node = (PolicyNodeImpl) it.next();
		// Copy of the node's expected policies, so removing existing children does not change the
		// node itself. For a node expecting {A, B, C} with child A, children B and C are added
		// with the anyPolicy qualifiers.
		final Set expectedPolicies = new HashSet(node
			.getExpectedPolicies());

		for (final Iterator jt = node.getChildren(); jt.hasNext();) {
		    final PolicyNodeImpl child = (PolicyNodeImpl) jt.next();
		    expectedPolicies.remove(child.getValidPolicy());
		}

		for (final Iterator jt = expectedPolicies.iterator(); jt
			.hasNext();) {
		    node.addChild((String) jt.next(), anyPolicyQualifiers,
			    crit);
		}
	    }
	}

	// remove all nodes that have no child and are not depth i-1 nodes
	policyTree = policyTree.pruneTree(i - 1);

	// pruneTree returns null when no node is left. The status must then be cleared as well, or it
	// would keep the old tree.
	if (policyTree == null) {
	    // there are no nodes left in the tree
	    validationStatus.clearPolicyTree();
	    log_.debug(tid, "Policy tree (after processing certificate "
		    + "policies extension of certificate "
		    + cert.getSubjectDN() + "):"
		    + Constants.LINE_SEPARATOR + policyTree, null);
	    return;
	}

	log_.debug(tid, "Policy tree (after processing certificate policies "
		+ "extension of certificate " + cert.getSubjectDN() + "):"
		+ Constants.LINE_SEPARATOR + policyTree.toStringForDebug(), null);
	return;

    }
}
