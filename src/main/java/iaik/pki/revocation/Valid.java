/*
 * Certificate status that reports a certificate as not revoked. The code string is fixed, and the
 * date is passed to CertificateStatus.
 */
package iaik.pki.revocation;

import java.util.Date;

/**
 * Certificate status "Valid": the certificate is not revoked.
 */
class Valid extends CertificateStatus {

    /**
     * Creates a valid certificate status.
     *
     * @param date the date the status refers to
     */
    public Valid(Date date) {
        super(date);
    }

    /**
     * Returns the status of the certificate.
     *
     * @return "Valid".
     */
    public String getStatusCode() {
        return "Valid";
    }
}
