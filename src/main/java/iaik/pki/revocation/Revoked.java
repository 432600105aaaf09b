package iaik.pki.revocation;

import iaik.pki.PKIRuntimeException;

import java.util.Date;

/**
 * The class <code>Revoked</code> contains a revocation reason.
 */
class Revoked extends Invalid implements RevocationStatusRevoked {

    protected String revocationReason_;
	protected Date revocationDate_;

   /**
    * Constructor.
    */
    public Revoked (Date statusDate, int revocationReasonCode, Date revocationDate) {
        super(statusDate, 3);
        // The code must be a valid index into ALL_ARRAY, 0 to length minus one. Out-of-range
        // values raise PKIRuntimeException instead of ArrayIndexOutOfBoundsException.
        if (revocationReasonCode >= ALL_ARRAY.length || revocationReasonCode < 0) {
            throw new PKIRuntimeException("Unexpected RevocationReasonCode " + revocationReasonCode, null, getClass().getName() + ":1");
        }
        // The reason text is stored, not the numeric code.
        revocationReason_ = ALL_ARRAY[revocationReasonCode];
        // The revocation date is stored as given and is not checked for null.
        revocationDate_ = revocationDate;
        return;
    }

    /**
     * Returns the revocation reason.
     * @return the revocation reason.
     */
    public String getRevocationReason() {
        return revocationReason_;
    }

    /**
     * Returns the revocation date.
     * @return the revocation date.
     */
    public Date getRevocationDate() {
        return revocationDate_;
    }

    /**
     * Returns a <code>String</code> representation.
     * @return	a <code>String</code> representation.
     */
    public String toString() {
    	StringBuffer buffer = new StringBuffer();
        buffer.append(super.toString());
        buffer.append(", revocation reason: ");
        buffer.append(getRevocationReason());
        buffer.append(", revocation date: ");
        buffer.append(getRevocationDate());
        return buffer.toString();
    }
}
