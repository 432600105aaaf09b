package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * Invalid certificate status of type "Invalid".
 * 
 * 
 */
class Invalid extends CertificateStatus {

    /**
     * The certificate is invalid because it is not active yet.
     */
    public static final int INVALID_REASON_NOT_VALID_YET = 1;

    /**
     * The certificate is invalid because it is expired.
     */
    public static final int INVALID_REASON_EXPIRED = 2;

    /**
     * The certificate is invalid because it has been revoked.
     */
    public static final int INVALID_REASON_REVOKED = 3;

    /**
     * Indicates the reason for being invalid.
     */
    protected int invalidReason_;

    /**
     * Creates an invalid certificate status with an appropriate date query and
     * the invalid reason (see the INVALID_REASON_... constants).
     * 
     * @param date
     *            the date when the status information has been generated =
     *            production time.
     * @param invalidReason
     *            the invalid reason:
     *            <ul>
     *            <li>{@link #INVALID_REASON_EXPIRED},</li>
     *            <li>{@link #INVALID_REASON_NOT_VALID_YET}, or</li>
     *            <li>{@link #INVALID_REASON_REVOKED}.</li>
     *            </ul>
     * @pre -
     * @post -
     */
    public Invalid(Date date, int invalidReason) {
        super(date);
        if ((invalidReason == Invalid.INVALID_REASON_REVOKED)
                || (invalidReason == Invalid.INVALID_REASON_EXPIRED)
                || (invalidReason == Invalid.INVALID_REASON_NOT_VALID_YET)) {

            invalidReason_ = invalidReason;
        } else {

            throw new PKIRuntimeException(
                    "Internal error, got invalid certificate status code",
                    null, getClass().getName() + ":2");
        }
    }

    /**
     * Returns the status of the certificate.
     * 
     * @return "Invalid".
     * 
     */
    public String getStatusCode() {

        return "Invalid";
    }

    /**
     * Returns the invalid reason (see the INVALID_REASON_... constants).
     * 
     * @return the invalid reason.
     * 
     */
    public int getInvalidReason() {

        return invalidReason_;
    }

    /**
     * @see iaik.pki.revocation.CertificateStatus#toString()
     * @return the certificate status object in a String representation.
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", reason: ");
        // The constructor allows only these three values, so every case is covered.
        switch (getInvalidReason()) {
        case INVALID_REASON_REVOKED:
            buffer.append("certificate revoked");
            break;
        case INVALID_REASON_NOT_VALID_YET:
            buffer.append("certificate not valid yet");
            break;
        case INVALID_REASON_EXPIRED:
            buffer.append("certificate expired");
            break;
        }
        return buffer.toString();
    }
}
