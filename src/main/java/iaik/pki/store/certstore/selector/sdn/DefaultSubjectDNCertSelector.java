package iaik.pki.store.certstore.selector.sdn;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.x509.X509Certificate;

import java.util.Arrays;

/**
 * This class defines a selector for retrieving certificates based on the
 * certificate's subject DN. If the selector contains a certificate fingerprint,
 * the fingerprint is checked too.
 */
public class DefaultSubjectDNCertSelector implements SubjectDNCertSelector,
    DefaultCertSelector {
  /**
   * Matching uses normalizedSubjectDN_; subjectDN_ is kept for getSubjectDN and for equals and
   * hashCode.
   */
  protected Name subjectDN_;
  protected String normalizedSubjectDN_;
  protected byte[] hash_;
  /**
   * True only for selectors built from a certificate. In that case hash_ holds that certificate's
   * SHA fingerprint, and matches() also requires an equal fingerprint.
   */
  protected boolean hasHash_;

  /**
   * Creates an empty instance of <code>DefaultSubjectDNCertSelector</code>.
   */
  protected DefaultSubjectDNCertSelector() {
    subjectDN_ = null;
    normalizedSubjectDN_ = null;
    hasHash_ = false;
  }

  /**
   * Creates an instance of <code>DefaultSubjectDNCertSelector</code> based on
   * the subject DN and the SHA hash of the given certificate.
   *
   * @param cert
   *          The certificate to create the selector.
   *
   * @throws CertStoreException
   *           if the subjectDN cannot be normalized.
   */
  protected DefaultSubjectDNCertSelector(final X509Certificate cert)
      throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }
    // The cast assumes the certificate returns an iaik Name from getSubjectDN.
    subjectDN_ = (Name) cert.getSubjectDN();
    try {
      // Normalizing once here means matches() only has to normalize the candidate's DN.
      normalizedSubjectDN_ = NameUtils.getNormalizedName(subjectDN_);
    } catch (final UtilsException e) {
      // Each failure site appends its own number to the class name, ":1" to ":4", so the source
      // string shows which constructor or matches() threw.
      throw new CertStoreException("Error normalizing subjectDN: "
          + e.getMessage(), null, getClass().getName() + ":1");
    }

    hash_ = cert.getFingerprintSHA();
    hasHash_ = true;
  }

  /**
   * Creates an instance of <code>DefaultSubjectDNCertSelector</code> based on
   * the given subject DN.
   *
   * @param subjectDN
   *          The subject DN of the certificates to be selected.
   *
   * @throws CertStoreException
   *           if the subjectDN cannot be normalized.
   */
  protected DefaultSubjectDNCertSelector(final Name subjectDN)
      throws CertStoreException {
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"" + "subjectDN"
          + "\" must not be null.");
    }
    try {
      normalizedSubjectDN_ = NameUtils.getNormalizedName(subjectDN);
    } catch (final UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: "
          + e.getMessage(), null, getClass().getName() + ":2");
    }
    subjectDN_ = subjectDN;
    hasHash_ = false;
  }

  /**
   * Creates an instance of <code>DefaultSubjectDNCertSelector</code> based on
   * the given subject DN.
   *
   * @param subjectDN
   *          The subject DN of the certificates to be selected.
   *
   * @throws CertStoreException
   *           if the subjectDN cannot be normalized.
   */
  protected DefaultSubjectDNCertSelector(final String subjectDN)
      throws CertStoreException {
    if (subjectDN == null) {
      throw new NullPointerException("Argument \"" + "subjectDN"
          + "\" must not be null.");
    }
    try {
      // The string is parsed before normalizing, and a parse failure is reported with the same
      // normalization message.
      this.subjectDN_ = NameUtils.getName(subjectDN);
      this.normalizedSubjectDN_ = NameUtils.getNormalizedName(this.subjectDN_);
    } catch (final UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: "
          + e.getMessage(), null, getClass().getName() + ":3");
    }
    hasHash_ = false;
  }

  /**
   * Gets the subject DN of the certificates to be filtered.
   *
   * @return The subject DN of the certificates to be filtered.
   */
  @Override
  public Name getSubjectDN() {
    return subjectDN_;
  }

  /**
   * Gets the normalized subject DN of the certificates to be filtered.
   *
   * @return The normalized subject DN of the certificates to be filtered.
   */
  @Override
  public String getNormalizedSubjectDN() {
    return normalizedSubjectDN_;
  }

  /**
   * Determines wether the certificate filter matches a given certificate. The
   * subject DNs and certificate fingerprints of both certificates must match,
   * if the filter contains a hash value.
   *
   * @param cert
   *          The certificate to check.
   * @param tid
   *          The transaction log id.
   *
   * @return true iff the filter matches the certificate.
   *
   * @throws CertStoreException
   *           if an error occurs normalizing the certificate.
   */
  @Override
  public boolean matches(final X509Certificate cert, final TransactionId tid)
      throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"" + "cert"
          + "\" must not be null.");
    }
    String normalizedSubjectDN;
    try {
      normalizedSubjectDN =
          NameUtils.getNormalizedName((Name) cert.getSubjectDN());
      // Comparing normalized forms lets DNs that differ only in what normalization removes still
      // match.
      if (!normalizedSubjectDN_.equals(normalizedSubjectDN)) {
        return false;
      }
    } catch (UtilsException e) {
      throw new CertStoreException("Error normalizing subjectDN: "
          + e.getMessage(), null, getClass().getName() + ":4");
    }
    // Without a stored fingerprint, every certificate with the same normalized subject DN matches,
    // for example several certificates issued to one subject.
    if (hasHash_) {
      if (Arrays.equals(hash_, cert.getFingerprintSHA())) {
        return true;
      } else {
        return false;
      }
    } else {
      return true;
    }
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + (hasHash_ ? 1231 : 1237);
    result = prime * result + hashCode(hash_);
    result = prime * result
        + ((normalizedSubjectDN_ == null) ? 0 : normalizedSubjectDN_.hashCode());
    result = prime * result + ((subjectDN_ == null) ? 0 : subjectDN_.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof DefaultSubjectDNCertSelector)) {
      return false;
    }
    final DefaultSubjectDNCertSelector other =
 (DefaultSubjectDNCertSelector) obj;
    if (hasHash_ != other.hasHash_) {
      return false;
    }
    // Arrays.equals treats two null arrays as equal, so two selectors without a fingerprint pass
    // this check.
    if (!Arrays.equals(hash_, other.hash_)) {
      return false;
    }
    if (normalizedSubjectDN_ == null) {
      if (other.normalizedSubjectDN_ != null) {
        return false;
      }
    } else {
      if (!normalizedSubjectDN_.equals(other.normalizedSubjectDN_)) {
        return false;
      }
    }
    if (subjectDN_ == null) {
      if (other.subjectDN_ != null) {
        return false;
      }
    } else {
      // The original DNs must be equal as well, so selectors whose DNs only normalize alike are
      // not equal.
      if (!subjectDN_.equals(other.subjectDN_)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Calculates the hash code for the given byte array from its contents.
   *
   * @param array byte array.
   *
   * @return hash code.
   */
  private static int hashCode(final byte[] array) {
    final int prime = 31;
    if (array == null) {
      return 0;
    }
    int result = 1;
    for (int index = 0; index < array.length; index++) {
      // Same scheme as Arrays.hashCode(byte[]): start at 1, multiply by 31 and add each signed
      // byte. For example, {1, 2} gives (31*1+1)*31+2 = 994. Overflow wraps silently, and a null
      // array gives 0.
      result = (prime * result) + array[index];
    }
    return result;
  }
}
