/* Stand-in for the outside toolkit class iaik.pkcs.PKCS7CertList: only the members this project
   calls, backed by Bouncy Castle (PKCS#7 / CMS SignedData). */
package iaik.pkcs;

import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * The certificates of a PKCS#7 SignedData structure ("certs-only" list), DER or PEM.
 */
public class PKCS7CertList {

    private final X509Certificate[] certificates_;

    /**
     * Reads a PKCS#7 SignedData structure (DER, or PEM with a PKCS7 / CMS block) from the stream
     * and decodes its certificates.
     *
     * @param in the stream, read to its end
     * @throws IOException if reading fails or the content is no PKCS#7 SignedData
     */
    public PKCS7CertList(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        String head = new String(data, 0, Math.min(data.length, 64), StandardCharsets.US_ASCII).trim();
        if (head.startsWith("-----")) {
            PemReader pem = new PemReader(new InputStreamReader(new ByteArrayInputStream(data),
                StandardCharsets.US_ASCII));
            PemObject object = pem.readPemObject();
            if (object == null) {
                throw new IOException("No PEM block found.");
            }
            data = object.getContent();
        }
        try {
            ASN1Primitive value = ASN1Primitive.fromByteArray(data);
            if (value == null) {
                throw new IOException("No PKCS#7 data: empty input.");
            }
            ContentInfo info = ContentInfo.getInstance(value);
            if (!CMSObjectIdentifiers.signedData.equals(info.getContentType())) {
                throw new IOException("No PKCS#7 SignedData but " + info.getContentType());
            }
            ASN1Set certs = SignedData.getInstance(info.getContent()).getCertificates();
            Vector result = new Vector();
            if (certs != null) {
                for (int i = 0; i < certs.size(); i++) {
                    ASN1Encodable cert = certs.getObjectAt(i);
                    // other certificate choices (attribute certificates, ...) are tagged; skip them
                    if (cert.toASN1Primitive() instanceof ASN1Sequence) {
                        result.addElement(new X509Certificate(
                            cert.toASN1Primitive().getEncoded(ASN1Encoding.DER)));
                    }
                }
            }
            certificates_ = new X509Certificate[result.size()];
            result.copyInto(certificates_);
        } catch (CertificateException | RuntimeException e) {
            throw new IOException("Invalid PKCS#7 certificate list: " + e.getMessage(), e);
        }
    }

    /**
     * Returns the certificates in encoded order.
     *
     * @return the certificates
     */
    public X509Certificate[] getCertificateList() {
        return certificates_.clone();
    }
}
