package iaik.pki.pathvalidation;

import iaik.logging.TransactionId;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.PolicyConstraints;

/**
 * This class represents the handler for the <tt>PolicyConstraints</tt> 
 * certificate extension.
 */
class PolicyConstraintsHandler extends ExtensionHandler {
  
  /**
   * Creates a new PolicyConstraints handler instance.
   */
  protected PolicyConstraintsHandler() {
  }
  
  /** 
   * This method handles the PolicyConstraints extension given in form of 
   * a V3Extension object. 
   * If the parameter extension is null the method returns true.
   * If the PolicyConstraints extension is processed successfully, the 
   * state of the given parameter 'currentStatus' is updated.
   * 
   * @param currentStatus the current state of the validation attempt
   * @param cert the certificate to be validated
   * @param extension the extension to be handled  
   * @param tid the id of the currently validated transaction to be used 
   *        in log messages
   *  
   * @return <true> if the PolicyConstraints extension has been successfully 
   *         processed, <false> otherwise
   * @throws ValidationException unknow exception which might occur, 
   *         for instance induced by using user defined extension handlers
   */
  @Override
  public boolean handleExtension(ValidationStatus currentStatus, 
      X509Certificate cert, V3Extension extension, TransactionId tid) 
    throws ValidationException {
    
    // A certificate without PolicyConstraints leaves the state unchanged and is accepted.
    if (extension == null) {
      return true;
    }
    
    log_.debug(tid, "Processing PolicyConstraints extension", null);
    
    PolicyConstraints constraintsExtension = 
      (PolicyConstraints) extension;
    
    //update policy constraint parameters, viz., explicitPolicyIndicator and 
    //policyMappingInhibitIndicator
    int requireExplicit = 
      constraintsExtension.getRequireExplicitPolicy();
    int inhibitMapping = 
      constraintsExtension.getInhibitPolicyMapping();
    
    // The guard avoids building log strings when debug output is off.
    if (log_.isDebugEnabled()) {
      
      int validatorRequiredExplicit =
        currentStatus.getRequireExplicitPolicy();
      log_.debug(tid, "requireExplicitPolicy (validator) = " + 
          validatorRequiredExplicit, null);
      
      int validatorInhibitMapping =
        currentStatus.getInhibitPolicyMapping();
      log_.debug(tid, "inhibitPolicyMapping (validator) = " +
          validatorInhibitMapping, null);
      
      log_.debug(tid, "requireExplicitPolicy (PolicyConstraints" +
          " extension) = " +
          requireExplicit, null);
      log_.debug(tid, "inhibitPolicyMapping (PolicyConstraints " +
          "extension) = " +
          inhibitMapping, null);
    }

    // Only non-negative values are applied. A counter can only decrease, so a later certificate
    // may tighten the limit but never relax it.
    if (requireExplicit >= 0) {
      if (requireExplicit < currentStatus.getRequireExplicitPolicy()) {
        currentStatus.setRequireExplicitPolicy(requireExplicit);
      }
    }
    
    if (inhibitMapping >= 0) {
      if (inhibitMapping < currentStatus.getInhibitPolicyMapping()) {
        currentStatus.setInhibitPolicyMapping(inhibitMapping);
      }
    }
    
    if (log_.isDebugEnabled()) {
      log_.debug(tid, "Updated variables:", null);
      log_.debug(tid, "requireExplicitPolicy (validator) = " + 
          currentStatus.getRequireExplicitPolicy(), null);
      log_.debug(tid, "inhibitPolicyMapping (validator)  = " +
          currentStatus.getInhibitPolicyMapping(), null);
      log_.debug(tid, "Finnished processing of PolicyConstraints " +
          "extension", null);
    }
    
    // This handler never rejects a certificate; it only updates the counters.
    return true;
  }
}
