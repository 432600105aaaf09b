package iaik.pki.pathvalidation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIModule;
import iaik.pki.RevocationTrustProfileImpl;
import iaik.pki.revocation.CertificateStatusChecker;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.InhibitAnyPolicy;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.NameConstraints;
import iaik.x509.extensions.PolicyConstraints;
import iaik.x509.extensions.PolicyMappings;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

/**
 * Default implementation of <a href="{@docRoot}/iaik/pki/pathvalidation/Validator.html"><tt>Validator</tt></a> interface.
 * @see <a href="{@docRoot}/iaik/pki/revocation/CertificateStatusChecker.html"><tt>CertificateStatusChecker</tt></a>
 * @see <a href="{@docRoot}/iaik/pki/revocation/DefaultStatusChecker.html"><tt>DefaultStatusChecker</tt></a>
 */
class ValidatorImpl implements Validator, ValidationStatus {

    /**
     * If this system property is set to "true" (ignore case), the validity period of the
     * certificate of a single certificate chain is checked. Otherwise a chain with only one
     * certificate in it is considered as valid, even if the certificate is not valid at the
     * validation date.
     */
    public static final String CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY =
        "iaik.pki.pathvalidation.CheckOneCertChainValidity";

    static protected Log log_ = LogFactory.getLog("pki"); 
    
    /**
     * The configuration set for this validator. 
     */
    protected ValidationConfiguration configuration_ = null;
    
    /**
     * The profile set for this validation run.
     */
    protected ValidationProfile profile_ = null;

    /**
     * The valid policy tree.
     * @see <a href="{@docRoot}/iaik/pki/pathvalidation/PolicyNodeImpl.html"><tt>PolicyNodeImpl</tt></a>
     */
    protected PolicyNodeImpl policyTree_ = null;

    /**
     * Certificate index in the chain: 0 for the trust anchor, 
     * 1 for the following certificate and so on.
     */
    protected int certificateIndex_ = 0;

    /**
     * The <i>inhibit-any-policy</i> state variable.
     */
    protected int inhibitAnyPolicy_ = 0;
    
    /**
     * The <i>inhibit-policy-mapping</i> state variable.
     */
    protected int inhibitPolicyMapping_ = 0;

    /**
     * The <i>require-explicit-policy</i> state variable.
     */
    protected int requireExplicitPolicy_ = 0;

    /**
     * The <i>max path length</i> (in number of certificates) state variable.
     */
    protected int maxPathLength_ = 0;
    
    /**
     * The path length as defined by basic constraints extension.
     */
    protected int pathLenConstraint_;

    /**
     * The <i>caBooleanSet</i> state variable.
     */
    protected boolean caBooleanSet_;

    /**
     * The current chain to be validated.
     */
    protected List chain_;

    /**
     * The <i>certificate status checker</i> instance used for certificates status verification.
     * @see <a href="{@docRoot}/iaik/pki/revocation/CertificateStatusChecker.html"><tt>CertificateStatusChecker</tt></a>
     */
    protected CertificateStatusChecker statusChecker_;
    
    /**
     * The permitted subtrees.
     */
    protected PermittedSubtrees permittedSubtrees_;
    
    /**
     * The excluded subtrees.
     */
    protected ExcludedSubtrees excludedSubtrees_;

    /**
     * Instantiates a new ValidatorImpl with the specified validation profile.
     * 
     */
    public ValidatorImpl(ValidationProfile profile) {
        if (profile == null) {
            throw new NullPointerException("null profile not allowed");
        }
        // A non-null initial policy set is required because the wrap-up calls isEmpty on it.
        if (profile.getInitialPolicySet() == null){
            throw new NullPointerException("Initial policy set mustn't be null");
        }

        profile_ = profile;
    }


    /**
     * Sets the configuration of this validator. The configuration may only be set once.
     */
    protected synchronized void configure(ValidationConfiguration config, TransactionId tid)
        throws ValidationException {
        // The configuration may be set only once. A second call throws with code ":7", and the
        // method is synchronized so two concurrent calls cannot both succeed.
        if (config == null) {
            throw new NullPointerException("Valdiation configuration must not be null.");
        }
        
        if (configuration_ != null) {
            log_.error(tid, "Validator is already configured.", null);
            throw new ValidationException("Validator is already configured.", null,
                                          getClass().getName() + ":7");            
        }
        
        log_.debug(tid, "Validator successfully configured.", null);
        configuration_ = config;
    }

    /**
     * Set the <a href="{@docRoot}/iaik/pki/revocation/CertificateStatusChecker.html"><tt>CertificateStatusChecker</tt></a> for this validator.
     * This method must be called before a chain with revocation checking is validated.
     *  @see <a href="{@docRoot}/iaik/pki/revocation/CertificateStatusChecker.html"><tt>CertificateStatusChecker</tt></a>
     */
    public void setCertificateStatusChecker(CertificateStatusChecker statusChecker) {
        // Required before any run with revocation checking. Without it, the status check fails and
        // is rethrown as a ValidationException.
        if (statusChecker == null) {
            throw new NullPointerException("Staus checker must not be set to null");
        }
        
        statusChecker_ = statusChecker;
    }
    
    /**
     * Initializes the internal validator state before a new chain validation start.
     */
    protected void init(List certChain, TransactionId tid) throws ValidationException  {
        if (certChain == null) {
            throw new NullPointerException("Can't validate null certpath");
        }

        if (certChain.size() == 0) {
            log_.error(tid, "Certificate chain must at least contain one cert", null);
            throw new ValidationException("Can't validate empty chain", null,
                                          getClass().getName() + ":1");
        }
        
        // initialization
        chain_ = certChain; // has at least the trust anchor
        // A single-certificate chain leaves all per-run fields as they were. validateChain returns
        // before using them in that case. All state is kept in fields, so one instance can
        // validate only one chain at a time.
        if (certChain.size() > 1) { // there are certificates to verify

            // First certificate in the chain.            
            certificateIndex_ = 0;
            
            // Last certificate in the chain.
            int lastIndex = certChain.size()-1;
     
            if (profile_.getPolicyProcessing()) {
                // There is a valid policy tree.
                policyTree_ = new PolicyNodeImpl();
                // Each counter starts at 0 when the corresponding initial flag is set, otherwise
                // at lastIndex + 1. Example: for a chain of size 4, lastIndex is 3 and the
                // counters start at 4. Each non-self-issued intermediate lowers them through
                // dec(), and the last certificate lowers requireExplicitPolicy once more in the
                // wrap-up.
                inhibitAnyPolicy_ = profile_.getInitialAnyPolicyInhibit() ? 0 : lastIndex + 1;
                inhibitPolicyMapping_ = profile_.getInitialPolicyMappingInhibit() ? 0 : lastIndex + 1;
                requireExplicitPolicy_ = profile_.getInitialExplicitPolicy() ? 0 : lastIndex + 1;
                if (log_.isDebugEnabled()) {
                    StringBuffer sb = new StringBuffer("inhibitAnyPolicy = ");
                    sb.append(inhibitAnyPolicy_);
                    sb.append(Constants.LINE_SEPARATOR);
                    sb.append("inhibitPolicyMapping = ");
                    sb.append(inhibitPolicyMapping_);
                    sb.append(Constants.LINE_SEPARATOR);
                    sb.append("requireExplicitPolicy = ");
                    sb.append(requireExplicitPolicy_);

                    log_.debug(tid, sb.toString(), null);
                }
            } else { // No valid policy tree.
                policyTree_ = null;
            }

            if (profile_.getNameConstraintsProcessing()) {
                // Name constraints vars initialization.
                permittedSubtrees_ = new PermittedSubtrees();
                excludedSubtrees_ = new ExcludedSubtrees();
            }
            
            // Initial maximum path length.
            maxPathLength_ = lastIndex;
        }
    } 


    /**
     * Decrements the value in case that the value is not 0.
     */
    protected static int dec(int value) {
        // The value never drops below 0, so a counter that reached 0 stays there.
        if (value > 0) {
            value--;
        }
        return value;
    }   

    /**
     * Checks whether the certificates below the given index of the chain are correctly
     * chained, proceeding backwards from the issuer at the given index.
     * @param workingKey is the working key that verifies the certificate following the 
     * issuer at the given index.
     * @return -1 if all the remaining certificates are correctly chained, otherwise the index of
     * the first certificate whose signature doesn't verify.
     * @throws CertInfoStoreException
     * @throws ValidationException
     */
    protected int wasIndeedAChain(List chain, int index, PublicKey workingKey, TransactionId tid)
        throws CertInfoStoreException, ValidationException {
        
        // listIterator(index + 1).previous() yields the element at index, which acts as the
        // issuer. The list runs from the end entity at position 0 to the trust anchor at the end,
        // so the walk goes backwards.
        ListIterator chainIterator = chain.listIterator(index + 1);
        CertIssuer issuerCertInfo = (CertIssuer)chainIterator.previous(); // go to the issuer

        while (chainIterator.hasPrevious()) {
            CertInfo certInfo = (CertInfo)chainIterator.previous();
            // check whether it was indeed a chain by verifying signature.
            if (checkChaining(certInfo, certInfo.isSelfIssued(), issuerCertInfo, workingKey, tid)) {
                // set the new working key
                PublicKey tmpKey = workingKey;
                workingKey = certInfo.getCertificate(tid).getPublicKey();
                workingKey = KeyHandler.getKey(workingKey, tmpKey, tid);
                // move forward one certificate in the chain.
                if (chainIterator.hasPrevious()) {
                    // Certificates in the chain are cast to CertIssuer when they become the
                    // issuer, so chain elements must implement it.
                    issuerCertInfo = (CertIssuer)certInfo;
                }
            } else {
                // not a chain as the signature doesn't verify
                return chainIterator.nextIndex();
            }
        }
            
        return -1;
    }
    
    /**
     * Get the certificates out of the passed list of <tt>CertInfo</tt> objects.
     * @return the list of certificates.
     */
    protected List toCertChain(List certInfoChain, TransactionId tid) {
        // A null list gives an empty list. Entries whose certificate cannot be read are logged and
        // dropped, so the result may be shorter than the input.
        if (certInfoChain == null) {
            return new ArrayList();
        }
        
        List certChain = new ArrayList();
        CertInfo certInfo;
        for (ListIterator iter = certInfoChain.listIterator(); iter.hasNext();) {
            certInfo = (CertInfo)iter.next();
            try {
                certChain.add(certInfo.getCertificate(tid));
            } catch (CertInfoStoreException e) {
                log_.error(tid, "Cannot get certificate out of certinfo", e);
            }
        }
        return certChain;
    }
    
    /**
     * Validates a certificate chain.
     * Validates a X.509 certificate chain by using the parameters specified 
     * in the <a href="{@docRoot}/iaik/pki/pathvalidation/ValidationConfiguration.html"><tt>ValidationConfiguration</tt></a> 
     * object set for this object.
     * <p>
     * 
     * @param chain a List with the X.509 certificate chain to be validated. 
     * The chain elements are CertInfo objects. The chain must contain at least one element (trustAnchor), 
     * which must be the last element of the list.
     * @return the resulting <a href="{@docRoot}/iaik/pki/pathvalidation/ValidationResult.html"><tt>ValidationResult</tt></a>.
     * @param sigDate the current date/time to be used for validation.
     * @param pkiModule the <a href="{@docRoot}/iaik/pki/PKIModule.html"><tt>PKIModule</tt></a> instance for which the validation process is performed.
     * @param tid the TransactionId for auditing.
     * @see <a href="{@docRoot}/iaik/pki/pathvalidation/ValidationConfiguration.html"><tt>ValidationConfiguration</tt></a>
     * @see <a href="{@docRoot}/iaik/pki/pathvalidation/ValidationProfile.html"><tt>ValidationProfile</tt></a>
     * @see <a href="{@docRoot}/iaik/pki/revocation/RevocationProfile.html"><tt>RevocationProfile</tt></a>
     * @see <a href="{@docRoot}/iaik/pki/PKIModule.html"><tt>PKIModule</tt></a>
     * @see <a href="{@docRoot}/iaik/pki/PKIConfiguration.html"><tt>PKIConfiguration</tt></a>
     */
    public ValidationResult validateChain(List chain,
                                          Date sigDate,
                                          PKIModule pkiModule,
                                          RevocationProfile rProfile,
                                          SupplementalRevocationSources supplementalRevocationData,
                                          boolean noCheck, 
                                          TransactionId tid
                                          ) throws PKIException {
        // configure must have been called first, otherwise the validation fails with code ":2".
        if (configuration_ == null) {
            log_.error(tid, "Validator not yet configured", null);
            throw new ValidationException("Validator not yet configured", null,
                    getClass().getName() + ":2");            
        }

        // init rejects null and empty chains and resets the policy, name and path state for a
        // multi-certificate chain.
        init(chain, tid);
        ValidationResultImpl result = null;

        if (sigDate == null) {
            throw new ValidationException("Profile returned null as validation date", null,
                                          getClass().getName() + ":3");
        }
        log_.debug(tid, "Validation date: " + sigDate, null);
        
        String chainingMode = null;

        // A single certificate is taken as the trust anchor. Signature, revocation and extension
        // checks do not apply to it. Its validity period makes the chain invalid only when the
        // system property is "true" in any case; the property is read on every call.
        if (chain.size() == 1) { // only one certificate in the chain
            CertInfo certInfo = (CertInfo)chain.get(0);
            X509Certificate cert = certInfo.getCertificate(tid);
            chainingMode = configuration_.getChainingMode(cert);
            log_.info(tid, "Only one element (\""+cert.getSubjectDN()+"\") in the chain.", null);
            if (profile_.getRevocationChecking()) {
                log_.info(tid, "Don't perform revocation checking for trust anchor", null);
            }
            int validity = checkValidity(cert, sigDate, tid);
            // Only if the property is set with the value (ignore case) "true",
            // an invalid single certificate makes the chain invalid.
            String checkValidity = System.getProperty(CHECK_ONE_CERT_CHAIN_VALIDITY_PROPERTY);
            if (checkValidity != null && checkValidity.equalsIgnoreCase("true") &&
                    validity != 0) {
                log_.info(tid, "certificate not valid at " + sigDate, null);
                result = new ValidationResultImpl("INVALID",
                                                  certInfo.getCertificate(tid).getPublicKey(),
                                                  null,
                                                  chainingMode,
                                                  toCertChain(chain, tid));
                // checkValidity returns -1 for expired and 1 for not yet valid.
                if (validity == -1) {
                    result.setFailedReason("CERTIFICATE EXPIRED");
                } else {
                    result.setFailedReason("CERTIFICATE NOT YET VALID");
                }
            } else {
                if (validity != 0) {
                    if (validity == -1) {
                        log_.warn(tid, "Certificate not valid (expired) at " + sigDate + 
                                ". Accepting anyway, because it is a trust anchor.", null);
                    } else {
                        log_.warn(tid, "Certificate not yet valid at " + sigDate + 
                                ". Accepting anyway, because it is a trust anchor.", null);
                    }
                }
                result = new ValidationResultImpl("VALID",
                                                  certInfo.getCertificate(tid).getPublicKey(),
                                                  null,
                                                  chainingMode,
                                                  toCertChain(chain, tid));
            }
                        
            return result;
        } 

        int lastIndex = chain.size() -1;
        log_.debug(tid, "chain.size(): "+chain.size(), null);
        
        // there are several certs in the chain:
        // find the trust anchor   
        ListIterator chainIterator = chain.listIterator(lastIndex +1);
            
        // The trust anchor must be the last list element.
        CertInfo issuerCertInfo = (CertInfo)chainIterator.previous(); // go to the issuer
        if (log_.isDebugEnabled()) {
            log_.debug(tid, "trust anchor " + issuerCertInfo.getCertificate(tid), null);
        }
        
        X509Certificate trustAnchor = issuerCertInfo.getCertificate(tid);

        // get the "chain" attribute for the trustAnchor
        chainingMode = configuration_.getChainingMode(trustAnchor);
        // The mode must be one of ChainingModes.ALL. Only "chain" changes which dates are used.
        if (!ChainingModes.ALL.contains(chainingMode)) {
            throw new ValidationException("Invalid chaining mode: " + chainingMode, null, 
                                          getClass().getName() + ":4");
        }
            
        log_.debug(tid, "Using chaining mode: "+ chainingMode, null);
            
        // In "chain" mode the anchor is checked at the notBefore date of the certificate it
        // issued, not at sigDate. For [EE, CA, root], the root is checked at CA.notBefore, CA at
        // EE.notBefore, and EE at sigDate. The following next() call undoes the look-ahead, so the
        // loop's first previous() returns that certificate again.
        if (chainingMode.equals("chain") && chainIterator.hasPrevious()) {
            // check validity of the trust anchor at the issuing date of the first certificate
            X509Certificate nextCert = ((CertInfo)chainIterator.previous()).getCertificate(tid); // go to the next; it is the cert for which the trust anchor is the issuer
            Date issuingDate = getIssuingDate(nextCert, tid);
            int validityCode = checkValidity(trustAnchor, issuingDate, tid);
            if (validityCode != 0) {
                log_.info(tid, "TrustAnchor not valid at " + issuingDate, null);
                result = new ValidationResultImpl("INVALID", 
                                                  null,
                                                  null,
                                                  chainingMode,
                                                  toCertChain(chain, tid));
                result.setIndex(lastIndex);
                if (validityCode == -1) {
                    result.setFailedReason("CERTIFICATE EXPIRED");
                } else {
                    result.setFailedReason("CERTIFICATE NOT YET VALID");
                }
                return result;
            }
            // restore the original position
            chainIterator.next();
        }

        // The initial working key is derived from the anchor and the configuration, not taken
        // directly from the anchor certificate.
        PublicKey workingKey = KeyHandler.getInitKey(trustAnchor, configuration_, tid);

        int chainIndex; // which element is currently validated         
        Date date = null;
        CertInfo certInfo;
        X509Certificate cert      = null;
        boolean selfIssued    = false;
        Set extensions = null;
        
        List revocationInfos = new ArrayList();

        // include all trust anchor revocation information
        RevocationInfo rootRevocationInfo = RevocationFactory.getInstance(tid).createRevocationInfo(trustAnchor, 
                                                                                                     Collections.EMPTY_LIST);
        // may be null
        if (rootRevocationInfo != null) {
            revocationInfos.add(RevocationFactory.getInstance(tid).createRevocationInfo(trustAnchor, 
                                                                                        Collections.EMPTY_LIST));
        }
                
        // there are several certs in the chain:
        chainIndex = lastIndex;
            
        while (true) {
            // the loop is left by break at the last certificate, so there must be a next one
            if (!chainIterator.hasPrevious()) {
                // The loop breaks at the last certificate, so this is reached only if a chain has
                // no certificate before the anchor.
                throw new ValidationException("Validation error, maybe got chain with 0 elements", null,
                                              getClass().getName() + ":6");
            }
            certInfo = (CertInfo)chainIterator.previous(); // get the certificate
            certificateIndex_++;
            // chainIndex is the list position of the current certificate and is what setIndex
            // reports. certificateIndex_ counts up from the anchor. For a size-3 chain, the first
            // pass has chainIndex 1 and certificateIndex_ 1, and the second has 0 and 2; the
            // second pass is the last certificate.
            chainIndex--;

            cert = certInfo.getCertificate(tid);
            if (log_.isDebugEnabled()) {
                log_.debug(tid, "current certificate: " + cert, null);
            }
            selfIssued = certInfo.isSelfIssued();
            log_.debug(tid, "selfIssued: " + selfIssued, null);

            // Get the date to be used for checking certificate validity.
            if (chainingMode.equals("chain")) {
                // This is a look-ahead with previous() followed by next(), so the iterator
                // position is unchanged for the next pass.
                if (chainIterator.hasPrevious()) {                            
                    // Use the issuing date of the certificate issued by this certificate.
                    X509Certificate nextCert = ((CertInfo)chainIterator.previous()).getCertificate(tid); // go to the next
                    date = getIssuingDate(nextCert, tid);
                    chainIterator.next();
                } else { // last certificate in the chain
                    date = sigDate;
                }
            } else {
                date = sigDate;
            }
                        
            // Validity is checked before the signature, so an expired certificate is reported as
            // expired even if it would also fail chaining.
            int validityCode = checkValidity(cert, date, tid);
            if (validityCode != 0) {                
                result = new ValidationResultImpl("INVALID",
                                                  certInfo.getCertificate(tid).getPublicKey(),
                                                  null,
                                                  chainingMode,
                                                  toCertChain(chain, tid));
                if (validityCode == 1) {
                    log_.warn(tid, "Certificate not yet valid", null);
                    result.setFailedReason("CERTIFICATE NOT YET VALID");
                }
                if (validityCode == -1) {
                    log_.warn(tid, "Certificate expired", null);
                    result.setFailedReason("CERTIFICATE EXPIRED");
                }                
                result.setIndex(chainIndex);
                result.addRevocationInfos(revocationInfos);
                return result;
            }

            if (log_.isDebugEnabled()) {
                log_.debug(tid, "verifying the signature with the issuer: "+
                                issuerCertInfo.getCertificate(tid), null);
            }
            
            // first check whether the signature was ok with the given working key
            if (!checkChaining(certInfo, selfIssued, (CertIssuer)issuerCertInfo, workingKey, tid)) {
                // no it wasn't (maybe cert chain was in wrong order)
                log_.info(tid, "Signature error: chain invalid.", null);
                result = new ValidationResultImpl("INVALID",
                                                  null,
                                                  null,
                                                  chainingMode,
                                                  toCertChain(chain, tid));
                result.setIndex(chainIndex);
                result.setFailedReason("CHAINING");
                result.addRevocationInfos(revocationInfos);
                return result;
            }
            
            
            // see, whether the cert has the CA-Flag set and if yes, 
            // the pathLenConstraint
            // this is needed by the revocation status checker to see, whether
            // this cert has to have the CA-Flag set
            caBooleanSet_ = false;
            // These are reset for every certificate so that values from the previous certificate
            // do not carry over. -1 means "not a CA / no constraint". An unparsable
            // BasicConstraints is treated the same way.
            pathLenConstraint_ = -1;
            BasicConstraints basicConstraintsExt = null;
            try {
               
                // Parsing failures of this extension are caught below and treated as "no CA flag".
                basicConstraintsExt = (BasicConstraints)cert.getExtension(ObjectID
                        .getObjectID(BasicConstraints.oid.getID()));
                if (basicConstraintsExt != null) {
                    caBooleanSet_ = basicConstraintsExt.ca();
                    if (caBooleanSet_) {
                        pathLenConstraint_ = basicConstraintsExt.getPathLenConstraint();
                    }
                }
            } catch (X509ExtensionInitException ex_ex) {
                caBooleanSet_ = false;
                pathLenConstraint_ = -1;
            }
            
            // NEXT: check the revocation-status of the cert.
            if (profile_.getRevocationChecking()) {
                // Revocation checking enabled.

                if (!noCheck || chainIterator.hasPrevious()) { // cert doesn't have NoCheck extension
                    // The NoCheck flag exempts only the last certificate. Every certificate before
                    // it is always status-checked.
                    try {
                        // check revocation status
                        RevocationTrustProfile trustProfile = new RevocationTrustProfileImpl(issuerCertInfo, 
                                                                                             workingKey,
                                                                                             pkiModule);
                        // The issuer data and the working key passed here still belong to this
                        // certificate's issuer. The working key is replaced only after this block,
                        // so the revocation check must stay before the key reassignment. Under
                        // "chain" mode the date is the issuing date of the next certificate, not
                        // sigDate.
                        RevocationStatus status = statusChecker_.getCertificateStatus(cert,
                                        caBooleanSet_,
                                        issuerCertInfo.getCertificate(tid),
                                        workingKey,
                                        date,
                                        chainingMode,
                                        supplementalRevocationData,
                                        trustProfile,
                                        rProfile,
                                        tid);


                        Collection revocationInfoList = status.getRevocationInfoList();
                        if ((revocationInfoList != null)) {
                            Iterator revIt = revocationInfoList.iterator();
                            while (revIt.hasNext()) {
                                RevocationInfo revocationInfo = (RevocationInfo)revIt.next();
                                if (!revocationInfos.contains(revocationInfo)) {
                                    revocationInfos.add(revocationInfo);
                                }
                            }
                        }
                        
                        if (log_.isDebugEnabled()) {
                            log_.debug(tid, "Certificate status: " + status, null);
                        }
                        
                        // Any status code other than "Valid", including an undetermined one, makes
                        // the chain invalid.
                        if (!status.getStatusCode().equals("Valid")) {    
                            // there is no valid status: a different status means: invalid
                            log_.info(tid, "Certificate revocation check failed " + status.getStatusCode(), null);
                            result = new ValidationResultImpl("INVALID", null, null, chainingMode, toCertChain(chain, tid));
                            result.setIndex(chainIndex);
                            // find out, whether the cert was a "real" root cert or not!
                            int brokenIndex = wasIndeedAChain(chain, chainIndex + 1, workingKey, tid);
                            if (brokenIndex < 0) {
                                result.setFailedReason("REVOCATION");
                                result.setStatus(status);
                            } else {
                                result.setIndex(brokenIndex);
                                result.setFailedReason("CHAINING");
                            }
                            result.addRevocationInfos(revocationInfos);
                            return result;
                        }
                    } catch (Exception ex) {
                        // Every exception thrown here is rethrown as a ValidationException with
                        // code ":5", not returned as an INVALID result. This includes a missing
                        // status checker and failures inside wasIndeedAChain.
                        log_.info(tid, "Certificate status checking failed", ex);
                        throw new ValidationException("Certificate status checking failed", ex, 
                                                      getClass().getName() + ":5");
                    } 
                } else { // Status checkig opted out.
                    log_.debug(tid, "Do not check status of certificate - \"NoCheck\" extension is included.", null);
                }
            }

            // NEXT: Reassign the working key.
            PublicKey tmpKey = workingKey;
            // The working key must be reassigned only after the revocation check. KeyHandler
            // resolves the raw key against the previous one, and its result, not the certificate
            // key, verifies the next certificate.
            workingKey = certInfo.getCertificate(tid).getPublicKey();
            if (log_.isDebugEnabled()) {
                log_.debug(tid, "new working key: " + workingKey.toString(), null);
            }
            workingKey = KeyHandler.getKey(workingKey, tmpKey, tid);

            //Reassign the issuerCertInfo variable.
            issuerCertInfo = certInfo;

            // NEXT: Check the extensions.
            log_.debug(tid, "checking extensions", null);
            // This set holds the extension OIDs of the current certificate as strings.
            // handleExtension removes each OID it processes. When a feature is disabled, its OIDs
            // are removed so that the generic loop does not handle them either.
            extensions = new HashSet();
            Set oids       = cert.getCriticalExtensionOIDs();
            
            if (oids != null) {
                extensions.addAll(oids);
                log_.debug(tid, oids.size() + " critical extensions found", null);
            } else {
                log_.debug(tid, "no critical extensions found", null);
            }
            
            oids = cert.getNonCriticalExtensionOIDs();
            if (oids != null) {
                extensions.addAll(oids);
                log_.debug(tid, oids.size() + " non critical extensions found", null);
            } else {
                log_.debug(tid, "no non critical extensions found", null);
            }

            // extensions are in a set
            log_.debug(tid, "handling extensions", null);
                            
            // NEXT: process the SubjectAltName extension
            if (profile_.getNameConstraintsProcessing()) {
                // Self-issued intermediate certificates are skipped; the last
                // certificate in the chain is always checked.
                if (!selfIssued || !chainIterator.hasPrevious()) {
                    // Self-issued intermediates are skipped here. The last certificate is always
                    // checked.
                    if (!handleExtension(SubjectAltName.oid, cert, extensions, tid)) {
                        result = new ValidationResultImpl("INVALID", null, null, 
                                                          chainingMode, toCertChain(chain, tid));
                        result.setIndex(chainIndex);
                        result.setFailedReason("EXTENSIONS");
                        result.addRevocationInfos(revocationInfos);
                        return result;
                    }
                } else {
                    extensions.remove(SubjectAltName.oid.getID());
                }
            } else {
                extensions.remove(SubjectAltName.oid.getID());
            }
            
            // NEXT: process the CertificatePolicies extension
            if (profile_.getPolicyProcessing()) {
                if (!handleExtension(CertificatePolicies.oid, cert, extensions, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }
            } else {
                extensions.remove(CertificatePolicies.oid.getID());
            }
            
            // Everything below applies only to intermediate certificates. The last certificate
            // leaves the loop with cert, extensions and selfIssued still set, and the wrap-up uses
            // them.
            if (!chainIterator.hasPrevious()) {
                // CurrentCert is the last Cert in chain     
                break;
            } 
            
            if (profile_.getPolicyProcessing()) {
                // CurrentCert is not the last Cert in chain   

                // PolicyMappings EXTENSION
                if (!handleExtension(PolicyMappings.oid, cert, extensions, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }
                
                // Self-issued intermediates do not count down the policy variables. The decrement
                // comes before PolicyConstraints is handled, so a constraint in this certificate
                // is applied after the decrement.
                if (!selfIssued) {                
                    // non self-issued certificate.

                    // requireExplicitPolicy.
                    requireExplicitPolicy_ = dec(requireExplicitPolicy_);
                    // inhibitPolicyMapping.
                    inhibitPolicyMapping_ = dec(inhibitPolicyMapping_);
                    // inhibitAnyPolicy.
                    inhibitAnyPolicy_ = dec(inhibitAnyPolicy_);
                    if (log_.isDebugEnabled()) {
                        StringBuffer sb = new StringBuffer("Updating policy varaibles:");
                        sb.append(Constants.LINE_SEPARATOR);
                        sb.append("requireExplicitPolicy  = ");
                        sb.append(requireExplicitPolicy_);
                        sb.append(Constants.LINE_SEPARATOR);
                        sb.append("inhibitPolicyMapping   = ");
                        sb.append(inhibitPolicyMapping_);
                        sb.append(Constants.LINE_SEPARATOR);
                        sb.append("inhibitAnyPolicy       = ");
                        sb.append(inhibitAnyPolicy_);

                        log_.debug(tid, sb.toString(), null);
                    }
                } // end of the non self-issued specific processing

                // PolicyConstraints.
                if (!handleExtension(PolicyConstraints.oid, cert, extensions, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }         
            
                // InhibitAnyPolicy.
                if (!handleExtension(InhibitAnyPolicy.oid, cert, extensions, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }

            } else {
                extensions.remove(PolicyMappings.oid.getID());
                extensions.remove(PolicyConstraints.oid.getID());
                extensions.remove(InhibitAnyPolicy.oid.getID());
            }
 
            if (profile_.getNameConstraintsProcessing()) { 
                // NEXT: apply NameConstraints.
                if (!handleExtension(NameConstraints.oid, cert, extensions, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }
            } else {
                extensions.remove(NameConstraints.oid.getID());
            }

            // NEXT: check the maxPathLength.
            log_.debug(tid, "maxPathLength = " + maxPathLength_, null);
            if (!selfIssued) { // not a self-issued intermediate cert
                // This is a post-decrement: the old value is compared and then reduced. With a
                // chain of size 3 the start value is 2; the one intermediate sees 2 > 0, leaving
                // 1. A BasicConstraints handler may lower the value through setMaxPathLength.
                if (maxPathLength_-- <= 0) {
                    log_.debug(tid, "Path length constraint violation: ", null);
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }
                log_.debug(tid, "maxPathLength decremented (new value is " + 
                                maxPathLength_ + ")", null);
            }

            // NEXT: Basic constraints. (subject key is CA)
            if (!handleExtension(BasicConstraints.oid, cert, extensions, tid)) {
                result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                result.setIndex(chainIndex);
                result.setFailedReason("EXTENSIONS");
                result.addRevocationInfos(revocationInfos);
                return result;
            }

            // NEXT: Key usage.
            if (!handleExtension(KeyUsage.oid, cert, extensions, tid)) {
                result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                result.setIndex(chainIndex);
                result.setFailedReason("EXTENSIONS");
                result.addRevocationInfos(revocationInfos);
                return result;
            }

            // NEXT: go through all the individual extensions that are 
            // left in the Set.
            Iterator extensionIterator = extensions.iterator();
            String nextOid;

            while (extensionIterator.hasNext()) {
                nextOid = (String)extensionIterator.next();
                log_.debug(tid, "Processing " + ObjectID.getObjectID(nextOid).getName() +
                                " extension", null);
                // Any extension not consumed above is handed to the generic handler. Its verdict
                // decides the result.
                if (!ExtensionHandler.handleExtension(nextOid, this, cert, tid)) {
                    result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                    result.setIndex(chainIndex);
                    result.setFailedReason("EXTENSIONS");
                    result.addRevocationInfos(revocationInfos);
                    return result;
                }
            }
        }      

        log_.debug(tid, " -------------------- WRAP UP --------------------", null);
        
        // In the wrap-up, only requireExplicitPolicy is decremented for the last certificate, also
        // if it is self-issued. Its PolicyConstraints is applied after that decrement.
        if (profile_.getPolicyProcessing()) {
            // Wrap-up procedure.
            // requireExplicitPolicy.
            requireExplicitPolicy_ = dec(requireExplicitPolicy_);

            log_.debug(tid, "requireExplicitPolicy (final value) = " +
                            requireExplicitPolicy_, null);

            // PolicyConstraints.
            if (!handleExtension(PolicyConstraints.oid, cert, extensions, tid)) {
                result = new ValidationResultImpl("INVALID", null, null, 
                                                      chainingMode, toCertChain(chain, tid));
                result.setIndex(chainIndex);
                result.setFailedReason("EXTENSIONS");
                result.addRevocationInfos(revocationInfos);
                return result;
            }

            Set initialPolicySet = profile_.getInitialPolicySet();
            // The intersection is skipped when the tree is already empty or the initial set is
            // empty. The constructor guarantees the set is not null.
            if ((policyTree_ != null) && (!initialPolicySet.isEmpty())) { 

                // Determine the valid policy tree and the intersection 
                // between the valid policy set and the user-initial-policy-set.
                log_.debug(tid, "Calculating intesection of the valid policy tree and the user initial policy set", null);
                
                // NEXT: check the user-initial-policy-set against
                // the valid policy set, if it is possible.
                // i.e.: if the user-initial-policy-set is not any-policy.
                 
                if (log_.isDebugEnabled()) {
                    log_.debug(tid, "User initial policy set(): " + 
                                    initialPolicySet, null);
                }
                
                // An initial set of exactly {anyPolicy} accepts every valid policy, so no
                // intersection is needed.
                if ((initialPolicySet.size() != 1) || 
                    !initialPolicySet.contains("2.5.29.32.0")) {
                    
                    // User-initial-policy-set is not any-policy.  
                 
                    List anyPolicyChildren = policyTree_.getAnyPolicyChildren();

                    // NEXT: remove invalid assertions from the anyPolicy node.

                    // Valid policy set. For tracking the intersection between the user initial policy set 
                    // and the valid policy set.
                    Set validPolicySet = new HashSet();
                    Iterator anyPolicyIterator = anyPolicyChildren.iterator();

                    PolicyNodeImpl next;
                    String validPolicy;
                    boolean critical;
                    Set policyQualifiers;
                    
                    // Each child's policy is recorded in validPolicySet before a child outside the
                    // initial set is removed. The replacement step below relies on that set.
                    while (anyPolicyIterator.hasNext()) {
                        next = (PolicyNodeImpl)anyPolicyIterator.next();
                        validPolicy = next.getValidPolicy();

                        // Add to the valid policy set.
                        validPolicySet.add(validPolicy);
                        
                        // Remove child if not "anyPolicy" and not in the user initial policy set.
                        if ((!validPolicy.equals("2.5.29.32.0"))
                            && (!initialPolicySet.contains(validPolicy))) {
                            
                            PolicyNodeImpl parent = (PolicyNodeImpl) next.getParent(); 
                            if (parent == null) {
                                policyTree_ = null;
                                break;
                            } else {
                                // Remove invalid "anyPolicy" child.
                                parent.removeChild(next);
                            }
                        }
                    }
                    
                    // NEXT: make valid policy tree same as 
                    // user-initial-policy-set (for certs at the last level)
                    List nodes = policyTree_.getNodes(lastIndex);
                    // These are the nodes at depth lastIndex, the level of the last certificate.
                    // Only the first anyPolicy node found is replaced, with one child per initial
                    // policy not already valid.
                    Iterator nodeIterator = nodes.iterator();
                    
                    PolicyNodeImpl node;
                    
                    while (nodeIterator.hasNext()) {
                        node = (PolicyNodeImpl)nodeIterator.next();
                        validPolicy = node.getValidPolicy();
                        
                        if (validPolicy.equals("2.5.29.32.0")) {
                            // Replace the first "anyPolicy" node by nodes corresponding to the 
                            // policies in the user initial policy set not already in the valid policy set.
                            PolicyNodeImpl parent = (PolicyNodeImpl)node.getParent(); 
                            critical = node.isCritical();
                            // One new qualifier set is built from the replaced node and shared by
                            // every child added for it. The children also inherit its critical
                            // flag.
                            policyQualifiers = new HashSet(node.getPolicyQualifiers());
                            Iterator policyIterator = initialPolicySet.iterator();
                            String initialPolicy; 
                            while (policyIterator.hasNext()) {
                                initialPolicy = (String) policyIterator.next();
                                if (!validPolicySet.contains(initialPolicy)) {
                                    parent.addChild(initialPolicy, policyQualifiers, critical);   
                                }
                            }
                            // Remove "anyPolicy" child.
                            parent.removeChild(node);                            
                            break;
                        } 
                    }
                }

                // Prune the policy tree.
                policyTree_ = policyTree_.pruneTree(lastIndex - 1);
                
                if (log_.isDebugEnabled()) {
                    log_.debug(tid, "Policy tree intersected with initial user policy set:" +
                                    Constants.LINE_SEPARATOR + policyTree_, null);
                }
            }

            // When an explicit policy is required by now (counter at 0) and no valid policy tree
            // is left, the chain fails with EXTENSIONS. The tree may also have been cleared
            // earlier by a handler through clearPolicyTree.
            if ((requireExplicitPolicy_ == 0) && (policyTree_ == null)) {
                log_.info(tid, "No explicit policy", null);
                result = new ValidationResultImpl("INVALID", null, null, 
                                                  chainingMode, toCertChain(chain, tid));
                result.setIndex(chainIndex);
                result.setFailedReason("EXTENSIONS");
                result.addRevocationInfos(revocationInfos);
                return result;
            } 
            
            if (policyTree_ != null) {
                // The tree is frozen before it is placed in the result.
                policyTree_.makeImmutable();
            }
            
        } else {
            // When policy processing is on, these OIDs were already removed by handleExtension.
            // This branch does the same when it is off.
            extensions.remove(PolicyConstraints.oid.getID());
            extensions.remove(PolicyMappings.oid.getID());
            extensions.remove(InhibitAnyPolicy.oid.getID());
        }

        // As for the intermediates, NameConstraints is left out when its processing is off.
        if (!profile_.getNameConstraintsProcessing()) {
            extensions.remove(NameConstraints.oid.getID());
        }

        // Process the remaining extensions.
        Iterator extensionIterator = extensions.iterator();
        String nextOid;

        // These are the remaining extensions of the last certificate. cert still holds it, and
        // chainIndex is 0 here.
        while (extensionIterator.hasNext()) {
            nextOid = (String)extensionIterator.next();
            log_.debug(tid, "Processing " + ObjectID.getObjectID(nextOid).getName() +
                            " extension", null);
            if (!ExtensionHandler.handleExtension(nextOid, this, cert, tid)) {
                result = new ValidationResultImpl("INVALID", null, null, 
                                                  chainingMode, toCertChain(chain, tid));
                result.setFailedReason("EXTENSIONS");
                result.setIndex(chainIndex);
                result.addRevocationInfos(revocationInfos);
                return result;
            }
        }

        // A VALID result carries the final working key, which belongs to the last certificate,
        // together with the policy tree.
        result = new ValidationResultImpl("VALID", workingKey, policyTree_, chainingMode, toCertChain(chain, tid));
        result.addRevocationInfos(revocationInfos);
        return result;
    } // validateChain
    
    
    /**
     * Verifies correct sequenctial ordering of subject and issuer certificate pair
     * and verifies the signature of the subject certificate with the given public key.
     * @param subject the certinfo with the subject certificate to check.
     * @param selfSigned whether the subject certificate is self issued.
     * @param issuer the certinfo with the issuer certificate to check.
     * @param workingKey the public key to verify with.
     * @return true if sequenctial ordering of subject and issuer certificate is correct
     * and the signature of the subject certificate verifies
     */
    protected boolean checkChaining(CertInfo subject, boolean selfSigned, CertIssuer issuer, PublicKey workingKey,
                                  TransactionId tid) throws ValidationException {
        // The status lives on the issuer object, not on the subject/issuer pair, so it is cached
        // across calls and across chains that share this issuer. -1 means a check failed, 0 means
        // not checked yet, 1 means the names matched, and 3 means a signature was verified. This
        // method never sets 2; it only reads it, to skip the key identifier step.
        int status = issuer.getStatus();
        // -1: invalid
        if (status == -1) {
            return false;
        }
        // 3: already verified
        if (status == 3) {
            // Returns true for any subject once this issuer has verified one signature, without
            // checking names, key identifiers or the signature of this subject again.
            return true;
        }
        
        try {
            // first up: see, whether the subjectCert and issuerCert now have a
            // correct subject/issuer match. 
            X509Certificate subjectCert = subject.getCertificate(tid);
            X509Certificate issuerCert = issuer.getCertificate(tid);
            
            if (status == 0) { 
                // the subject/issuer relatioship wasn't checked yet.
                try {
                    if (!CertUtil.checkPKIXChainNaming(issuerCert, subjectCert)) {
                        // NEXT: mark the cert as invalid.
                        issuer.setStatus(-1);
                        log_.debug(tid, "Chaining invalid, issuerDN of subject cert does not match subjectDN of issuer cert.", null);
                        return false;
                    } else {
                        // set the flag, that the subject/ issuer check was done.
                        issuer.setStatus(1);
                    }
                } catch (UtilsException ex) {
                    throw new ValidationException("Error comparing certificate names.", ex,
                        getClass().getName() + ":");
                }
            }
            
            if (status != 2) {

                // chaining was not yet checked by Authority/Subject key
                // identifier
                // NEXT: check Authority/Subject key ID and chaining
                log_.debug(tid, "Checking key id.", null);

                try {
                    // First aki.
                    AuthorityKeyIdentifier aki = (AuthorityKeyIdentifier)
                        subjectCert.getExtension(AuthorityKeyIdentifier.oid);
                    // Authority key identifier
                    if (aki == null) {
                        // Without AuthorityKeyIdentifier only self-signed certificates are accepted.
                        if (!selfSigned) {
                            issuer.setStatus(-1);
                            log_.debug(tid, "Cert chaining invalid, no AuthorityKeyidentifier included.", null);
                            return false;
                        }
                    } else {
                        byte[] akiBytes = aki.getKeyIdentifier();
                        // Without a key identifier, the extension must name the issuer by exactly
                        // one directory name plus a serial number. If either is missing or does
                        // not match, this issuer is marked invalid.
                        if (akiBytes == null) {
                            // AuthorityKeyCertIssuer must be present.
                            GeneralName[] generalNames = aki.getAuthorityCertIssuer() == null ? null
                                : aki.getAuthorityCertIssuer().getNames(GeneralName.directoryName);
                            if (generalNames == null) {
                                // no key identifier nor Authority name. Stop processing.
                                log_.debug(tid, "Neither a KeyIdentifier nor a AuthorityCertIssuer included in " +
                                    "AuthorityKeyIdentifier extension.", null);
                                issuer.setStatus(-1);
                                return false;
                            }
                            if (generalNames.length != 1) {
                                log_.debug(tid, "More than one Directory Name included in AuthorityCertIssuer " +
                                    "of AuthorityKeyIdentifier extension.", null);
                                issuer.setStatus(-1);
                                return false;
                            }
                            
                            try {
                                GeneralName generalName = generalNames[0];
                                Name name = (Name)generalName.getName();
                                String normalizedName = NameUtils.getNormalizedName(name);
                                String normalizedIssuer = NameUtils.getNormalizedName((Name)issuerCert.getIssuerDN());
                                if (!normalizedName.equals(normalizedIssuer)) {
                                    log_.debug(tid, "AuthorityCertIssuer in AuthorityKeyIdentifier of certificate does " +
                                        "not match IssuerDN of issuer certificate.", null);
                                    issuer.setStatus(-1);
                                    return false;
                                }
                                BigInteger serialNumber = aki.getAuthorityCertSerialNumber();
                                if (serialNumber != null) {
                                    if (!serialNumber.equals(issuerCert.getSerialNumber())) {
                                        log_.debug(tid, "AuthorityCertSerialNumber in AuthorityKeyIdentifier of " +
                                            "certificate does not match serial number of issuer certificate.", null);
                                        issuer.setStatus(-1);
                                        return false;
                                    }
                                } else {
                                    log_.debug(tid, "AuthorityCertIssuer but no AuthorityCertSerialNumber included in " +
                                        "AuthorityKeyIdentifier extension.", null);
                                    issuer.setStatus(-1);
                                    return false;
                                }
                                log_.debug(tid, "AuthorityCertIssuer and AuthorityCertSerialNumber in " +
                                    "AuthorityKeyIdentifier of certificate match SubjectDN and serial number of " +
                                    "issuer certificate.", null);
                            } catch (ClassCastException ex3) {
                                log_.debug(tid, "AuthorityCertIssuer in AuthorityKeyIdentifier extension is not " +
                                    "a Directory Name.", null);
                                issuer.setStatus(-1);
                                return false;
                            } catch (UtilsException ex2) {
                                log_.debug(tid, "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier " +
                                    "extension of certificate with SubjectDN of issuer certificate.", null);
                                issuer.setStatus(-1);
                                return false;
                            }
                        } else {
                            // we got the KeyIdentifier => compare it to the SKI of the issuer
                            SubjectKeyIdentifier ski = (SubjectKeyIdentifier)issuerCert.getExtension(
                                SubjectKeyIdentifier.oid);
                            if (ski == null) {
                                log_.debug(tid, "Could not compare key identifiers. No SubjectKeyidentifier " +
                                    "included in issuer certificate.", null);
                                issuer.setStatus(-1);
                                return false;
                            }
                            // The key identifiers are compared as raw bytes. Any difference in
                            // length or content fails.
                            if (!Arrays.equals(akiBytes, ski.get())) {
                                issuer.setStatus(-1);
                                log_.debug(tid, "Cert chaining invalid, key identifiers don't match.", null);
                                return false;
                            }
                        }
                    } // else
                } catch (X509ExtensionInitException ex_ext) {
                    // A malformed extension is only logged. Processing falls through to signature
                    // verification with the status unchanged.
                    log_.info(tid, "CertIssuer: exception parsing extensions", ex_ext);
                }
            }
            
            // now, try to verify the subject cert's signature with that public
            // key.
            try {
                PublicKey pk = issuerCert.getPublicKey();
                
                // The working key takes precedence over the issuer certificate's own key. The
                // issuer key is used only when no working key is passed, as in wasIndeedAChain
                // callers that start without one.
                if (workingKey != null) {
                    pk = workingKey;
                }
                subjectCert.verify(pk);
                
                // Second, compare the signatures.
                byte[] subjectSignature = subjectCert.getSignature();
                byte[] issuerSignature = issuerCert.getSignature();
                
                // Two distinct certificates reported by compareBlock as having the same signature
                // are rejected. A certificate paired with itself, for example a self-signed
                // anchor, is excluded by the equals check.
                if ((CryptoUtils.compareBlock(subjectSignature, issuerSignature) == -1) &&
                    !issuerCert.equals(subjectCert)) {
                    
                    log_.info(tid, "Found two different certificates in the path with the same signature.", null);
                    return false;
                }

                // cert is signed correctly
                log_.debug(tid, "Signature successfully verified.", null);
                // Caches the success on the issuer, so later calls for this issuer return early at
                // the status 3 check.
                issuer.setStatus(3);
                subject.addIssuer(issuer, tid); 
                return true;
            } catch (Exception ex) {
                log_.debug(tid, "Signature verification failed.", ex);
                issuer.setStatus(-1);
            }
        } catch (CertInfoStoreException e) {
            // A store failure returns false without changing the issuer status, so a later call
            // will try again.
            log_.error(tid, "Can't get certificate", e);
        }
        
        return false;
    }
    
    /**
     * Checks the validity of a <a href="{@docRoot}/iaik/x509/X509Certificate.html">X509
     * Certificate</a> at the given date.
     * 
     * @param cert the <a href="{@docRoot}/iaik/x509/X509Certificate.html">X509
     * Certificate</a> to be checked.
     * @param date the date at which to check the certificate.
     * @return 0 if the certificate is valid, 1 if it is not yet valid and -1 if it is expired.
     * @throws ValidationException in case of an unknown problem
     */
    protected int checkValidity(X509Certificate cert, Date date, TransactionId tid)
      throws ValidationException {
        try {
            log_.debug(tid, "Checking certificate validity at " + date, null);
            // Only the two validity exceptions are mapped: 0 means valid, 1 not yet valid, -1
            // expired.
            cert.checkValidity(date);
            return 0;
        } catch (CertificateNotYetValidException certnye) {
            log_.debug(tid, "Certificate not yet valid ", null);
            return 1;
        } catch (CertificateExpiredException certee) {
            log_.debug(tid, "Certificate expired", null);
            return -1;
        }
    }

    /**
     * Get date and time when the given certificates was "issued" to the
     * subjects successor.
     * This date is used to verify the signature and the revocation-status
     * of certs.
     * @param cert the cert to get the date from.
     * @return the date object.
     */
    protected Date getIssuingDate(X509Certificate cert, TransactionId tid) {
        log_.debug(tid, "Getting issuing date for cert " + cert.getSubjectDN(), null);
        // The issuing date is the notBefore date of the certificate.
        return cert.getNotBefore();
    }

    /**
     * Use the correct extension handler for this extension.
     * @param objectID the objectID of the extension.
     * @return whether the handling was successful.
     */
    protected boolean handleExtension(ObjectID objectID, X509Certificate cert, Set extensionSet, 
                                      TransactionId tid) throws ValidationException {
        // now, use the correct extension handler to process the certs 
        // extensions. 
        String oid = objectID.getID();
        // The handler runs whether or not the certificate contains the extension. This is why
        // BasicConstraints and KeyUsage rules apply to every intermediate. The OID is removed
        // afterwards so the generic loop does not handle it a second time.
        boolean result = ExtensionHandler.handleExtension(oid, this, cert, tid);
        // remove this extension from the Set; all extensions not handled here, 
        // will be treated generally.
        extensionSet.remove(oid);
        // Return result.
        return result;
    }
    
    /**
     * Whether the current cert to be checked is the last of the 
     * certpath that was passed to this Validator.
     */
    public boolean isLastCertificate() {
        // This is true on the last pass of the loop. For a size-3 chain, certificateIndex_ reaches
        // 2 when the end entity is processed.
        if (certificateIndex_ == chain_.size()-1) {
            return true;
        }
        return false;
    }
    
    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getMaxPathLength()
     */
    public int getMaxPathLength() {
        return maxPathLength_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setMaxPathLength(int)
     */
    public void setMaxPathLength(int maxPathLength) {
        maxPathLength_ = maxPathLength;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getPolicyTree()
     */
    public PolicyNode getPolicyTree() {
        return policyTree_;
    }
    
    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#clearPolicyTree()
     */
    public void clearPolicyTree() {
        policyTree_ = null;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getRequireExplicitPolicy()
     */
    public int getRequireExplicitPolicy() {
        return requireExplicitPolicy_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setRequireExplicitPolicy(int)
     */
    public void setRequireExplicitPolicy(int requireExplicitPolicy) {
        requireExplicitPolicy_ = requireExplicitPolicy;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getCertificateIndex()
     */
    public int getCertificateIndex() {
        return certificateIndex_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getInhibitPolicyMapping()
     */
    public int getInhibitPolicyMapping() {
        return inhibitPolicyMapping_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setInhibitPolicyMapping(int)
     */
    public void setInhibitPolicyMapping(int inhibitPolicyMapping) {
        inhibitPolicyMapping_ = inhibitPolicyMapping;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getInhibitAnyPolicy()
     */
    public int getInhibitAnyPolicy() {
        return inhibitAnyPolicy_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setInhibitAnyPolicy(int)
     */
    public void setInhibitAnyPolicy(int inhibitAnyPolicy) {
        inhibitAnyPolicy_ = inhibitAnyPolicy;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getPermittedSubtrees()
     */
    public PermittedSubtrees getPermittedSubtrees() {
        return permittedSubtrees_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setPermtittedSubtrees(PermittedSubtrees)
     */
    public void setPermtittedSubtrees(PermittedSubtrees permittedSubtrees) {
        permittedSubtrees_ = permittedSubtrees;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getExcludedSubtrees()
     */
    public ExcludedSubtrees getExcludedSubtrees() {
        return excludedSubtrees_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#setExcludedSubtrees(ExcludedSubtrees)
     */
    public void setExcludedSubtrees(ExcludedSubtrees excludedSubtrees) {
        excludedSubtrees_ = excludedSubtrees;
    }

    /**
     * Get the caBooleanSet variable set.
     * @return whether the current certificate has the CA flag set
     */
    public boolean isCaBooleanSet() {
        return caBooleanSet_;
    }

    /* (non JavaDoc)
     * @see iaik.pki.pathvalidation.ValidationStatus#getPathLenConstraint()
     */
    public int getPathLenConstraint() {
        return pathLenConstraint_;
    }
}
