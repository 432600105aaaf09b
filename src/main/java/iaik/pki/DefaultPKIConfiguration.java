package iaik.pki;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.pathvalidation.ChainingModes;
import iaik.pki.pathvalidation.ValidationConfiguration;
import iaik.pki.revocation.RevocationConfiguration;
import iaik.pki.revocation.StatusCheckingException;
import iaik.pki.revocation.dbcrl.config.DBCrlConfig;
import iaik.pki.store.certstore.CertStoreConfiguration;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveConfiguration;
import iaik.pki.store.revocation.archive.ArchiveParameters;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.ocsp.CertID;

import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Default PKIConfiguration.
 * 
 */
public class DefaultPKIConfiguration implements PKIConfiguration,
    CertStoreConfiguration, RevocationConfiguration, ArchiveConfiguration,
    ValidationConfiguration {
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * Holds RevocationData entries added by setArchiveRevocationInfo; it is consulted only while
   * doArchiveAll_ is false.
   */
  protected Set revocationSources_ = new HashSet();

  protected CertStoreParameters[] certStoreParameters_ = null;

  // distribution point stores
  protected Map alternativeDPsFromCertHash_ = null;

  protected Map alternativeDPsFromIssuerCertHash_ = null;

  protected Map alternativeDPsFromIssuerName_ = null;

  protected Map alternativeOcspDPsFromCertID_ = null;

  /**
   * Keys are normalized issuer names, or lower-cased raw names where normalization failed; values
   * are retention periods in days.
   */
  protected Map crlRetentionIntervals_ = new HashMap();

  protected boolean doArchiveAll_ = false;

  protected String chainingMode_ = "pkix";

  protected String archiveType_ = null;

  protected ArchiveParameters archiveParameters_ = null;

  protected int connectTimeout_ = 60000; // default 60 seconds

  protected int readTimeout_ = 60000; // default 60 seconds

  protected Set positiveOCSPResponders_;

  protected boolean keepRevocationInfo_ = false;

  private boolean skipIndirectCRLCheckForAlternativeDistributionPoints_ = false;

  protected DBCrlConfig dbCrlConfig_ = null;

  /**
   * Constructs a <code>DefaultPKIConfiguration</code>.
   * 
   * @param certStoreParameters
   *          the certstore parameters.
   */
  public DefaultPKIConfiguration(CertStoreParameters[] certStoreParameters) {
    if (certStoreParameters == null) {
      throw new NullPointerException("CertstoreParameters must not be null.");
    }
    // The array is kept by reference, not copied.
    certStoreParameters_ = certStoreParameters;
  }

  /**
   * Gets the {@linkplain CertStoreConfiguration}.
   * 
   * @return the certstore configuration.
   */
  public CertStoreConfiguration getCertStoreConfiguration() {
    // All configuration views are this same object, so a setter call is seen through every view.
    return this;
  }

  /**
   * Gets the {@linkplain RevocationConfiguration}.
   * 
   * @return the revocation configuration.
   */
  public RevocationConfiguration getRevocationConfiguration() {
    return this;
  }

  /**
   * Gets the {@linkplain ArchiveConfiguration}.
   * 
   * @return the archive configuration.
   */
  public ArchiveConfiguration getArchiveConfiguration() {
    // Archiving is reported only after setArchive has supplied both a type and parameters;
    // otherwise callers get null instead of this object.
    return (this.archiveParameters_ != null && this.archiveType_ != null)
        ? this
        : null;
  }

  /**
   * Gets the {@linkplain ValidationConfiguration}.
   * 
   * @return the validation configuration.
   */
  public ValidationConfiguration getValidationConfiguration() {
    return this;
  }

  /**
   * Gets the certstore parameters.
   * 
   * @return the certstore parameters.
   */
  public CertStoreParameters[] getParameters() {
    return this.certStoreParameters_;
  }

  /**
   * Set CertstoreParameters.
   * 
   * @param certStoreParameters
   *          the parameters.
   */
  public void setCertStoreParameters(CertStoreParameters[] certStoreParameters) {
    if (certStoreParameters == null) {
      throw new NullPointerException("Certstore parameters must not be null.");
    }
    certStoreParameters_ = certStoreParameters;
  }

  /**
   * Gets all alternative distribution points that match one of the following
   * criteria:
   * <ul>
   * <li>The points are mapped to the certificate that is to be checked.
   * <li>The points are mapped to the issuer certificate of the certificate that
   * is to be checked.
   * <li>The points are mapped to the issuer DN of the certficate that is to be
   * checked.
   * <li>If nothing is mapped to the issuer DN, the points are mapped to a CRL
   * issuer named in the CRL distribution points extension of the certificate.
   * <li>The points are mapped to the CertID of the certificate that is to be
   * checked.
   * </ul>
   * 
   * @param cert
   *          the certificate that is to be checked.
   * @param issuer
   *          the issuer certificate.
   * @param validationDate
   *          the validation date. <b>Note:</b> The validation date is ignored by
   *          this implementation.
   * 
   * @return the set with alternative distribution points.
   */
  public Set getAlternativeDistributionPoints(X509Certificate cert,
      X509Certificate issuer, Date validationDate) {

    // Results from every configured map are merged into this set, so a point mapped under several
    // keys appears once. The method never returns null, and an empty set means no alternative
    // matched.
    Set distributionPoints = new HashSet();

    try {
      // Conversion to the IAIK certificate type gives access to extension parsing and lets the
      // issuer DN be cast to Name below.
      iaik.x509.X509Certificate certificate = Util.convertCertificate(cert);
      iaik.x509.X509Certificate issuerCertificate = Util
          .convertCertificate(issuer);

      if (alternativeDPsFromCertHash_ != null) {

        // Map values are cast to Set. A value of another type raises ClassCastException, which the
        // outer catch handles, and the remaining lookups are skipped.
        Set dPs = (Set) alternativeDPsFromCertHash_.get(CertUtil
            .getFingerPrintSHA(certificate));
        if (dPs != null) {
          distributionPoints.addAll(dPs);
        }
      }
      if (alternativeDPsFromIssuerCertHash_ != null) {
        Set dPs = (Set) alternativeDPsFromIssuerCertHash_.get(CertUtil
            .getFingerPrintSHA(issuerCertificate));
        if (dPs != null) {
          distributionPoints.addAll(dPs);
        }
      }
      if (alternativeDPsFromIssuerName_ != null) {
        // try to add distribution points from issuerDN.
        String normalizedIssuer = NameUtils
            .getNormalizedName((Name) certificate.getIssuerDN());

        // Keys must be normalized with NameUtils.getNormalizedName, or no entry matches.
        Set dPs = (Set) alternativeDPsFromIssuerName_.get(normalizedIssuer);
        // The CRL-issuer lookup runs only when the issuer DN has no entry; the two sources are
        // never combined.
        if (dPs != null) {
          distributionPoints.addAll(dPs);
        } else {
          // try to add distribution points from CRL issuer in CRLDP
          // extension.
          CRLDistributionPoints crlDistributionPoints = (CRLDistributionPoints) certificate
              .getExtension(CRLDistributionPoints.oid);
          if (crlDistributionPoints != null) {
            Enumeration enumeratedDistributionPoints = crlDistributionPoints
                .getDistributionPoints();
            if (enumeratedDistributionPoints != null) {
              while (enumeratedDistributionPoints.hasMoreElements()) {
                DistributionPoint currentDistributionPoint = (DistributionPoint) enumeratedDistributionPoints
                    .nextElement();
                Name crlIssuerName = currentDistributionPoint.getCrlIssuerName();
                if (crlIssuerName != null) {
                  String crlIssuer = NameUtils.getNormalizedName(crlIssuerName);
                  dPs = (Set) alternativeDPsFromIssuerName_.get(crlIssuer);
                  if (dPs != null) {
                    distributionPoints.addAll(dPs);
                  }
                }
              }
            }
          }
        }
      }
      if (alternativeOcspDPsFromCertID_ != null) {
        // If no SHA algorithm ID is resolved, the OCSP lookup is skipped without notice.
        AlgorithmID aid = AlgorithmID.getAlgorithmID("SHA");
        if (aid != null) {
          try {
            // The CertID must equal a map key, so keys must be built with the same hash, the
            // certificate's issuer name, the issuer certificate's public key and the serial
            // number.
            CertID certID = new CertID(aid, (Name) certificate.getIssuerDN(),
                issuerCertificate.getPublicKey(), certificate.getSerialNumber());
            Set dPs = (Set) alternativeOcspDPsFromCertID_.get(certID);
            if (dPs != null) {
              distributionPoints.addAll(dPs);
            }
          } catch (Exception e) {
            throw new StatusCheckingException("Error creating ocsp request", e,
                getClass().getName() + ":1");
          }
        }
      }
    } catch (Exception e) {
      // Any failure, including the StatusCheckingException thrown above, ends the lookup here. It
      // is logged at info level, and the points gathered before the failure are still returned.
      log_.info(null, "Error getting alternative CRL distribution point "
          + "for certificate \"" + cert.getSubjectDN().getName() + "\": "
          + e.getMessage(), null);
    }
    return distributionPoints;
  } // getAlternativeDistributionPoints()

  /**
   * Sets a {@linkplain Map} that can be queried for alternative distribution
   * points using a certificates fingerprint. The map keys are the SHA
   * fingerprints of the certificates. The map elements must be sets of
   * {@linkplain DistributionPoint} objects.
   * 
   * @param distributionPointsMap
   *          the map storing the alternative distribution points.
   */
  public void setAlternativeDPsFromCertHash(Map distributionPointsMap) {
    this.alternativeDPsFromCertHash_ = distributionPointsMap;
  }

  /**
   * Sets a {@linkplain Map} that can be queried for alternative distribution
   * points using the SHA fingerprint of the certificate issuer. The map
   * elements must be sets of {@linkplain DistributionPoint} objects.
   * 
   * @param distributionPointsMap
   *          the map storing the alternative distribution points.
   */
  public void setAlternativeDPsFromIssuerCertHash(Map distributionPointsMap) {
    this.alternativeDPsFromIssuerCertHash_ = distributionPointsMap;
  }

  /**
   * Sets a {@linkplain Map} that can be queried for alternative distribution
   * points using the issuer DN of a certificate. The map keys must be of type
   * <code>String</code>. The map elements must be sets of
   * {@linkplain DistributionPoint} objects. If no entry exists for the issuer
   * DN of the current certificate, the map is queried with the CRL issuer names
   * contained in the certificate's CRL distribution points extension.
   * 
   * @param distributionPointsMap
   *          the map storing the alternative distribution points, using
   *          normalized issuer DNs as keys.
   */
  public void setAlternativeDPsFromIssuerName(Map distributionPointsMap) {
    this.alternativeDPsFromIssuerName_ = distributionPointsMap;
  }

  /**
   * Sets a {@linkplain Map} that is queried for alternative OCSP distribution
   * points using the CertID of a certificate.
   * 
   * @param ocspDistributionPointsMap
   *          the map storing the alternative OCSP distribution points, using
   *          CertIDs as keys.
   */
  public void setAlternativeOcspDPsFromCertID(Map ocspDistributionPointsMap) {
    this.alternativeOcspDPsFromCertID_ = ocspDistributionPointsMap;
  }

  /**
   * Resets all alternative distribution point maps.
   */
  public void resetAlternativeDistributionPoints() {
    // After this call getAlternativeDistributionPoints returns an empty set until a map is set
    // again.
    this.alternativeDPsFromCertHash_ = null;
    this.alternativeDPsFromIssuerCertHash_ = null;
    this.alternativeDPsFromIssuerName_ = null;
    this.alternativeOcspDPsFromCertID_ = null;
  }

  /**
   * Gets whether a certificate's revocation data shall be archived.
   * 
   * @param type
   *          the type of the revocation data source.
   * @param uri
   *          the distribution point.
   * 
   * @return <code>true</code> if the revocation data shall be archived and
   *         <code>false</code> otherwise.
   */
  public boolean archiveRevocationInfo(String type, String uri) {
    if (type == null) {
      throw new NullPointerException("Type must not be null.");
    }
    if (uri == null) {
      throw new NullPointerException("URI must not be null.");
    }
    // doArchiveAll_ overrides the registered sources, but null arguments are rejected in either
    // case. The lookup builds a new RevocationData, so it depends on that class's equals and
    // hashCode.
    return (this.doArchiveAll_) ? true : (this.revocationSources_
        .contains(new RevocationData(type, uri)));
  }

  /**
   * Gets the period of time (in days) the CRL has to be stored locally.
   * 
   * @param issuerName
   *          the issuer name of the CRL.
   * 
   * @return the interval in days.
   */
  public Integer getCrlRetentionInterval(String issuerName) {
    try {
      // The normalized form is used when normalization succeeds; otherwise the name is looked up
      // lower-cased, as addCrlRetentionInterval stores it.
      return (Integer) this.crlRetentionIntervals_.get(NameUtils
          .getNormalizedName(issuerName));
    } catch (UtilsException e) {
      return (Integer) this.crlRetentionIntervals_.get(issuerName.toLowerCase());
    }
  }

  /**
   * Adds a period of time (in days) the CRL has to be stored locally.
   * 
   * @param issuer
   *          the issuer of the CRLs this setting applies to.
   * @param interval
   *          the interval (in days).
   * @param tid
   *          the transaction id.
   */
  public void addCrlRetentionInterval(String issuer, Integer interval,
      TransactionId tid) {
    if (issuer == null) {
      throw new NullPointerException(
          "Parameter \"issuerDN\" must not be null.");
    }
    if (interval == null) {
      throw new NullPointerException(
          "Parameter \"interval\" must not be null.");
    }

    String normalizedIssuer = null;
    try {
      normalizedIssuer = NameUtils.getNormalizedName(issuer);
    } catch (UtilsException e) {
      log_.debug(tid, "Could not normalize issuer \"" + issuer + "\".", null);
      // When normalization fails, the lower-cased raw string becomes the key.
      normalizedIssuer = issuer.toLowerCase();
    }

    // If normalization yields null, nothing is stored or logged.
    if (normalizedIssuer != null) {
      this.crlRetentionIntervals_.put(normalizedIssuer, interval);

      log_.info(tid, "Setting crl retention interval for crl issuer \""
          + normalizedIssuer + "\" to " + interval + " days.", null);
    }
  }

  /**
   * Adds a period of time (in days) the CRL has to be stored locally.
   * 
   * @param issuerDN
   *          the issuer of the CRLs this setting applies to.
   * @param interval
   *          the interval (in days).
   * @param tid
   *          the transaction id.
   */
  public void addCrlRetentionInterval(Name issuerDN, Integer interval,
      TransactionId tid) {
    if (issuerDN == null) {
      throw new NullPointerException(
          "Parameter \"issuerDN\" must not be null.");
    }
    if (interval == null) {
      throw new NullPointerException(
          "Parameter \"interval\" must not be null.");
    }

    String issuer = null;
    try {
      issuer = NameUtils.getNormalizedName(issuerDN);
    } catch (UtilsException e) {
      log_.debug(tid, "Could not normalize issuer \"" + issuerDN.getName()
          + "\".", null);
      // When normalization fails, the lower-cased result of getName() becomes the key.
      issuer = issuerDN.getName().toLowerCase();
    }

    if (issuer != null) {
      this.crlRetentionIntervals_.put(issuer, interval);

      log_.info(tid, "Setting crl retention interval for crl issuer \""
          + issuer + "\" to " + interval + " days.", null);
    }
  }

  /**
   * Adds an interval (in days) that specifies how long a CRL received for the
   * issuer of the specified certificate shall be stored locally.
   * 
   * @param cert
   *          the certificate whose CRL issuers the interval applies to.
   * @param interval
   *          the number of days the CRL is stored.
   * @param tid
   *          the transaction id.
   * 
   * @throws PKIException
   *           if adding the CRL retention interval fails.
   */
  public void addCrlRetentionInterval(X509Certificate cert, Integer interval,
      TransactionId tid) throws PKIException {
    try {
      iaik.x509.X509Certificate iaikCert = Util.convertCertificate(cert);
      CRLDistributionPoints crlDistributionPoints = null;
      try {
        crlDistributionPoints = (CRLDistributionPoints) iaikCert
            .getExtension(CRLDistributionPoints.oid);
      } catch (X509ExtensionInitException e) {
        // ignore.
      }
      // addDirect stays true unless the extension lists at least one point and every point names a
      // CRL issuer. For example, three points with two CRL issuers give count 3 and indirectDPNum
      // 2, so the issuer DN is keyed as well. With three of three, the issuer DN is skipped. An
      // extension with no points gives 0 and 0, so the issuer DN is used.
      boolean addDirect = true;
      if (crlDistributionPoints != null) {
        int count = 0;
        int indirectDPNum = 0;

        Enumeration enumeratedDistributionPoints = crlDistributionPoints
            .getDistributionPoints();
        if (enumeratedDistributionPoints != null) {
          while (enumeratedDistributionPoints.hasMoreElements()) {
            count++;
            DistributionPoint currentDistributionPoint = (DistributionPoint) enumeratedDistributionPoints
                .nextElement();
            Name crlIssuer = currentDistributionPoint.getCrlIssuerName();
            if (crlIssuer != null) {
              indirectDPNum++;
              // Unlike the String and Name overloads, a failed normalization here has no
              // lower-case fallback; it aborts with a PKIException.
              String issuer = NameUtils.getNormalizedName(crlIssuer);
              log_.info(tid,
                  "Setting crl retention interval for (indirect) crl issuer \""
                  + issuer + "\" to " + interval + " days.", null);

              this.crlRetentionIntervals_.put(issuer, interval);
            }
          }
        }
        // check if it was an direct distribution point and not only indirect
        // crl ones.
        if ((indirectDPNum > 0) && (count == indirectDPNum)) {
          addDirect = false;
        }
      }
      if (addDirect) {
        String issuer = NameUtils.getNormalizedName((Name) iaikCert.getIssuerDN());
        log_.info(tid, "Setting crl retention interval for crl issuer \""
            + issuer + "\" to " + interval + " days.", null);

        this.crlRetentionIntervals_.put(issuer, interval);
      }
    } catch (Exception e) {
      // Entries put before a failure stay in the map.
      throw new PKIException("Could not add crl retention interval.", e, this
          .getClass().getName() + ":2");
    }
  }

  /**
   * Sets whether all revocation data shall be archived, regardless of its
   * source.
   * 
   * @param archiveAll
   *          <code>true</code> if all revocation data shall be archived and
   *          <code>false</code> if only the revocation data of the registered
   *          sources shall be archived.
   */
  public void setDoArchiveAll(boolean archiveAll) {
    this.doArchiveAll_ = archiveAll;
  }

  /**
   * Sets the distribution point for which revocation data shall be archived.
   * 
   * @param type
   *          the type of the distribution point.
   * @param distributionPoint
   *          the distribution point.
   */
  public void setArchiveRevocationInfo(String type, String distributionPoint) {
    RevocationData data = new RevocationData(type, distributionPoint);
    this.revocationSources_.add(data);
  }

  /**
   * Gets the connect timeout in milliseconds.
   * 
   * @return the connect timeout.
   */
  public int getConnectTimeout() {
    return connectTimeout_;
  }

  /**
   * Gets the read timeout in milliseconds.
   * 
   * @return the read timeout.
   */
  public int getReadTimeout() {
    return readTimeout_;
  }

  /**
   * Sets the connect timeout in milliseconds.
   * 
   * @param timeout
   *          the timeout.
   */
  public void setConnectTimeout(int timeout) {
    // Both timeout setters store any int without a range check.
    this.connectTimeout_ = timeout;
  }

  /**
   * Sets the read timeout in milliseconds.
   * 
   * @param timeout
   *          the timeout.
   */
  public void setReadTimeout(int timeout) {
    this.readTimeout_ = timeout;
  }

  /**
   * Gets the type of the archive.
   * 
   * @return the archive type or <code>null</code> if no archive is used.
   */
  public String getType() {
    return this.archiveType_;
  }

  /**
   * Returns the archive's parameters.
   * 
   * @return the archive's parameters.
   */
  public ArchiveParameters getArchiveParameters() {
    return this.archiveParameters_;
  }

  /**
   * Sets the archive
   * 
   * @param archiveType
   *          the archiveTyp.
   * @param archiveParameters
   *          the archive parameters.
   */
  public void setArchive(String archiveType, ArchiveParameters archiveParameters) {
    if (archiveType == null) {
      throw new NullPointerException("Archiv type must not be null.");
    }
    if (archiveParameters == null) {
      throw new NullPointerException("Archiv parameters must not be null.");
    }
    this.archiveType_ = archiveType;
    this.archiveParameters_ = archiveParameters;
  }

  /**
   * Gets the chaining mode.
   * 
   * @param endEntityCertificate
   *          the end entity certificate. It is ignored by this implementation.
   * @return the chaining mode.
   */
  public String getChainingMode(X509Certificate endEntityCertificate) {
    return this.chainingMode_;
  }

  /**
   * Sets the chainingMode.
   * 
   * @param chainingMode
   *          the algorithm that will be used.
   */
  public void setChainingMode(String chainingMode) {
    if (chainingMode == null) {
      throw new NullPointerException("Chaining mode must not be null.");
    }
    // Only names in ChainingModes.ALL are accepted; the "pkix" default is set without this check.
    if (!ChainingModes.ALL.contains(chainingMode)) {
      throw new IllegalArgumentException("Unknown chaining mode.");
    }
    this.chainingMode_ = chainingMode;
  }

  /**
   * Gets the signers public key parameter as an instance of
   * {@link AlgorithmParameterSpec}. This implementation always returns
   * <code>null</code>.
   * 
   * @param forCertificate
   *          the certificate to be verified.
   * 
   * @return the algorithms specification object or <code>null</code>.
   * 
   * @see iaik.pki.pathvalidation.ValidationConfiguration#getPublicKeyParamsAsSpec(X509Certificate)
   */
  public AlgorithmParameterSpec getPublicKeyParamsAsSpec(
      X509Certificate forCertificate) {
    return null;
  }

  /**
   * Gets the signers public key parameter as a certificate. This
   * implementation always returns <code>null</code>.
   * 
   * @param endEntityCertificate
   *          the signing certificates for which the parameters are requested.
   * 
   * @return the certificate containing the parameters or <code>null</code>.
   */
  public X509Certificate getPublicKeyParamsAsCert(
      X509Certificate endEntityCertificate) {
    return null;
  }

  /**
   * Sets whether revocation info retrieved during the OCSP/CRL check shall be
   * kept.
   * 
   * @param keepRevocationInfo
   *          <code>true</code> if the revocation info shall be kept and
   *          <code>false</code> otherwise.
   */
  public void setKeepRevocationInfo(boolean keepRevocationInfo) {
    this.keepRevocationInfo_ = keepRevocationInfo;
  }

  /**
   * Gets whether revocation info retrieved during the OCSP/CRL check will be
   * kept.
   * 
   * @return <code>true</code> if the revocation info shall be kept and
   *         <code>false</code> otherwise.
   */
  public boolean getKeepRevocationInfo() {
    return this.keepRevocationInfo_;
  }

  /**
   * Adds a positive OCSP responder to the {@linkplain Set} of OCSP responders.
   * 
   * @param responderURL
   *          the URL of a positive OCSP responder.
   */
  public void addPositiveOCSPResponder(String responderURL) {
    // Created lazily as a synchronized set, so getPositiveOCSPResponders returns null until the
    // first add.
    if (this.positiveOCSPResponders_ == null) {
      this.positiveOCSPResponders_ = Collections
          .synchronizedSet(new HashSet());
    }
    this.positiveOCSPResponders_.add(responderURL);
  }

  /**
   * Adds the OCSP responder URLs from the authority info access extension of
   * the given certificate to the {@linkplain Set} of positive OCSP responders.
   * 
   * @param certificate
   *          the certificate of a positive OCSP responder.
   * @param tid
   *          the transaction id.
   * 
   * @throws PKIException
   *           if adding a positive OCSP fails.
   */
  public void addPositiveOCSPResponder(X509Certificate certificate,
      TransactionId tid) throws PKIException {
    // The set is created before the try, so after a failed extraction getPositiveOCSPResponders
    // returns a set rather than null.
    if (this.positiveOCSPResponders_ == null) {
      this.positiveOCSPResponders_ = Collections
          .synchronizedSet(new HashSet());
    }
    try {
      iaik.x509.X509Certificate iaikCert = Util
          .convertCertificate(certificate);
      AuthorityInfoAccess aia = (AuthorityInfoAccess) iaikCert
          .getExtension(AuthorityInfoAccess.oid);
      if (aia != null) {
        Enumeration e = aia.getAccessDescriptions();
        while (e.hasMoreElements()) {
          AccessDescription ad = (AccessDescription) e.nextElement();
          // Only access descriptions with the OCSP access method and a URI location are taken;
          // other methods and name forms are skipped.
          if (ad.getAccessMethod().equals(ObjectID.ocsp)) {
            GeneralName gn = ad.getAccessLocation();
            if (gn.getType() == GeneralName.uniformResourceIdentifier) {
              String responderURL = (String) gn.getName();
              this.positiveOCSPResponders_.add(responderURL);
              if (log_.isDebugEnabled()) {
                log_.debug(tid, "Added positive OCSP responder:  "
                    + responderURL, null);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      // Only the cause's message is carried over; the exception itself is not attached.
      throw new PKIException("Could not get OCSP responder url from "
          + "certificate: " + e.getMessage(), null, null);
    }
  }

  /**
   * Gets the {@linkplain Set} of positive OCSP responders.
   * 
   * @return the {@linkplain Set} of positive OCSP responders.
   */
  public Set getPositiveOCSPResponders() {
    // Returns the live set, not a copy, so changes made by callers affect this configuration.
    return this.positiveOCSPResponders_;
  }

  public boolean skipIndirectCRLCheckForAlternativeDistributionPoints() {
    return this.skipIndirectCRLCheckForAlternativeDistributionPoints_;
  }

  public DBCrlConfig getDataBaseCRLConfig() {
    // null unless set by setDataBaseCRLConfig.
    return this.dbCrlConfig_;
  }

  /**
   * Sets the configuration of the CRLs kept in a database.
   * 
   * @param dbCrlConfig
   *          the database CRL configuration, or <code>null</code> for none.
   */
  public void setDataBaseCRLConfig(DBCrlConfig dbCrlConfig) {
    this.dbCrlConfig_ = dbCrlConfig;
  }
}
