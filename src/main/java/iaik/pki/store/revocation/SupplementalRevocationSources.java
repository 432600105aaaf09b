/*
 * Holds revocation data supplied by the caller of a validation: a flag fixed at construction and
 * two tables of CRL and OCSP sources. Both tables start as null and are filled only through their
 * setters. The getters hand back the very tables that were stored, so a caller that changes a
 * table after setting it changes what later readers see.
 */
package iaik.pki.store.revocation;

import java.util.Hashtable;

/**
 * Revocation information given by the caller of a validation: CRLs and OCSP responses.
 */
public class SupplementalRevocationSources {

  /**
   * Whether only this revocation information may be used.
   */
  protected boolean useSupplementalRevocationSourcesOnly_;

  /**
   * CRL revocation sources, keyed by normalized issuer name followed by the reason flags.
   */
  protected Hashtable crlRevocationSources_;

  /**
   * OCSP revocation sources, keyed by {@link iaik.x509.ocsp.CertID}.
   */
  protected Hashtable ocspRevocationSources_;

  /**
   * Creates an empty set of supplemental revocation sources.
   *
   * @param useSupplementalRevocationSourcesOnly <code>true</code> if no revocation information
   *        may be downloaded
   */
  public SupplementalRevocationSources(boolean useSupplementalRevocationSourcesOnly) {
    // Only the flag is set here; both tables stay null until their setter is called.
    useSupplementalRevocationSourcesOnly_ = useSupplementalRevocationSourcesOnly;
  }

  /**
   * Tells whether only the supplemental revocation information may be used.
   *
   * @return <code>true</code> if no revocation information may be downloaded
   */
  public boolean useSupplementalRevocationSourcesOnly() {
    return useSupplementalRevocationSourcesOnly_;
  }

  /**
   * Returns the CRL revocation sources.
   *
   * @return the table of {@link CRLRevocationSource} objects keyed by normalized issuer name
   *         followed by the reason flags (e.g. "...-1"), or <code>null</code>
   */
  public Hashtable getCrlRevocationSources() {
    // Returns the stored reference itself; null means no table was ever set, which differs from an
    // empty table.
    return crlRevocationSources_;
  }

  /**
   * Sets the CRL revocation sources.
   *
   * @param crlRevocationSources the table of {@link CRLRevocationSource} objects keyed by
   *        normalized issuer name followed by the reason flags
   */
  public void setCrlRevocationSources(Hashtable crlRevocationSources) {
    // Stores the reference without copying it; passing null clears the CRL table again.
    crlRevocationSources_ = crlRevocationSources;
  }

  /**
   * Returns the OCSP revocation sources.
   *
   * @return the table of {@link OCSPRevocationSource} objects keyed by
   *         {@link iaik.x509.ocsp.CertID}, or <code>null</code>
   */
  public Hashtable getOcspRevocationSources() {
    // Stays null until setOcspRevocationSources has been called with a table.
    return ocspRevocationSources_;
  }

  /**
   * Sets the OCSP revocation sources.
   *
   * @param ocspRevocationSources the table of {@link OCSPRevocationSource} objects keyed by
   *        {@link iaik.x509.ocsp.CertID}
   */
  public void setOcspRevocationSources(Hashtable ocspRevocationSources) {
    // Replaces any earlier table; nothing here checks that the keys are CertIDs or that the values
    // are OCSPRevocationSource objects.
    ocspRevocationSources_ = ocspRevocationSources;
  }
}
