package iaik.pki;

import iaik.asn1.structures.AlgorithmID;
import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;

/**
 * Default PKI profile.
 * 
 */
public class DefaultPKIProfile implements PKIProfile, RevocationProfile,
    ValidationProfile {
  /**
   * Keys are distribution point URIs and values are Long ages; entries here override
   * maxRevocationAge_.
   */
  protected Hashtable maxRevocationAges_ = new Hashtable();

  protected int autoAddCertificates_ = 0;

  protected boolean useAuthorityInfoAccess_ = true;

  protected long maxRevocationAge_ = 0;

  /**
   * By default CRLs are checked before OCSP.
   */
  protected String[] preferredServiceOrder_ = { "crl", "ocsp" };

  protected String ocspRequestHashAlgorithm_ = null;

  /**
   * Collections.EMPTY_SET is immutable, so callers cannot add to the default; replace it through
   * setInitialPolicySet.
   */
  protected Set initialPolicySet_ = Collections.EMPTY_SET;

  protected boolean initialPolicyMappingInhibit_ = false;

  protected boolean initialExplicitPolicy_ = false;

  protected boolean initialAnyPolicyInhibit_ = false;

  protected boolean nameConstraintsProcessing_ = false;

  protected boolean policyProcessing_ = false;

  protected boolean revocationChecking_ = true;

  protected TrustStoreProfile trustStoreProfile_ = null;

  protected TrustStoreProfile indirectRevoctionTrustStoreProfile_ = null;

  public DefaultPKIProfile(TrustStoreProfile trustStoreProfile) {
    // The constructor and setTrustStoreProfile both reject null, so getTrustStoreProfile never
    // returns null.
    if (trustStoreProfile == null) {
      throw new NullPointerException("Trust store profile must not be null.");
    }
    this.trustStoreProfile_ = trustStoreProfile;
  }

  /**
   * Whether untrusted intermediate certificates should be added automatically.
   * 
   * @return the kind of intermediate to be added
   */
  public int autoAddCertificates() {
    return this.autoAddCertificates_;
  }

  /**
   * Sets whether untrusted intermediate certificates shall be added
   * automatically.
   * 
   * @param autoAddCertificates
   *          the kind of intermediate to be added.
   */
  public void setAutoAddCertificates(int autoAddCertificates) {
    // Stored as given, without a range check.
    this.autoAddCertificates_ = autoAddCertificates;
  }

  /**
   * Whether authority info access should be used.
   * 
   * @return whether authority info access should be used
   */
  public boolean useAuthorityInfoAccess() {
    return this.useAuthorityInfoAccess_;
  }

  /**
   * Sets whether authority info access should be used.
   * 
   * @param autoAccessInfoAccess
   *          indicates whether authority info shall be used.
   */
  public void setUseAuthorityInfoAccess(boolean autoAccessInfoAccess) {
    this.useAuthorityInfoAccess_ = autoAccessInfoAccess;
  }

  /**
   * Gets the {@linkplain ValidationProfile}.
   * 
   * @return itself.
   */
  public ValidationProfile getValidationProfile() {
    // Both profile views are this object, so a setter affects validation and revocation alike.
    return this;
  }

  /**
   * Gets the {@linkplain TrustStoreProfile}.
   * 
   * @return the {@linkplain TrustStoreProfile}.
   */
  public TrustStoreProfile getTrustStoreProfile() {
    return this.trustStoreProfile_;
  }

  /**
   * Gets the {@linkplain RevocationProfile}.
   * 
   * @return itself.
   */
  public RevocationProfile getRevocationProfile() {
    return this;
  }

  /**
   * Returns the maximum age a revocation data is allowed to have. If no
   * maximum age is set for the given distribution point, the general maximum
   * age is returned.
   * 
   * @param distributionPointUri
   *          the distribution point URI to which the maximal age shall apply.
   * 
   * @return the maximum age of the revocation data.
   */
  public long getMaxRevocationAge(String distributionPointUri) {
    Long def = null;
    if (distributionPointUri != null) {
      def = (Long) this.maxRevocationAges_.get(distributionPointUri);
    }
    // A per-URI age overrides the general one. A null URI, or one without an entry, falls back to
    // maxRevocationAge_, which defaults to 0.
    return (def == null) ? this.maxRevocationAge_ : def.longValue();
  }

  /**
   * Sets the maximum age a revocation data is allowed to have. The age is
   * applied to all revocation data sources, unless a specific maximum age for a
   * revocation data source is set using
   * {@linkplain #setMaxRevocationAge(String, long)}.
   * 
   * @param maxRevocationAge
   *          the maximum age of the revocation data.
   */
  public void setMaxRevocationAge(long maxRevocationAge) {
    this.maxRevocationAge_ = maxRevocationAge;
  }

  /**
   * Sets the maximum age a revocation data from the given distribution point is
   * allowed to have.
   * 
   * @param uri
   *          the distribution point for which the maximum age is set.
   * @param maxRevocationAge
   *          the maximum age of the revocation data.
   */
  public void setMaxRevocationAge(String uri, long maxRevocationAge) {
    // Hashtable rejects null keys, so a null uri raises NullPointerException here.
    this.maxRevocationAges_.put(uri, new Long(maxRevocationAge));
  }

  /**
   * Gets the preferred order in which the different revocation services shall
   * be checked. The returned array contains strings that denote the
   * corresponding revocation services, as defined in
   * {@linkplain RevocationSourceTypes}.
   * 
   * @param forCertificate
   *          the certificate for which the preferences are requested. It is
   *          ignored by this implementation.
   * 
   * @return an array of strings, denoting the preferred revocation service
   *         order.
   */
  public String[] getPreferredServiceOrder(X509Certificate forCertificate) {
    // Returns the internal array itself, so callers that change its elements change this profile.
    return this.preferredServiceOrder_;
  }

  /**
   * Sets the preferred order in which the different revocation services shall
   * be checked. The array must contain strings denoting the corresponding
   * revocation service, as defined in {@linkplain RevocationSourceTypes}.
   * 
   * @param preferredServiceOrder
   *          an array of strings, denoting the preferred revocation service
   *          order.
   */
  public void setPreferredServiceOrder(String[] preferredServiceOrder) {
    if (preferredServiceOrder == null) {
      throw new NullPointerException("Parameter \"serviceOrder\" must not be "
          + "null.");
    }
    if (preferredServiceOrder.length == 0) {
      throw new IllegalArgumentException("\"serviceOrder\" must not be empty.");
    }

    // One unsupported entry rejects the whole array and leaves the previous order in place.
    for (int i = 0; i < preferredServiceOrder.length; i++) {
      if (!RevocationSourceTypes.ALL.contains(preferredServiceOrder[i])) {
        throw new IllegalArgumentException("Revocation service \""
            + preferredServiceOrder[i] + "\" not supported.");
      }
    }
    // The array is stored without copying once every entry has passed the check.
    this.preferredServiceOrder_ = preferredServiceOrder;
  }

  /**
   * <P>
   * Gets the hash algorithm that is used in OCSP request to hash the issuing
   * certificate and the serial. If none is set, SHA-1 is used.
   * </P>
   * 
   * @return the hash algorithm used in the CertID.
   */
  public String getOCSPRequestHashAlgorithm() {
    // The SHA-1 implementation name is resolved on first use and cached. If resolution fails, the
    // field stays null, null is returned, and the next call tries again.
    if (this.ocspRequestHashAlgorithm_ == null) {
      try {
        this.ocspRequestHashAlgorithm_ = AlgorithmID.sha1
            .getImplementationName();
      } catch (NoSuchAlgorithmException e) {
        // should never happen.
      }
    }

    return this.ocspRequestHashAlgorithm_;

  }

  /**
   * <P>
   * Sets the hash algorithm that is used in OCSP request to hash the issuing
   * certificate and the serial.
   * </P>
   * 
   * @param ocspRequestHashAlgorithm
   *          the hash algorithm used in the CertID.
   * @exception NoSuchAlgorithmException
   *              if the implementation name of the algorithm cannot be
   *              determined.
   */
  public void setOCSPRequestHashAlgorithm(AlgorithmID ocspRequestHashAlgorithm)
      throws NoSuchAlgorithmException {
    if (ocspRequestHashAlgorithm == null) {
      throw new NullPointerException("Algorithm must not be null.");
    }
    // The implementation name is stored, not the AlgorithmID. If getImplementationName throws, the
    // previous setting is kept.
    this.ocspRequestHashAlgorithm_ = ocspRequestHashAlgorithm
        .getImplementationName();
  }

  /**
   * Gets the initial policy PKISTore shall check against. Certification path
   * will be considered valid only if at least one certificate of the
   * certification path contains one of the policies as defined in initialPolicy
   * parameter.
   * 
   * @return the set of initial policies.
   */
  public Set getInitialPolicySet() {
    return this.initialPolicySet_;
  }

  /**
   * Sets the initial policy PKISTore shall check against. Certification path
   * will be considered valid only if at least one certificate of the
   * certification path contains one of the policies as defined in initialPolicy
   * parameter.
   * 
   * @param initialPolicySet
   *          a list of policy oids
   */
  public void setInitialPolicySet(Set initialPolicySet) {
    // Null is mapped to the empty set, so getInitialPolicySet never returns null. A non-null set
    // is stored without copying.
    this.initialPolicySet_ = (initialPolicySet == null)
        ? Collections.EMPTY_SET
        : initialPolicySet;
  }

  /**
   * Gets if policy mapping is inhibited. If true, policy mapping is inhibited
   * for the entire path.
   * 
   * @return whether policy mapping is inhibited
   */
  public boolean getInitialPolicyMappingInhibit() {
    return this.initialPolicyMappingInhibit_;
  }

  /**
   * Sets if policy mapping is inhibited. If true, policy mapping is inhibited
   * for the entire path.
   * 
   * @param initialPolicyMappingInhibit
   *          the initialPolicyMappingInhibit flag.
   */
  public void setInitialPolicyMappingInhibit(boolean initialPolicyMappingInhibit) {
    this.initialPolicyMappingInhibit_ = initialPolicyMappingInhibit;
  }

  /**
   * Gets if an acceptable policy needs to be explicitly identified in every
   * certificate. If true then authorities certificate explicitly acknowledged
   * the initial-policy in certificate chain.
   * 
   * @return true, if an acceptable policy needs to be explicit. False otherwise
   */
  public boolean getInitialExplicitPolicy() {
    return this.initialExplicitPolicy_;
  }

  /**
   * Sets if an acceptable policy needs to be explicitly identified in every
   * certificate. If true then authorities certificate explicitly acknowledged
   * the initial-policy in certificate chain.
   * 
   * @param initialExplicitPolicy
   *          the initial explicit policy flag
   */
  public void setInitialExplicitPolicy(boolean initialExplicitPolicy) {
    this.initialExplicitPolicy_ = initialExplicitPolicy;
  }

  /**
   * Gets whether the inhibiting the anyPolicy OID is processed. If true then
   * anyPolicy is not considered an explicit match for other policies.
   * 
   * @return the anyPolicyInhibit flag
   */
  public boolean getInitialAnyPolicyInhibit() {
    return this.initialAnyPolicyInhibit_;
  }

  /**
   * Sets whether the inhibiting the anyPolicy OID is processed. If true then
   * anyPolicy is not considered an explicit match for other policies.
   * 
   * @param initialAnyPolicyInhibit
   *          the anyPolicyInhibit flag
   */
  public void setInitialAnyPolicyInhibit(boolean initialAnyPolicyInhibit) {
    this.initialAnyPolicyInhibit_ = initialAnyPolicyInhibit;
  }

  /**
   * Gets whether name constraints are processed.
   * 
   * @return whether name constraints are processed.
   */
  public boolean getNameConstraintsProcessing() {
    return this.nameConstraintsProcessing_;
  }

  /**
   * Sets whether name constraints are in certificate chain processed.
   * 
   * @param nameConstraintsProcessing
   *          whether name constraints are processed.
   */
  public void setNameConstraintsProcessing(boolean nameConstraintsProcessing) {
    this.nameConstraintsProcessing_ = nameConstraintsProcessing;
  }

  /**
   * Gets whether policy constraints are processed.
   * 
   * @return whether policy constraints are processed or not.
   */
  public boolean getPolicyProcessing() {
    return this.policyProcessing_;
  }

  /**
   * Sets whether policy constraints are in certificate chain processed.
   * 
   * @param policyProcessing
   *          whether policy constraints are processed or not.
   */
  public void setPolicyProcessing(boolean policyProcessing) {
    this.policyProcessing_ = policyProcessing;
  }

  /**
   * Gets whether certificates should be checked for revocation.
   * 
   * @return whether certificates should be checked for revocation.
   */
  public boolean getRevocationChecking() {
    return this.revocationChecking_;
  }

  /**
   * Sets whether certificates should be checked for revocation.
   * 
   * @param revocationChecking
   *          whether certificates should be checked for revocation.
   */
  public void setRevocationChecking(boolean revocationChecking) {
    this.revocationChecking_ = revocationChecking;
  }

  /**
   * Sets the trust store profile.
   * 
   * @param trustStoreProfile
   *          the trust store profile.
   */
  public void setTrustStoreProfile(TrustStoreProfile trustStoreProfile) {
    if (trustStoreProfile == null) {
      throw new NullPointerException("\"trustStoreProfile\" parameter must not "
          + "be null.");
    }
    this.trustStoreProfile_ = trustStoreProfile;
  }

  /**
   * Sets the {@linkplain TrustStoreProfile} of the trust store that is used
   * when the certificate path to the issuer of a CRL signed using a separate
   * certificate must be built.
   * 
   * @param trustStoreProfile
   *          the {@linkplain TrustStoreProfile}.
   */
  public void setIndirectRevocationTrustStoreProfile(
      TrustStoreProfile trustStoreProfile) {
    if (trustStoreProfile == null) {
      throw new NullPointerException("\"trustStoreProfile\" parameter must not "
          + "be null.");
    }
    // This setter rejects null, so once a profile is set it cannot be reset to the null default.
    this.indirectRevoctionTrustStoreProfile_ = trustStoreProfile;
  }

  /**
   * Gets the {@linkplain TrustStoreProfile} of the trust store that is used
   * when the certificate path to the issuer of a CRL signed using a separate
   * certificate must be built.
   * 
   * @return the indirect revocation trust store, or <code>null</code> if no
   *         such trust store is specified.
   */
  public TrustStoreProfile getIndirectRevocationTrustStoreProfile() {
    // Null until setIndirectRevocationTrustStoreProfile has been called.
    return this.indirectRevoctionTrustStoreProfile_;
  }
}
