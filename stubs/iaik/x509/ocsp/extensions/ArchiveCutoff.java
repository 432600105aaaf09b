/* Stand-in for the outside toolkit class iaik.x509.ocsp.extensions.ArchiveCutoff: only the members
   this project calls, backed by Bouncy Castle (ASN1GeneralizedTime). */
package iaik.x509.ocsp.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;

/**
 * The OCSP archive cutoff extension (id-pkix-ocsp-archive-cutoff): the time from which on the
 * responder keeps revocation information of expired certificates.
 */
public class ArchiveCutoff extends V3Extension {

    /** The extension type id-pkix-ocsp-archive-cutoff (1.3.6.1.5.5.7.48.1.6). */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.6");

    /** The cutoff time. */
    private Date cutoffTime_;

    /**
     * Creates an empty extension, to be filled by {@link #init}.
     */
    public ArchiveCutoff() {
    }

    /**
     * Decodes the extension value, a GeneralizedTime.
     *
     * @param value the extension value
     * @throws X509ExtensionException if the value is no GeneralizedTime
     */
    public void init(ASN1Object value) throws X509ExtensionException {
        try {
            cutoffTime_ = ASN1GeneralizedTime.getInstance(value.toASN1Primitive()).getDate();
        } catch (IllegalArgumentException | ParseException e) {
            throw new X509ExtensionException("Invalid ArchiveCutoff value: " + e.getMessage());
        }
    }

    /**
     * Returns the extension value, a GeneralizedTime.
     *
     * @return the extension value
     */
    public ASN1Object toASN1Object() {
        return new ASN1Object(new ASN1GeneralizedTime(cutoffTime_));
    }

    /**
     * Returns the extension type.
     *
     * @return {@link #oid}
     */
    public ObjectID getObjectID() {
        return oid;
    }

    /**
     * Returns the archive cutoff time.
     *
     * @return the cutoff time
     */
    public Date getCutoffTime() {
        return cutoffTime_;
    }
}
