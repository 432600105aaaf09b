/* Stand-in for the outside toolkit class iaik.x509.ocsp.SingleResponse: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.SingleResp). */
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.ocsp.extensions.ArchiveCutoff;

import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.SingleResp;

/**
 * The status of one certificate in a basic OCSP response.
 */
public class SingleResponse {

    /** Single extensions this package understands. */
    private static final ASN1ObjectIdentifier[] SUPPORTED = {
        OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff,
        ISISMTTObjectIdentifiers.id_isismtt_at_certHash
    };

    /** The decoded single response. */
    private final SingleResp resp_;

    /** The single extensions, or null. */
    private final Extensions extensions_;

    /** The certificate the response is about. */
    private final ReqCert reqCert_;

    /** The certificate status. */
    private final CertStatus certStatus_;

    /**
     * Wraps a decoded single response.
     *
     * @param response the ASN.1 structure
     */
    SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse response) {
        resp_ = new SingleResp(response);
        extensions_ = response.getSingleExtensions();
        reqCert_ = new ReqCert(0, new CertID(response.getCertID()));
        certStatus_ = new CertStatus(resp_.getCertStatus());
    }

    /**
     * Returns the certificate this response is about.
     *
     * @return the ReqCert (type certID)
     */
    public ReqCert getReqCert() {
        return reqCert_;
    }

    /**
     * Returns the certificate status.
     *
     * @return the status
     */
    public CertStatus getCertStatus() {
        return certStatus_;
    }

    /**
     * Returns thisUpdate.
     *
     * @return the time the status was known to be correct
     */
    public Date getThisUpdate() {
        return resp_.getThisUpdate();
    }

    /**
     * Returns nextUpdate.
     *
     * @return the time newer information will be available, or null if absent
     */
    public Date getNextUpdate() {
        return resp_.getNextUpdate();
    }

    /**
     * Returns a single extension.
     *
     * @param oid the extension type
     * @return the extension as its V3Extension class, or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return Response.getExtension(extensions_, oid);
    }

    /**
     * Returns the time of the archive cutoff single extension.
     *
     * @return the cutoff time, or null if the extension is absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public Date getArchiveCutoff() throws X509ExtensionInitException {
        ArchiveCutoff cutoff = (ArchiveCutoff) getExtension(ArchiveCutoff.oid);
        return cutoff == null ? null : cutoff.getCutoffTime();
    }

    /**
     * Tells whether a single extension is critical but not understood (understood are archive
     * cutoff and CertHash).
     *
     * @return true if an unsupported critical extension is present
     */
    public boolean hasUnsupportedCriticalExtension() {
        return Response.hasUnsupportedCriticalExtension(extensions_, SUPPORTED);
    }
}
