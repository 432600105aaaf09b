package iaik.pki;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathconstruction.CertPath;
import iaik.pki.pathconstruction.CertPathConstructor;
import iaik.pki.pathconstruction.ConstructionParameters;
import iaik.pki.pathconstruction.ConstructionResult;
import iaik.pki.pathvalidation.ValidationFactory;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.pathvalidation.Validator;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertInfoStoreFactory;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.utils.ByteArrayContainer;
import iaik.pki.utils.Constants;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.SingleResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

class PKIModuleImpl implements PKIModule {

	/** Id of temporary memory store used in validation. */
	protected final static String TMP_ID = "Temporary memory store";

	/** logging facility. */
	protected static Log log_ = LogFactory.getLog("pki");

	/** profile used in this <tt>PKIModuleImpl</tt> instance. */
	protected PKIProfile profile_;

	/** certification path construction algorithm used in this <tt>PKIModuleImpl</tt> instance. */
	protected CertPathConstructor pathConstructor_;

	/** validation factory to get validator instances from. */
	protected ValidationFactory validationFactory_;

	/** <tt>CertInfoStore</tt> used to search for certificates and CRLs during path construction. */
	protected CertInfoStore certInfoStore_;

	/** actual <tt>CertInfoStore</tt> used during validation; contains persistent data and temporary data. */
	protected CertInfoStore actualCertInfoStore_;

	/** <tt>false</tt> initially, is set <tt>true</tt> when some <tt>CertStore</tt> has been searched. */
	protected boolean storeAlreadySearched_ = false;

	/** stack of open certification paths for cyclic validation checking. */
	protected Stack openChainStack_;

	/** Private constructor avoids constructing <tt>PKIModuleImpl</tt> instances with no default profile. */
	private PKIModuleImpl() {
		// empty
	}

	/** Constructor with given default profile. Trust store and validation profiles are used as defaults for
	 *  validation.
	 *  @param profile default profile for this <tt>PKIModuleImpl</tt> instance; must not be <tt>null</tt>
	 *  @throws NullPointerException when given profile is <tt>null</tt>.
	 */
	protected PKIModuleImpl(PKIProfile profile) {
		// Every validation reads its trust store, validation and revocation settings from this
		// profile, so it is required from construction on.
		if (profile == null) {
			throw new NullPointerException("Profile mustn't be null");
		}
		profile_ = profile;
		openChainStack_ = new Stack();
	}

	/** Sets validation factory to validate the cert chains.
	 * @param factory validation factory
	 */
	public void setValidationFactory(ValidationFactory factory) {
		if (factory == null) {
			throw new NullPointerException("Validation factory must not be null");
		}
		validationFactory_ = factory;
	}

	/** Sets path constructor to be used when constructing certificate chains.
	 *  @param pathConstructor certification path construction algorithm implementation to be used
	 *  @throws NullPointerException when <tt>pathConstructor</tt> is <tt>null</tt>
	 */
	public void setPathConstructor(CertPathConstructor pathConstructor) {
		if (pathConstructor == null) {
			throw new NullPointerException("Path constructor must not be null");
		}
		pathConstructor_ = pathConstructor;
	}

	/** Sets the default store for certificates/CRLs.
	 *  @param certInfoStore the default cert info store to be set; must not be <tt>null</tt>
	 *  @throws NullPointerException when <tt>certInfoStore</tt> is <tt>null</tt>
	 */
	public void setDefaultCertInfoStore(CertInfoStore certInfoStore) {
		if (certInfoStore == null) {
			throw new NullPointerException("Default CertInfoStore must not be null");
		}
		certInfoStore_ = certInfoStore;
	}

	/**
	 *  Constructs certification paths for the given end entity certificate.
	 *
	 *  @param ts the trust store to be used
	 *  @param eeCert the CertInfo object of the end entity certificate of the chain to be constructed
	 *  @param useAIA determines if LDAP and HTTP lookups shall be triggered when searching for certificates, if
	 *  the authorityInfoAccess extensions of available certificates direct to an LDAP resource and/or an HTTP URL
	 *  @param validationDate the date of validation for this certificate
	 *  @param searchCertStores determines whether the cert stores will be searched for additional data; if
	 *  <tt>0</tt>, the search is only made in the supplemental data
	 *
	 *  @throws PKIException if an error occurs in the construction algorithm
	 */
	protected ConstructionResult constructPath(TrustStore ts, CertInfo eeCert, boolean useAIA, Date validationDate,
	    int searchCertStores, TransactionId tid) throws PKIException {
		if (searchCertStores == 0) {
			log_.debug(tid, "Constructing path using supplemental certificates only.", null);
		}

		ConstructionParameters cParam =
		    new ConstructionParametersImpl(ts, eeCert, validationDate, true, searchCertStores, useAIA);

		ConstructionResult constructionResult = pathConstructor_.constructCertPath(cParam, tid);

		return constructionResult;
	}

	/** Validates a certification path.
	 *  @param vProfile the validation profile to be used
	 *  @param certChain the certification path to be validated
	 *  @param date the date of validation
	 *  @param supplementalRevocationData tables of supplemental CRLs/OCSP responses for revocation checking
	 *
	 */
	protected ValidationResult validateChain(ValidationProfile vProfile, List certChain, Date date,
	    SupplementalRevocationSources supplementalRevocationData, boolean noCheck, TransactionId tid)
	    throws PKIException {

		Validator v = validationFactory_.getPathValidator(vProfile, tid);
		ValidationResult result =
		    v.validateChain(certChain, date, this, profile_.getRevocationProfile(), supplementalRevocationData, noCheck,
		        tid);
		return result;
	}


	/**
	 * Trivial check to check the EE cert for specified key usage.
	 *
	 * @param mustHave boolean array [9] to specify which key usage bits must be present.
	 *         index  0 =  digitalSignature,
     *                1 =  nonRepudiation,
     *                2 =  keyEncipherment,
     *                3 =  dataEncipherment,
     *                4 =  keyAgreement,
     *                5 =  keyCertSign,
     *                6 =  cRLSign,
     *                7 =  encipherOnly,
     *                8 =  decipherOnly.
     *            Only the bits set to <code>true</code> are checked.
     *
	 * @param cert the end entity certificate to be checked
	 * @param tid transaction id used for logging
	 * @return <code>true</code> if all the specified bits are present, <code>false</code> otherwise
	 * @throws PKIException if <code>mustHave</code> is not of length 9 or the certificate has no key usage
	 *         extension
	 */
	protected boolean checkKeyUsage(boolean[] mustHave, X509Certificate cert, TransactionId tid) throws PKIException {

		// A null array disables the key usage check entirely, and the certificate passes.
		if (mustHave == null) {
			log_.debug(tid, "EE cert key usage checked disabled.", null);
			return true;
		}

		// Exactly nine entries are required, one for each key usage bit listed above.
		if (mustHave.length != 9) {
			throw new PKIException("Key usage boolean[] must be of length 9.", null, getClass().getName() + ":1");
		}

		log_.debug(tid, "Checking EE cert key usage.", null);

		boolean[] has = cert.getKeyUsage();
		// A certificate without a key usage extension is an error, not a failed check.
		if (has == null) {
			throw new PKIException("Certificate does not have any key usage extension.", null, getClass().getName() + ":2");
		}

		// now test the bits --> must be explicitly set
		for (int i = 0; i < mustHave.length; i++) {
			// Fails only when a bit is required but absent. With mustHave[i] true and has[i]
			// false, the test is true != false, so the check fails. With mustHave[i] false, both
			// sides are false, so bits that are not required never cause a failure.
			if (mustHave[i] != (mustHave[i] && has[i])) {
				log_.info(tid, "Key usage check failed.", null);
				return false;
			}
		}

		return true;
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIModule#validateCertificate(java.util.Date, iaik.x509.X509Certificate, iaik.x509.X509Certificate[], boolean[], iaik.logging.TransactionId)
	 */
	public synchronized PKIResult validateCertificate(Date concernedDate, X509Certificate endEntity,
	    X509Certificate[] supplementalCertificates, boolean[] eeCertUsage, TransactionId tid) throws PKIException {

		return
			validateCertificate(concernedDate, endEntity, supplementalCertificates, null, null, false, eeCertUsage, tid);
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIModule#validateCertificate(java.util.Date, iaik.x509.X509Certificate, iaik.x509.X509Certificate[], iaik.x509.X509CRL[], iaik.x509.ocsp.OCSPResponse[], boolean, boolean[], iaik.logging.TransactionId)
	 */
	public synchronized PKIResult validateCertificate(Date concernedDate, X509Certificate endEntity,
	    X509Certificate[] supplementalCertificates, X509CRL[] supplementalCrls,
	    OCSPResponse[] supplementalOCSPResponses, boolean useSupplementalDataOnly, boolean[] eeCertUsage,
	    TransactionId tid) throws
	    PKIException {

		if (endEntity == null) {
			log_.error(tid, "End entity certificate must not be null.", null);
			throw new NullPointerException("End entity certificate must not be null.");
		}

		// Prepares the per-call state: it clears the cycle stack, selects the certificate store
		// and builds the revocation tables. Chain-independent validation therefore always runs
		// through init first.
		SupplementalRevocationSources supplementalRevocationSources = init(concernedDate, supplementalCertificates,
		    supplementalCrls, supplementalOCSPResponses, useSupplementalDataOnly, false, tid);

		return validateCertificate(concernedDate, endEntity, supplementalRevocationSources, eeCertUsage, false, false,
			false, tid);
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIModule#validateCertificateChain(java.util.Date, boolean, iaik.x509.X509Certificate[], boolean[], iaik.logging.TransactionId)
	 */
	public PKIResult validateCertificateChain(Date concernedDate, boolean checkTrust,
	    X509Certificate[] certificateChain, boolean[] eeCertUsage, TransactionId tid) throws
	    PKIException {
		return validateCertificateChain(concernedDate, checkTrust, certificateChain, null, null, null, false,
			eeCertUsage, tid);
	}

	/* (non-Javadoc)
	 * @see iaik.pki.PKIModule#validateCertificateChain(java.util.Date, boolean, iaik.x509.X509Certificate[], iaik.x509.X509Certificate[], iaik.x509.X509CRL[], iaik.x509.ocsp.OCSPResponse[], boolean, boolean[], iaik.logging.TransactionId)
	 */
	public synchronized PKIResult validateCertificateChain(Date concernedDate, boolean checkTrust,
	    X509Certificate[] certificateChain, X509Certificate[] supplementalCertificates, X509CRL[] supplementalCrls,
		OCSPResponse[] supplementalOCSPResponses, boolean useSupplementalDataOnly, boolean[] eeCertUsage,
		TransactionId tid) throws PKIException {
		if (certificateChain == null) {
			log_.error(tid, "Argument \"certificateChain\" must not be null.", null);
			throw new NullPointerException("Argument \"certificateChain\" must not be null.");
		}
		int chainLength = certificateChain.length;
		if (chainLength == 0) {
			log_.error(tid, "Certificate chain to be validated must not be empty.", null);
			throw new IllegalArgumentException("Certificate chain to be validated must not be empty.");
		}

		// Passes noPathConstruction as true, because the chain is given and no supplemental
		// certificates are needed to build it.
		SupplementalRevocationSources supplementalRevocationSources =
			init(concernedDate, supplementalCertificates, supplementalCrls, supplementalOCSPResponses,
		        useSupplementalDataOnly, true, tid);

		return validateCertificateChain(concernedDate, checkTrust, certificateChain, supplementalRevocationSources,
			eeCertUsage, false, false, tid);
	}

	/** Helper method for validation.
	 * @param concernedDate
	 * @param endEntity
	 * @param supplementalRevocationSources
	 * @param tid
	 * @return
	 * @throws PKIException
	 */
	protected synchronized PKIResult validateCertificate(Date concernedDate, X509Certificate endEntity,
	    SupplementalRevocationSources supplementalRevocationSources, boolean[] eeCertUsage, boolean noCheck,
		boolean addToStore, boolean useIndirectTrustProfile, TransactionId tid) throws PKIException {

		if (concernedDate == null) {
			throw new NullPointerException("Argument \"concernedDate\" is null.");
		}

		if (!checkKeyUsage(eeCertUsage, endEntity, tid)) {
			// A failed key usage check is the only outcome here that builds the result with false
			// as its first argument. Every other outcome, including "no path found" and invalid
			// chains, passes true.
			return new PKIResultImpl(false, null, null);
		}

		boolean useSupplementalDataOnly =
		    ((supplementalRevocationSources == null) ? false : supplementalRevocationSources
		        .useSupplementalRevocationSourcesOnly());

		// create cert info for end entity certificate and add to certificate info store
		CertInfoStore cis = actualCertInfoStore_;
		boolean addEECertToStore = addToStore;
		if (!addEECertToStore) {
			// 2: add all certificates
			addEECertToStore = (profile_.autoAddCertificates() == 2);
		}
		CertInfo eeCertInfo = cis.createCertInfo(endEntity, addEECertToStore, tid);

		// eventually get trust profile for indirect revocation sources
		TrustStoreProfile tProfile = null;
		// The trust profile for indirect revocation sources is used only when requested and
		// configured. Otherwise the default trust store profile applies.
		if (useIndirectTrustProfile && profile_.getIndirectRevocationTrustStoreProfile() != null) {
			tProfile = profile_.getIndirectRevocationTrustStoreProfile();
			log_.debug(tid, "Using trust profile for indirect revocation sources.", null);
		} else {
			tProfile = profile_.getTrustStoreProfile();
		}
		if (tProfile == null) {
			throw new NullPointerException("Truststore profile mustn't be null");
		}

		// get trust store instance
		TrustStore ts = TrustStoreFactory.getInstance(tProfile, tid);

		// get validation profile
		ValidationProfile vProfile = profile_.getValidationProfile();
		if (vProfile == null) {
			throw new NullPointerException("validation profile mustn't be null");
		}

		// now call pathconstruction
		storeAlreadySearched_ = false;

		// 0: supplemental data only, 1: supplemental data and cert stores
		int searchCertStores = (useSupplementalDataOnly) ? 0 : 1;
		ConstructionResult cResult =
		    constructPath(ts, eeCertInfo, profile_.useAuthorityInfoAccess(), concernedDate, searchCertStores, tid);

		if (cResult.getChainsCount() == 0) {
			log_.info(tid, "No certification path found", null);
			// A result with no validation result is returned when path construction finds no chain
			// at all.
			return new PKIResultImpl(true, cResult, null);
		}

		// path construction was ok and certificate chains where found
		ValidationResult vResult = null;
		PKIResult tempResult = null;
		
		int cCount = 0;
		
		log_.debug(tid, "found " + cResult.getChainsCount() + " chains", null);
		Iterator iter = cResult.getChainIterator();
		while (iter.hasNext()) {
			
			cCount++;
			
			// get the chain to validate
			CertPath certPath = (CertPath) iter.next();
			List chain = certPath.getChain();
			
			// log chain
		    logActualChain(chain, cCount, tid);
			
			// security check: cycling chain validation dependency
			ByteArrayContainer currentFingerPrint = new ByteArrayContainer(endEntity.getFingerprintSHA());
			// The fingerprint of the end entity certificate stays on the stack while its chain is
			// validated. Because the validator receives this module, a nested validation of the
			// same certificate would find its fingerprint still present, and it is rejected here
			// instead of recursing. The methods are synchronized, but Java monitors are reentrant,
			// so a nested call on the same thread is not blocked by that lock.
			if (openChainStack_.contains(currentFingerPrint)) {
				// a cycling chain validation dependency was detected
				log_.error(tid, "Cycling chain validation dependency", null);
				throw new PKIException("Cyclic chain validating dependency.", null, this.getClass().getName() + ":5");
			}
			openChainStack_.push(currentFingerPrint);

			// validate path
			vResult = validateChain(vProfile, chain, concernedDate, supplementalRevocationSources, noCheck, tid);

			// Results are compared as strings, so only the exact values "VALID" and "INVALID" are
			// acted on.
			if (vResult.getValidationResult().equals("VALID")) {
				// we found a good path!
				log_.info(tid, "Found valid cert chain", null);
				if (openChainStack_.size() > 0) {
					openChainStack_.pop();
				}
				// add message if present
				List additionalInfoList = certPath.getAdditionalInfoList();
				if (additionalInfoList != null && !additionalInfoList.isEmpty()) {
					// A valid chain that carries additional information from path construction is
					// wrapped so that this information reaches the caller.
					vResult = new ValidationResultValidImpl((ValidationResultValid) vResult, additionalInfoList);
				}
				return new PKIResultImpl(true, cResult, vResult);
			}
			
			if (vResult.getValidationResult().equals("INVALID")) {
				ValidationResultInvalid invalid = (ValidationResultInvalid) vResult;
				log_.debug(tid, "Chain validation failed: " + invalid.getFailedReason() + " error", null);
				if (openChainStack_.size() > 0) {
					openChainStack_.pop();
				}
				// a path was found, but it could be revocation check caused
				if (invalid.getFailedReason().equals("REVOCATION")) {
					// Only revocation failures are kept. A later chain that fails for another
					// reason does not replace this result, but a later revocation failure does. So
					// the last revocation failure seen wins over whatever the final chain
					// returned.
					tempResult = new PKIResultImpl(true, cResult, vResult);
				}
				
			}
			
		}
		
		if (vResult.getValidationResult().equals("VALID")) {
			if (openChainStack_.size() > 0) {
				openChainStack_.pop();
			}
			log_.info(tid, "Found valid cert chain", null);
			return new PKIResultImpl(true, cResult, vResult);
		}
		
		// received an invalid result during validation
		log_.info(tid, "Certificate validation failed", null);
		
		if (tempResult == null) {
			// With no revocation failure recorded, the result of the last chain tried is returned.
			return new PKIResultImpl(true, cResult, vResult);
		}
		return tempResult;
	}

	protected synchronized PKIResult validateCertificateChain(Date concernedDate, boolean checkTrust,
	    X509Certificate[] certificateChain, SupplementalRevocationSources supplementalRevocationSources,
	        boolean[] eeCertUsage, boolean noCheck, boolean addToStore, TransactionId tid) throws PKIException {

		if (certificateChain == null) {
			log_.error(tid, "Argument \"certificateChain\" must not be null.", null);
			throw new NullPointerException("Argument \"certificateChain\" must not be null.");
		}
		int chainLength = certificateChain.length;
		if (chainLength == 0) {
			log_.error(tid, "Certificate chain to be validated must not be empty.", null);
			throw new IllegalArgumentException("Certificate chain to be validated must not be empty.");
		}

		TrustStoreProfile tProfile;
		tProfile = profile_.getTrustStoreProfile();
		if (tProfile == null) {
			throw new NullPointerException("Truststore profile mustn't be null");
		}

		if (checkTrust) {
			// get trust store instance
			TrustStore ts = TrustStoreFactory.getInstance(tProfile, tid);

			// check if root certificate is a trusted certificate
			TrustStoreResult trustStoreResult =
			    ts.isCertificateTrusted(certificateChain[chainLength - 1], concernedDate, tid);
			if (!trustStoreResult.isCertificateTrusted()) {
				log_.info(tid, "Last certificate in chain is not a trusted certificate.", null);
				// An untrusted root ends the call before any validation. Neither a construction
				// result nor a validation result is attached.
				return new PKIResultImpl(true, null, null);
			}
		}

		// Do a basic key usage check, if necessary:
		X509Certificate endEntity = certificateChain[0];
		if (!checkKeyUsage(eeCertUsage, endEntity, tid)) {
			return new PKIResultImpl(false, null, null);
		}

		CertInfoStore cis = actualCertInfoStore_;

		// create end entity cert info and add to certificate info store
		boolean addEECertToStore = addToStore;
		if (!addEECertToStore) {
			// 2: add all certificates
			addEECertToStore = (profile_.autoAddCertificates() == 2);
		}
		CertInfo certInfo = cis.createCertInfo(endEntity, addEECertToStore, tid);

		// Keeps the input order. The end entity is stored as a CertInfo and every following
		// certificate as a CertIssuer, since the hierarchy is already known.
		List chain = new ArrayList(chainLength);
		chain.add(certInfo);

		// add the rest of the chain certificates to certificate info store
		// we create cert issuer objects because we know the hierarchy
		boolean addCertsToStore = profile_.autoAddCertificates() > 0;
		for (int i = 1; i < chainLength; i++) {
			CertInfo issuerCertInfo = cis.createCertInfo(certificateChain[i], addCertsToStore, tid);
			CertIssuer certIssuer = cis.createCertIssuer(issuerCertInfo, 0, tid);
			chain.add(certIssuer);
		}

		// get validation profile
		ValidationProfile vProfile = profile_.getValidationProfile();
		if (vProfile == null) {
			throw new NullPointerException("validation profile mustn't be null");
		}

		storeAlreadySearched_ = false;
		ValidationResult vResult = null;
		PKIResult tempResult = null;

		// get the chain to validate
		final int cI = 1;

		logActualChain(chain, cI, tid);

		// security check: cycling chain validation dependency
		ByteArrayContainer currentFingerPrint = new ByteArrayContainer(endEntity.getFingerprintSHA());
		if (openChainStack_.contains(currentFingerPrint)) {
			// a cycling chain validation dependency was detected
			log_.error(tid, "Cycling chain validation dependency", null);
			throw new PKIException("Cyclic chain validating dependency.", null, this.getClass().getName() + ":5");
		}
		openChainStack_.push(currentFingerPrint);

		// validate path
		vResult = validateChain(vProfile, chain, concernedDate, supplementalRevocationSources, noCheck, tid);

		if (vResult.getValidationResult().equals("VALID")) {
			// we found a good path!
			log_.info(tid, "Found valid cert chain", null);
		}
		if (vResult.getValidationResult().equals("INVALID")) {
			ValidationResultInvalid invalid = (ValidationResultInvalid) vResult;
			log_.debug(tid, "Chain validation failed: " + invalid.getFailedReason() + " error", null);
		}

		// The fingerprint pushed above is removed once, whatever the validation result was.
		if (openChainStack_.size() > 0) {
			openChainStack_.pop();
		}
		return new PKIResultImpl(true, null, vResult);
	}

	/** Helper method to read out parameters.
	 * @param concernedDate
	 * @param supplementalCertificates
	 * @param supplementalCrls
	 * @param supplementalOCSPResponses
	 * @param useSupplementalDataOnly
	 * @param noPathConstruction
	 * @throws PKIException
	 */
	protected SupplementalRevocationSources init(Date concernedDate, X509Certificate[] supplementalCertificates,
	    X509CRL[] supplementalCrls, OCSPResponse[] supplementalOCSPResponses, boolean useSupplementalDataOnly,
	        boolean noPathConstruction, TransactionId tid) throws PKIException {

		if (concernedDate == null) {
			log_.error(tid, "Parameter \"concernedDate\" must not be null.", null);
			throw new NullPointerException("Parameter \"concernedDate\" must not be null.");
		}

		if (profile_ == null) {
			log_.error(tid, "Profile must't be null", null);
			throw new NullPointerException("Profile mustn't be null");
		}

		// Each public entry point starts from an empty stack. A fingerprint left behind by an
		// earlier call that ended in an exception after its push would otherwise be reported as a
		// cyclic dependency.
		openChainStack_.clear();
		// Cleared so that no store from an earlier call remains in use if store setup fails.
		actualCertInfoStore_ = null;

		// Must run before storeSupplementalCertificates, which writes into the
		// actualCertInfoStore_ chosen here.
		initCertStores(useSupplementalDataOnly, tid);

		storeSupplementalCertificates(supplementalCertificates, useSupplementalDataOnly, noPathConstruction, tid);

		SupplementalRevocationSources supplemantalRevocationSources =
		    createSupplementalRevocationSources(supplementalCrls, supplementalOCSPResponses, useSupplementalDataOnly,
		        tid);
		return supplemantalRevocationSources;
	}

	/** Helper method to initialize certificate stores.
	 * @param useSupplementalDataOnly
	 * @throws PKIException
	 */
	protected void initCertStores(boolean useSupplementalDataOnly, TransactionId tid) throws
		PKIException {
		// 0: auto adding of certificates disabled
		if (profile_.autoAddCertificates() != 0 && !useSupplementalDataOnly) {

			if (!certInfoStore_.hasWriteableCertStore(tid)) {
				throw new PKIException("Can not auto add certificates, no writeable certstore configured", null,
				    getClass().getName() + ":3");
			}
			// With auto adding enabled, the default store itself is used for validation.
			// Supplemental certificates stored later are therefore written to it permanently,
			// which is why a writeable cert store is required here.
			actualCertInfoStore_ = certInfoStore_;

		} else {

			// A level of 0 means auto adding is disabled. Every call then builds a fresh temporary
			// store.
			if (profile_.autoAddCertificates() == 0) {
				log_.info(tid, "Enable AutoAddCertificates to increase performance.", null);
			}

			// create temporary MemoryCertStore
			CertStoreParameters csParams = new GenericCertStoreParameters(TMP_ID, false, "memory");
			CertStore cs = CertStoreFactory.getInstance(csParams, tid);
			// The temporary memory store comes first in the new store. The configured stores are
			// appended after it only when they may be searched. In supplemental-only mode, this
			// memory store is the only store searched.
			actualCertInfoStore_ = CertInfoStoreFactory.getInstance(new CertStore[] { cs });

			// The configured cert stores are added only when the search is not restricted to
			// supplemental data.
			if (!useSupplementalDataOnly) {
				/* add all certstores from default cert info store to new CertInfoStore, keeping the order in which
				 * the cert stores are configured: */
				Collection certStores = certInfoStore_.getCertStores(tid);
				Iterator i = certStores.iterator();
				while (i.hasNext()) {
					CertStore cst = (CertStore) i.next();
					actualCertInfoStore_.addCertStore(cst, tid);
				}
			}
		}
	}

	/** Helper method to store supplemental certificates.
	 * @param supplementalCertificates
	 * @param useSupplementalDataOnly
	 * @param noPathConstruction
	 * @throws CertInfoStoreException
	 */
	protected void storeSupplementalCertificates(X509Certificate[] supplementalCertificates,
		boolean useSupplementalDataOnly, boolean noPathConstruction, TransactionId tid) throws
		CertInfoStoreException {
		// Chain validation passes noPathConstruction as true. A given chain needs no supplemental
		// certificates, so they are required only for path construction in supplemental-only mode.
		// Both a null array and an empty array are rejected.
		if (useSupplementalDataOnly && !noPathConstruction) {
			if (supplementalCertificates == null) {
				final String message = "Should use supplemental certificate data only, but no supplemental " +
				    "certificate data available.";
				log_.error(tid, message, null);
				throw new IllegalArgumentException(message);
			}
			if (supplementalCertificates != null && supplementalCertificates.length == 0) {
				final String message = "Should use supplemental certificate data only, but no supplemental " +
				    "certificate data available.";
				log_.error(tid, message, null);
				throw new IllegalArgumentException(message);
			}
		}
		
		if (supplementalCertificates != null) {
			int length = supplementalCertificates.length;
			for (int i = 0; i < length; i++) {
				X509Certificate supplementalCert = supplementalCertificates[i];
				// Null entries are skipped with a warning rather than aborting the call.
				if (supplementalCert != null) {
					actualCertInfoStore_.createCertInfo(supplementalCert, true, tid);
					// If the supplemental certificates are all there is, add them additionally to the
					// user-supplied certificate store permanently, if auto adding is enabled and a writeable
					// cert store is available:
					if (useSupplementalDataOnly && profile_.autoAddCertificates() > 0 &&
						certInfoStore_ != null && certInfoStore_.hasWriteableCertStore(tid)) {
						certInfoStore_.createCertInfo(supplementalCert, true, tid);
					}
				} else {
					log_.warn(tid, "Entry number " + i + " in array \"supplementalCertificates\" is null, " +
					    "ignoring ...", null);
				}
			}
		}
	}

	/** Helper method to create supplemental revocation sources.
	 * @param supplementalCrls
	 * @param supplementalOCSPResponses
	 * @param useSupplementalDataOnly
	 * @return
	 * @throws PKIException
	 */
	protected SupplementalRevocationSources createSupplementalRevocationSources(X509CRL[] supplementalCrls,
		OCSPResponse[] supplementalOCSPResponses, boolean useSupplementalDataOnly, TransactionId tid) throws
		PKIException {
		SupplementalRevocationSources supplementalRevocationSources =
		    RevocationFactory.getInstance(tid).createSupplementalRevocationSources(useSupplementalDataOnly);
		// With revocation checking disabled, the supplied CRLs and OCSP responses are ignored and
		// empty supplemental sources are returned. The supplemental-only checks below are skipped
		// as well.
		if (profile_.getValidationProfile().getRevocationChecking()) {
			if (useSupplementalDataOnly) {
				// Rejects the request when both arrays are null or both are empty.
				if (supplementalCrls == null && supplementalOCSPResponses == null) {
					final String message = "Should use supplemental revocation data only, but no supplemental " +
					    "revocation data available.";
					log_.error(tid, message, null);
					throw new IllegalArgumentException(message);
				}
				if ((supplementalCrls != null && supplementalCrls.length == 0) &&
					(supplementalOCSPResponses != null && supplementalOCSPResponses.length == 0)) {
					final String message = "Should use supplemental revocation data only, but no supplemental " +
					    "revocation data available.";
					log_.error(tid, message, null);
					throw new IllegalArgumentException(message);
				}
			}
			if (supplementalCrls != null) {
				int crlCount = supplementalCrls.length;
				Hashtable supplementalCRLRevocationSources = new Hashtable(crlCount);
				for (int i = 0; i < crlCount; i++) {
					X509CRL supplementalCrl = supplementalCrls[i];
					// Null entries are skipped with a warning rather than aborting the call.
					if (supplementalCrl != null) {
						CRLRevocationSource crlRevocationSource = (CRLRevocationSource) RevocationFactory
						        .getInstance(tid).createRevocationSource("pki:dummy", "crl");
						((MemoryCRLRevocationSource) crlRevocationSource).setCRL(supplementalCrl, tid);
						crlRevocationSource.setIsSupplemental();
						// obtain partition identifier, if available
						int reasonFlags = -1;
						try {
							IssuingDistributionPoint issuingDistributionPoint =
							    (IssuingDistributionPoint) supplementalCrl.getExtension(IssuingDistributionPoint.oid);
							if (issuingDistributionPoint != null) {
								reasonFlags = issuingDistributionPoint.getReasonFlags();
							}
						} catch (X509ExtensionInitException e) {
							// Failure to parse the issuing distribution point extension aborts the
							// whole request.
							throw new PKIException("Error when trying to read Issuing distribution point extension " +
							    "of supplemental crl.", null, this.getClass().getName() + ":8");
						}
						Object crlKey;
						try {
							Name issuer = (Name) supplementalCrl.getIssuerDN();
							String normalizedIssuer = NameUtils.getNormalizedName(issuer);
							// The key combines the normalized issuer name with the reason flags.
							// For example, a normalized issuer N and no distribution point give N
							// + "-1". A second CRL producing the same key is rejected as a
							// duplicate instead of silently replacing the first.
							crlKey = normalizedIssuer + reasonFlags;
							if (supplementalCRLRevocationSources.get(crlKey) != null) {
								throw new PKIException("Duplicate supplemental CRL (issuer: " + issuer + ", reason code: "
								    + reasonFlags + ").", null, this.getClass().getName() + ":6");
							}
							supplementalCRLRevocationSources.put(crlKey, crlRevocationSource);
						} catch (UtilsException e) {
							throw new PKIException("Error on normalizing issuer name of supplemental CRL.", e, this
							    .getClass().getName() + ":4");
						}
					} else {
						log_.warn(tid, "Entry number " + i + " in array \"supplementalCrls\" is null, ignoring ...",
						    null);
					}
				}
				supplementalRevocationSources.setCrlRevocationSources(supplementalCRLRevocationSources);
				log_.debug(tid, "Built supplemental CRL revocation sources table. Size: " +
				    supplementalCRLRevocationSources.size(), null);
			}

			if (supplementalOCSPResponses != null) {
				int ocspCount = supplementalOCSPResponses.length;
				Hashtable supplementalOCSPRevocationSources = new Hashtable(ocspCount);
				for (int i = 0; i < ocspCount; i++) {
					OCSPResponse ocspResponse = supplementalOCSPResponses[i];
					if (ocspResponse != null && ocspResponse.getResponse() != null) {
						BasicOCSPResponse basicOCSPResponse = (BasicOCSPResponse) ocspResponse.getResponse();
						SingleResponse[] responses = basicOCSPResponse.getSingleResponses();
						int length = responses.length;
						// Each single response becomes its own revocation source keyed by its
						// CertID. All sources from one response share the same OCSPResponse
						// object.
						for (int j = 0; j < length; j++) {
							ReqCert reqCert = responses[j].getReqCert();
							CertID certID = (CertID) reqCert.getReqCert();
							// The same CertID appearing twice, whether within one response or
							// across responses, is rejected.
							if (supplementalOCSPRevocationSources.get(certID) != null) {
								throw new PKIException("Duplicate supplemental OCSP response for the same " +
								    "certificate.", null, this.getClass().getName() + ":7");
							}

							OCSPRevocationSource ocspRevocationSource =
							    (OCSPRevocationSource) RevocationFactory.getInstance(tid).createRevocationSource(
							        "pki:dummy", "ocsp");
							ocspRevocationSource.setReqCert(reqCert);
							ocspRevocationSource.setOCSPResponse(ocspResponse, tid);
							ocspRevocationSource.setIsSupplemental();
							supplementalOCSPRevocationSources.put(certID, ocspRevocationSource);
						}
					} else {
						log_.warn(tid, "Entry number " + i + " in array \"supplementalOCSPResponses\" is null or not " +
						    "successful, ignoring ...", null);
					}
				}
				supplementalRevocationSources.setOcspRevocationSources(supplementalOCSPRevocationSources);
				log_.debug(tid, "Built supplemental OCSP revocation sources table. Size: " +
				    supplementalOCSPRevocationSources.size(), null);
			}

			return supplementalRevocationSources;
		}

		return supplementalRevocationSources;
	}

	/** Logs the actual chain.
	 * @param chain the chain to be logged
	 * @param chainCount number of the chain
	 */
	protected void logActualChain(List chain, int chainCount, TransactionId tid) {
		// The chain description is built only when debug logging is enabled, which avoids fetching
		// certificates otherwise.
		if (log_.isDebugEnabled()) {
			// display chain, if loglevel is debug or higher
			StringBuffer sb = new StringBuffer("Validating chain number " + chainCount + ":");

			int cI = 1;
			try {
				Iterator cIt = chain.iterator();
				while (cIt.hasNext()) {
					X509Certificate nextCert = ((CertInfo) cIt.next()).getCertificate(tid);
					sb.append(Constants.LINE_SEPARATOR);
					sb.append("cert ");						
					sb.append(cI);
					sb.append(": srlNr: ");
					sb.append(nextCert.getSerialNumber());
					sb.append(", subjectDN: ");
					sb.append(nextCert.getSubjectDN());
					cI++;
				}
				log_.debug(tid, sb.toString(), null);
			} catch (CertInfoStoreException e) {
				// If a certificate cannot be read from the store, only the chain number is logged
				// and validation goes on.
				log_.debug(tid, "Validating chain number " + chainCount + ":", null);
			}
		}
	}

}
