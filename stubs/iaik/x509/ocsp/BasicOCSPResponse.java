/* Stand-in for the outside toolkit class iaik.x509.ocsp.BasicOCSPResponse: only the members this
   project calls, backed by Bouncy Castle (org.bouncycastle.cert.ocsp.BasicOCSPResp). */
package iaik.x509.ocsp;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;

import java.io.IOException;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * A basic OCSP response (id-pkix-ocsp-basic): responder id, production time, single responses,
 * extensions, signature and the certificates sent along.
 */
public class BasicOCSPResponse extends Response {

    /** The response type id-pkix-ocsp-basic (1.3.6.1.5.5.7.48.1.1). */
    public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1");

    /** Response extensions this package understands. */
    private static final ASN1ObjectIdentifier[] SUPPORTED = {
        OCSPObjectIdentifiers.id_pkix_ocsp_nonce,
        OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff,
        Extension.authorityKeyIdentifier
    };

    /** Provider for the signature check. */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /** The decoded response. */
    private final BasicOCSPResp basic_;

    /** The response extensions, or null. */
    private final Extensions extensions_;

    /** The responder id. */
    private final ResponderID responderID_;

    /** The single responses. */
    private final SingleResponse[] singleResponses_;

    /** The certificates sent along. */
    private final X509Certificate[] certificates_;

    /**
     * Wraps a decoded basic response.
     *
     * @param response the ASN.1 structure
     * @throws IOException if a part of the response cannot be decoded
     */
    BasicOCSPResponse(org.bouncycastle.asn1.ocsp.BasicOCSPResponse response) throws IOException {
        super(responseType);
        basic_ = new BasicOCSPResp(response);
        extensions_ = response.getTbsResponseData().getResponseExtensions();
        responderID_ = new ResponderID(basic_.getResponderId().toASN1Primitive());
        ASN1Sequence responses = response.getTbsResponseData().getResponses();
        singleResponses_ = new SingleResponse[responses.size()];
        for (int i = 0; i < singleResponses_.length; i++) {
            singleResponses_[i] = new SingleResponse(
                org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(responses.getObjectAt(i)));
        }
        X509CertificateHolder[] certs = basic_.getCerts();
        certificates_ = new X509Certificate[certs.length];
        try {
            for (int i = 0; i < certs.length; i++) {
                certificates_[i] = new X509Certificate(certs[i].getEncoded());
            }
        } catch (CertificateException e) {
            throw new IOException("Invalid certificate in OCSP response: " + e.getMessage(), e);
        }
    }

    /**
     * Tells whether certificates are sent along with the response.
     *
     * @return true if the response holds at least one certificate
     */
    public boolean containsCertificates() {
        return certificates_.length > 0;
    }

    /**
     * Returns the certificates sent along with the response.
     *
     * @return the certificates (empty if none)
     */
    public X509Certificate[] getCertificates() {
        return (X509Certificate[]) certificates_.clone();
    }

    /**
     * Returns a response extension.
     *
     * @param oid the extension type
     * @return the extension as its V3Extension class, or null if absent
     * @throws X509ExtensionInitException if the extension cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return getExtension(extensions_, oid);
    }

    /**
     * Returns the value of the nonce extension: the bytes carried in its extnValue OCTET STRING,
     * as given to {@link OCSPRequest#setNonce}.
     *
     * @return the nonce value, or null if the response has no nonce
     * @throws X509ExtensionInitException if the extension cannot be read
     */
    public byte[] getNonce() throws X509ExtensionInitException {
        Extension nonce = basic_.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        return nonce == null ? null : nonce.getExtnValue().getOctets();
    }

    /**
     * Returns the time the response was produced.
     *
     * @return producedAt
     */
    public Date getProducedAt() {
        return basic_.getProducedAt();
    }

    /**
     * Returns the responder id.
     *
     * @return the responder id
     */
    public ResponderID getResponderID() {
        return responderID_;
    }

    /**
     * Returns the single response for the given certificate.
     *
     * @param reqCert the certificate (its CertID must equal the one in the response)
     * @return the single response
     * @throws OCSPException if the response holds no single response for the certificate
     */
    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        for (int i = 0; i < singleResponses_.length; i++) {
            if (singleResponses_[i].getReqCert().getReqCert().equals(reqCert.getReqCert())) {
                return singleResponses_[i];
            }
        }
        throw new OCSPException("No single response for " + reqCert);
    }

    /**
     * Returns all single responses.
     *
     * @return the single responses
     */
    public SingleResponse[] getSingleResponses() {
        return (SingleResponse[]) singleResponses_.clone();
    }

    /**
     * Tells whether a response extension is critical but not understood (understood are nonce,
     * archive cutoff and authority key identifier).
     *
     * @return true if an unsupported critical extension is present
     */
    public boolean hasUnsupportedCriticalExtension() {
        return hasUnsupportedCriticalExtension(extensions_, SUPPORTED);
    }

    /**
     * Verifies the response signature with the given key.
     *
     * @param publicKey the responder's public key
     * @return true if the signature is valid
     * @throws OCSPException if the signature cannot be checked (e.g. unknown algorithm or
     *     unsuitable key)
     */
    public boolean verify(PublicKey publicKey) throws OCSPException {
        try {
            return basic_.isSignatureValid(
                new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(publicKey));
        } catch (Exception e) {
            throw new OCSPException("Cannot verify OCSP response signature: " + e.getMessage(), e);
        }
    }
}
