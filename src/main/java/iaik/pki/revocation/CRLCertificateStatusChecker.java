/*
 * Works out whether a certificate was revoked at a given date, using CRLs. The public
 * getCertificateStatus first builds a map from reason-flag values to distribution points, taken
 * from the certificate's CRLDistributionPoints extension or from alternative points supplied by
 * config_. Each point's CRL is fetched through loadFromStore, from the inherited
 * revocationSourceStore_ or a matching supplemental source. checkCRL and validate then decide
 * whether the CRL may be used, and the private-entry readers look the certificate up in
 * memory-held or database-held CRLs. config_ must be set before any call, and all results are
 * Valid, Revoked or Unknown statuses carrying the revocation infos gathered along the way.
 */
package iaik.pki.revocation;

import iaik.asn1.ASN1Type;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.MemoryCRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.store.revocation.dbcrl.util.RevokedCertificateDBEntry;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.IssuingDistributionPoint;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.stream.RevokedCertificatesCRLListener;
import iaik.x509.stream.X509CRLStream;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CRLCertificateStatusChecker extends AbstractCertificateStatusChecker implements CertificateStatusChecker {

	/**
	 * Map key for distribution points that carry no reasonFlags; it matches the -1 that
	 * getReasonFlags reports in that case, so such points are filed under this key.
	 */
	protected final static int reasonCodeUnspecified_ = -1;

	// reason flag bits 1 (keyCompromise, 0x2) to 8 (aACompromise, 0x100) set; bit 0 is unused
	protected final static int ALL_REASONS_ = 510;

	public CRLCertificateStatusChecker() {
		super();
	}
	
	/**
	 * Throws if config_ is unset, a required argument is null, or the certificate is not valid at
	 * concernedDate. It then tries the points under the unspecified key. If none of them gives a
	 * definite answer, it walks every key and requires the accepted CRLs together to cover all
	 * reasons. Any accepted CRL that lists the certificate as revoked ends the check at once with
	 * that status.
	 */
	public RevocationStatus getCertificateStatus(X509Certificate certificate, boolean caBooleanSet, X509Certificate issuerCertificate, PublicKey issuerKey, Date concernedDate, String chainingMode,
			SupplementalRevocationSources supplementalRevocationSources, RevocationTrustProfile trustProfile, RevocationProfile profile, TransactionId tid)
			throws X509ExtensionException, StatusCheckingException
	{
		log_.debug(tid, "Entering CRLCertificateStatusChecker.", null);

		CertificateStatus certificateStatus = null;

	// -- check parameters
		if (config_ == null) {
			throw new StatusCheckingException("Status checking not yet configured", null, getClass().getName() + ":1");
		}

		if (trustProfile == null) {
			throw new NullPointerException("Trust profile mustn't be null");
		}
		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}
		if (concernedDate == null) {
			throw new NullPointerException("Argument \"concernedDate\" must not be null.");
		}

		if (profile == null) {
			throw new NullPointerException("Profile mustn't be null");
		}

	// -- check validity of current certificate at concerned date
		try {
			// An expired or not-yet-valid certificate is a hard error here, not an Unknown status,
			// so callers must filter by validity before asking for revocation.
			certificate.checkValidity(concernedDate);
		}
		catch(Exception ex){
			log_.error(tid, "provided certificate not valid at " + concernedDate, ex);
			throw new StatusCheckingException("Certificate must be valid", ex, getClass().getName() + ":2");
		}

	// -- get crl distribution point extensions from certificate; check all distribution points for all revocation reason codes
		Map reasonCodeToDistributionPointTable = createReasonCodeToDistributionPointMap(certificate, issuerCertificate, concernedDate, tid);
		// Boxed -1 key used to look up and store points without reason flags in the Hashtable.
		Integer reasonCodeUnspecified = new Integer(reasonCodeUnspecified_);

		Hashtable supplementalCRLRevocationSources = null;
		boolean useSupplementalDataOnly = false;
		if (supplementalRevocationSources != null) {
			useSupplementalDataOnly = supplementalRevocationSources.useSupplementalRevocationSourcesOnly();
			supplementalCRLRevocationSources = supplementalRevocationSources.getCrlRevocationSources();
			
			// With supplemental-only mode, an absent or empty CRL source table leaves nothing to
			// consult, so the check fails before any lookup.
			if (useSupplementalDataOnly && (supplementalCRLRevocationSources == null || (supplementalCRLRevocationSources != null && supplementalCRLRevocationSources.isEmpty()))) {
				throw new StatusCheckingException("Should use supplemental revocation sources only, but no supplemental CRL revocation sources available", null, getClass().getName() + ":6");
			}
			
			// When the certificate names no distribution points but supplemental CRL sources
			// exist, a placeholder point with URL pki:dummy and flags -1 is added. loadFromStore
			// can then find a supplemental source by issuer name, with the key being the
			// normalized issuer followed by "-1".
			if (reasonCodeToDistributionPointTable.isEmpty() && (supplementalCRLRevocationSources != null) && !supplementalCRLRevocationSources.isEmpty()) {
				MyCRLDistributionPointExtension supplementalCRLDP = new MyCRLDistributionPointExtension("pki:dummy", -1, tid);
				Set dps = new HashSet(1);
				dps.add(supplementalCRLDP);
				reasonCodeToDistributionPointTable.put(reasonCodeUnspecified, dps);
			}
		}

	// -- for all distribution points
		boolean reasonCodeUnspecifiedUsed = reasonCodeToDistributionPointTable.containsKey(reasonCodeUnspecified);
		// A distribution point without reasonFlags covers all reasons, so the points under the
		// unspecified key are checked first. Store errors are turned into ServiceUnavailable and
		// the next point is tried. Without a definite answer the per-reason loop below follows.
		if (reasonCodeUnspecifiedUsed) {
			// Several points may share the unspecified key; each is tried in set order until one
			// gives Invalid.
			Set currentDistributionPoints = (Set)reasonCodeToDistributionPointTable.get(reasonCodeUnspecified);
			Iterator dpIterator = currentDistributionPoints.iterator();
			CertificateStatus statusValid = null;
			while(dpIterator.hasNext()) {
				// get and check revocation info from the store
				MyCRLDistributionPointExtension currentDistributionPoint = (MyCRLDistributionPointExtension)dpIterator.next();
				RevocationSource rs = null;
				try {
					rs = loadFromStore(currentDistributionPoint, concernedDate, certificate, issuerCertificate, supplementalCRLRevocationSources,
							useSupplementalDataOnly, profile, tid);
	        	}
	        	catch(RevocationStoreException ex) {
					log_.warn(tid, "Can't get revocation info " + currentDistributionPoint, ex);
					// A store failure is not fatal; the status becomes ServiceUnavailable and the
					// loop moves on to the next point.
					certificateStatus = new Unknown(concernedDate, "ServiceUnavailable");
					rs = null;
				}
				if (rs == null) {
					log_.warn(tid, "Cannot get CRL from " + currentDistributionPoint, null);
					certificateStatus = new Unknown(concernedDate, "ServiceUnavailable");
	        	}
	        	else {
				 	if(! (rs instanceof CRLRevocationSource)) {
						log_.error(tid, "Internal error, got wrong revocation source type", null);
						throw new StatusCheckingException("Internal error, got wrong .revocation source type", null, getClass().getName() + ":3");
				  	}
		// -- check crl
				  	CRLRevocationSource crlRS = (CRLRevocationSource)rs;
				  	// checkCRL either rejects the CRL with an Unknown reason or returns the trust
				  	// result of its issuer. Only an accepted CRL is read for the certificate's
				  	// entry.
				  	CRLValidationResult crlValidationResult = checkCRL(crlRS, currentDistributionPoint, certificate, caBooleanSet, trustProfile, concernedDate, chainingMode, supplementalRevocationSources, tid);

					// -- get certificate status
					if (crlValidationResult.isCrlValid()) {
					    certificateStatus = getCertificateStatus(certificate, crlRS, concernedDate, tid);
					    certificateStatus.addRevocationInfos(crlValidationResult.getTrustResult().getRevocationInfoList());
					    certificateStatus.addRevocationInfo(RevocationFactory.getInstance(tid).createRevocationInfo(certificate, rs));

						String status = certificateStatus.getStatusCode();
						// Only Invalid ends the loop. A Valid answer is kept while the other points
						// (several CRLs of one issuer) are looked at for a revocation. An Unknown
						// such as CertificateOnHold leads to the next point, and the latest status
						// is what is returned if no point gives a definite answer.
						if (status.equals("Invalid")) {
							return certificateStatus;
						}
						if (status.equals("Valid")) {
							statusValid = certificateStatus;
						}
						// otherwise we should try other DPs
					}
					else {
						log_.warn(tid, "CRL not trusted.", null);
						// A rejected CRL only fills the status when nothing was set yet. An
						// earlier ServiceUnavailable or Valid from another point is therefore not
						// overwritten. The CRL's own Unknown reason is preferred, and
						// IssuerCertificateNotTrusted is used when the trust check failed.
						if (certificateStatus == null) {
							log_.warn(tid, "Setting revocation status to unknown.", null);
							Unknown unknown = crlValidationResult.getStatus();
							if (unknown != null) {
								certificateStatus = unknown;
							}
							else {
								TrustResult trustResult = crlValidationResult.getTrustResult();
								certificateStatus = new Unknown(concernedDate, "IssuerCertificateNotTrusted");
								certificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
							    certificateStatus.addRevocationInfo(RevocationFactory.getInstance(tid).createRevocationInfo(certificate, rs));
							}
						}
					}
				}
			}
			// A Valid from any unspecified point is final. When the unspecified key is the only
			// key, the last status seen is returned as is. Otherwise the status is cleared so the
			// per-reason pass starts empty.
			if (statusValid != null || reasonCodeToDistributionPointTable.size() == 1) {
				return (statusValid == null) ? certificateStatus : statusValid;
			}
			certificateStatus = null;
		}

		// keySet still contains the unspecified key, so those points are visited again in this
		// pass alongside the per-reason ones.
		Set reasonCodes = reasonCodeToDistributionPointTable.keySet();
		Iterator reasonCodesIterator = reasonCodes.iterator();
		CertificateStatus tempCertificateStatus = null;

		// tempRevocationSources keeps only the sources whose CRL was accepted, while
		// tempRevocationInfos gathers the trust-check infos of every checked CRL, accepted or not.
		List tempRevocationSources = new ArrayList();
		List tempRevocationInfos = new ArrayList();
		
		// Only a CRL that was accepted covers the reasons of its distribution point. A point
		// that gives no source or a rejected CRL gives way to the other points.
		int allReasons = 0;
		while(reasonCodesIterator.hasNext()) {
			// get and check revocation info from the store
			Integer currentReasonCode = (Integer)reasonCodesIterator.next();
			Set currentDistributionPoints = (Set)reasonCodeToDistributionPointTable.get(currentReasonCode);
			Iterator dpIterator = currentDistributionPoints.iterator();
			while(dpIterator.hasNext()) {
				MyCRLDistributionPointExtension currentDistributionPoint = ((MyCRLDistributionPointExtension)dpIterator.next());
				RevocationSource rs = null;
				try {
					rs = loadFromStore(currentDistributionPoint, concernedDate, certificate, issuerCertificate, supplementalCRLRevocationSources, useSupplementalDataOnly, profile, tid);
	        	}
	        	catch(RevocationStoreException ex) {
					log_.warn(tid, "Can't get revocation info " + currentDistributionPoint, ex);
				}
				if (rs == null) {
	        		// no information for one or several reason codes
					log_.warn(tid, "Cannot get CRL from " + currentDistributionPoint, null);
	        	}
	        	else {
				  	if(! (rs instanceof CRLRevocationSource)) {
						log_.error(tid, "Internal error, got wrong revocation source type", null);
						throw new StatusCheckingException("Internal error, got wrong revocation source type", null, getClass().getName() + ":5");
				  	}
				  	CRLRevocationSource crlRS = (CRLRevocationSource)rs;
		// -- check crl
				  	CRLValidationResult crlValidationResult = checkCRL(crlRS, currentDistributionPoint, certificate, caBooleanSet, trustProfile, concernedDate, chainingMode, supplementalRevocationSources, tid);
				  	TrustResult trustResult = crlValidationResult.getTrustResult();
				  	if (trustResult != null && trustResult.getRevocationInfoList() != null) {
				  	    tempRevocationInfos.addAll(trustResult.getRevocationInfoList());
				  	}

		// -- get certificate status
					if (crlValidationResult.isCrlValid()) {
						// Example: an accepted point under key 254 (0xFE) sets allReasons to 254.
						// An accepted point under key -1 ORs in all bits, giving -1, so the
						// coverage test below always passes after it.
						allReasons = allReasons | currentReasonCode.intValue();
						tempRevocationSources.add(rs);
						
						CertificateStatus singleCertificateStatus = getCertificateStatus(certificate, crlRS, concernedDate, tid);
						String statusCode = singleCertificateStatus.getStatusCode();
						if (statusCode.equals("Invalid")) {
							// no more checking necessary
							certificateStatus = singleCertificateStatus;
							certificateStatus.addRevocationInfos(tempRevocationInfos);
		            	    certificateStatus.addRevocationInfo(RevocationFactory.getInstance(tid).createRevocationInfo(certificate, tempRevocationSources));
							return certificateStatus;
						}
						else 
						if (statusCode.equals("Unknown")) {
							// status is unknown (e.g. certificate on hold),
							// we must check all distribution points
							tempCertificateStatus = singleCertificateStatus;
							// Only CertificateOnHold is recorded in certificateStatus, where it
							// survives later points. Any other Unknown goes to
							// tempCertificateStatus, where a later one replaces an earlier one.
							if (((Unknown)tempCertificateStatus).getUnknownReason().equals("CertificateOnHold")) {
								certificateStatus = singleCertificateStatus;
							}
						}
					}					
					else {
						log_.warn(tid, "CRL not trusted, thus ignoring", null);
					}
				}
			}
		}

		// Example: points with flags 0xFE and 0x100 give 254 | 256 = 510, so all reasons are
		// covered. A single point with 0xFE leaves 254, and the result is Unknown. This replaces
		// any status collected above, including CertificateOnHold.
		if ((allReasons & ALL_REASONS_) != ALL_REASONS_) {
			log_.warn(tid, "Distribution points not for all revocation reasons configured", null);
			certificateStatus = new Unknown(concernedDate, "Unspecified");
		}
		else {
			// Precedence: a status already set in the loop (CertificateOnHold) wins over any
			// other Unknown, and that Unknown wins over Valid.
			// Valid results only when every covered CRL was valid and listed nothing.
			if (certificateStatus != null) {
			// already set
			}
			else if (tempCertificateStatus == null) {
				certificateStatus = new Valid(concernedDate);
			}
			else {
				certificateStatus = tempCertificateStatus;
			}
		}
		// Whichever status is returned, it carries the infos of all CRL issuer checks and one info
		// built from all accepted sources.
		certificateStatus.addRevocationInfos(tempRevocationInfos);
	    certificateStatus.addRevocationInfo(RevocationFactory.getInstance(tid).createRevocationInfo(certificate, tempRevocationSources));
		return certificateStatus;
	}

	/**
	 * Returns the CRL source for one distribution point, or null when none can be had. A
	 * supplemental source is looked up first, keyed by the CRL issuer name plus the point's reason
	 * flags. It is handed to the store together with the URL, the age limit and the point's name
	 * data. In supplemental-only mode, a missing mapping yields null rather than a store fetch.
	 */
	protected RevocationSource loadFromStore(MyCRLDistributionPointExtension distributionPoint, Date concernedDate, X509Certificate certificate, X509Certificate issuer, Hashtable supplementalStatusInformation, boolean useSupplementalDataOnly, RevocationProfile profile, TransactionId tid) throws StatusCheckingException, RevocationStoreException
	{
		if (distributionPoint == null) {
			log_.warn(tid, "Null distribution point", null);
			return null;
		}
		
		String url = distributionPoint.getUrl();
		if (url == null) {
			log_.warn(tid, "Distribution point (" + distributionPoint + ") does not contain a URL.", null);
			// The placeholder URL lets a point without a URL still reach a supplemental source. It
			// is dropped again below if no such source is found.
			url = "pki:dummy";
		}
		
		// The permitted CRL age is configured per URL, so the placeholder URL has its own age
		// setting.
		long age = profile.getMaxRevocationAge(url);
		
		// try supplemental status information
		CRLRevocationSource supplementalRevocationSource = null;
		if (supplementalStatusInformation != null) {			
			// For an indirect CRL the point's crlIssuer names the key. Otherwise the certificate's
			// issuer is the CRL issuer, so its normalized name is used.
			String crlIssuer = distributionPoint.getNormalizedIssuerName(); 
			if (crlIssuer == null) {
				// crlIssuer is null -> no indirect CRLs
				// normalize certificate issuer
				try {
					crlIssuer = iaik.pki.utils.NameUtils.getNormalizedName((Name)certificate.getIssuerDN());	
				}
				catch(UtilsException uex) {
					log_.debug(tid, "No mapping to supplemental CRL revocation source possible.", uex);
					
					if (useSupplementalDataOnly)
					{
						return null;
					}
				}
			}

			// The string concatenation joins the name with the int flags. For example, a point
			// without reason flags gives the normalized name followed by "-1", the same form the
			// placeholder point uses.
			String supplementalCRLKey = crlIssuer + distributionPoint.getReasonFlags();
			supplementalRevocationSource = (CRLRevocationSource) supplementalStatusInformation.get(supplementalCRLKey);
			
			if (supplementalRevocationSource != null) {
				// The found supplemental source is tagged with this point's URL so later steps can
				// tell which point it served.
				supplementalRevocationSource.setUri(url);
				
				if (log_.isDebugEnabled()) {
					if (!url.equals("pki:dummy")) {
						log_.debug(tid, "Found supplemental revocation source for distribution point \"" + url + "\".", null);
					}
					else {
						log_.debug(tid, "Found supplemental revocation source.", null);
					}
				}
			}
			else if (useSupplementalDataOnly) {
				log_.debug(tid, "No mapping to supplemental CRL revocation source possible.", null);
				return null;
			}
		}

		if (url.equals("pki:dummy") && (supplementalRevocationSource == null)) {
			return null;
		}

		List urls = distributionPoint.getUrls();
		Name issuerDN = distributionPoint.getIssuerDN();
		
		List additionalInfo = Collections.EMPTY_LIST;
		CRLDistributionPointInfo dpInfo = null;
		// Extra point data is passed only when it carries URLs or an issuer DN. nCopies wraps it
		// as an immutable one-element list.
		if ((urls != null && !urls.isEmpty()) || (issuerDN != null)) {
			dpInfo = new CRLDistributionPointInfo(issuerDN, urls);
			additionalInfo = Collections.nCopies(1, dpInfo);
		}
		
		// Throws RevocationStoreException on store failures, which both callers catch and treat as
		// no source for this point.
		RevocationSource rs = revocationSourceStore_.getRevocationSource(url, "crl", concernedDate, age, certificate, 
				supplementalRevocationSource, useSupplementalDataOnly, additionalInfo, tid);
		
		if (rs == null) {
			log_.warn(tid, "Got null result form revocation source store", null);
			return null;
		}
		
		// check if returned revocation source is of correct type
		if(! (rs instanceof CRLRevocationSource)) {
			throw new StatusCheckingException("Got invalid revocation source type from store", null, getClass().getName() + ":10");
	  	}
		
		return rs;
	}

	/**
	 * @param dp the CRLDistributionPoint extension.
	 * @param map The map from the single reason codes to the CRLDistributionPoint extension covering that reason.
	 */
	protected void addToReasonCodeMap(MyCRLDistributionPointExtension dp, Hashtable map){

	    // Unlike createReasonCodeToDistributionPointMap, this map files a point under each single
	    // set bit (1 to 256), or under -1 when flags are absent. The first point stored for a key
	    // is kept, and later ones are ignored.
	    int reasonFlags = dp.getReasonFlags();
     // -1 if not specified
	    if (reasonFlags == -1) {
	    	// Is interpreted as if it covers ALL reasons.
	        Integer key = new Integer(reasonCodeUnspecified_);
	        if (!map.containsKey(key)) {
	          map.put(key, dp);
	        }
	    }
	    else {
	        if ((reasonFlags & 1) != 0) {
	          Integer key = new Integer(1);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 2) != 0) {
	          Integer key = new Integer(2);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 4) != 0) {
	          Integer key = new Integer(4);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 8) != 0) {
	          Integer key = new Integer(8);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 0x10) != 0) {
	          Integer key = new Integer(16);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 0x20) != 0) {
	          Integer key = new Integer(32);
	          if (!map.containsKey(key)) {
	            map.put(key, dp);
	          }
	        }
	        if ((reasonFlags & 0x40) != 0) {
		          Integer key = new Integer(64);
		          if (!map.containsKey(key)) {
		            map.put(key, dp);
		          }
		    }
	        if ((reasonFlags & 0x80) != 0) {
		          Integer key = new Integer(128);
		          if (!map.containsKey(key)) {
		            map.put(key, dp);
		          }
		    }
	        if ((reasonFlags & 0x100) != 0) {
		          Integer key = new Integer(256);
		          if (!map.containsKey(key)) {
		            map.put(key, dp);
		          }
		    }
	    }
	}

	/**
	 * Maps reason codes to the sets of distribution points on which status information can be found for them.
	 *
	 * @param certificate the certificate to be checked
	 */

	protected Map createReasonCodeToDistributionPointMap(X509Certificate certificate, X509Certificate issuer, Date date, TransactionId tid) throws X509ExtensionInitException, StatusCheckingException
	{
		if (certificate == null) {
			throw new NullPointerException("Argument \"certificate\" must not be null.");
		}
		
		// Alternative points come from the configuration for this certificate, issuer and date. A
		// null result is treated as none.
		Set s = config_.getAlternativeDistributionPoints(certificate, issuer, date);
		if (s == null) {
			s = Collections.EMPTY_SET;
		}
		
		Hashtable reasonCodeToDistributionPointTable = null;
		Hashtable tmpTable = new Hashtable(1);
		
		// <provide information for all reason codes (i.e. for all bits in ReasonFlag)>
		CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints)certificate.getExtension(CRLDistributionPoints.oid);
		iaik.asn1.structures.DistributionPoint distributionPoint = null;
		if (crlDistributionPoints != null) {
			Enumeration enumeratedDistributionPoints = crlDistributionPoints.getDistributionPoints();
			while (enumeratedDistributionPoints.hasMoreElements()) {
				iaik.asn1.structures.DistributionPoint currentDistributionPoint = (iaik.asn1.structures.DistributionPoint)enumeratedDistributionPoints.nextElement();

				try {
					MyCRLDistributionPointExtension dp = new MyCRLDistributionPointExtension(currentDistributionPoint, tid);
					// The key is the whole reasonFlags value, not its single bits. For example, a
					// point with keyCompromise and cACompromise (0x2 | 0x4) is filed under 6, and
					// points with equal flags share one set.
					Integer reasonCode = new Integer(dp.getReasonFlags());
					Set dps = (Set) tmpTable.get(reasonCode);
					if (dps == null) {
						dps = new HashSet();
						tmpTable.put(reasonCode, dps);
					}
					dps.add(dp);
				}
				catch(StatusCheckingException stx) {
					log_.error(tid, "Can't handle this crl distribution point.", stx);
				}
			}
		}
		
	// -- search for alternative distribution points
		if (!s.isEmpty()) {
			reasonCodeToDistributionPointTable = new Hashtable(1);
			
			Iterator iter = s.iterator();
			while(iter.hasNext()) {
				DistributionPoint dp = (DistributionPoint) iter.next();
				if (dp.getType().equals("crl")) {
					CRLDistributionPoint crlp = (CRLDistributionPoint) dp;
					
					String urlString = crlp.getUri();
					if (urlString == null) {
						log_.warn(tid, "alternative distribution point url for certificate " + certificate + " is null, thus ignoring", null);
						continue;
					}
					
					int reasonCodes = crlp.getReasonCodes();
					Integer reasonCode = new Integer(reasonCodes);

					Set certificateDistributionPoints = (Set) tmpTable.get(reasonCode);
					List dpURLs = null;
					if ((certificateDistributionPoints != null) && !certificateDistributionPoints.isEmpty()) {
						// The URLs come from whichever point the HashSet iterator yields first, so
						// with several points under one key, which list is used is not fixed.
						dpURLs = ((MyCRLDistributionPointExtension) certificateDistributionPoints.iterator().next()).getUrls();
					}
					
					MyCRLDistributionPointExtension ext = new MyCRLDistributionPointExtension(urlString, dpURLs, crlp.getIssuerDN(), reasonCodes, tid);
				
					Set dps = (Set)reasonCodeToDistributionPointTable.get(reasonCode);
					if (dps == null) {
						dps = new HashSet();
						reasonCodeToDistributionPointTable.put(reasonCode, dps);
					}
					dps.add(ext);
					
					log_.debug(tid, "Found alternative distribution point: " + ext, null);
				}
			}
		}
		else {
			reasonCodeToDistributionPointTable = tmpTable;
		}
		
		return reasonCodeToDistributionPointTable;
	}

	/**
	 * Reads the certificate's entry from an accepted CRL. Database sources are handed to
	 * getCertificateStatusFromDB, and every other source is taken to be a
	 * MemoryCRLRevocationSource. Not listed gives Valid, revoked after concernedDate gives Valid,
	 * hold gives Unknown, and other reasons give Revoked.
	 */
	protected CertificateStatus getCertificateStatus(X509Certificate certificate, CRLRevocationSource crlRevocationSource, Date concernedDate, TransactionId tid)
	{
		if (!(crlRevocationSource instanceof CRLRevocationSource)) {
			throw new IllegalArgumentException("Wrong type of crl revocation source.");
		}

		CertificateStatus certificateStatus = null;
		try
		{
			// first is checked if present revocation source is a DB, in which case the actual
			// evaluation of the revocation status is deferred to the method that handles the DB
			// revocation sources.
			if (crlRevocationSource instanceof DBCRLRevocationSource)
			{
				return getCertificateStatusFromDB(certificate, crlRevocationSource, concernedDate, tid);
			}
			else
			{
				X509CRL crl = ((MemoryCRLRevocationSource) crlRevocationSource).getCRL();
				RevokedCertificate revokedCertificateEntry = crl.containsCertificate(certificate);
	
				if (revokedCertificateEntry != null)
				{
					log_.debug(tid, "certificate on crl", null);
					// A critical entry extension outside SupportedCRLExtensions.ENTRY_EXTENSIONS
					// makes the entry unusable, so the status is Unknown and not Revoked.
					if (checkForUnsupportedCriticalCRLEntryExtension(revokedCertificateEntry)) {
						log_.warn(tid, "RevokedCertificate contains unsupported CRL Entry Extension. Setting certificate status to unknown.", null);
						certificateStatus = new Unknown(concernedDate, "UnSupportedCriticalExtension");
					}
					else {
						ReasonCode revocationReason = (ReasonCode) revokedCertificateEntry.getExtension(ReasonCode.oid);
						Date revocationDate = revokedCertificateEntry.getRevocationDate();
						// Example: an entry revoked one day after concernedDate means the
						// certificate was still good at that date, so Valid is returned and the
						// reason is only logged.
						if (revocationDate.after(concernedDate)) {
							// revocation took place after certificate is/was needed, thus see valid
							String reason = "no reason code included";
							if (revocationReason != null) {
								int reasonCode = revocationReason.getReasonCode();
								// The bounds check only guards the lookup of the reason text for
								// the log; an out-of-range code still yields Valid here.
								if (reasonCode >= 0 && reasonCode < RevocationStatusRevoked.ALL_ARRAY.length) {
									reason = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
								}
								else {
									reason = "unexpected reason code " + reasonCode;
								}
							}
							log_.info(tid, "certificate revoked at " + revocationDate + " (reason: " + reason + "), but valid at " + concernedDate, null);
							certificateStatus = new Valid(concernedDate);
						}
						else {
							if (revocationReason != null) {
								int reasonCode = revocationReason.getReasonCode();
								log_.debug(tid, "certificate revoked, reason code " + reasonCode, null);
								// 6: certificateHold
								if (reasonCode == 6) {
									certificateStatus = new Unknown(concernedDate, "CertificateOnHold");
								}
								// 8: removeFromCRL, not expected here
								else if (reasonCode == 8) {
									log_.error(tid, "got unexpected removeFromCRL reason code, setting status to unknown", null);
									certificateStatus = new Unknown(concernedDate, "ServiceError");
								}
								else {
									certificateStatus = new Revoked(concernedDate, reasonCode, revocationDate);
								}
							}
							else {
								// since reason code is optional, revoked certificate entry might not feature a revocation reason
								certificateStatus = new Revoked(concernedDate, 0, revocationDate);
							}
						}
					}
				}
				else {
					// not revoked, thus certificate is valid
					log_.debug(tid, "certificate not on crl", null);
					certificateStatus = new Valid(concernedDate);
				}
			}
		}
		catch(X509ExtensionInitException ex) {
			// An entry extension that cannot be parsed gives ServiceError instead of an exception.
			log_.error(tid, "Failed investigating the CRL.", ex);
			certificateStatus = new Unknown(concernedDate, "ServiceError");
		}
		return certificateStatus;
	}
	
	private CertificateStatus streamParseCRL(X509Certificate certificate, DBCRLRevocationSource revSource, Date concernedDate) throws CRLException, IOException
	{
		// stream parse the CRL to distinguish between a certificate still on hold and one no longer on hold
		
		X509Certificate[] consideredCertificates = {certificate};
		// The listener is set up for this single certificate and the issuer's public key. The
		// resulting table is keyed by certificate, so remove returns this certificate's entry or
		// null.
		RevokedCertificatesCRLListener certListener = new RevokedCertificatesCRLListener(consideredCertificates, 
				revSource.getIssuerCert().getPublicKey());

		X509CRLStream streamParser = new X509CRLStream(certListener);
		streamParser.parse(revSource.getCRL());

		Hashtable revocationEntriesTable = certListener.getRevokedCertificates();
		RevokedCertificate revocationEntry = (RevokedCertificate) revocationEntriesTable.remove(consideredCertificates[0]);

		if (revocationEntry != null) { // certificate on hold
			ReasonCode revocationReason = null;
			try
			{
				revocationReason = (ReasonCode) revocationEntry.getExtension(ReasonCode.oid);
				// 6: certificateHold
				if ((revocationReason != null) && (revocationReason.getReasonCode() != 6))
				{
					log_.debug(null, "this should never happen, a certificate that logically can only be on hold, has another revocation reason", null);
				}
			}
			catch (X509ExtensionInitException e)
			{
				log_.debug(null, "problem getting the revocation reason while streamparsing CRL for a onhold certificate", null);
			}
			return new Unknown(concernedDate, "CertificateOnHold");
		}

		// certificate not on crl any longer: remove it from the db, so it is not
		// reported as on hold again
		revSource.removeRevokedCertificateEntry(certificate.getSerialNumber(), certificate.getIssuerDN().getName());
		
		// The entry in the database said hold, but the current CRL no longer lists the
		// certificate, so it is treated as released.
		return new Valid(concernedDate);
	}

	/**
	 * Same decision rules as getCertificateStatus, but reads the entry from the database. The
	 * reason code there is a plain int, so every entry has one. A hold entry is checked against
	 * the CRL itself, since it may be out of date.
	 */
	protected CertificateStatus getCertificateStatusFromDB(X509Certificate certificate, CRLRevocationSource crlRevocationSource, Date concernedDate, TransactionId tid)
	{
		if (!(crlRevocationSource instanceof DBCRLRevocationSource)) {
			throw new IllegalArgumentException("Wrong type of crl revocation source.");
		}

		CertificateStatus certificateStatus = null;
		RevokedCertificateDBEntry revokedCertificateEntry = ((DBCRLRevocationSource)crlRevocationSource).containsCertificate(certificate);

		if (revokedCertificateEntry != null) {
			log_.debug(tid, "certificate on crl", null);
			if (revokedCertificateEntry.getHasUnsupportedCritExtensions()) {
				log_.warn(tid, "RevokedCertificate contains unsupported CRL Entry Extension. Setting certificate status to unknown.", null);
				certificateStatus = new Unknown(concernedDate, "UnSupportedCriticalExtension");
			}
			else {
				int reasonCode = revokedCertificateEntry.getReasonCode();
				Date revocationDate = revokedCertificateEntry.getRevocationDate();
				if (revocationDate.after(concernedDate)) {
					// revocation took place after certificate is/was needed, thus see valid
					String reason = "no reason code included";
					// As in the memory path, the range check only picks the log text; the status
					// stays Valid.
					if (reasonCode >= 0 && reasonCode < RevocationStatusRevoked.ALL_ARRAY.length) {
						reason = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
					}
					else {
						reason = "unexpected reason code " + reasonCode;
					}
					log_.info(tid, "certificate revoked at " + revocationDate + " (reason: " + reason + "), but valid at " + concernedDate, null);
					certificateStatus = new Valid(concernedDate);
				}
				else {
					log_.debug(tid, "certificate revoked, reason code " + reasonCode, null);
					// 6: certificateHold
					if (reasonCode == 6) {
						try {
							certificateStatus = streamParseCRL(certificate, (DBCRLRevocationSource) crlRevocationSource, concernedDate);
						}
						catch (Exception e) {
							log_.error(tid, "error while streamparsing, setting status to unknown", null);
							// Any failure while re-parsing keeps the conservative on-hold answer.
							certificateStatus = new Unknown(concernedDate, "CertificateOnHold");
						}
					}
					// 8: removeFromCRL, not expected here
					else if (reasonCode == 8) {
						log_.error(tid, "got unexpected removeFromCRL reason code, setting status to unknown", null);
						certificateStatus = new Unknown(concernedDate, "ServiceError");
					}
					else {
						certificateStatus = new Revoked(concernedDate, reasonCode, revocationDate);
					}
				}
			}
		}
		else {
			// not revoked, thus certificate is valid
			log_.debug(tid, "certificate not on crl", null);
			certificateStatus = new Valid(concernedDate);
		}
		return certificateStatus;
	}

	/**
	 * Decides whether a CRL may be used for this certificate and point. Its checks are unsupported
	 * critical extensions, the issuing distribution point's scope and name, and the rules for
	 * indirect CRLs, followed by the trust check of the CRL issuer. A rejection returns a result
	 * holding an Unknown reason, and an acceptance returns the trust result from validate. Parse
	 * and name errors are thrown as StatusCheckingException.
	 */
	protected CRLValidationResult checkCRL(CRLRevocationSource crlSource, MyCRLDistributionPointExtension crlDistributionPoint, X509Certificate certificate, boolean caBooleanSet,
			RevocationTrustProfile trustProfile, Date concernedDate, String chainingMode, SupplementalRevocationSources supplementalStatusInformation, TransactionId tid) throws StatusCheckingException
	{
		// initialize DBCRLRevocationSources with the correct CRL URL
		if(crlSource instanceof DBCRLRevocationSource) {
		    try {
		    	((DBCRLRevocationSource)crlSource).init(crlDistributionPoint.getUrl(), concernedDate, certificate, crlDistributionPoint.getIssuerDN());
			}
		    catch(RevocationStoreException rex) {
		    	log_.warn(tid, "Could not properly initialize the Revocation Source ", rex.getCause());
		    	throw new StatusCheckingException("Could not properly initialize the Revocation Source ", rex, ":db1");
		    }
		}
		
		Name crlIssuer = crlSource.getIssuerName();
		Name certificateIssuer = (Name) certificate.getIssuerDN();

		if (crlSource.hasUnsupportedCriticalExtensions()) {
			log_.warn(tid, "CRL contains unsupported critical extension, thus setting revocation status to unknown.", null);
			return new CRLValidationResult(new Unknown(concernedDate, "UnSupportedCriticalExtension"));
		}

	// -- get date used for checking CRL issuer trust
		Date date = null;
		String dateType = "download time";
		// In pkix mode the CRL download time dates the issuer trust check, except for alternative
		// points, where any download time can occur. In chain mode the CRL's thisUpdate time is
		// used, and any other mode is an error.
		if (chainingMode.equals("pkix")) {
			if (crlDistributionPoint.getIsAlternativeDistributionPoint()) {
			// do not use crl download time for checking CRL issuer trust, as this can be anytime
				if (log_.isDebugEnabled()) {
					log_.debug(tid, "Chaining mode is \"" + chainingMode + "\". Used alternative distribution point " +
						"thus download time may not be adequate for checking crl issuer trust. Using original date (" + concernedDate + ").", null);
				}
				date = concernedDate;
			}
			else {
			// use crl download time for checking CRL issuer trust
				date = crlSource.getDownloadTime();
			}
		}
		else if (chainingMode.equals("chain")) {
			dateType = "thisUpdate";
			date = crlSource.getTime();
		}
		else {
			String errorMSG = "Chaining mode" + chainingMode + "not supported.";
			log_.error(tid, errorMSG, null);
			throw new StatusCheckingException(errorMSG, null, getClass().getName() + ":11");
		}
		if (log_.isDebugEnabled()) {
			if (date == null) {
				log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", but no CRL " + dateType +
						" available. Using original date (" + concernedDate + ") for " +
						"checking CRL issuer trust.", null);
			}
			else {
				log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", using CRL " + dateType + " (" + date + ") for checking CRL issuer trust.", null);
			}
		}

		// With no download or thisUpdate time on record, the trust check falls back to
		// concernedDate.
		if (date == null) {
			date = concernedDate;
		}
	// -- 1. test that the certificate property matches with one of the extensions of the issuing distribution point extension
		try{
			// get extension
			IssuingDistributionPoint issuingDistributionPoint = (IssuingDistributionPoint)crlSource.getExtension(IssuingDistributionPoint.oid);
			// Without an issuing distribution point extension, the scope and name checks are
			// skipped and only the issuer comparison below applies.
			if (issuingDistributionPoint != null) {

	// -- 1.0 check whether crl covers certificate
				if (issuingDistributionPoint.getOnlyContainsCaCerts()) {
					// The CA flag only exists from version 3 on, so an older certificate cannot be
					// shown to fall under a CA-only or user-only CRL.
					if (certificate.getVersion() < 3) {
						log_.info(tid, "Crl not accepted. OnlyContainsCaCerts flag in IssuingDistributionPoint extension of crl is set," +
							" but certificate is a V" + certificate.getVersion() + " certificate.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "CertNotCovered"));
					}
					if (!caBooleanSet) {
						log_.info(tid, "Crl not accepted. OnlyContainsCaCerts flag in IssuingDistributionPoint " +
							" extension of crl is set, but certificate is not a CA certificate.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "CertNotCovered"));
					}
				}
				if (issuingDistributionPoint.getOnlyContainsUserCerts()) {
					if (certificate.getVersion() < 3) {
						log_.info(tid, "Crl not accepted. OnlyContainsUserCerts flag in IssuingDistributionPoint extension of crl is set," +
							" but certificate is a V" + certificate.getVersion() + " certificate.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "CertNotCovered"));
					}
					if (caBooleanSet) {
						log_.info(tid, "Crl not accepted. OnlyContainsUserCerts flag in IssuingDistributionPoint " +
							" extension of crl is set, but certificate is a CA certificate.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "CertNotCovered"));
					}
				}
				// The checked object is always an X509 public-key certificate, so an
				// attribute-certificate-only CRL never covers it.
				if (issuingDistributionPoint.getOnlyContainsAttributeCerts()) {
					log_.info(tid, "Crl not accepted. OnlyContainsAttributeCerts flag in IssuingDistributionPoint " +
							"extension of crl is set, but certificate is not an attribute certificate.", null);
					return new CRLValidationResult(new Unknown(concernedDate, "CertNotCovered"));
				}

	// -- 1.1 check DistributionPointName extension
				ASN1Type tmpCrlDistributionPointName = issuingDistributionPoint.getDistributionPointName();
				
				if (tmpCrlDistributionPointName != null) {

				// build the "full name" of the crlDistributionPointName
					GeneralNames crlDistributionPointName = null;
					// A relative CRL name is completed by appending its RDN to a copy of the CRL
					// issuer name, which gives a single directoryName to compare against.
					if (tmpCrlDistributionPointName instanceof RDN) {
						Name name = copyName(crlIssuer);
						name.addRDN((RDN)tmpCrlDistributionPointName);
						crlDistributionPointName = new GeneralNames(new GeneralName(GeneralName.directoryName, name));
					}
					else if(tmpCrlDistributionPointName instanceof GeneralNames) {
						crlDistributionPointName = (GeneralNames) tmpCrlDistributionPointName;
					}
					else {
						throw new StatusCheckingException("Wrong ASN1Type in DistributionPointName field of IssuingDistributionPoint extension of crl.",
								null, getClass().getName() + ":13");
					}

				// base name for relative names (RDNs) in the certDistributionPointName:
				// the crl issuer name of the certificate extension if present,
				// otherwise the issuer name of the certificate
					Name nameRelativeToCRLIssuerBaseName = crlDistributionPoint.getIssuerDN() == null
							? copyName(certificateIssuer) : copyName(crlDistributionPoint.getIssuerDN());

					ASN1Type certDistributionPointName = crlDistributionPoint.getDistributionPointName();
					if (certDistributionPointName == null)
					{
						// A point without a name is accepted only for alternative points or
						// supplemental sources. In those cases any named point in the
						// certificate's own extension may match.
						if (!crlDistributionPoint.getIsAlternativeDistributionPoint() && !crlSource.isSupplemental()) {
							log_.info(tid, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but corresponding" +
									" DistributionPoint field in CRLDistributionPoints extension of certificate does not contain any name.", null);
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));
						}
						
						CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) certificate.getExtension(CRLDistributionPoints.oid);
						if (crlDistributionPoints == null)
						{
							log_.info(tid, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but corresponding" +
									" certificate does not contain a CRLDistributionPoints extension.", null);
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));
						}
						Enumeration enumeratedDistributionPoints = crlDistributionPoints.getDistributionPoints();
						if (enumeratedDistributionPoints == null)
						{
							log_.info(tid, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but" +
									" CRLDistributionPoints extension of certificate does not contain any DistributionPoint field.", null);
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));
							
						}
						// count tracks how many of the certificate's points have a name at all, so
						// no named point and no match lead to separate log outcomes.
						boolean match = false;
						int count = 0;
						while (enumeratedDistributionPoints.hasMoreElements())
						{
							 iaik.asn1.structures.DistributionPoint currentDistributionPoint = (iaik.asn1.structures.DistributionPoint) enumeratedDistributionPoints.nextElement();
							 ASN1Type distributionPointName = currentDistributionPoint.getDistributionPointName();
							 if (distributionPointName == null)
									continue;
							 count++; 
							 if (compareDistributionPointName(crlDistributionPointName, distributionPointName, nameRelativeToCRLIssuerBaseName, tid))
							 {
								 match = true;
								 break;
							 }
						}
						
						if (count <= 0)
						{
							log_.info(tid, "Crl not accepted. Could not check DistributionPointName: IssuingDistributionPoint extension of crl contains a DistributionPoint field, but" +
									" DistributionPoint field(s) in CRLDistributionPoints extension of certificate do not contain any names.", null);
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));

						}
						if (!match)
						{
			
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));
						}
					}
					else
					{
						if (!compareDistributionPointName(crlDistributionPointName, certDistributionPointName, nameRelativeToCRLIssuerBaseName, tid))
						{
		
							return new CRLValidationResult(new Unknown(concernedDate, "DistributionPointName"));
						}
					}
				}
			}
		// -- 2. check that it is a direct crl, or an indirect crl
			String my_crlIssuer = NameUtils.getNormalizedName(crlIssuer);
			String my_certificateIssuer = NameUtils.getNormalizedName(certificateIssuer);
			if (!my_crlIssuer.equals(my_certificateIssuer)) {
				// A configuration switch can drop the indirect CRL rules for alternative points;
				// the CRL then goes straight to the trust check.
				if (crlDistributionPoint.getIsAlternativeDistributionPoint() &&
					config_.skipIndirectCRLCheckForAlternativeDistributionPoints()) {
					log_.warn(tid, "Checking requirements for indirect CRLs disabled for alternative distribution points.", null);
				}
				else {
					if (issuingDistributionPoint == null) {
						log_.warn(tid, "CRL issuer does not match certificate issuer. " +
								"CRL is an indirect CRL, but \"issuingDistributionPoint\"" +
								" extension not present.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "IndirectCrlCheck"));
					}
					if (!issuingDistributionPoint.getIndirectCRL()) {
						log_.warn(tid, "CRL should be marked as indirect CRL, thus rejecting.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "IndirectCrlCheck"));
					}
					// For an indirect CRL, the point's crlIssuer must equal the CRL issuer, or the
					// CRL could speak for certificates it does not cover.
					String normalizedDistributionPointCRLIssuerName = crlDistributionPoint.getNormalizedIssuerName();
					if (normalizedDistributionPointCRLIssuerName == null) {
						log_.warn(tid, "Indirect CRLs must have the crlIssuer set.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "IndirectCrlCheck"));
					}
					if (!normalizedDistributionPointCRLIssuerName.equals(my_crlIssuer)) {
						log_.warn(tid, "CRL issuer DN and distributionpoint issuer DN don't match.", null);
						return new CRLValidationResult(new Unknown(concernedDate, "IndirectCrlCheck"));
					}
				}
			}
		}
		catch(UtilsException ex){
			log_.error(tid, "Error checking CRL.", ex);
			throw new StatusCheckingException("CRL error", ex, getClass().getName() + ":8");
		}
		catch(RevocationStoreException ex){
			log_.error(tid, "Error checking CRL.", ex);
			throw new StatusCheckingException("CRL error", ex, getClass().getName() + ":9");
		}
		catch(X509ExtensionInitException ex) {
			log_.error(tid, "Error checking CRL. Could not parse CRLDistributionPoints extension from certificate.", ex);
			throw new StatusCheckingException("CRL error", ex, getClass().getName() + ":10");
		}

	// -- validate crl
		TrustResult  trustResult = validate(trustProfile, date, crlSource, supplementalStatusInformation, tid);
		return new CRLValidationResult(trustResult);
	}

	/**
	 * Returns true if any general name of the certificate's point name is contained in the CRL's
	 * point names. A relative certificate name is first appended to a copy of the base name, and
	 * without a base name it cannot match.
	 */
	protected boolean compareDistributionPointName(GeneralNames crlDistributionPointName, ASN1Type certDistributionPointName, Name  nameRelativeToCRLIssuerBaseName, TransactionId tid) throws StatusCheckingException
	{
		GeneralNames certDpN = null;
		if (certDistributionPointName instanceof GeneralNames)
		{
			certDpN = (GeneralNames)certDistributionPointName;
		}
		else if (certDistributionPointName instanceof RDN)
		{
			if (nameRelativeToCRLIssuerBaseName == null)
			{
				log_.debug(tid, "Found no DistributionPointName match for \"" + certDistributionPointName +
						"\" in IssuingDistributionPoint " + "extension of crl. certDistributionPointName is an RDN but no base " +
						"name available.", null);

				return false;
			}
			Name name = copyName(nameRelativeToCRLIssuerBaseName);
			name.addRDN((RDN)certDistributionPointName);
			certDpN = new GeneralNames(new GeneralName(GeneralName.directoryName, name));
		}
		else
		{
			throw new StatusCheckingException("Wrong ASN1Type in DistributionPointName field of CRLDisrtibutionPoints " +
					"extension of certificate.", null, getClass().getName() + ":14");
		}
		
		Enumeration certDpNames = certDpN.getNames();
		while (certDpNames.hasMoreElements())
		{
			GeneralName certDpName = (GeneralName) certDpNames.nextElement();
			if (crlDistributionPointName.contains(certDpName))
			{
				log_.debug(tid, "Found DistributionPointName match for \"" + certDistributionPointName +
						"\" in IssuingDistributionPoint " + "extension of crl.", null);
				return true;
			}
		}

		log_.debug(tid, "Found no DistributionPointName match for \"" + certDistributionPointName +
				"\" in IssuingDistributionPoint " + "extension of crl.", null);		
		return false;

	}

	/**
	 * @param name Name valued parameter.
	 * @return A new Name instance with all RDN's set equal to the original.
	 */
	protected Name copyName(Name name) {
		Name newName = new Name();
		RDN[] rdns = name.getRDNs();
		for (int i = 0, l = rdns.length; i < l; i++) {
			newName.addRDN(rdns[i]);
		}
		return newName;
	}

	/**
	 * Finds and checks the CRL issuer. If the source already knows its issuer certificate, only
	 * trust is checked. Otherwise each candidate from the trust profile is tried in turn: the CRL
	 * signature must verify with its key and it must be trusted to issue CRLs. The chosen issuer
	 * is recorded on the source, and the returned result carries trust, key and revocation infos.
	 */
	protected TrustResult validate(RevocationTrustProfile trustProfile, Date date, CRLRevocationSource crlSource,
			SupplementalRevocationSources supplementalRevoactionSources, TransactionId tid) throws StatusCheckingException {
		if (crlSource == null)
		{
			throw new NullPointerException("crlSource must not be null");
		}

		X509Certificate issuer = crlSource.getIssuer();
		Name crlIssuer = crlSource.getIssuerName();
		if (crlIssuer == null)
		{
			throw new StatusCheckingException("Crl not yet read", null, getClass().getName() + ":12");
		}

		if (issuer != null) { // the crl is already equipped with the crl issuer certificate:
			return trustProfile.isIssuerTrustedToIssueCRL(issuer, date, supplementalRevoactionSources, tid);
		}

		// An empty array leaves issuer null after the loop, which yields an untrusted result
		// without revocation infos.
		X509Certificate[] issuers = trustProfile.getIssuerCertificate(crlSource, date, tid);

		log_.debug(tid, "Found " + issuers.length + " crl issuer candidate(s)", null);

		boolean trustChecked = false;
		boolean trusted = false;

		TrustResult trustResult = null;
		PublicKey pk = null;
		for (int i = 0, l = issuers.length; i < l; i++) {
			// Each candidate starts from an untrusted result and no key, so nothing from a
			// rejected candidate leaks into the next one.
			trustResult = new TrustResultImpl(false, null);
			pk = null;
			trusted = false;
			issuer = issuers[i];

			log_.debug(tid, "Checking issuer candidate number " + (i + 1) + ": " + issuer.getSubjectDN() + ", " + issuer.getSerialNumber(), null);

			try {
				pk = issuer.getPublicKey();

				// A key without domain parameters cannot verify the signature by itself, so trust
				// is checked first. The key from the trust result is then used for verification.
				if (!checkParams(pk)) {
					log_.debug(tid, "Domain parameters are not included, performing trust check first", null);

					trustResult = trustProfile.isIssuerTrustedToIssueCRL(issuer, date, supplementalRevoactionSources, tid);
					trustChecked = true;
					if (trustResult == null) {
						log_.warn(tid, "Unexpected null result from trust profile", null);
						pk = null;
					}
					else {
						if (trustResult.isCertificateTrusted()) {
							trusted = true;
							pk = trustResult.getPublicKey();
						}
						else {
							pk = null;
						}
					}
				}
				else {
					trustChecked = false;
				}
	
				if (pk != null) {
					try {
						crlSource.verify(pk, null);
					}
					catch (Exception ex) {
						issuer = null;
						log_.debug(tid, "Signature invalid", ex);
					}
	
					if (issuer != null) {
						// Trust was already settled before verification, so a verified signature
						// is enough to accept this candidate.
						if (trustChecked) {
							crlSource.setIssuer(issuer);
							break;
						}
	
						trustResult = trustProfile.isIssuerTrustedToIssueCRL(issuer, date, supplementalRevoactionSources, tid);
						if (trustResult == null) {
							log_.warn(tid, "Unexpected null result from trust profile", null);
							// For the last candidate the issuer is stored even without a trusted
							// result, and the result built after the loop then reports it as
							// untrusted.
							if (i == l - 1) {
								crlSource.setIssuer(issuer);
								break;
							}
						}
						else {
							if (trustResult.isCertificateTrusted()) {
								crlSource.setIssuer(issuer);
								trusted = true;
								break;
							}
							else {
								if (i == l - 1) { // store last candidate as CRL issuer
									crlSource.setIssuer(issuer);
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception ex1) {
				// Any failure with one candidate is logged, and the loop goes on to the next.
				log_.warn(tid, "Cannot verify signature", ex1);
			}
			// if we've arrived here, the candidate certificate was not accepted as CRL issuer certificate, thus trying the next one.
			log_.debug(tid, "Issuer candidate number " + (i + 1) + " (" + issuers[i].getSubjectDN() + ", " + issuers[i].getSerialNumber() + ") not accepted as CRL issuer.", null);
		}

		// issuer is null here only when no candidate existed or the last candidate's signature
		// failed. When the loop ends without a break, it otherwise still refers to the last
		// candidate.
		if (issuer == null) {
			log_.warn(tid, "CRL issuer certificate not found", null);

			TrustResultImpl tmpResult = new TrustResultImpl(false, null);
			if (trustResult != null) {
				tmpResult.setRevocationInfoList(trustResult.getRevocationInfoList());
			}
			return tmpResult;
		}
		TrustResultImpl tmpResult = new TrustResultImpl(trusted, pk);
		if (trustResult != null) {
			tmpResult.setRevocationInfoList(trustResult.getRevocationInfoList());
		}
		return tmpResult;
	}

	/**
	 * Returns true as soon as one critical entry extension OID is not in
	 * SupportedCRLExtensions.ENTRY_EXTENSIONS. An entry with no critical extensions gives false.
	 */
	protected boolean checkForUnsupportedCriticalCRLEntryExtension(RevokedCertificate revokedCertificate)
	{
		Set criticalExtensions = revokedCertificate.getCriticalExtensionOIDs();
		if (criticalExtensions == null)
		{
			return false;
		}
		Iterator it = criticalExtensions.iterator();
		while (it.hasNext())
		{
			String objectID = (String)it.next();
			if (!SupportedCRLExtensions.ENTRY_EXTENSIONS.contains(objectID))
			{
				return true;
			}
		}

		return false;
	}

}
