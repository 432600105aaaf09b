package iaik.pki.revocation;

/**
 * This class bundles the result of the validation of a CRL.
 * 
 * 
 */
class CRLValidationResult {

    /**
     * Is true if CRL is valid.
     */
    protected boolean valid_;

    /**
     * Holds the trust result created by validating the CRL if CRL is valid.
     */
    protected TrustResult trustResult_;

    /**
     * Holds status in case of invalid CRL.
     */
    protected Unknown status_;

    /**
     * Constructor for internal use only, use other constructors instead.
     * 
     * @pre -
     * @post -
     */
    private CRLValidationResult() {
        /*
         * Empty constructor.
         */
    }

    /**
     * Creates a new validation result from the passed
     * {@link TrustResult}.
     * 
     * @param trustResult
     *            the trust result.
     * @pre -
     * @post -
     */
    CRLValidationResult(TrustResult trustResult) {
        // Validity is taken directly from whether the trust result says the CRL's certificate is
        // trusted. The trust result is kept even when it does not.
        valid_ = trustResult.isCertificateTrusted();
        trustResult_ = trustResult;
    }

    /**
     * Creates a new invalid validation result.
     * 
     * @param status
     *            the certificate status causing the CRL to be invalid.
     * @pre -
     * @post -
     */
    CRLValidationResult(Unknown status) {
        // This result carries no trust result, only the status that explains why the CRL is
        // invalid.
        valid_ = false;
        status_ = status;
    }

    /**
     * Returns true if CRL is valid. At the moment, true is always accompanied
     * by a {@link #trustResult_ trust result}.
     * 
     * @return true if CRL is valid.
     * @pre -
     * @post -
     */
    boolean isCrlValid() {

        return valid_;
    }

    /**
     * Returns the trust result or null if CRL is invalid.
     * 
     * @return the trust result or null if CRL is invalid.
     * @pre -
     * @post -
     */
    TrustResult getTrustResult() {

        return trustResult_;
    }

    /**
     * Returns the status code or null in case of valid CRL.
     * 
     * @return the status code or null in case of valid CRL.
     * @pre -
     * @post -
     */
    Unknown getStatus() {

        return status_;
    }
}
