/* Stand-in for the outside toolkit class iaik.utils.Util: only the members this project calls,
   backed by Bouncy Castle and the JDK. */
package iaik.utils;

import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Hex formatting, stream reading and certificate decoding helpers.
 */
public class Util {

    private Util() {
    }

    /**
     * Returns the bytes as lower-case hex, two digits per byte, joined by the separator.
     *
     * @param bytes the bytes
     * @param separator the text put between two bytes, e.g. ""
     * @return the hex text, "null" if bytes is null
     */
    public static String toString(byte[] bytes, String separator) {
        if (bytes == null) {
            return "null";
        }
        return toString(bytes, 0, bytes.length, separator);
    }

    /**
     * Returns the bytes as lower-case hex, two digits per byte, joined by ":".
     *
     * @param bytes the bytes
     * @return the hex text, "null" if bytes is null
     */
    public static String toString(byte[] bytes) {
        return toString(bytes, ":");
    }

    /**
     * Returns a range of the bytes as lower-case hex, two digits per byte, joined by the separator.
     *
     * @param bytes the bytes
     * @param offset the index of the first byte
     * @param length the number of bytes
     * @param separator the text put between two bytes, e.g. ""
     * @return the hex text
     */
    public static String toString(byte[] bytes, int offset, int length, String separator) {
        StringBuilder sb = new StringBuilder(length * (2 + separator.length()));
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                sb.append(separator);
            }
            sb.append(Character.forDigit((bytes[i] >> 4) & 0x0f, 16));
            sb.append(Character.forDigit(bytes[i] & 0x0f, 16));
        }
        return sb.toString();
    }

    /**
     * Returns a hash code over the content of the bytes.
     *
     * @param bytes the bytes
     * @return the hash code
     */
    public static int calculateHashCode(byte[] bytes) {
        return Arrays.hashCode(bytes);
    }

    /**
     * Reads the stream to its end.
     *
     * @param in the stream
     * @return all bytes read
     * @throws IOException if reading fails
     */
    public static byte[] readStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Converts a certificate to an {@link X509Certificate} (re-parsing its encoding).
     *
     * @param certificate the certificate
     * @return the certificate itself if it already is one, else the re-parsed certificate
     * @throws CertificateException if the encoding cannot be parsed
     */
    public static X509Certificate convertCertificate(java.security.cert.X509Certificate certificate)
        throws CertificateException {
        if (certificate instanceof X509Certificate) {
            return (X509Certificate) certificate;
        }
        return new X509Certificate(certificate.getEncoded());
    }

    /**
     * Reads one certificate or a chain from the stream: DER (one certificate or several
     * certificates one after the other) or PEM (one or several CERTIFICATE blocks, text around
     * them skipped).
     * Other content (PKCS#7, PkiPath, empty input) is rejected.
     *
     * @param in the stream, read to its end
     * @return the certificates in the order read
     * @throws CertificateException if the content holds no certificate or is no certificate data
     * @throws IOException if reading fails
     */
    public static X509Certificate[] readCertificateChain(InputStream in)
        throws CertificateException, IOException {
        byte[] data = readStream(in);
        Vector certs = new Vector();
        if (new String(data, StandardCharsets.US_ASCII).contains("-----BEGIN ")) {
            Reader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.US_ASCII);
            PemReader pem = new PemReader(reader);
            PemObject object;
            while ((object = pem.readPemObject()) != null) {
                if (object.getType().equals("CERTIFICATE") || object.getType().equals("X509 CERTIFICATE")) {
                    certs.addElement(new X509Certificate(checkCertificate(object.getContent())));
                }
            }
        } else {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            while (bytes.available() > 0) {
                int from = data.length - bytes.available();
                try {
                    DerCoder.decode(bytes);
                } catch (CodingException e) {
                    throw new CertificateException("No DER certificate: " + e.getMessage(), e);
                }
                int to = data.length - bytes.available();
                certs.addElement(new X509Certificate(checkCertificate(Arrays.copyOfRange(data, from, to))));
            }
        }
        if (certs.isEmpty()) {
            throw new CertificateException("No certificate found.");
        }
        X509Certificate[] result = new X509Certificate[certs.size()];
        certs.copyInto(result);
        return result;
    }

    /**
     * Decodes a PkiPath: a DER SEQUENCE OF Certificate.
     *
     * @param encoding the PkiPath encoding
     * @return the certificates in encoded order
     * @throws CertificateException if the encoding is no PkiPath
     */
    public static X509Certificate[] decodePkiPath(byte[] encoding) throws CertificateException {
        ASN1Sequence path;
        try {
            ASN1Primitive value = ASN1Primitive.fromByteArray(encoding);
            if (value == null) {
                throw new CertificateException("No PkiPath: empty input.");
            }
            path = ASN1Sequence.getInstance(value);
        } catch (IOException | IllegalArgumentException e) {
            throw new CertificateException("No PkiPath: " + e.getMessage(), e);
        }
        X509Certificate[] certs = new X509Certificate[path.size()];
        for (int i = 0; i < certs.length; i++) {
            try {
                byte[] cert = path.getObjectAt(i).toASN1Primitive().getEncoded(ASN1Encoding.DER);
                certs[i] = new X509Certificate(checkCertificate(cert));
            } catch (IOException e) {
                throw new CertificateException("Invalid certificate in PkiPath: " + e.getMessage(), e);
            }
        }
        return certs;
    }

    /**
     * Checks that the bytes are exactly one Certificate structure.
     *
     * @param encoding the bytes
     * @return encoding
     * @throws CertificateException if the bytes are no certificate
     */
    private static byte[] checkCertificate(byte[] encoding) throws CertificateException {
        try {
            Certificate.getInstance(ASN1Primitive.fromByteArray(encoding));
        } catch (IOException | RuntimeException e) {
            throw new CertificateException("No certificate: " + e.getMessage(), e);
        }
        return encoding;
    }
}
