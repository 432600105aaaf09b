/* Stand-in for the outside toolkit class iaik.x509.ocsp.OCSPRequest: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.OCSPReqBuilder). */
package iaik.x509.ocsp;

import iaik.asn1.CodingException;
import iaik.x509.X509ExtensionException;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * An unsigned OCSP request: a list of requests and an optional nonce.
 */
public class OCSPRequest {

    /** The requests. */
    private Request[] requestList_ = new Request[0];

    /** The value of the nonce extension, or null. */
    private byte[] nonce_;

    /**
     * Creates an empty request.
     */
    public OCSPRequest() {
    }

    /**
     * Sets the list of requests.
     *
     * @param requestList the requests
     */
    public void setRequestList(Request[] requestList) {
        requestList_ = requestList == null ? new Request[0] : (Request[]) requestList.clone();
    }

    /**
     * Returns the list of requests.
     *
     * @return the requests
     */
    public Request[] getRequestList() {
        return (Request[]) requestList_.clone();
    }

    /**
     * Sets the nonce extension (id-pkix-ocsp-nonce, not critical).
     *
     * @param nonce the extension value, i.e. the bytes carried in the extnValue OCTET STRING
     * @throws X509ExtensionException if the extension cannot be set
     */
    public void setNonce(byte[] nonce) throws X509ExtensionException {
        nonce_ = nonce == null ? null : (byte[]) nonce.clone();
    }

    /**
     * Returns the DER encoding of the request (as sent by HTTP POST).
     *
     * @return the DER encoding
     * @throws CodingException if the request cannot be encoded
     */
    public byte[] getEncoded() throws CodingException {
        try {
            OCSPReqBuilder builder = new OCSPReqBuilder();
            for (int i = 0; i < requestList_.length; i++) {
                CertID certID = (CertID) requestList_[i].getReqCert().getReqCert();
                builder.addRequest(new CertificateID(certID.toASN1Structure()));
            }
            if (nonce_ != null) {
                builder.setRequestExtensions(new Extensions(new Extension(
                    OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce_))));
            }
            return ASN1Primitive.fromByteArray(builder.build().getEncoded())
                .getEncoded(ASN1Encoding.DER);
        } catch (org.bouncycastle.cert.ocsp.OCSPException | IOException e) {
            throw new CodingException("Cannot encode OCSP request: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the request as text.
     *
     * @param detailed true to list every request
     * @return the text
     */
    public String toString(boolean detailed) {
        StringBuffer sb = new StringBuffer("OCSPRequest: ");
        sb.append(requestList_.length).append(" request(s)");
        if (nonce_ != null) {
            sb.append(", nonce=").append(Hex.toHexString(nonce_));
        }
        if (detailed) {
            for (int i = 0; i < requestList_.length; i++) {
                sb.append("\n  ").append(requestList_[i]);
            }
        }
        return sb.toString();
    }
}
