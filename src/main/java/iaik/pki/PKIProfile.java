package iaik.pki;

import iaik.pki.pathvalidation.ValidationProfile;
import iaik.pki.revocation.RevocationProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

/**
 * The settings a {@link PKIModule} validates with.
 *
 * @see DefaultPKIProfile
 */
public interface PKIProfile {

    /**
     * Returns the profile of the trust store holding the trust anchors.
     *
     * @return the trust store profile
     */
    TrustStoreProfile getTrustStoreProfile();

    /**
     * Returns the settings of the path validation.
     *
     * @return the validation profile
     */
    ValidationProfile getValidationProfile();

    /**
     * Returns the settings of the revocation checking.
     *
     * @return the revocation profile
     */
    RevocationProfile getRevocationProfile();

    /**
     * Tells which certificates are added to the writeable cert store: 0 = none, 1 = the
     * intermediate certificates, 2 = all certificates including the end entity certificate.
     *
     * @return 0, 1 or 2
     */
    int autoAddCertificates();

    /**
     * Tells whether issuer certificates may be fetched from the locations named in the
     * AuthorityInfoAccess extension.
     *
     * @return <code>true</code> to use the AuthorityInfoAccess extension
     */
    boolean useAuthorityInfoAccess();

    /**
     * Returns the profile of the trust store for the signers of indirect revocation
     * information.
     *
     * @return the trust store profile, or <code>null</code> to use
     *         {@link #getTrustStoreProfile()}
     */
    TrustStoreProfile getIndirectRevocationTrustStoreProfile();
}
