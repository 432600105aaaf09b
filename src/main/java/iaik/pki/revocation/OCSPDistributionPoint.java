package iaik.pki.revocation;

/**
 * A distribution point naming an OCSP responder. Its type is "ocsp".
 */
public interface OCSPDistributionPoint extends DistributionPoint {
}
