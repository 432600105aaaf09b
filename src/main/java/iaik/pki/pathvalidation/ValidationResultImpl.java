/*
 * Holds the outcome of a certificate path validation as one object that serves both the valid and
 * the invalid result interfaces. The constructor fixes which kind it is from the result string.
 * "INVALID" keeps only the chain and chaining mode, "VALID" also requires a public key and keeps
 * the policy tree, and any other string is rejected. Callers then fill in the index, failed
 * reason, revocation status, revocation infos and additional infos through setters after
 * construction.
 */
package iaik.pki.pathvalidation;

import iaik.pki.PKIException;
import iaik.pki.revocation.RevocationStatus;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A validation result which can be invalid or valid; a valid result carries 
 * additional information such as the policy tree or the public key. 
 * Whether the result is valid or invalid is derived from the 
 * given validation result string in the constructor. 
 */
class ValidationResultImpl implements ValidationResultValid, 
    ValidationResultInvalid {
    
    protected String chainingMode_;
    
    protected String validationResult_;
    
    protected PublicKey publicKey_;
    
    protected PolicyNodeImpl policyTree_;

    protected List certChain_;
    
    /**
     * Stays 0 until setIndex is called.
     */
    protected int index_;

    /**
     * Stays null until setStatus is called, so getCertificateStatus returns null before that.
     */
    protected RevocationStatus status_ = null;

    protected String failedReason_;

    /**
     * Created eagerly so addRevocationInfos can append without a null check.
     */
    protected List revocationInfoList_ = new ArrayList();

    /**
     * Unlike the revocation list, this one stays null until the first non-null add.
     */
    protected List additionalInfoList_;

    
    public ValidationResultImpl(String validationResult, PublicKey pk, 
            PolicyNodeImpl policyTree, String chainingMode, 
            List certChain) throws ValidationException { 
        // The chain is checked before the result string, so a call with both null reports the
        // chain.
        if (certChain == null) {
            throw new NullPointerException("cert chain mustn't be null");
        }

        if (validationResult == null) {
            throw new NullPointerException(
                    "validation result string mustn't be null");
        }
        
        validationResult_ = validationResult;
        // An invalid result leaves publicKey_ and policyTree_ null, so their getters return null.
        if (validationResult.equals("INVALID")) {
            certChain_ = certChain;
            chainingMode_ = chainingMode;
        }
        else if (validationResult.equals("VALID")) {
            if (pk == null) {
                throw new NullPointerException("Public key mustn't be null");
            }
            publicKey_ = pk;
            // Only the key is null-checked; the policy tree may be null even for a valid result.
            policyTree_ = policyTree;
            chainingMode_ = chainingMode;
            certChain_ = certChain;
        }
        else {
            // The third argument is the class name followed by ":1".
            throw new ValidationException(
                    new StringBuilder("Invalid validation result string ").
                    append(validationResult).
                    toString(), 
                    null, 
                    new StringBuilder(String.valueOf(getClass().getName())).
                    append(":1").
                    toString());
        }
    }

    public PublicKey getPublicKey() {
        return publicKey_;
    }

    public PolicyNode getPolicyTree() {
        return policyTree_;
    }

    public String getUsedChainingMode() {
        return chainingMode_;
    }

    public List getCertificateChain() {
        return certChain_;
    }

    public String getValidationResult() {
        return validationResult_;
    }

    public int getIndex() {
        return index_;
    }

    public void setIndex(int index) {
        index_ = index;
    }

    public String getFailedReason() {
        return failedReason_;
    }

    public RevocationStatus getCertificateStatus() {
        return status_;
    }

    public void setFailedReason(String failedReason) throws PKIException {
        // Only strings contained in ValidationResultInvalid.ALL are accepted. Anything else throws
        // PKIException and leaves the earlier reason unchanged.
        if (ValidationResultInvalid.ALL.contains(failedReason)) {
            failedReason_ = failedReason;
            return;
        }
        throw new PKIException("Invaid validation failed reason string", 
                null, 
                new StringBuilder(String.valueOf(getClass().getName())).
                append(":2").
                toString());
    }

    public void setStatus(RevocationStatus status) {
        status_ = status;
    }

    public List getRevocationInfoList() {
        // Returns a read-only view, so later addRevocationInfos calls still show through it.
        return Collections.unmodifiableList(revocationInfoList_);
    }

    public void addRevocationInfos(Collection certAndRevocationInfos) {
        if (certAndRevocationInfos != null) {
            // Entries are appended, so repeated calls accumulate and duplicates are kept.
            revocationInfoList_.addAll(certAndRevocationInfos);
        }
    }

    public void addAdditionalInfo(Object info) {
        if (info != null) {
            if (additionalInfoList_ == null) {
                additionalInfoList_ = new ArrayList();
            }
            additionalInfoList_.add(info);
        }
    }

    public void addAdditionalInfoList(List infos) {
        if (infos != null) {
            if (additionalInfoList_ == null) {
                additionalInfoList_ = new ArrayList();
            }
            additionalInfoList_.addAll(infos);
        }
    }

    /**
     * Returns null when neither add method has received a non-null argument.
     */
    public List getAdditionalInfoList() {
        return additionalInfoList_;
    }

}
