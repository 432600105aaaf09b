/*
 * Attaches a changeable status to a wrapped cert info. The constructor passes the wrapped object
 * to the superclass and records the first status. Both accessors synchronize on this instance, so
 * a status set by one thread is seen by the next reader.
 */
package iaik.pki.store.certinfo;

/**
 * A {@link CertIssuer} that wraps a {@link CertInfo} and adds the status. Everything else,
 * equality included, is answered by the wrapped object.
 */
class CertIssuerImpl extends CertInfoImpl implements CertIssuer {

    /**
     * The status of this issuer.
     */
    protected int status_;

    /**
     * Creates an issuer for the given cert info.
     * 
     * @param wrapped
     *            the cert info of the issuer certificate
     * @param status
     *            the status, -1 to 3
     */
    protected CertIssuerImpl(CertInfo wrapped, int status) {
        super(wrapped);
        status_ = status;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized int getStatus() {
        return status_;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void setStatus(int status) {
        // This uses the same monitor as getStatus, so a new status is visible to later readers on
        // other threads.
        status_ = status;
    }
}
