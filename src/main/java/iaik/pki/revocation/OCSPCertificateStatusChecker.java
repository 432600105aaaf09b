/*
 * Decides a certificate's revocation status from OCSP. The public getCertificateStatus checks its
 * arguments and that the certificate is valid, then hands off to loadFromStore. loadFromStore
 * gathers responder URLs (configured alternatives, else the certificate's AuthorityInfoAccess) and
 * any supplemental response keyed by CertID, builds one request with a nonce, and asks the shared
 * revocationSourceStore_ for a source per URL. Each source is screened by isResponderResponsible,
 * its signer is found and judged by isTrustedOCSP with checkPossibleIssuers and checkIssuersTrust,
 * its signature is verified, and its single response is mapped to a status. The inherited config_
 * must be set before any call, and across responders a revoked answer wins outright, then valid,
 * then the first answer seen.
 */
package iaik.pki.revocation;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.PKIException;
import iaik.pki.PKIFactory;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.RevocationInfo;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ReasonCode;
import iaik.x509.extensions.ocsp.NoCheck;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.CertStatus;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.ResponderID;
import iaik.x509.ocsp.RevokedInfo;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.commonpki.CertHash;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * This is an internal class needed for checking OCSP responses.
 * 
 */

class OCSPCertificateStatusChecker extends AbstractCertificateStatusChecker
    implements CertificateStatusChecker {

  /**
   * Creates a ReqCert object needed to create an OCSP request.
   * Returns a ReqCert holding a CertID object with the specified hash algorithm in it.
   * 
   * @param certificate The X509Certificate that we need to create the ReqCert
   * for.
   * @param issuerCertificate The X509Certificate object identifying the Issuer of the given
   * certificate.
   * @param hashAlgorithm The Hash algorithm needed to create the CertID.
   * @return A ReqCert object with a CertID element having the specified hash
   * algorithm inserted.
   */
  protected ReqCert createReqCert(X509Certificate certificate, X509Certificate issuerCertificate, 
      String hashAlgorithm) 
      throws StatusCheckingException {
    
    // A null algorithm name fails with a NullPointerException. A name the library cannot map to an
    // AlgorithmID is reported as a StatusCheckingException with code suffix ':0'.
    if(hashAlgorithm == null) {
        throw new NullPointerException("OCSP hash algorithm must not be null");
    }
    AlgorithmID aid = AlgorithmID.getAlgorithmID(hashAlgorithm);
    if(aid == null) {
      throw new StatusCheckingException("Cannot get an algorithm id for hash algorithm: " + hashAlgorithm,
          null, getClass().getName() + ":0");
    }
    // The CertID combines the hash algorithm, the subject certificate's issuer name, the issuer's
    // public key and the serial number. Any failure while building it is wrapped with suffix ':1',
    // including a null issuerCertificate whose getPublicKey call throws. loadFromStore also uses
    // this CertID as the key into the supplemental table.
    try {
      //Issuer DN must be normalized.
      CertID certID = new CertID(aid, (Name) certificate.getIssuerDN(), 
          issuerCertificate.getPublicKey(), certificate.getSerialNumber());
      // type 0: certID
      ReqCert reqCert = new ReqCert(0, certID);
      return reqCert;
    } catch (Exception e) {
      throw new StatusCheckingException("Error creating ocsp request", e,getClass().getName() + ":1");
    }
  }
  
  /**
   * Maps the single response for reqCert, inside a basic response whose signer is already trusted
   * and whose signature is already checked, to a status at concernedDate. Unsupported critical
   * extensions, on the whole response or on the single response, give Unknown instead of being
   * interpreted. A missing single response surfaces as OCSPException and also yields Unknown.
   */
  protected CertificateStatus getCertificateStatus(ReqCert reqCert, BasicOCSPResponse response, Date concernedDate,
      TransactionId tid) {

    if (response.hasUnsupportedCriticalExtension()) {
      log_.info(tid, "BasicOCSPResponse contains unsupported critical extensions.", null);
      return new Unknown(concernedDate, "UnSupportedCriticalExtension");
    }

    CertificateStatus result = null;

      try {

        SingleResponse singleResp = response.getSingleResponse(reqCert);
        if(singleResp.hasUnsupportedCriticalExtension()) {
          log_.info(tid, "SingleResponse contains unsupported critical extensions.", null);
          return new Unknown(concernedDate, "UnSupportedCriticalExtension");
        }

				CertStatus status = singleResp.getCertStatus();
			  switch(status.getCertStatus()) {
			    case 0: // good
			      result = new Valid(concernedDate);
			      break;
			    case 2: // unknown
			      // The unknown-info text is kept as the reason only if it appears in
			      // RevocationStatusUnknown.ALL. Any other text becomes 'Unspecified'.
			      String reason = status.getUnknownInfo().toString();
			      if(!RevocationStatusUnknown.ALL.contains(reason)) {
			        reason = "Unspecified";
			      }
			      result = new Unknown(concernedDate, reason);
			      break;
			    case 1: // revoked
			      RevokedInfo revokedInfo = status.getRevokedInfo();
			      Date revocationTime = revokedInfo.getRevocationTime();
			      ReasonCode revocationReason = revokedInfo.getRevocationReason();
			      // A revocation dated after concernedDate does not count: revoked on day 10 and
			      // checked for day 5 gives Valid. The reason text is worked out only for the log
			      // message. Codes outside ALL_ARRAY are logged as 'unexpected reason code n'.
			      if(revocationTime.after(concernedDate)) {
			        String reasonText = "no reason code included";
			        if(revocationReason != null) {
			          int reasonCode = revocationReason.getReasonCode();
			          if((reasonCode >= 0) && (reasonCode < RevocationStatusRevoked.ALL_ARRAY.length)) {
			            reasonText = RevocationStatusRevoked.ALL_ARRAY[reasonCode];
			          } else {
			            reasonText = "unexpected reason code "+reasonCode;
			          }
			        }
			        log_.info(tid, "Certificate revoked at "+revocationTime+
			            " (reason: "+reasonText+"), but valid at "+concernedDate, null);
			        result = new Valid(concernedDate);
			        break;
			      } 
			      if(revocationReason != null && (revocationReason.getReasonCode() == 6 || revocationReason.getReasonCode() == 8)) {
			        // as on the CRL path: certificateHold is not final, removeFromCRL is not expected here
			        result = new Unknown(concernedDate, revocationReason.getReasonCode() == 6 ? "CertificateOnHold" : "ServiceError");
			      } else if(revocationReason != null) {
			        // Any other reason code is passed unchanged to Revoked together with the
			        // revocation time.
			        result = new Revoked(concernedDate, revocationReason.getReasonCode(), revocationTime);
			      } else {
			        // Without a reason code the certificate still counts as revoked, using code 0,
			        // and the missing reason is logged as an error.
			        result = new Revoked(concernedDate, 0, revocationTime);
			        log_.error(tid, "Got invalid revocation information for "+reqCert+"!", null);
			      }
			      break;
	        // A tag other than 0, 1 or 2 cannot be interpreted and yields Unknown with reason
	        // 'Unknown'.
	        default:
	          log_.error(tid, "Got invalid ocsp satus code : "+status.getCertStatus()+" for:"+reqCert, null);
	          result = new Unknown(concernedDate, "Unknown");
			      break;	          
			  }
      } catch (OCSPException e) {
           log_.error(tid, "Cannot extract single response from ocsp response", e);
           result = new Unknown(concernedDate, "Unknown");
      }

    return result;
  }
  
  /**
   * Checks the mandatory arguments, and that the certificate itself is valid at concernedDate,
   * before any OCSP work. An expired or not-yet-valid certificate raises an error with suffix
   * ':11' rather than producing a Revoked or Unknown status. The lookup itself is delegated to
   * loadFromStore.
   */
  public RevocationStatus getCertificateStatus(X509Certificate certificate, 
      boolean caBooleanSet, X509Certificate certificateIssuer,
      PublicKey issuerPublicKey, Date concernedDate, String chainingMode, 
      SupplementalRevocationSources supplementalRevocationSources, 
      RevocationTrustProfile trustProfile, RevocationProfile rProfile, TransactionId tid) 
      throws X509ExtensionException, StatusCheckingException {
    
    log_.debug(tid, "Entering OCSPCertificateStatusChecker.", null);
    // config_ must be set beforehand, because it supplies the alternative distribution points and
    // positive-responder settings used later.
    if(config_ == null) {
      throw new StatusCheckingException("Status checking not yet configured", null, getClass().getName()+":10");
    }
    if(trustProfile == null) {
      throw new NullPointerException("Trust profile mustn't be null");
    }
    if(certificate == null) {
      throw new NullPointerException("Argument \"certificate\" must not be null.");
    } 
    if(concernedDate == null) {
      throw new NullPointerException("Argument \"concernedDate\" must not be null.");
    }
    
    if(rProfile == null) {
      throw new NullPointerException("Profile mustn't be null");
    }
    CertificateStatus certificateStatus = null;
      
    try {
      certificate.checkValidity(concernedDate);
    } catch (Exception e) {
      log_.error(tid, "provided certificate not valid at "+concernedDate, e);
      throw new StatusCheckingException("Certificate must be valid", e, getClass().getName()+":11");
    }

    // A store failure that escapes loadFromStore becomes Unknown 'ServiceUnavailable' rather than
    // an exception, so callers get a status even when the store or network fails.
    try {
      certificateStatus = loadFromStore(concernedDate, chainingMode,
          certificate, certificateIssuer, supplementalRevocationSources,
          trustProfile, rProfile, tid);
    } catch(RevocationStoreException e) {
      log_.info(tid, "Can't get OCSP revocation info ", e);
      certificateStatus = new Unknown(concernedDate, "ServiceUnavailable");    
    }

    return certificateStatus;
  }
  
  /**
   * Collects candidate responder URLs, obtains one revocation source per URL from
   * revocationSourceStore_, and merges the evaluated answers. When only supplemental data may be
   * used, the store is queried once and the method returns after that first pass.
   */
  protected CertificateStatus loadFromStore(Date concernedDate,
     String chainingMode, X509Certificate certificate, 
     X509Certificate issuer, 
     SupplementalRevocationSources supplementalRevocationSources, 
     RevocationTrustProfile trustProfile,
     RevocationProfile profile, TransactionId tid) 
     throws StatusCheckingException, RevocationStoreException, X509ExtensionInitException {

    ReqCert reqCert = null;
    Hashtable supplementalOCSPRevocationSources = null;
    boolean useSupplementalDataOnly = false;
    // A null supplementalRevocationSources means there is no supplemental table and only the
    // online lookup runs.
    if(supplementalRevocationSources != null) {
      useSupplementalDataOnly = supplementalRevocationSources.useSupplementalRevocationSourcesOnly();
      supplementalOCSPRevocationSources = supplementalRevocationSources.getOcspRevocationSources();
    }
    
    OCSPRevocationSource supplementalRevocationSource = null;
    // In supplemental-only mode, a null or empty OCSP table is an error because there is nothing
    // to consult. Otherwise both cases fall through to the online lookup.
    if(supplementalOCSPRevocationSources == null) {
      if(useSupplementalDataOnly) {
        throw new StatusCheckingException("Should use supplemental revocation sources only, " +
            "but no supplemental OCSP revocation sources available", null, ":6");
      }
    } else if(supplementalOCSPRevocationSources.isEmpty()) {
      if(useSupplementalDataOnly) {
        throw new StatusCheckingException("Should use supplemental revocation sources only, " +
            "but no supplemental OCSP revocation sources available", null, ":7");
      }
    } else {
      // The supplemental table is keyed by the request's CertID. The CertID is built here with the
      // profile's hash algorithm and reused later for the online request and for matching the
      // response.
      reqCert = createReqCert(certificate, issuer, profile.getOCSPRequestHashAlgorithm());
      supplementalRevocationSource = (OCSPRevocationSource) supplementalOCSPRevocationSources.get(reqCert.getReqCert()); 

      if(supplementalRevocationSource != null) {
        log_.debug(tid, "Found supplemental revocation source.", null);
      }
      // In supplemental-only mode, a non-empty table with no entry for this certificate gives
      // Unknown 'NoServiceConfigured' instead of going online.
      if ((supplementalRevocationSource == null) && useSupplementalDataOnly){
        log_.warn(tid, "Should use supplemental revocation data only," +
            " but cannot get OCSP response from supplemental revocation data", null);
        return new Unknown(concernedDate, "NoServiceConfigured");
      }
    }
    //if we are at this point, either supplemental OCSP revocation data
    //is not needed or it not available
    //check if we can get OCSP status information from online OCSP
    //responder
    RevocationSource rs = null;
    // In supplemental-only mode the list holds only 'pki:dummy'. The loop below then runs exactly
    // once and hands the supplemental source to the store under that URI.
    Vector ocspURLs = new Vector(1);
    if(useSupplementalDataOnly) {
      ocspURLs.add("pki:dummy");
    }
    CertificateStatus certificateStatus = null;
    //default in case no status information available from ocsp
    CertificateStatus unknownCertificateStatus 
      = new Unknown(concernedDate, "NoServiceConfigured");
    boolean isAlternative = false;
    if(!useSupplementalDataOnly) {
      // Configured alternative distribution points take precedence. When any exist, the
      // certificate's AuthorityInfoAccess is not read at all, and only entries of type 'ocsp' add
      // URLs. isAlternative is remembered so that the download times of these sources are cleared
      // later.
      Set s = config_.getAlternativeDistributionPoints(certificate, issuer, concernedDate);
      if(s == null) {
        s = Collections.EMPTY_SET;
      }
      if(!s.isEmpty()) {
        isAlternative = true;
        for(Iterator iter = s.iterator(); iter.hasNext();) {
          DistributionPoint dp = (DistributionPoint) iter.next();
          if("ocsp".equals(dp.getType())) {
            String url = dp.getUri();
            ocspURLs.add(url);
            log_.debug(tid, "Found alternative OCSP url: "+url, null);            
          }
        }
      } else {
        // Otherwise every AIA access description with the OCSP access method and a URI location is
        // added, in extension order. Other GeneralName types are skipped.
        AuthorityInfoAccess aia = (AuthorityInfoAccess) certificate.getExtension(AuthorityInfoAccess.oid);
        if (aia != null) {
          Enumeration e = aia.getAccessDescriptions();
          while (e.hasMoreElements()) {
            AccessDescription ad = (AccessDescription) e.nextElement();
            if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
              GeneralName gn = ad.getAccessLocation();
              if (gn.getType() == GeneralName.uniformResourceIdentifier) {
                ocspURLs.add((String) gn.getName());
                log_.debug(tid, "Found OCSP URL: "+((String) gn.getName()), null);
              }
            }
          }
        }
      }
      // When no URL was found but a supplemental entry matches, one 'pki:dummy' pass lets that
      // supplemental source still be evaluated.
      if(ocspURLs.isEmpty() && (supplementalRevocationSource != null)) {
        //revocation data might be available after loading from client trust anchors
        ocspURLs.add("pki:dummy");
      }
    }
    int responderCount = 0;
    
    if(ocspURLs.size() != 0) {
  	  Vector v = new Vector();
  	  // sentNonce tells isTrustedOCSP whether a missing nonce in the reply deserves a warning.
  	  boolean sentNonce = false;
  	  byte[] nonce = new byte[18];
  	  // No online request is built in supplemental-only mode, so v stays empty and sentNonce stays
  	  // false.
  	  if(!useSupplementalDataOnly) {
        // reqCert is still null here when the supplemental table was absent or empty.
        if(reqCert == null) {
          reqCert = createReqCert(certificate, issuer, profile.getOCSPRequestHashAlgorithm());
        }  	    
    	  Request request = new Request(reqCert);
    	  OCSPRequest ocspRequest = new OCSPRequest();
    	  SecureRandom random = SecRandom.getDefault();
    	  byte[] nonceValue = new byte[16];
    	  random.nextBytes(nonceValue);
    	  // DER encoded OCTET STRING: tag, length, value
    	  nonce[0] = 4;
    	  // With the length byte set to 16, the 18-byte array is a complete DER OCTET STRING: byte
    	  // 0 is the tag, byte 1 the length, and bytes 2 to 17 the random value.
    	  nonce[1] = (byte) nonceValue.length;
    	  System.arraycopy(nonceValue, 0, nonce, 2, nonceValue.length);
    	  // If the extension cannot be set, the request goes out without a nonce and sentNonce
    	  // stays false.
    	  try {
           ocspRequest.setNonce(nonce);
           sentNonce = true;
    	  } catch (X509ExtensionException e) {
    	  	log_.warn(tid, "Could not add nonce to OCSP request", e);
          //nonce value cannot be set -> don't send it
    	  }
    	  ocspRequest.setRequestList(new Request[] {request});
        // The same vector v is passed for every URL, so each responder receives an identical
        // request and nonce.
        v.add(ocspRequest);
  	  }
	    for (Iterator i = ocspURLs.iterator(); i.hasNext();) {
	      String url = (String) i.next();
	      // The maximum acceptable age is looked up per URL, so responders can differ in how old a
	      // cached response may be.
	      long age = profile.getMaxRevocationAge(url);
	      //supplemental revocation source is only used for first URI
	      if(responderCount == 0) {
	        // On the first URL the supplemental source is bound to that URI. From the second URL
	        // on it is dropped and supplemental-only mode is switched off, so later responders go
	        // through the store without supplemental data.
	        if(supplementalRevocationSource != null) {
	          supplementalRevocationSource.setUri(url);
	        }
	      } else {
	        supplementalRevocationSource = null;
	        useSupplementalDataOnly = false;
	      }
	      try {
	        // The store receives the URL, age, supplemental source and request vector v. A store
	        // failure for one URL is logged and treated like no answer, so the next URL is still
	        // tried.
	        rs = revocationSourceStore_.getRevocationSource(url, "ocsp",
	            concernedDate, age, certificate, supplementalRevocationSource, useSupplementalDataOnly,
	            v, tid);
	      } catch (RevocationStoreException e) {
	        log_.info(tid, "Can't get OCSP revocation info from \"" + url + "\".", e);
	        rs = null;
	      }
	      // A URL that yields no source only changes the fallback reason to 'ServiceUnavailable'.
	      if(rs == null) {
	        log_.debug(tid,  "Cannot get revocation information from \"" + url + "\".", null);
			    unknownCertificateStatus = new Unknown(concernedDate, "ServiceUnavailable");
	      } else {
      
	        // A source that is not of type 'ocsp' aborts the whole check with suffix ':5'.
	        if (!rs.getType().equals("ocsp")) {
	          log_.error(tid, "Internal error, got wrong revocation source type", null);
	          throw new StatusCheckingException("Internal error, got wrong revocation source type", null, getClass().getName() + ":5");
	        }
	        OCSPRevocationSource ocspRS = (OCSPRevocationSource) rs;
		      // For alternative responders the download time is cleared. Under 'pkix' chaining,
		      // isTrustedOCSP then falls back to concernedDate for the responder trust check.
		      if(isAlternative) {
		        ocspRS.setDownloadTime(null);
		      }
		      // revocationInfo records this source and is attached to whichever status is produced
		      // from it.
		      RevocationInfo revocationInfo = RevocationFactory.getInstance(tid)
		          .createRevocationInfo(certificate, rs);
		      // A positive responder that cannot show, through CertHash, that it knows this
		      // certificate gives Unknown 'PositiveOCSPResponder', and its status is not read.
		      if(!isResponderResponsible(certificate, ocspRS.getSingleResponse(), url, tid)) {
		        log_.debug(tid, "Positive OCSP responder does not know the target certificate.", null);
		        unknownCertificateStatus = new Unknown(concernedDate, "PositiveOCSPResponder");
		      } else {
        			TrustResult trustResult = isTrustedOCSP(reqCert, ocspRS, trustProfile, concernedDate, chainingMode,
        			    nonce, sentNonce, supplementalRevocationSources, tid);
        			// The response is interpreted only if its signer is trusted and the response
        			// verifies with the key from that same trust decision. The trust check must
        			// come first because the verification key comes from trustResult.
        			if (trustResult.isCertificateTrusted() && isSignatureValid(ocspRS, trustResult.getPublicKey(), tid)) {
        			  log_.debug(tid, "OCSP responder is trusted.", null);
        				CertificateStatus tmpCertificateStatus = getCertificateStatus(reqCert, ocspRS.getBasicResponse(), concernedDate, tid);
        				String statusCode = tmpCertificateStatus.getStatusCode();
	                if(log_.isDebugEnabled()) {
	                  String message = null;
	                  if(url.equals("pki:dummy")) {
	                    message = "Responder returned " + statusCode + "."; 
	                  } else {
	                    message = "Responder at \"" + url +"\" returned " + statusCode + "."; 
	                  }
	      	          log_.debug(tid, message, null);
	                }
        				// A revoked answer ('Invalid') from any trusted responder ends the search
        				// at once. Remaining URLs are not tried and earlier Valid or Unknown
        				// results are dropped.
        				if (statusCode.equals("Invalid")) {
        				  tmpCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
        				  tmpCertificateStatus.addRevocationInfo(revocationInfo);
        					// invalid status must be processed immediately
        					return tmpCertificateStatus;
        				} else {
        					// The first answer that is not revoked is kept. A later Valid replaces
        					// it, while a later Unknown is discarded. For example, Unknown from
        					// URL 1 followed by Valid from URL 2 returns Valid carrying URL 2's
        					// revocation info.
        					if (certificateStatus == null) {
        						certificateStatus = tmpCertificateStatus;
        						tmpCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
          				  certificateStatus.addRevocationInfo(revocationInfo);
        					} else if (statusCode.equals("Valid")) {
        						/*
        						 * Given more than one datasource prefer valid
        						 * over revoked and unknown.
        						 */
        						certificateStatus = tmpCertificateStatus;
        						tmpCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
        						certificateStatus.addRevocationInfo(revocationInfo);
        					}
        				}
        				
        			} else {
        			  // An untrusted or badly signed response still adds its trust result's
        			  // revocation info, and its own, to the fallback Unknown 'Unspecified'.
        			  log_.warn(tid, "OCSP response not trusted thus setting revocation status to unknown", null);
         			  unknownCertificateStatus = new Unknown(concernedDate, "Unspecified");
        			  unknownCertificateStatus.addRevocationInfos(trustResult.getRevocationInfoList());
        			  unknownCertificateStatus.addRevocationInfo(revocationInfo);
        			}
		      }
	      }
	      // In supplemental-only mode only this first pass runs. Its trusted status, or else the
	      // current fallback, is returned immediately.
	      if(useSupplementalDataOnly) {
	        if(certificateStatus != null) {
	          //supplemental data processed and now available
	          return certificateStatus;
	        } else { 
	          //either error processing the supplemental data or not available
	          //return unknown
	          return unknownCertificateStatus;
	        }
	      }
		  responderCount++;
	    } // for
    } else {
      log_.debug(tid, "Neither supplemental OCSP data nor any OCSP responder URL available.", null);
    }
    // Outside supplemental-only mode, every URL has been tried by now. A kept status wins;
    // otherwise the result is the last failure's reason, or 'NoServiceConfigured' if no URL was
    // ever tried.
    if(certificateStatus != null) {
      return certificateStatus;
    } else { 
      return unknownCertificateStatus;
    }
  }
  
    
  /**
   * Narrows the certificates embedded in a response to those that could have signed it, in three
   * passes. Each pass runs only if the earlier ones found nothing: ResponderID match by name or
   * key hash, then exact equality of subject name strings, then equality of normalized names.
   * Empty input gives an empty list.
   */
  protected List checkPossibleIssuers(X509Certificate[] issuers, ResponderID rid, boolean addCertsToStore,
      TransactionId tid) {
    CertInfoStore certInfoStore = null;
    boolean addToStore = false;
    // When requested and the cert info store is writable, every embedded certificate is recorded,
    // whether or not it matches the ResponderID. Failures to reach the store simply turn this off.
    if(addCertsToStore) {
      try {
        certInfoStore = PKIFactory.getInstance().getCertInfoStore();
        if(certInfoStore.hasWriteableCertStore(tid)) {
           addToStore = true;
        }
      } catch (PKIException e) {
        //Can't access cert info store
      }
    }
    Vector possibleIssuers = new Vector();
    if (issuers.length != 0) {
      for (int i = 0; i < issuers.length; i++) {
        X509Certificate issuerCandidate = issuers[i];
        try {
          if (rid.isResponderIdFor(issuerCandidate)) {
            possibleIssuers.add(issuerCandidate);
          }
          if(addToStore) {
            try {
              certInfoStore.createCertInfo(issuerCandidate, true, tid);
            } catch (CertInfoStoreException e) {
              //certificate cannot be added
            }
          }
        }        
        catch (NoSuchAlgorithmException e) {
          // shouldn't happen
          // just ignore, if this happen later on the responder name has
          // algorithm sha-1, but we have no keyhash !
        }
      }
      Name ridName = null;
      // ridName is assigned only in this pass. The normalized pass below runs under the same
      // condition and only when this one found nothing, so ridName is always set by then.
      if(possibleIssuers.isEmpty() && rid.byName()) {
        ridName = (Name)rid.getName();
        String ridStr = ridName.getName();
        //try only normalized subject names if responder id name did not match directly
        for (int i = 0; i < issuers.length; i++) {
          String subject = ((Name) issuers[i].getSubjectDN()).getName();
          if(ridStr.equals(subject)) {
            possibleIssuers.add(issuers[i]);
          }
        }
      }
      if(possibleIssuers.isEmpty() && rid.byName()) {
        try {
          // A name that cannot be normalized ends this pass with whatever was found so far.
          String normalizedRidStr = NameUtils.getNormalizedName(ridName);
          for (int i = 0; i < issuers.length; i++) {
            Name subject = (Name) issuers[i].getSubjectDN();
            String normalizedSubject = NameUtils.getNormalizedName(subject);
            if(normalizedRidStr.equals(normalizedSubject)) {
              possibleIssuers.add(issuers[i]);
            }
          }
        } catch (UtilsException e) {
          //cannot do anything
        }
      }
    }
    
    return possibleIssuers;
  }

  /**
   * Tries the candidates in order and stops at the first one the trust profile accepts as an OCSP
   * responder, recording it on ocspSource through setIssuer. If none is trusted, the last
   * candidate's result is returned. An empty list returns an untrusted result with no key.
   */
  protected TrustResult checkIssuersTrust(List issuers, OCSPRevocationSource ocspSource,
      RevocationTrustProfile trustProfile, Date concernedDate, SupplementalRevocationSources supplementalRevocationSources,
      TransactionId tid) {
    TrustResult trustResult = new TrustResultImpl(false, null);
    for (Iterator it = issuers.iterator(); it.hasNext();) {
      X509Certificate issuer = (X509Certificate) it.next();
      // Whether the candidate carries the NoCheck extension is passed to the trust profile
      // together with the candidate.
      boolean noCheck = checkNoCheckExtension(issuer, tid);
      trustResult = trustProfile.isIssuerTrustedOCSPResponder(issuer, concernedDate,
          supplementalRevocationSources, noCheck, tid);
      if (trustResult.isCertificateTrusted()) {
        ocspSource.setIssuer(issuer);
        break;
      }
    }
    
    return trustResult;
  }

  /**
   * True only if the certificate is non-null and carries the NoCheck extension. An extension that
   * cannot be parsed is logged and treated as absent.
   */
  protected boolean checkNoCheckExtension(X509Certificate issuerCert, TransactionId tid) {
    boolean noCheck = false;
    if(issuerCert != null) {
      try {
        V3Extension noCheckExt = issuerCert.getExtension(NoCheck.oid);
        if(noCheckExt != null) {
          log_.info(tid, "\"NoCheck\" extension included in OCSP reponder certificate.", null);
          noCheck = true;
        }
      } catch (X509ExtensionInitException e) {
        log_.debug(tid, "Unable to check if \"NoCheck\" extension is included in OCSP responder certificate", null);
      }
    }
    return noCheck;
  }
  
  /**
   * Verifies the signature of the OCSP response with the key of its trusted responder.
   *
   * @param ocspSource the source holding the response
   * @param responderKey the public key of the trusted responder
   * @param tid the transaction id for logging
   * @return <code>true</code> if the signature is valid
   */
  protected boolean isSignatureValid(OCSPRevocationSource ocspSource, PublicKey responderKey,
      TransactionId tid) {
    // A failed verification and a verification exception both end as false; they differ only in
    // what is logged.
    try {
      if (ocspSource.getBasicResponse().verify(responderKey)) {
        return true;
      }
      log_.warn(tid, "Signature of OCSP response invalid.", null);
    } catch (OCSPException e) {
      log_.warn(tid, "Cannot verify signature of OCSP response.", e);
    }
    return false;
  }

  /**
   * Decides whether the signer of the response is a trusted OCSP responder and returns the trust
   * result, whose key is then used for signature verification. It compares nonces, chooses the
   * date for the trust decision from chainingMode, then looks for the signer. It takes an issuer
   * already known to the source, else matching certificates embedded in the response, else
   * certificates looked up by responder name or key hash.
   */
  protected TrustResult isTrustedOCSP(ReqCert reqCert, OCSPRevocationSource ocspSource,
     RevocationTrustProfile trustProfile, 
     Date concernedDate, String chainingMode, byte[] nonce, boolean sentNonce, 
     SupplementalRevocationSources supplementalStatusInformation, TransactionId tid) 
     throws StatusCheckingException {
    
    //Check if we have a valid responder.
    if(ocspSource == null) {
      throw new NullPointerException("OCSP Source must not be null");
    }
    
    ocspSource.getOCSPResponse ();

    BasicOCSPResponse ocsp = ocspSource.getBasicResponse();
    if(ocsp == null) {
      throw new NullPointerException("OCSP basic response must not be null");
    }
    
    log_.debug(tid, "Checking if OCSP responder is trusted", null);

    // Nonces are compared only for responses that are not supplemental. Each outcome of the
    // comparison is logged and the method continues in every case.
    if(!ocspSource.isSupplemental()) {
      try {
        byte[] respondedNonce = ocsp.getNonce();
        if(respondedNonce != null) {
          if(!CryptoUtils.equalsBlock(nonce, respondedNonce)) {
            log_.warn(tid, "Nonce value received from responder does not match sent nonce value", null);
          } else { 
            log_.debug(tid, "Nonce check OK", null);
          }
         }
         else if(sentNonce) {
           log_.warn(tid, "Nonce not returned in server response", null);
         }
       }
       catch (X509ExtensionInitException e) {
         // nonce can't be check -> just ignore
         log_.warn(tid, "Could not check nonce values", e);
       }
    } else {
      //nonce not checked and revocation info download not needed
      //for supplemental revocation data
      ocspSource.setDownloadTime(null);
    }

    // An issuer already set on the source, for example by checkIssuersTrust, skips the candidate
    // search below.
    X509Certificate issuer = ocspSource.getIssuer();
    Date date = null;
    // test which date to use
    
    if ("pkix".equalsIgnoreCase(chainingMode)) {
      // 'pkix' judges responder trust at the time the response was downloaded. It falls back to
      // concernedDate when that time is unknown, which is the case for supplemental and
      // alternative sources.
      date = ocspSource.getDownloadTime();
      if(log_.isDebugEnabled()) {
        if(date == null) {
          log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", but no OCSP download time" +
              " available. Using original date (" + concernedDate +") for checking OCSP issuer trust.", null);
        } else {
          log_.debug(tid, "Chaining mode is \"" + chainingMode + "\", using OCSP download time (" +
              date +") for checking OCSP issuer trust.", null);
        }
      }
      if (date == null) {
        date = concernedDate;
      }
    } else if ("chain".equalsIgnoreCase(chainingMode)) {
      // 'chain' judges trust at the response's producedAt time, else its thisUpdate time. Any
      // other mode, including null, is rejected with suffix ':13'.
      date = getOCSPDate(reqCert, ocsp, "\"" + chainingMode + "\"", tid);
    } else {
      String errorMSG = "Chaining mode" + chainingMode + "not supported.";
      log_.error(tid, errorMSG, null);
      throw new StatusCheckingException(errorMSG, null, getClass().getName() + ":13");
    }
    // Only the 'chain' branch can still be null here, when neither producedAt nor thisUpdate was
    // available.
    if (date == null) {
      date = concernedDate;
      if(log_.isDebugEnabled()) {
        log_.debug(tid, "No date information available from OCSP source, using original date (" +
            concernedDate +") for checking OCSP issuer trust.", null);
      }
    }

    if (issuer != null) {
      boolean noCheck = checkNoCheckExtension(issuer, tid);
      return trustProfile.isIssuerTrustedOCSPResponder(issuer, date, supplementalStatusInformation, noCheck, tid);
    }

    ResponderID rid = ocsp.getResponderID ();
    // in case that no certificate is set
    // check certificates included within the OCSP response
    if (ocsp.containsCertificates ()) {
      X509Certificate [] issuers = ocsp.getCertificates ();
      log_.debug(tid, String.valueOf(issuers.length) + " ocsp issuer candidate(s) included in response", null);
      // Embedded certificates are written to the cert info store unless the caller restricted
      // checking to supplemental data.
      boolean addCertsToStore = (supplementalStatusInformation == null)
          || !supplementalStatusInformation.useSupplementalRevocationSourcesOnly();
      List ocspIssuers = checkPossibleIssuers(issuers, rid, addCertsToStore, tid);
      // If no embedded certificate matches the ResponderID, the search continues in the store as
      // if no certificates had been embedded.
      if (ocspIssuers.size() > 0) {
        return checkIssuersTrust(ocspIssuers, ocspSource, trustProfile, date, supplementalStatusInformation, tid);
      }
    }
    // if no certificates included -> try to get them from the store
    log_.debug(tid, "Trying to get ocsp issuer certificate from store", null);
    // The response's AuthorityKeyIdentifier is passed to the key-hash lookup; if it cannot be
    // parsed it stays null.
    AuthorityKeyIdentifier aki = null;
    try {
       aki = (AuthorityKeyIdentifier) ocsp.getExtension (AuthorityKeyIdentifier.oid);
        // could be null
    } catch (X509ExtensionInitException e) {
        // ignore
    }
    
    X509Certificate [] issuers = null;

    if (rid.byName ()) {

      // look up the responder certificate by the responder name
      issuers = trustProfile.getIssuerCertificate(ocspSource, date, tid);
    
    } else {
      byte [] keyHash = (byte []) rid.getKeyHash ();
      // look up the responder certificate by the responder key hash
      issuers = trustProfile.getIssuerCertificate(keyHash, aki, date, tid);
    } // !rid.byName()

    log_.debug(tid, "Found "+issuers.length+" ocsp issuer candidate(s)", null);
    // Unlike the embedded path, certificates found in the store are passed on without ResponderID
    // filtering.
    List ocspIssuers = Arrays.asList(issuers);
    return checkIssuersTrust(ocspIssuers, ocspSource, trustProfile, date, supplementalStatusInformation, tid);
  }

  /**
   * Picks the reference time for 'chain' mode: producedAt of the basic response, else thisUpdate
   * of the single response for reqCert. If that single response cannot be found the result is
   * null, and the caller then uses concernedDate.
   */
  private Date getOCSPDate(ReqCert reqCert, BasicOCSPResponse basicOCSPResponse, String chainingModeMsg, TransactionId tid) {
    Date date = basicOCSPResponse.getProducedAt ();
    String dateType = "producedAt";
    if (date == null) {
      try {
        SingleResponse singleResp = basicOCSPResponse.getSingleResponse (reqCert);
        // for each reqCert only a single response is allowed
        // producedAt and best effort on thisUpdate
        date = singleResp.getThisUpdate ();
        dateType = "thisUpdate";
      }
      catch (OCSPException e) {
        // ignore
      }
    }
    log_.debug(tid, "Chaining mode is " + chainingModeMsg + ", using OCSP "+dateType+
        " (" + date +") for checking OCSP issuer trust.", null);
    return date;
  }
  
  /**
   * Applies the positive-responder rule. When config_ lists this URI, or 'ALL', as a positive
   * responder, its answer counts only if the single response carries a CertHash extension
   * identifying the target certificate. Responders not listed, or no such configuration at all,
   * are always accepted.
   */
  private boolean isResponderResponsible(X509Certificate targetCert, SingleResponse singleResponse, String responderURI,
      TransactionId tid) throws StatusCheckingException {
    Set positiveOCSPResponders = config_.getPositiveOCSPResponders();
    if(positiveOCSPResponders == null) {
      return true;
    } else if((!positiveOCSPResponders.contains("ALL")
        && !positiveOCSPResponders.contains(responderURI))) {
      return true;
    } else {
      try {
        CertHash certHash = (CertHash) singleResponse.getExtension(CertHash.oid);
        if(certHash != null) {
          log_.debug(tid, "CertHash included in OCSP response.", null);
          if(certHash.identifiesCert(targetCert)) {
            log_.debug(tid, "CertHash matches target certificate.", null);
            return true;
          } else {
            log_.debug(tid, "CertHash does not match target certificate.", null);
            return false;
          }
        } else {
          log_.debug(tid, "Responder at uri \"" + responderURI + "\" is configured as positive responder, " +
              "but no CertHash included in response.", null);
          return false;
        }
      } catch(Exception e) {
        log_.error(tid, "Error checking CertHash extension of OCSP response.", e);
        throw new StatusCheckingException("Error checking CertHash extension of OCSP response.", e, getClass().getName() + ":");
      }
    }
  }
}
