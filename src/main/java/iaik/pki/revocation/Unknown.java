package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * Certificate status unknown.
 */
class Unknown extends CertificateStatus implements RevocationStatusUnknown {

    /**
     * The Unknown reason.
     */
    protected String unknownReason_;

    /**
     * Constructor.
     *
     * @param date          the date from which the status is valid
     * @param unknownReason reason why the certificate status is unknown
     *
     * @throws PKIRuntimeException if an invalid Unknown reason is given.
     */
    public Unknown(Date date, String unknownReason) {
        super(date);
        // The reason must be one of the strings in ALL. Anything else is rejected before the field
        // is set.
        if (!ALL.contains(unknownReason)) {
            throw new PKIRuntimeException("Got invalid Unknown reason code: " + unknownReason, null, getClass().getName() + ":1");
        }
        unknownReason_ = unknownReason;
        return;
    }

    /* (non-Javadoc)
     * @see iaik.pki.revocation.RevocationStatusUnknown#getUnknownReason()
     */
	public String getUnknownReason() {
		return unknownReason_;
	}

	/**
	 * The status code is fixed, whatever the reason.
	 */
	public String getStatusCode() {
        return "Unknown";
    }
}
