package iaik.pki;

import iaik.pki.pathvalidation.PolicyNode;
import iaik.pki.pathvalidation.ValidationException;
import iaik.pki.pathvalidation.ValidationResultValid;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 *
 * <p/>
 * Wraps another ValidationResultValid plus additional additionalInfoList objects in order to enrich an
 * existing ValidationResultValid instance.
 * <p/>
 * No checks for duplicates will be done.
 */
public class ValidationResultValidImpl implements ValidationResultValid {
  protected String chainingMode_;
  protected String validationResult_;
  protected PublicKey publicKey_;
  protected PolicyNode policyTree_;
  /**
   * The chain is kept as the wrapped result returned it; no copy is made here.
   */
  protected List certChain_;

  /**
   * Always non-null, unlike the additional-info list, which is created only when needed.
   */
  protected List revocationInfoList_ = new ArrayList();
  protected List additionalInfoList_; // null until the first additionalInfo is added.


  /**
   * Creates a new ValidationResultValidImpl object containing the original ValidationResultValid that
   * is used to initialize the new object, and, optionally, additionalInfo objects provided as the
   * second parameter.
   */
  public ValidationResultValidImpl (ValidationResultValid validationResultValid, List additionalInfoList) throws ValidationException {
    // Every field is copied from the wrapped result, so it is required.
    if (validationResultValid == null) {
      throw new NullPointerException("validation result must not be null");
    }
    publicKey_ = validationResultValid.getPublicKey();
    policyTree_ = validationResultValid.getPolicyTree();
    chainingMode_ = validationResultValid.getUsedChainingMode();
    certChain_ = validationResultValid.getCertificateChain();
    validationResult_ = validationResultValid.getValidationResult();
    
    // revocation info list
    addRevocationInfos(validationResultValid.getRevocationInfoList());
    //"merge" additional infos of both lists
    addAdditionalInfoList(validationResultValid.getAdditionalInfoList());
    // Wrapped infos come first, then the supplied ones, duplicates kept: wrapped [a] plus [a, b]
    // gives [a, a, b].
    addAdditionalInfoList(additionalInfoList);
  }


  /**
   * Returns the public key of the end-entity cert after validation.
   */
  public PublicKey getPublicKey () {
    return publicKey_;
  }


  /**
   * Returns the policy tree in case the use-policy-tree parameter is set to true.
   */
  public PolicyNode getPolicyTree () {
    return policyTree_;
  }


  /**
   * Returns the used chaining-mode on successful validation of a certificate.
   */
  public String getUsedChainingMode () {
    return chainingMode_;
  }


  /**
   * returns the certificate chain used on successful validation of a certificate.
   */
  public List getCertificateChain () {
    return certChain_;
  }


  /**
   * returns the validation result.
   */
  public String getValidationResult () {
    return validationResult_;
  }


  /**
   * Returns the revocationInfos.
   * @return a list of <code>RevocationInfo</code>s.
   */
  public List getRevocationInfoList () {
    // A read-only view; infos added later through addRevocationInfos also show up in views
    // returned earlier.
    return Collections.unmodifiableList(revocationInfoList_);
  }

  /**
   * Adds (simple concatenation) revocation infos.
   */
  public void addRevocationInfos (Collection certAndRevocationInfos) {
    if (certAndRevocationInfos != null) {
      // A null collection is ignored; elements are appended in iteration order.
      revocationInfoList_.addAll(certAndRevocationInfos);
    }
  }


  /**
   * Adds an additional info to the additionalInfoList. No checks whatsoever but the non-null test.
   *
   * @param info the additional additionalInfoList info to add.
   */
  public void addAdditionalInfo (Object info) {
    // Null infos are dropped, so the list never holds null from this method.
    if (info != null) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.add(info);
    }
  }


  /**
   * Adds all elements of addInfos to the current list of additionalInfos.
   * This is a "raw" cumulative operation without any duplicate checks.
   */
  public void addAdditionalInfoList (List infos) {
    // An empty list does not create the backing list, so getAdditionalInfoList keeps returning the
    // shared empty list.
    if (infos != null && !infos.isEmpty()) {
      if (additionalInfoList_ == null) {
        additionalInfoList_ = new ArrayList();
      }
      additionalInfoList_.addAll(infos);
    }
  }


  /**
   * Returns the additional additionalInfoList objects added to the validation result.
   */
  public List getAdditionalInfoList () {
    if (additionalInfoList_ == null) {
      // Callers get an empty list, never null, when nothing was added.
      return Collections.EMPTY_LIST;
    }
    return Collections.unmodifiableList(additionalInfoList_);
  }
  
}
