/*
 * Builds certificate paths from an end-entity certificate up to a trust anchor by a depth-first
 * search over candidate issuers. constructCertPath runs constructSimple, which pops partial chains
 * off a stack. A chain ends when its last certificate is trusted; otherwise one extended chain is
 * pushed for each unvisited issuer found in the stores or, when allowed, through authority info
 * access. getIssuersFromAIA, getAIACertificates and createAndAdd turn downloaded certificates into
 * issuer candidates. configure must run once before any construction, because constructSimple
 * reads config_.
 */
package iaik.pki.pathconstruction;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.ConstructionParametersImpl;
import iaik.pki.PKIException;
import iaik.pki.certretriever.CertIssuerFinder;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.certinfo.CertIssuer;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreResult;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Stack;

class CertPathConstructorImpl implements CertPathConstructor {

	/**
	 * A logger to facilitate the logging.
	 */
	protected static Log log_ = LogFactory.getLog("pki");

	protected static CertIssuerFinder certIssuerFinder_ = CertIssuerFinder.getInstance();
	protected ValidationConfiguration config_;

	public CertPathConstructorImpl() {

	}

	/**
	 * Rejects a null configuration with NullPointerException and a second call with
	 * PathConstructionException, so an instance keeps the configuration it was first given.
	 */
	protected synchronized void configure(ValidationConfiguration config, int connectTimeout,
			int readTimeout, TransactionId tid) throws PathConstructionException {

		if (config == null) {
			throw new NullPointerException("Valdiation configuration must not be null.");
		}

		if (config_ != null) {
			log_.error(tid, "Path constructor is already configured.", null);
			throw new PathConstructionException("Path constructor is already configured.", null,
					getClass().getName() + ":4");
		}

		log_.debug(tid, "Path constructor successfully configured.", null);
		config_ = config;
		// The issuer finders are static, so these timeouts apply to every constructor instance, not
		// just this one.
		certIssuerFinder_.setConnectTimeout(connectTimeout);
		certIssuerFinder_.setReadTimeout(readTimeout);
		CrlIssuerFinder.getInstance().setConnectTimeout(connectTimeout);
		CrlIssuerFinder.getInstance().setReadTimeout(readTimeout);

	}

	/**
	 * Returns null instead of throwing when the certificate can no longer be loaded from its
	 * store; getIssuersFromAIA treats null as no AIA certificates.
	 */
	protected static Set getAIACertificates(TransactionId tid, CertInfo cert)
			throws PathConstructionException {

		X509Certificate xcert;
		try {
			xcert = cert.getCertificate(tid);
		} catch (CertInfoStoreException e) {
			log_.error(tid, "Certificate no longer available", e);
			return null;
		}

		return certIssuerFinder_.getCertificates(xcert, tid);
	}

	/**
	 * Registers the certificate in the given store and returns its CertInfo; a null certificate
	 * yields null, and store failures become PathConstructionException.
	 */
	protected CertInfo createAndAdd(X509Certificate cert, CertInfoStore cis, TransactionId tid)
			throws PathConstructionException {
		if (cert == null) {
			return null;
		}
		try {
			CertInfo ci = cis.createCertInfo(cert, true, tid);
			return ci;
		} catch (PKIException e) {
			throw new PathConstructionException("Cannot create and add cert info", e, getClass()
					.getName()
					+ ":3");
		}
	}

	/**
	 * Each stack entry is a CertChain ordered from the end-entity certificate upward, with its own
	 * visited set. Example: EE has issuers A and B. Popping [EE] finds it untrusted and pushes
	 * [EE,A] and [EE,B] in set iteration order. The one pushed last is popped next, so each branch
	 * is followed to an anchor or a dead end before its sibling.
	 */
	protected ConstructionResult constructSimple(ConstructionParameters params, TransactionId tid)
			throws PathConstructionException {

		Date date;
		boolean pkix;
		X509Certificate eeCert;

		CertInfo cert = params.getEECertificate();
		if (cert == null) {
			throw new PathConstructionException("End-Entity certificate must be set", null, getClass().getName() + ":1");
		}

		cert.getCertInfoStore();

		TrustStore trustStore = params.getTrustStore();
		if (trustStore == null) {
			throw new NullPointerException("Truststore mustn't be null");
		}

		// Passed to the store issuer lookup; 0 also disables AIA, and 2 consults AIA even when
		// stored issuers were found.
		int searchCertStores = params.searchCertStores();

		Date pkixDate = params.getValidationDate();
		boolean addDate = (pkixDate != null);
		// pkix becomes false only when the configuration gives the end-entity certificate the
		// chaining mode "chain"; it decides which date drives issuer lookup below.
		pkix = true;
		date = pkixDate;

		Stack incompleteChains = new Stack();
		CertChain chain = new CertChain();
		chain.add(cert);
		chain.addVisitedNode(cert);
		try {
			eeCert = cert.getCertificate(tid);
			if (config_.getChainingMode(eeCert).equals("chain")) {
				pkix = false;
			}
			// strong reference since cert (eeCert) is used in the algorithm.
			chain.addHardReference(eeCert);
		} catch (CertInfoStoreException e) {
			log_.error(tid, "Enduser certificate no longer available", e);
			throw new PathConstructionException("EE certificate not available anymore", e,
					getClass().getName() + ":2");
		}
		incompleteChains.push(chain);

		CertChain currentChain = null;
		ConstructionResultImpl result = new ConstructionResultImpl();

		while (!incompleteChains.empty()) {

			currentChain = (CertChain) incompleteChains.pop();
			log_.debug(tid, "Constructing chain, current size " + currentChain.size(), null);

			cert = (CertInfo) currentChain.get(currentChain.size() - 1);

			boolean skip = false;
			X509Certificate actualCert = null;

			// check whether the current cert is a trust anchor
			try {
				actualCert = cert.getCertificate(tid);
				TrustStoreResult trustStoreResult = trustStore.isCertificateTrusted(actualCert,
						date, tid);
				// A trusted certificate closes the chain, which is recorded with the trust store's
				// additional info; without constructAllChains the first such path is returned at
				// once.
				if (trustStoreResult.isCertificateTrusted()) {
					CertPathImpl certPath = new CertPathImpl(currentChain);
					certPath.addAdditionalInfoList(trustStoreResult.getAdditionalInfoList());
					result.addCertPath(certPath);
					skip = true;
					if (!params.constructAllChains()) {
						return result;
					}
				}
			} catch (CertInfoStoreException e) {
				log_.error(tid, "Internal error, certificate no longer available", e);
				// A certificate that cannot be loaded ends only this branch; the other chains on
				// the stack continue.
				skip = true;
			}

			X509Certificate aiaHandle = null;

			//search for issuers only, if the cert isn't trusted
			if (!skip) {

				// With a validation date, PKIX mode uses that date for every certificate, while
				// chain mode uses the current certificate's notBefore for its issuer lookup and
				// checks. Without a validation date, date stays null.
				if (addDate) {
					date = pkix ? pkixDate : actualCert.getNotBefore();
				}

				Set issuers = new HashSet();
				CertIssuer[] is = cert.getIssuers(tid, searchCertStores, date);
				for (int i = 0; i < is.length; i++) {
					issuers.add(is[i]);
				}

				//get authority info access
				if (searchCertStores > 0 && params.useAuthorityInfoAccess()
						&& (is.length == 0 || searchCertStores == 2)) {
					// Reached when stores are searched, AIA is enabled, and either the stores gave
					// no issuer or searchCertStores is 2; each candidate must also pass
					// CertUtil.checkIssuer.
					Set aiaIssuers = getIssuersFromAIA(cert, tid);
					Iterator it = aiaIssuers.iterator();
					while (it.hasNext()) {
						CertIssuer certIssuer = (CertIssuer) it.next();
						if (!issuers.contains(certIssuer)) {
							try {
								if (CertUtil.checkIssuer(certIssuer.getCertificate(tid), actualCert,
										cert.isSelfIssued(), date, tid)) {
									certIssuer.setStatus(2);
									issuers.add(certIssuer);
								}
							} catch (CertInfoStoreException e) {
								log_.error(tid, "Internal error, issuer certificate"
										+ " no longer available.", e);
							}
						}
					}
				}

				Iterator iter = issuers.iterator();
				while (iter.hasNext()) {
					CertIssuer issuer = (CertIssuer) iter.next();

					// The visited check stops cycles, such as two certificates naming each other
					// as issuer; issuers with status -1 are never followed.
					if (!currentChain.nodeAlreadyVisited(issuer)
							&& issuer.getStatus() != -1) {

						try {
							X509Certificate realCert = issuer.getCertificate(tid);

							CertChain newChain = null;
							// Every branch but the last gets a clone, which copies the list and
							// the visited set but starts with an empty hard-reference set. The
							// last branch extends currentChain in place.
							if (iter.hasNext()) {
								newChain = (CertChain) currentChain.clone();
							} else {
								// can use current chain if
								// no more branches to follow
								newChain = currentChain;
							}
							newChain.add(issuer);
							newChain.addVisitedNode(issuer);
							// strong reference since realCert is used in the
							// algorithm.
							newChain.addHardReference(realCert);
							incompleteChains.push(newChain);
						} catch (CertInfoStoreException e) {
							log_.error(tid, "Issuer certificate no longer available", e);
						}
					}
				}
			}
		}

		// Reached once the stack is exhausted; the result may hold zero chains, and
		// constructCertPath uses that to decide on a retry.
		return result;
	}

	/**
	 * Downloads the certificates named in the certificate's AIA and registers each one in the
	 * certificate's store. It keeps as issuer candidates only those that pass
	 * CertUtil.checkPKIXChainNaming. A failing candidate is logged at debug level and skipped, and
	 * a null download gives an empty set.
	 */
	protected Set getIssuersFromAIA(CertInfo cert, TransactionId tid)
			throws PathConstructionException {
		Set issuers = new HashSet();

		log_.debug(tid, "Using authority info access.", null);

		CertInfoStore infoStore = cert.getCertInfoStore();

		Set aiaHandle = getAIACertificates(tid, cert);

		if (aiaHandle != null) {
			Iterator certIt = aiaHandle.iterator();
			while (certIt.hasNext()) {
				X509Certificate aiaCert = (X509Certificate) certIt.next();
				CertInfo ci = createAndAdd(aiaCert, infoStore, tid);
				if (ci != null) {
					// check name chaining, since certificates retrieved via AIA are untrusted
					try {
						if (CertUtil.checkPKIXChainNaming(aiaCert, cert.getCertificate(tid))) {
							CertIssuer issuer = infoStore.createCertIssuer(ci, 1, tid);
							issuers.add(issuer);
						}
					} catch (UtilsException e) {
						log_.debug(tid,
								"Error checking name chaining for issuer "
										+ "candidate retrieved via AIA: " + e.getMessage(), null);
					} catch (CertInfoStoreException e) {
						log_.debug(tid, "Error creating cert issuer from certificate retrieved "
								+ "via AIA: " + e.getMessage(), null);
					}
				}
			}
		}

		return issuers;
	}

	public ConstructionResult constructCertPath(ConstructionParameters params, TransactionId tid)
			throws PathConstructionException {

		if (params == null) {
			throw new NullPointerException("Params must not be null.");
		}

		ConstructionResult result = constructSimple(params, tid);

		// Example: with a validation date and no trusted path, constructSimple runs again with the
		// same trust store, end-entity certificate and flags but a null date, which keeps date
		// null through the second search.
		if (result.getChainsCount() == 0 && params.getValidationDate() != null) {
			// no chains found, try again without date
			log_.debug(tid, "Found no chain. Trying again without using date.", null);
			// Note: date in params is not null
			ConstructionParameters cParams = new ConstructionParametersImpl(params.getTrustStore(),
					params.getEECertificate(), null, params.constructAllChains(), params
							.searchCertStores(), params.useAuthorityInfoAccess());
			result = constructSimple(cParams, tid);
		}
		return result;
	}
}
