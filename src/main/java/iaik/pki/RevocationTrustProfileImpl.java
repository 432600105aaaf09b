/*
 * Decides whether a certificate may vouch for revocation data (a CRL signer or an OCSP responder)
 * on behalf of one fixed certificate issuer, and finds candidate issuer certificates for a CRL or
 * an OCSP response. The constructor fixes the issuer's CertInfo, its public key and a PKIModule,
 * which every method then reads. The trust methods first compare the signer with the issuer
 * certificate, then check keyUsage or extendedKeyUsage, and otherwise hand the signer to the
 * PKIModule for path validation. The issuer lookups try the configured issuer first, then the
 * issuer's CertInfoStore by subject name, and for CRLs finally certificates fetched through
 * authorityInfoAccess. Candidates are filtered by authority key identifier matching and by
 * validity at the issuing date.
 */
package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.pathvalidation.TrustResultImpl;
import iaik.pki.pathvalidation.ValidationResult;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.revocation.RevocationTrustProfile;
import iaik.pki.revocation.TrustResult;
import iaik.pki.store.certinfo.CertInfo;
import iaik.pki.store.certinfo.CertInfoStore;
import iaik.pki.store.certinfo.CertInfoStoreException;
import iaik.pki.store.revocation.CRLRevocationSource;
import iaik.pki.store.revocation.OCSPRevocationSource;
import iaik.pki.store.revocation.RevocationSource;
import iaik.pki.store.revocation.RevocationStoreException;
import iaik.pki.store.revocation.SupplementalRevocationSources;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RevocationTrustProfileImpl implements RevocationTrustProfile
{

  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Shared by all instances; used only in getIssuerCertificate to fetch CRL issuer candidates from
   * the locations in an authorityInfoAccess extension.
   */
  protected static CrlIssuerFinder crlIssuerFinder_ = CrlIssuerFinder.getInstance();

  protected final static X509Certificate[] EMPTY_SUPPLEMENT = new X509Certificate[0];

  /**
   * KeyUsage bit mask that specifies that the cRLSign field is TRUE.
   */
  protected final static boolean[] CRL_KEY_USAGE = new boolean[] { false,
      false, false, false, false, false, true, false, false };

  /**
   * The issuer whose revocation information is being checked; its certificate is read again
   * through getCertificate on each call, and its CertInfoStore is searched for other certificates
   * with the same subject name.
   */
  protected CertInfo issuer_;

  /**
   * Handed back as the trusted key whenever the signer equals the issuer certificate, instead of a
   * key taken from path validation.
   */
  protected PublicKey publicKey_;

  /**
   * Must be a PKIModuleImpl at runtime: the trust methods and the AIA lookup cast it to reach
   * validateCertificate, validateCertificateChain and profile_, so any other implementation raises
   * ClassCastException there.
   */
  protected PKIModule pki_;

  /**
   * Rejects null for each argument with NullPointerException, so the other methods use the three
   * fields without null checks.
   */
  public RevocationTrustProfileImpl(CertInfo issuerCert, PublicKey publicKey,
      PKIModule pki)
  {

    if (issuerCert == null) {
      throw new NullPointerException("issuer mustn't be null");
    }
    if (publicKey == null) {
      throw new NullPointerException("public key mustn't be null");
    }
    if (pki == null) {
      throw new NullPointerException("pki module mustn't be null");
    }

    pki_ = pki;
    issuer_ = issuerCert;
    publicKey_ = publicKey;
  }

  /**
   * Tests the keyUsage bit at index 6 (cRLSign). A certificate without a keyUsage extension passes
   * only if getVersion() returns 0; any other version without the extension is refused. The tid
   * argument is not used.
   */
  protected boolean checkCRLCertificate(X509Certificate cert, TransactionId tid)
  {

    boolean[] keyUsage = cert.getKeyUsage();

    if (keyUsage == null) {
      // if key usage extension is not included, the cert might be version 1
      if (cert.getVersion() == 0)
        return true;
      return false;
    }

    // the crlSign bit - the 7th bit in the mask
    // which is expected to be TRUE
    if (keyUsage[6] == false)
      return false;

    return true;
  }

  /**
   * Returns true only when the extendedKeyUsage extension lists the ocspSigning purpose; an absent
   * extension, a null purpose list, a list without it (e.g. only serverAuth) or a parse failure
   * each yield false with a warning.
   */
  protected boolean checkOCSPCertificate(X509Certificate ocspResponder,
      TransactionId tid)
  {

    try {
      ExtendedKeyUsage eku = (ExtendedKeyUsage) ocspResponder
          .getExtension(ExtendedKeyUsage.oid);

      if (eku == null) {
        log_.warn(tid,
            "Extended key usage extension not included in OCSP signer certificate.",
            null);
        return false;
      }

      ObjectID[] oids = eku.getKeyPurposeIDs();
      if (oids == null) {
        log_.warn(tid,
            "OCSP signer certificate does not have the ocsp signing extended key usage set.",
            null);
        return false;
      }
      // Returns at the first ocspSigning entry, so further purposes in the list do not matter.
      for (int i = 0; i < oids.length; i++)
        if (oids[i].equals(ExtendedKeyUsage.ocspSigning)) {
          log_.debug(tid,
              "OCSP signing extended key usage included in OCSP signer certificate.",
              null);
          return true;
        }

      log_.warn(tid,
          "OCSP signer certificate does not have the ocsp signing extended key usage set.",
          null);
      // a missing ocsp signing key usage fails the check
      return false;
    } catch (X509ExtensionInitException e) {
      log_.warn(tid,
          "Cannot get the extended key usage extension from ocsp signer certificate.",
          null);
      // an unreadable extension fails the check as well
      return false;
    }
  }

  /**
   * Order of checks: a direct match with the issuer plus cRLSign is trusted with publicKey_;
   * everything else goes through path validation of the signer at date with the supplemental
   * sources passed on. A failure to load the issuer certificate is only logged and leaves
   * directCRL false, so the signer still reaches path validation.
   */
  public TrustResult isIssuerTrustedToIssueCRL(X509Certificate crlIssuer,
      Date date, SupplementalRevocationSources supplementalStatusInformation,
      TransactionId tid)
  {
    if (crlIssuer == null)
      throw new NullPointerException("issuer certificate must not be null");

    // test if this is a directly trusted certificate
    // check also the key usage extension -> must have crlSign set
    boolean directCRL = false;
    try {
      X509Certificate issuerCert = issuer_.getCertificate(tid);
      if (crlIssuer.equals(issuerCert)) {
        directCRL = true;
      }
    } catch (CertInfoStoreException e) {
      log_.warn(tid, "Can't get issuer cert", e);
    }
    boolean crlSign = false;
    // For certificates whose getVersion() is below 2 the keyUsage check is skipped and cRLSign
    // counts as granted.
    if (crlIssuer.getVersion() < 2) {
      log_
          .warn(tid, "V1 CRL issuer certificate, don't perform key usage check",
              null);
      crlSign = true;
    } else {
      crlSign = checkCRLCertificate(crlIssuer, tid);
    }
    // Both conditions are needed: the issuer certificate itself without cRLSign still falls
    // through to path validation, where the trust-anchor case below can accept it.
    if (directCRL && crlSign)
      return new TrustResultImpl(true, publicKey_);

    // now that we know, that (at least theoretically) this is delegated cert -
    // try validating it with the pki module we have
    try {

      // A PKIException thrown here is caught below and ends in an untrusted result without a
      // revocation info list.
      PKIResult result = ((PKIModuleImpl) pki_).validateCertificate(date,
          crlIssuer, supplementalStatusInformation, null, false, true, true,
          tid);

      ValidationResult validationResult = result.getValidationResult();
      // The revocation info gathered while validating the signer is copied onto most results built
      // from it, trusted or not, so callers can see the signer's own status.
      Collection revocationInfoList = validationResult == null ? null
          : validationResult.getRevocationInfoList();
      TrustResultImpl trustResult = null;

      if (result.isCertificateValid() == false) {
        trustResult = new TrustResultImpl(false, null);
        trustResult.setRevocationInfoList(revocationInfoList);
        return trustResult;
      }

      // The cast relies on a valid PKIResult carrying a ValidationResultValid.
      ValidationResultValid valid = (ValidationResultValid) validationResult;
      if (crlSign) {
        trustResult = new TrustResultImpl(true, valid.getPublicKey());
        trustResult.setRevocationInfoList(revocationInfoList);
        return trustResult;
      }

      // A chain of size 1 means the signer is itself a trust anchor: e.g. a self-issued root
      // lacking cRLSign is still accepted, though this result gets no revocation info list.
      if (valid.getCertificateChain().size() == 1) {
        log_.debug(tid,
            "crlSign bit not set - accepting anyway, because crl signer certificate is a trust anchor",
            null);
        // this is a trust anchor, crl signing is allowed, because it is in turn
        // issued by itself
        return new TrustResultImpl(true, valid.getPublicKey());
      }

      // now if the CA did not set the crlSign bit, we cannot trust this
      // signer...
      log_.info(tid,
          "CRL signer not trusted to sign crls (crlSign bit not set)", null);
      trustResult = new TrustResultImpl(false, null);
      trustResult.setRevocationInfoList(revocationInfoList);
      return trustResult;
    } catch (PKIException pkix) {
      log_.info(tid, "Cannot validate crl signer", pkix);
    }

    // Reached only when validation threw PKIException.
    return new TrustResultImpl(false, null);
  }

  public TrustResult isIssuerTrustedToIssueDeltaCRL(
      X509Certificate deltaCrlIssuer, Date date,
      SupplementalRevocationSources supplementalStatusInformation,
      TransactionId tid)
  {
    // delta crls are not supported
    return null;
  }

  /**
   * Three cases: the responder equals the issuer certificate (trusted with publicKey_), a
   * delegated responder whose issuer DN normalizes to the issuer's subject DN and which passes
   * CertUtil.checkIssuer, or any other responder, validated on its own. Unlike the CRL method,
   * failing to load the issuer certificate ends here with an untrusted result.
   */
  public TrustResult isIssuerTrustedOCSPResponder(
      X509Certificate ocspResponder, Date date,
      SupplementalRevocationSources supplementalStatusInformation,
      boolean noCheck, TransactionId tid)
  {
    if (ocspResponder == null)
      throw new NullPointerException("OCSP responder must not be null");

    X509Certificate issuer = null;
    boolean delegated = false;
    try {
      issuer = issuer_.getCertificate(tid);
      if (ocspResponder.equals(issuer)) {
        // the ocsp issuer is the cert issuer, directly signed ...
        log_.debug(tid, "Directly signed OCSP response.", null);
        return new TrustResultImpl(true, publicKey_);
      }
      // not a direct equality ... check if matching subject / issuer dn's and
      // matching key id's
      try {
        String ocspIssuer = NameUtils
            .getNormalizedName((Name) ocspResponder.getIssuerDN());
        // This local issuer_ hides the field for the rest of the block and holds the normalized
        // subject DN of the issuer certificate.
        String issuer_ = NameUtils.getNormalizedName((Name) issuer
            .getSubjectDN());
        if (ocspIssuer.equals(issuer_)
            && CertUtil.checkIssuer(issuer, ocspResponder, false, date, tid)) {
          log_.debug(tid, "Delegated OCSP responder.", null);
          delegated = true;
        }
      } catch (UtilsException e) {
        // If DN normalization fails, the CertUtil check alone decides whether the responder counts
        // as delegated.
        if ( CertUtil.checkIssuer(issuer, ocspResponder, false, date, tid)) {
          log_
              .warn(
                  tid,
                  "Could not check issuerDN-subjectDN match. Only checked key identifiers.",
                  null);
          log_.debug(tid, "Delegated OCSP responder.", null);
          delegated = true;
        }
      }
    } catch (CertInfoStoreException e) {
      log_.warn(tid, "Can't get issuer cert", e);
      return new TrustResultImpl(false, null);
    }
    try {
      // Computed up front but consulted only when the validated chain puts the issuer directly
      // above the responder.
      boolean ocspSigning = checkOCSPCertificate(ocspResponder, tid);
      PKIResult result = null;
      if (delegated) {
        // For a delegated responder the chain responder then issuer is built here and handed over
        // as given; otherwise the PKIModule validates the responder alone. noCheck is forwarded in
        // both cases.
        X509Certificate[] chain = new X509Certificate[] { ocspResponder,
            issuer };
        result = ((PKIModuleImpl) pki_).validateCertificateChain(date, false,
            chain, supplementalStatusInformation, null, noCheck, true, tid);
      } else {
        result = ((PKIModuleImpl) pki_).validateCertificate(date, ocspResponder,
            supplementalStatusInformation, null, noCheck, true, true, tid);
      }

      ValidationResult validationResult = result.getValidationResult();
      Collection revocationInfoList = validationResult == null ? null
          : validationResult.getRevocationInfoList();
      TrustResultImpl trustResult = null;

      // An invalid responder is refused but keeps the revocation info collected during its
      // validation.
      if (result.isCertificateValid() == false) {
        trustResult = new TrustResultImpl(false, null);
        trustResult.setRevocationInfoList(revocationInfoList);
        return trustResult;
      }

      ValidationResultValid valid = (ValidationResultValid) validationResult;
      List chain = valid.getCertificateChain();

      // Trust needs chain element 1 to equal the issuer certificate and the ocspSigning purpose.
      // Example: a responder certified by the issuer with ocspSigning is trusted with its own key;
      // the same responder without it, or one certified by another CA, is refused with the
      // revocation info list attached.
      if (chain.size() > 1) {
        // the ocsp signer certificate has at least one certificate above it
        X509Certificate superCA = (X509Certificate) chain.get(1);
        if (superCA.equals(issuer)) {
          // the next certificate in the chain is the cert issuer
          if (ocspSigning) {
            trustResult = new TrustResultImpl(true, valid.getPublicKey());
            trustResult.setRevocationInfoList(revocationInfoList);
            return trustResult;
          }
          log_.info(tid,
              "OCSP signer not authorized (ocsp signing extended key usage not set)",
              null);
          trustResult = new TrustResultImpl(false, null);
          trustResult.setRevocationInfoList(revocationInfoList);
          return trustResult;
        }
        log_
            .info(tid,
                "ocsp signer not directly signed by the cert issuer",
                null);
        trustResult = new TrustResultImpl(false, null);
        trustResult.setRevocationInfoList(revocationInfoList);
        return trustResult;
      }
      // the ocsp signer is a trust anchor, but not the cert issuer (RFC 6960 4.2.2.2)
      log_.info(tid, "OCSP signer is a trust anchor, but not the cert issuer", null);
      // A chain of size 1 means the responder is a trust anchor that is not the issuer; it is
      // refused, unlike a trust-anchor CRL signer in the CRL method.
      return new TrustResultImpl(false, null);

    } catch (PKIException pkix) {
      log_.info(tid, "Cannot validate ocsp responder", pkix);
    }
    return new TrustResultImpl(false, null);
  }

  /**
   * 1st try the certificate issuer.<br>
   * If it is not accepted, or the revocation source names its issuer without an
   * authority key identifier, the cert info store of the issuer is searched for
   * certificates with the issuer name of the revocation source.<br>
   * If no candidate is found there and the revocation source is a crl with an
   * authorityInfoAccess extension, the issuer certs will be searched using
   * this extension, if the profile allows it.<br>
   */
  public X509Certificate[] getIssuerCertificate(
      RevocationSource revocationSource, Date issuingDate, TransactionId tid)
  {
    X509Certificate cert = null;
    AuthorityKeyIdentifier authorityKeyId = null;
    Name issuerDN = null;
    CRLRevocationSource crlRevocationSource = null;
    
    // Only CRL and OCSP sources supply an issuer name and an authority key identifier; for any
    // other source type both stay null and the store search falls back to the configured issuer's
    // own issuer DN.
    if (revocationSource instanceof CRLRevocationSource) {
      crlRevocationSource = (CRLRevocationSource) revocationSource;
      issuerDN = crlRevocationSource.getIssuerName();
      
      try {
        authorityKeyId = (AuthorityKeyIdentifier) crlRevocationSource
            .getExtension(AuthorityKeyIdentifier.oid);
      } catch (RevocationStoreException e) {
        log_.info(tid, "Can't get authority key identifier", e);
      }
    }
    else if (revocationSource instanceof OCSPRevocationSource){
      OCSPRevocationSource ocspRevocationSource = (OCSPRevocationSource) revocationSource;
      BasicOCSPResponse basicOcspRecponse = ocspRevocationSource.getBasicResponse();
      // The responder ID name serves as the issuer name; if getName returns null, the store search
      // below falls back to the configured issuer's issuer DN.
      issuerDN = basicOcspRecponse.getResponderID().getName();
      
      try {
        authorityKeyId = (AuthorityKeyIdentifier) basicOcspRecponse.getExtension(AuthorityKeyIdentifier.oid);
      } catch (X509ExtensionInitException e) {
        log_.info(tid, "Can't get authority key identifier", e);
      }
    }

    // LinkedHashSet keeps insertion order, so an accepted configured issuer comes first in the
    // returned array, and the same certificate found again in the store is not added twice.
    Set issuers = new LinkedHashSet();
    // user provided issuer
    try {
      cert = issuer_.getCertificate(tid);

      // With an authority key identifier the configured issuer is returned alone as soon as it
      // matches and is valid at issuingDate; otherwise it is not added and the store search
      // decides.
      if (authorityKeyId != null) {
        if (checkAuthorityKeyIdentifier(authorityKeyId, cert, tid)
            && isCertificateValid(cert, issuingDate, tid)) {
          return new X509Certificate[] { cert };
        }
      } else {
        log_.debug(tid, "No authority key identifier included.", null);

        if (cert != null) {
          // Without a key identifier the configured issuer is accepted when its normalized subject
          // DN equals the source's issuer name; a normalization failure leaves issuerMatch true,
          // so the names count as matching.
          boolean issuerMatch = true;
          if (issuerDN != null) {
            try {
              String normalizedSubject = NameUtils
                  .getNormalizedName((Name) cert.getSubjectDN());
              String normalizedIssuer = NameUtils.getNormalizedName(issuerDN);
              if (!normalizedSubject.equals(normalizedIssuer)) {
                issuerMatch = false;
              }
            } catch (UtilsException e) {
              // ignore    
            }
          } else {
            log_.debug(tid, "No issuer name available. Trying certificate issuer.", null);
          }
          
          if (issuerMatch && isCertificateValid(cert, issuingDate, tid)) {
            // With no issuer name given, the configured issuer is returned alone and no store
            // search takes place.
            if (issuerDN == null) {
              log_.debug(tid, "No issuer name specified. Trying certificate issuer.", null);
              return new X509Certificate[] { cert };
            }
            // tried first; the store's other certificates of that name (e.g. after a re-key) follow
            issuers.add(cert);
          }
        }
      }
    } catch (CertInfoStoreException e) {
      log_.warn(tid, "Error accessing CertInfoStore.", null);
    }
        
    log_.debug(tid, "Searching the cert stores for crl issuer candidates ... ", null);
       
    CertInfoStore cis = issuer_.getCertInfoStore();
    
    // Falls back to the configured issuer certificate's own issuer DN, so the search then looks
    // for certificates whose subject is the CA above it.
    if (issuerDN == null && cert != null) {
    	issuerDN = (Name) cert.getIssuerDN();
    }
    
    if (issuerDN != null) {
      // Each store certificate with that subject goes through checkIssuerCandidate; an exception
      // for one entry is logged and the loop continues with the next.
      CertInfo[] dns = cis.getCertInfoBySubjectDN(issuerDN, true, tid);
      for (int i = 0; i < dns.length; i++) {
        try {
          X509Certificate issuerCandidate = dns[i].getCertificate(tid);
          if (checkIssuerCandidate(issuerCandidate, authorityKeyId, issuingDate, tid)) {
            issuers.add(issuerCandidate);
          }
        } catch (Exception e) {
          log_.warn(tid, "Cannot get revocation information issuer", null);
        }
      }
    } else {
      log_.debug(tid, "Cannot search stores. No issuer name available.", null);
    }
    
    // The AIA step runs only for CRL sources, only when nothing was found so far, and only if the
    // module's profile enables authorityInfoAccess.
    if ((issuers.isEmpty()) && crlRevocationSource != null) {
      // conditions:
      // not in cert store
      // have an authorityInfoAccess extension
      // profile allows using it
      if (((PKIModuleImpl) pki_).profile_.useAuthorityInfoAccess()) {
        log_.debug(tid, "Trying to get issuer from AIA.", null);
        try {
          AuthorityInfoAccess aia = (AuthorityInfoAccess) crlRevocationSource
              .getExtension(AuthorityInfoAccess.oid);
          Set issuerCandidates = crlIssuerFinder_.getCertificates(aia, tid);
          if (!issuerCandidates.isEmpty()) {
            Iterator it = issuerCandidates.iterator();
            while(it.hasNext()) {
              X509Certificate issuerCandidate = (X509Certificate) it.next();
              if (checkIssuerCandidate(issuerCandidate, authorityKeyId, issuingDate, tid)) {
                try {
                  // Accepted candidates are written into the CertInfoStore so later lookups find
                  // them there; a store failure is only logged and the candidate is still
                  // returned.
                  cis.createCertInfo(issuerCandidate, true, tid);
                } catch (CertInfoStoreException e) {
                  log_.warn(tid,
                      new StringBuilder()
                          .append(
                              "Could not add crl issuer candidate to certstore(s): ")
                          .append(e.getMessage()).toString(), null);
                }
                issuers.add(issuerCandidate);
              }
            }
          }
        } catch (RevocationStoreException e1) {
          log_
              .error(tid,
                  "Error getting AuthorityInfoAccess extension from crl.",
                  e1);
        }
      }
    }

    // Returns an empty array, not null, when no candidate was accepted.
    X509Certificate[] result = new X509Certificate[issuers.size()];
    return (X509Certificate[]) issuers.toArray(result);
  }

  /**
   * Checks only the validity period at issuingDate, not signature or revocation; either exception
   * from checkValidity turns into false.
   */
  protected boolean isCertificateValid(X509Certificate cert, Date issuingDate,
      TransactionId tid)
  {
    boolean valid = true;
    try {
    cert.checkValidity(issuingDate);
    } catch (CertificateNotYetValidException e) {
      valid = false;
      log_.debug(tid, "Certificate issuer cert not yet valid for CRL signing.", null);
    } catch (CertificateExpiredException e) {
      log_.debug(tid, "Certificate issuer cert expired for CRL signing.", null);
      valid = false;
    }
    return valid;
  }
  
  /**
   * Matches the keyIdentifier against the candidate's SubjectKeyIdentifier when present; otherwise
   * it needs exactly one directoryName in authorityCertIssuer equal, after normalization, to the
   * candidate's issuer DN, plus an equal serial number. Each missing part and each caught error
   * yields false.
   */
  protected boolean checkAuthorityKeyIdentifier(
      AuthorityKeyIdentifier authorityKeyId,
      X509Certificate issuerCertificate, TransactionId tid)
  {
    if (authorityKeyId == null) {
      log_.debug(tid, "No AuthorityKeyIdentifier included in crl.", null);
      return false;
    }

    log_.debug(tid, "Checking AuthorityKeyIdentifier of crl.", null);

    // we got an authority key identifier, check its values
    byte[] keyIdentifier = authorityKeyId.getKeyIdentifier();
    if (keyIdentifier != null) {
      try {
        SubjectKeyIdentifier ski = (SubjectKeyIdentifier) issuerCertificate
            .getExtension(SubjectKeyIdentifier.oid);
        if (ski != null) {
          if (Arrays.equals(authorityKeyId.getKeyIdentifier(), ski.get())) {
            log_
                .debug(
                    tid,
                    "SubjectKeyIdentifier of crl issuer candidate matches AuthorityKeyIdentifier of crl. ",
                    null);
            return true;
          }
          log_
              .debug(
                  tid,
                  "SubjectKeyIdentifier of crl issuer candidate does not match AuthorityKeyIdentifier of crl.",
                  null);
          return false;
        } else {
          // cannot compare the key identifiers
          log_.debug(tid,
              "No SubjectKeyIdentifier included in crl issuer candidate.", null);
          return false;
        }
      } catch (X509ExtensionInitException e) {
        log_.debug(tid,
            "Cannot get SubjectKeyIdentifier of crl issuer candidate.", e);
        return false;
      }
    } else {
      // no key identifier present, check the authorityCertIssuer +
      // authorityCertSerialNumber
      GeneralNames authorityCertIssuer = authorityKeyId
          .getAuthorityCertIssuer();
      if (authorityCertIssuer == null) {
        // here neither issuerKeyId nor authorityCertIssuer from the
        // authorityKeyIdentifier extension present, log the situation
        log_
            .debug(
                tid,
                "Neither KeyIdentifier nor AuthorityCertIssuer included in crl AuthorityKeyIdentifier extension.",
                null);
        return false;
      }

      // authorityCertIssuer present, check it
      GeneralName[] generalNames = authorityCertIssuer.getNames(4);
      if (generalNames.length != 1) {
        log_
            .debug(
                tid,
                "More than one Directory Name included in AuthorityCertIssuer of crl AuthorityKeyIdentifier extension.",
                null);
        return false;
      }

      try {
        GeneralName generalName = generalNames[0];
        Name name = (Name) generalName.getName();

        // authorityCertIssuer names the issuer of the candidate, so it is compared with the
        // candidate's issuer DN rather than its subject DN.
        String normalizedName = NameUtils.getNormalizedName(name);
        String normalizedIssuer = NameUtils
            .getNormalizedName((Name) issuerCertificate.getIssuerDN());

        if (!normalizedName.equals(normalizedIssuer)) {
          log_
              .debug(
                  tid,
                  "AuthorityCertIssuer in CRL's AuthorityKeyIdentifier does not match IssuerDN of crl issuer candidate.",
                  null);

          return false;
        }

        // make sure also the serial number is included and equal
        BigInteger serialNumber = authorityKeyId.getAuthorityCertSerialNumber();
        if (serialNumber == null) {
          log_
              .debug(
                  tid,
                  "AuthorityCertIssuer but no AuthorityCertSerialNumber included AuthorityKeyIdentifier of crl.",
                  null);
          return false;
        }

        // Example: an identifier naming CN=Root with serial 5 matches a candidate issued by
        // CN=Root whose serial number is 5; a candidate with serial 6 fails.
        if (serialNumber.equals(issuerCertificate.getSerialNumber())) {
          log_
              .debug(
                  tid,
                  "AuthorityCertIssuer and AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl"
                      + " match IssuerDN and serial number of crl issuer candidate",
                  null);
          return true;
        }
        // the serial numbers do not match
        log_
            .debug(
                tid,
                "AuthorityCertSerialNumber in AuthorityKeyIdentifier of crl does"
                    + " not match serial number of crl issuer candidate", null);
        return false;
      } catch (ClassCastException e) {
        log_
            .debug(
                tid,
                "AuthorityCertIssuer in AuthorityKeyIdentifier of crl extension"
                    + " is not a Directory Name.",
                null);
        return false;
      } catch (UtilsException ex) {
        log_
            .debug(
                tid,
                "Could not compare AuthorityCertIssuer in AuthorityKeyIdentifier extension of crl"
                    + " with IssuerDN of CRL issuer candidate",
                null);
        return false;
      }
    }
  }
  
  /**
   * Without an authority key identifier, any candidate valid at issuingDate passes; when one is
   * given, it is checked first and a mismatch fails at once.
   */
  protected boolean checkIssuerCandidate(X509Certificate issuerCandidate, AuthorityKeyIdentifier authorityKeyId, 
      Date issuingDate, TransactionId tid){
    
    if (authorityKeyId != null) {
      if (!checkAuthorityKeyIdentifier(authorityKeyId, issuerCandidate, tid)) {
        return false;
      }
    }

    if (isCertificateValid(issuerCandidate, issuingDate, tid)) {
      return true;
    }
    return false;
  }
  
  // returns always at max one certificate
  public X509Certificate[] getIssuerCertificate(byte[] keyHash,
      AuthorityKeyIdentifier keyId, Date issuingDate, TransactionId tid)
  {
    // Only the configured issuer is considered: its SHA-1 key hash, computed as for an OCSP
    // CertID, is compared with keyHash. A null keyHash or a failure to load the issuer certificate
    // gives an empty array.
    if (keyHash != null) {
      // user provided issuer
      X509Certificate cert = null;
      try {
        cert = issuer_.getCertificate(tid);
      } catch (CertInfoStoreException e1) {
        log_.debug(tid, "Could not find an OCSP issuer certificate", null);
      }

      if (cert != null) {
        try {
          PublicKey publicKey = cert.getPublicKey();
          byte[] issuerKeyhash = CertID.calculateIssuerKeyHash(publicKey,
              AlgorithmID.sha1);
          // A compareBlock result of -1 is taken as the hashes being equal; the optional authority
          // key identifier and validity at issuingDate must then hold as well.
          if (CryptoUtils.compareBlock(keyHash, issuerKeyhash) == -1) {
            // the key hashes match, also check the authority key identifier
            boolean keyIdMatch = true;
            if (keyId != null && !checkAuthorityKeyIdentifier(keyId, cert, tid))
            	keyIdMatch = false;
            
            if (keyIdMatch && isCertificateValid(cert, issuingDate,tid)) {
              return new X509Certificate[] { cert };
            }          
          }
        } catch (Exception e) {
          // Any exception while hashing or comparing lands here and leads to the empty array
          // below.
          log_.error(tid,
              "Error comparing key hashes of OCSP responder and issuer candidate.", null);
        }
      }
    } else {
      log_.debug(tid, "Could not find an ocsp issuer. No key hash available.", null);
    }
    return new X509Certificate[0];
  }
}
