package iaik.pki.revocation;

import iaik.pki.store.revocation.RevocationInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Base class which defines the basic structure of the
 * {@link iaik.pki.revocation.RevocationStatus certificate status} with an
 * appropriate date describing the time of revocation status information.
 * 
 * 
 */
abstract class CertificateStatus implements RevocationStatus {

    /**
     * Date when status information has been supplied.
     */
    protected Date date_;

    /**
     * Revocation status information supplied by the originating source.
     */
    protected Collection revocationInfoList_;

    /**
     * Creates a certificate status with the appropriate date.
     * 
     * @param date
     *            the date when the status information has been generated =
     *            production time.
     * @pre -
     * @post -
     */
    protected CertificateStatus(Date date) {
        // Every status must have a date. The date is stored as given.
        if (date == null) {

            throw new NullPointerException("Date mustn't be null");
        }
        date_ = date;
    }

    /**
     * Returns the status information date.
     * 
     * @see iaik.pki.revocation.RevocationStatus#getDate()
     * @return the status information date..
     * @pre -
     * @post -
     */
    public Date getDate() {

        return date_;
    }

    /**
     * Abstract method asks the certificate status for its status code.
     * 
     * @return the certificate status code.
     * @pre -
     * @post -
     */
    public abstract String getStatusCode();

    /**
     * @return the revocation info for this status.
     */
    public Collection getRevocationInfoList() {

        // Returns the internal collection, or null if nothing has been added yet.
        return revocationInfoList_;
    }

    /**
     * Adds the revocation info, i.e. a CRL or OCSP response.
     * 
     * @param revocationInfo
     */
    public void addRevocationInfo(RevocationInfo revocationInfo) {

        // A null argument is ignored. The list is created only when the first entry arrives.
        if (revocationInfo != null) {

            if (revocationInfoList_ == null) {

                revocationInfoList_ = new ArrayList(1);
            }
            revocationInfoList_.add(revocationInfo);
        }
    }

    /**
     * Adds all elements of the passed revocation information.
     * 
     * @param revocationInfos
     */
    public void addRevocationInfos(Collection revocationInfos) {

        // A null or empty collection is ignored, so the list stays null rather than becoming
        // empty.
        if (revocationInfos != null && !revocationInfos.isEmpty()) {

            if (revocationInfoList_ == null) {

                // For example, adding 3 infos to a status with no list creates a list of capacity
                // 4.
                revocationInfoList_ = new ArrayList(revocationInfos.size() + 1);
            }
            revocationInfoList_.addAll(revocationInfos);
        }
    }

    /**
     * Returns the status code and the status date of this object.
     * 
     * @return the status code and the status date of this object.
     */
    public String toString() {

        StringBuffer buffer = new StringBuffer();
        buffer.append(getStatusCode());
        buffer.append(" at ");
        buffer.append(date_);
        return buffer.toString();
    }
}
