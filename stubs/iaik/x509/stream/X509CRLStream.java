/* Stand-in for the outside toolkit class iaik.x509.stream.X509CRLStream: only the members this
   project calls, written by hand (a streaming CRL parser that never reads ahead); Bouncy Castle
   decodes the single fields and verifies the signature. */
package iaik.x509.stream;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.DerInputStream;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.RevokedCertificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509Extensions;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PublicKey;
import java.security.cert.CRLException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentVerifier;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * Parses a DER encoded X.509 CRL from a stream without holding it in memory and hands its parts
 * to a {@link RevokedCertificatesCRLListener}: {@code header}, one {@code revokedCertificate} call
 * per entry, the CRL extensions and, last, {@code signature} with the result of verifying the
 * signature (over the TBSCertList bytes, fed to the verifier while they are read) under the
 * listener's issuer key. The parser reads no byte beyond the CRL and none before it needs it.
 */
public class X509CRLStream {

    private static final int SEQUENCE = 0x30;
    private static final int INTEGER = 0x02;
    private static final int UTC_TIME = 0x17;
    private static final int GENERALIZED_TIME = 0x18;
    private static final int EXTENSIONS = 0xA0;

    /** Provider for the signature check. */
    private static final BouncyCastleProvider PROVIDER = new BouncyCastleProvider();

    /** Receives the parts of the CRL. */
    private final RevokedCertificatesCRLListener listener_;

    /**
     * Creates a parser that reports to the given listener.
     *
     * @param listener the listener
     */
    public X509CRLStream(RevokedCertificatesCRLListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener must not be null.");
        }
        listener_ = listener;
    }

    /**
     * Parses a DER encoded CRL. When this method returns, the listener has received all parts.
     *
     * @param crlStream the stream positioned at the CRL
     * @throws IOException if reading fails or the stream ends early
     * @throws CRLException if the CRL is malformed
     */
    public void parse(InputStream crlStream) throws IOException, CRLException {
        int outerLength = readHeader(crlStream, SEQUENCE);
        TbsInputStream tbs = new TbsInputStream(crlStream);
        int tbsLength = readHeader(tbs, SEQUENCE);
        long tbsEnd = tbs.count_ + tbsLength;

        byte[] field = readTLV(tbs, readByte(tbs));
        int version = 0;
        if ((field[0] & 0xFF) == INTEGER) {
            version = ASN1Integer.getInstance(decode(field)).intValueExact();
            field = readTLV(tbs, readByte(tbs));
        }
        byte[] innerAlgorithm = field;
        tbs.setVerifier(createVerifier(AlgorithmIdentifier.getInstance(decode(innerAlgorithm))));
        Name issuer;
        try {
            issuer = new Name(new ASN1Object(decode(readTLV(tbs, readByte(tbs)))));
        } catch (CodingException e) {
            throw new CRLException("Invalid CRL issuer: " + e.getMessage(), e);
        }
        Date thisUpdate = decodeTime(readTLV(tbs, readByte(tbs)));
        Date nextUpdate = null;
        boolean headerDone = false;
        while (tbs.count_ < tbsEnd) {
            int tag = readByte(tbs);
            if (!headerDone && nextUpdate == null && (tag == UTC_TIME || tag == GENERALIZED_TIME)) {
                nextUpdate = decodeTime(readTLV(tbs, tag));
                continue;
            }
            if (!headerDone) {
                listener_.header(version, issuer, thisUpdate, nextUpdate);
                headerDone = true;
            }
            if (tag == SEQUENCE) {
                DerInputStream entries = new DerInputStream(tbs, readLength(tbs));
                parseRevokedCertificates(entries);
                // whatever the hook left unread still belongs to the signed data
                byte[] rest = new byte[4096];
                while (entries.read(rest, 0, rest.length) != -1) {
                    // skip
                }
            } else if (tag == EXTENSIONS) {
                try {
                    listener_.extensions(
                        new X509Extensions(new ASN1Object(decode(readTLV(tbs, tag)))));
                } catch (CodingException e) {
                    throw new CRLException("Invalid CRL extensions: " + e.getMessage(), e);
                }
            } else {
                throw new CRLException("Unexpected tag 0x" + Integer.toHexString(tag)
                    + " in TBSCertList.");
            }
        }
        if (tbs.count_ != tbsEnd) {
            throw new CRLException("TBSCertList length mismatch.");
        }
        if (!headerDone) {
            listener_.header(version, issuer, thisUpdate, nextUpdate);
        }

        byte[] outerAlgorithm = readTLV(crlStream, readByte(crlStream));
        byte[] signatureField = readTLV(crlStream, readByte(crlStream));
        if (tbs.count_ + outerAlgorithm.length + signatureField.length != outerLength) {
            throw new CRLException("CertificateList length mismatch.");
        }
        byte[] signatureValue;
        AlgorithmID signatureAlgorithm;
        try {
            signatureValue = ASN1BitString.getInstance(decode(signatureField)).getOctets();
            signatureAlgorithm = new AlgorithmID(new ASN1Object(decode(outerAlgorithm)));
        } catch (CodingException | IllegalArgumentException | IllegalStateException e) {
            throw new CRLException("Invalid CRL signature fields: " + e.getMessage(), e);
        }
        boolean verified = false;
        if (tbs.verifier_ != null && Arrays.equals(innerAlgorithm, outerAlgorithm)) {
            try {
                verified = tbs.verifier_.verify(signatureValue);
            } catch (RuntimeException e) {
                verified = false;
            }
        }
        listener_.signature(signatureAlgorithm, signatureValue, verified);
    }

    /**
     * Parses the content of the revokedCertificates SEQUENCE and hands each entry to the
     * listener. Subclasses may override this to see the stream positions of the entries.
     *
     * @param decoderStream stream over the content of the revokedCertificates SEQUENCE; its
     *     {@code nextTag()} returns -1 at the end of the list
     * @throws IOException if reading fails
     * @throws CRLException if an entry is malformed or the listener rejects it
     */
    public void parseRevokedCertificates(DerInputStream decoderStream)
            throws IOException, CRLException {
        try {
            while (decoderStream.nextTag() != -1) {
                listener_.revokedCertificate(
                    new RevokedCertificate(DerCoder.decode(decoderStream)));
            }
        } catch (CodingException e) {
            throw new CRLException("Cannot decode a revoked certificate entry: " + e.getMessage(),
                e);
        } catch (X509ExtensionException e) {
            throw new CRLException("Cannot read the extensions of a revoked certificate entry: "
                + e.getMessage(), e);
        }
    }

    private ContentVerifier createVerifier(AlgorithmIdentifier algorithm) {
        PublicKey key = listener_.getIssuerKey();
        if (key == null) {
            return null;
        }
        try {
            return new JcaContentVerifierProviderBuilder().setProvider(PROVIDER).build(key)
                .get(algorithm);
        } catch (Exception e) {
            // unsupported key or algorithm: the CRL is reported as not verified
            return null;
        }
    }

    private static Date decodeTime(byte[] encoding) throws IOException, CRLException {
        try {
            return Time.getInstance(decode(encoding)).getDate();
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new CRLException("Invalid time in CRL: " + e.getMessage(), e);
        }
    }

    private static ASN1Primitive decode(byte[] encoding) throws CRLException {
        try {
            return ASN1Primitive.fromByteArray(encoding);
        } catch (IOException e) {
            throw new CRLException("Invalid DER encoding in CRL: " + e.getMessage(), e);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("Unexpected end of CRL data.");
        }
        return b;
    }

    private static int readLength(InputStream in) throws IOException, CRLException {
        int first = readByte(in);
        if (first < 0x80) {
            return first;
        }
        int count = first & 0x7F;
        if (count == 0 || count > 4) {
            throw new CRLException("Unsupported DER length encoding in CRL.");
        }
        long length = 0;
        for (int i = 0; i < count; i++) {
            length = (length << 8) | readByte(in);
        }
        if (length > Integer.MAX_VALUE) {
            throw new CRLException("DER length too large in CRL.");
        }
        return (int) length;
    }

    private static int readHeader(InputStream in, int expectedTag)
            throws IOException, CRLException {
        int tag = readByte(in);
        if (tag != expectedTag) {
            throw new CRLException("Expected tag 0x" + Integer.toHexString(expectedTag)
                + " but found 0x" + Integer.toHexString(tag) + ".");
        }
        return readLength(in);
    }

    /** Reads the rest of a value whose tag was read, returning its whole encoding. */
    private static byte[] readTLV(InputStream in, int tag) throws IOException, CRLException {
        if ((tag & 0x1F) == 0x1F) {
            throw new CRLException("Unsupported high tag number in CRL.");
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream(6);
        header.write(tag);
        int first = readByte(in);
        header.write(first);
        int length = first;
        if (first >= 0x80) {
            int count = first & 0x7F;
            if (count == 0 || count > 4) {
                throw new CRLException("Unsupported DER length encoding in CRL.");
            }
            long l = 0;
            for (int i = 0; i < count; i++) {
                int b = readByte(in);
                header.write(b);
                l = (l << 8) | b;
            }
            if (l > Integer.MAX_VALUE - 6) {
                throw new CRLException("DER length too large in CRL.");
            }
            length = (int) l;
        }
        byte[] result = Arrays.copyOf(header.toByteArray(), header.size() + length);
        int off = header.size();
        while (off < result.length) {
            int n = in.read(result, off, result.length - off);
            if (n < 0) {
                throw new EOFException("Unexpected end of CRL data.");
            }
            off += n;
        }
        return result;
    }

    /**
     * Passes the TBSCertList bytes through, counts them and feeds them to the signature
     * verifier (kept back until the verifier is known).
     */
    private static final class TbsInputStream extends InputStream {

        private final InputStream in_;
        private ByteArrayOutputStream pending_ = new ByteArrayOutputStream();
        private OutputStream signed_;
        private ContentVerifier verifier_;
        private long count_;

        TbsInputStream(InputStream in) {
            in_ = in;
        }

        void setVerifier(ContentVerifier verifier) throws IOException {
            verifier_ = verifier;
            if (verifier != null) {
                signed_ = verifier.getOutputStream();
                pending_.writeTo(signed_);
            }
            pending_ = null;
        }

        public int read() throws IOException {
            int b = in_.read();
            if (b >= 0) {
                count_++;
                if (signed_ != null) {
                    signed_.write(b);
                } else if (pending_ != null) {
                    pending_.write(b);
                }
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = in_.read(b, off, len);
            if (n > 0) {
                count_ += n;
                if (signed_ != null) {
                    signed_.write(b, off, n);
                } else if (pending_ != null) {
                    pending_.write(b, off, n);
                }
            }
            return n;
        }
    }
}
