/* Stand-in for the outside toolkit class iaik.x509.ocsp.Response: only the members this project
   calls, backed by Bouncy Castle (org.bouncycastle.asn1.ocsp.ResponseBytes). */
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.X509Extensions;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * The response carried in a successful OCSP response, identified by its type.
 * {@link BasicOCSPResponse} is the type this package decodes.
 */
public class Response {

    /** The response type. */
    private final ObjectID responseType_;

    /**
     * Creates a response of the given type.
     *
     * @param responseType the response type
     */
    Response(ObjectID responseType) {
        responseType_ = responseType;
    }

    /**
     * Returns the response type, e.g. {@link BasicOCSPResponse#responseType}.
     *
     * @return the response type
     */
    public ObjectID getResponseType() {
        return responseType_;
    }

    /**
     * Returns the extension of the given type from an extension list, as typed V3Extension.
     *
     * @param extensions the extensions, or null
     * @param oid the extension type
     * @return the extension, or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    static V3Extension getExtension(Extensions extensions, ObjectID oid)
            throws X509ExtensionInitException {
        if (extensions == null) {
            return null;
        }
        try {
            return new X509Extensions(new ASN1Object(extensions)).getExtension(oid);
        } catch (CodingException e) {
            throw new X509ExtensionInitException("Cannot decode extension " + oid + ": "
                + e.getMessage(), e);
        }
    }

    /**
     * Tells whether an extension list holds a critical extension whose type is not among the
     * supported ones.
     *
     * @param extensions the extensions, or null
     * @param supported the supported extension types
     * @return true if an unsupported critical extension is present
     */
    static boolean hasUnsupportedCriticalExtension(Extensions extensions,
            ASN1ObjectIdentifier[] supported) {
        if (extensions == null) {
            return false;
        }
        ASN1ObjectIdentifier[] critical = extensions.getCriticalExtensionOIDs();
        for (int i = 0; i < critical.length; i++) {
            boolean known = false;
            for (int j = 0; j < supported.length; j++) {
                known |= supported[j].equals(critical[i]);
            }
            if (!known) {
                return true;
            }
        }
        return false;
    }
}
