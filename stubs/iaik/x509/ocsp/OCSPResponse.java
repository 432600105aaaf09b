/* Stand-in for the outside toolkit class iaik.x509.ocsp.OCSPResponse: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.OCSPResp). */
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.ResponseBytes;
import org.bouncycastle.cert.ocsp.OCSPResp;

/**
 * An OCSP response: the response status and, if successful, the response it carries.
 */
public class OCSPResponse {

    /** Names of the response status values 0 to 6 (4 is not used). */
    private static final String[] STATUS_NAMES = {
        "successful", "malformedRequest", "internalError", "tryLater", null, "sigRequired",
        "unauthorized"
    };

    /** The decoded response. */
    private final OCSPResp ocspResp_;

    /** The DER encoding. */
    private final byte[] encoded_;

    /** The carried response, or null if the status is not successful. */
    private final Response response_;

    /**
     * Reads a DER encoded OCSP response from the stream (one ASN.1 value, nothing after it).
     *
     * @param is the stream
     * @throws IOException if reading fails or the data is no OCSP response
     */
    public OCSPResponse(InputStream is) throws IOException {
        try {
            ocspResp_ = new OCSPResp(is);
            encoded_ = ocspResp_.toASN1Structure().getEncoded(ASN1Encoding.DER);
            ResponseBytes bytes = ocspResp_.toASN1Structure().getResponseBytes();
            if (bytes == null) {
                response_ = null;
            } else {
                ObjectID type = new ObjectID(bytes.getResponseType().getId());
                if (iaik.x509.ocsp.BasicOCSPResponse.responseType.equals(type)) {
                    response_ = new iaik.x509.ocsp.BasicOCSPResponse(
                        BasicOCSPResponse.getInstance(bytes.getResponse().getOctets()));
                } else {
                    response_ = new Response(type);
                }
            }
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException e) {
            throw new IOException("Invalid OCSP response: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the DER encoding.
     *
     * @return the DER encoding
     */
    public byte[] getEncoded() {
        return (byte[]) encoded_.clone();
    }

    /**
     * Returns the response status: 0 successful, 1 malformedRequest, 2 internalError,
     * 3 tryLater, 5 sigRequired, 6 unauthorized.
     *
     * @return the response status
     */
    public int getResponseStatus() {
        return ocspResp_.getStatus();
    }

    /**
     * Returns the name of the response status, e.g. "successful".
     *
     * @return the status name
     */
    public String getResponseStatusName() {
        int status = getResponseStatus();
        if (status >= 0 && status < STATUS_NAMES.length && STATUS_NAMES[status] != null) {
            return STATUS_NAMES[status];
        }
        return "unknown (" + status + ")";
    }

    /**
     * Returns the carried response: a {@link iaik.x509.ocsp.BasicOCSPResponse} for the basic
     * type.
     *
     * @return the response, or null if the status is not successful
     */
    public Response getResponse() {
        return response_;
    }
}
