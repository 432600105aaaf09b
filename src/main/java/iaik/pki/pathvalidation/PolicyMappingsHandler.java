/*
 * Applies a certificate's policy mappings to the valid policy tree kept in the ValidationStatus.
 * handleExtension first groups the mapping pairs into a map from each issuer domain policy to its
 * set of subject domain policies, and rejects the whole extension if either side of any pair is
 * anyPolicy. If the status's inhibitPolicyMapping value is above zero, nodes at the current
 * certificate's depth whose valid policy equals an issuer policy get that subject set as their
 * expected policies. If no node matches but an anyPolicy node is present, a new node is added
 * beside it instead. If the value is zero, the matching nodes are deleted and the tree is pruned.
 * The only false result comes from an anyPolicy mapping.
 */
package iaik.pki.pathvalidation;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyMapping;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.logging.TransactionId;
import iaik.pki.utils.Constants;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.PolicyMappings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class PolicyMappingsHandler extends ExtensionHandler {

  protected PolicyMappingsHandler() {
  }
  
  @Override
  public boolean handleExtension(ValidationStatus currentStatus, 
                                 X509Certificate cert,
                                 V3Extension extension, 
                                 TransactionId tid) 
    throws ValidationException {
    
    // A missing extension leaves the status unchanged and counts as success.
    if (extension == null) {
      return true;
    }
    
    if (currentStatus.isLastCertificate()) {
      //we must not do any work
      return true;
    }
    
    PolicyMappings mappingsExtension = 
      (PolicyMappings) extension;
    PolicyMapping[] mappings = 
      mappingsExtension.getMappings();
    
    // An extension without pairs is accepted without reading or changing the policy tree.
    if (mappings == null || mappings.length == 0) {
      return true;
    }
    
    log_.debug(tid, "Processing policy mappings extension", null);
    
    //remember any issuer domain policy - subject domain policy pair only once
    Map map = new HashMap();
    
    log_.debug(tid, mappings.length + " issuerDomainPolicy - " + 
        "subjectDomainPolicy pairs found", null);

    // Pairs sharing an issuer policy merge, e.g. A→B and A→C give the entry A→{B,C}. Because the
    // values are sets, a repeated pair is stored once.
    for (int i = 0; i < mappings.length; i++) {
      
      PolicyMapping mapping = mappings[i];
      String issuerPolicy = mapping.getIssuerDomainPolicy().getID();
      String subjectPolicy = mapping.getSubjectDomainPolicy().getID();
      
      if (log_.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("pair number ").append(i + 1).append(":");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append(" issuerDomainPolicy: ").append(issuerPolicy);
        sb.append(Constants.LINE_SEPARATOR);
        sb.append("subjectDomainPolicy: ").append(subjectPolicy);
        log_.debug(tid, sb.toString(), null);
      }
      
      // The check runs while the map is built, before the tree is read, so a rejected extension
      // never leaves the tree half changed.
      if (issuerPolicy.equals("2.5.29.32.0") || 
          subjectPolicy.equals("2.5.29.32.0")) {
        log_.debug(tid, "Mapping to and from anyPolicy is not permitted" + 
            ": ", null);
        return false;
      }
      
      Collection coll = 
        (Collection) map.get(issuerPolicy);
      if (coll == null) {
        coll = new HashSet();
        map.put(issuerPolicy, coll);
      }
      coll.add(subjectPolicy);
    }
    
    // With no policy tree left there are no nodes to map or delete, so the grouped pairs are
    // discarded.
    PolicyNodeImpl policyTree = 
      (PolicyNodeImpl) currentStatus.getPolicyTree(); 
    if (policyTree == null) {
      log_.debug(tid, "policy tree is null, exiting " + 
          "PolicyMappings processing", null);
      return true;
    }
    
    int policyMapping = currentStatus.getInhibitPolicyMapping();
    
    int certificateIndex = currentStatus.getCertificateIndex();
    // This list is shared by every issuer policy in the loop below. In the zero branch, u.remove()
    // takes entries out of it, so later issuer policies no longer see deleted nodes.
    List nodes = policyTree.getNodes(certificateIndex);
    Iterator t = map.keySet().iterator();
    
    while (t.hasNext()) {
      String issuerPolicy = (String) t.next();
      Set subjectPolicies = (Set) map.get(issuerPolicy);
      if (policyMapping > 0) {
        PolicyNodeImpl anyNode = null; 
        boolean found = false; //at least one node for the issuer policy found?
        
        Iterator u = nodes.iterator();
        while (u.hasNext()) {
          
          PolicyNodeImpl node = (PolicyNodeImpl) u.next();
          String validPolicy = node.getValidPolicy();
          
          //the valid policy must match the issuer domain policy exactly
          if (validPolicy.equals(issuerPolicy)) {
            // The same subject set instance becomes the expected policies of every matching node,
            // replacing whatever they held before.
            node.setExpectedPolicies(subjectPolicies);
            found = true;
          }
          else if (validPolicy.equals("2.5.29.32.0")) {
            // If several anyPolicy nodes exist at this depth, the last one iterated is used.
            anyNode = node;
          }
        }
        // The new node goes under the anyPolicy node's parent with the issuer policy as its valid
        // policy. It only happens when no exact match was found.
        if (!found && anyNode != null) {
          
          PolicyNodeImpl parent = (PolicyNodeImpl) anyNode.getParent();
          
          try {
            
            // The new node takes the qualifiers of this certificate's anyPolicy entry and the
            // criticality of its CertificatePolicies extension. If that extension cannot be
            // parsed, the catch skips adding the node.
            CertificatePolicies policies = (CertificatePolicies) 
            cert.getExtension(CertificatePolicies.oid);
            
            PolicyInformation[] policyInformations = 
              policies.getPolicyInformation();
            
            Set policyQualifiers = new HashSet();
            for (int i = 0; i < policyInformations.length; i++) {
              
              PolicyInformation info = policyInformations[i];
              
              String poid = info.getPolicyIdentifier().getID();
              if ("2.5.29.32.0".equals(poid)) {
                PolicyQualifierInfo[] policyQualifierInfos = 
                  info.getPolicyQualifiers();
                if (policyQualifierInfos != null) {
                  for (int j = 0; j < policyQualifierInfos.length; j++) {
                    policyQualifiers.add(policyQualifierInfos[j]);
                  }
                }
              }
            }
            
            boolean critical = policies.isCritical();
            PolicyNodeImpl newNode = 
              parent.addChild(issuerPolicy, policyQualifiers, critical);
            newNode.setExpectedPolicies(subjectPolicies);
          } 
          catch (X509ExtensionInitException e) {
            //certificate policies extension cannot be parsed -> nothing to do 
          } 
        }
      }
      else {
        Iterator u = nodes.iterator();
        while (u.hasNext()) {
          PolicyNodeImpl node = (PolicyNodeImpl) u.next();
          // Matching nodes are removed from both the depth list and their parent, so the tree and
          // the list stay consistent.
          if (node.getValidPolicy().equals(issuerPolicy)) {
            log_.debug(tid, "removing node with valid policy " +
                node.getValidPolicy() + " because policyMapping variable is " +
                "zero", null);
            u.remove();
            PolicyNodeImpl parent = (PolicyNodeImpl) node.getParent();
            parent.removeChild(node);
          }
        }
        if (log_.isDebugEnabled()) {
          StringBuffer sb = new StringBuffer();
          sb.append("pruning policy tree");
          sb.append(Constants.LINE_SEPARATOR);
          sb.append("policy tree before pruning: ");
          sb.append(Constants.LINE_SEPARATOR);
          sb.append(policyTree.toStringForDebug());
          log_.debug(tid, sb.toString(), null);
        }
        // Pruning runs after each issuer policy's deletions, at the depth just above the current
        // certificate. A null result means the whole tree is gone, so the status tree is cleared
        // and the remaining issuer policies are skipped.
        policyTree = policyTree.pruneTree(certificateIndex - 1);
        if (policyTree == null) {
          currentStatus.clearPolicyTree();
          log_.debug(tid, "policy tree after pruning: " + policyTree, null);
          //nothing left to prune
          break;
        }
        else {
          log_.debug(tid, "policy tree after pruning: " +
              Constants.LINE_SEPARATOR + policyTree.toStringForDebug(), null);
        }
      }
    }
    
    // The two debug outputs differ only because a null tree cannot be rendered with
    // toStringForDebug.
    if (policyTree == null) {
      if (log_.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("Policy tree (after processing policy mappings " + 
            "extension of certificate ");
        sb.append(cert.getSubjectDN());
        sb.append("):");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append(policyTree);
        log_.debug(tid, sb.toString(), null);
      }
    }
    else {
      if (log_.isDebugEnabled()) {
        StringBuffer sb = new StringBuffer();
        sb.append("Policy tree (after processing policy mappings " + 
            "extension of certificate ");
        sb.append(cert.getSubjectDN());
        sb.append("):");
        sb.append(Constants.LINE_SEPARATOR);
        sb.append(policyTree.toStringForDebug());
        log_.debug(tid, sb.toString(), null);
      }
    }
    // Success is reported even when the tree was emptied here; the empty tree is left in the
    // status for later steps.
    return true;
  }
}
