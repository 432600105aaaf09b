/* Stand-in for the outside toolkit class iaik.x509.ocsp.CertID: only the members this project
   calls, backed by Bouncy Castle (org.bouncycastle.asn1.ocsp.CertID). */
package iaik.x509.ocsp;

import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Hex;

/**
 * Identifies a certificate in OCSP by hash algorithm, hash of the issuer name, hash of the issuer
 * key and serial number. Two CertIDs are equal if these four agree (the hash algorithm compared
 * by its object identifier), so a CertID can serve as hash key.
 */
public class CertID {

    /** The ASN.1 structure. */
    private final org.bouncycastle.asn1.ocsp.CertID certID_;

    /**
     * Creates the CertID of a certificate.
     *
     * @param hashAlgorithm the hash algorithm, e.g. AlgorithmID.sha1
     * @param issuer the issuer name of the certificate
     * @param issuerKey the public key of the issuer
     * @param serialNumber the serial number of the certificate
     * @throws NoSuchAlgorithmException if the hash algorithm is not available
     */
    public CertID(AlgorithmID hashAlgorithm, Name issuer, PublicKey issuerKey,
            BigInteger serialNumber) throws NoSuchAlgorithmException {
        AlgorithmIdentifier algorithm = toAlgorithmIdentifier(hashAlgorithm);
        byte[] nameHash;
        try {
            nameHash = digest(algorithm,
                issuer.toASN1Object().toASN1Primitive().getEncoded(ASN1Encoding.DER));
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot encode issuer name: " + e.getMessage(), e);
        }
        certID_ = new org.bouncycastle.asn1.ocsp.CertID(algorithm, new DEROctetString(nameHash),
            new DEROctetString(keyHash(issuerKey, algorithm)), new ASN1Integer(serialNumber));
    }

    /**
     * Wraps a decoded CertID.
     *
     * @param certID the ASN.1 structure
     */
    CertID(org.bouncycastle.asn1.ocsp.CertID certID) {
        certID_ = certID;
    }

    /**
     * Calculates the hash of a public key as used in CertIDs and key-hash responder ids: the
     * hash of the subjectPublicKey BIT STRING value.
     *
     * @param publicKey the public key
     * @param hashAlgorithm the hash algorithm
     * @return the key hash
     * @throws NoSuchAlgorithmException if the hash algorithm is not available
     */
    public static byte[] calculateIssuerKeyHash(PublicKey publicKey, AlgorithmID hashAlgorithm)
            throws NoSuchAlgorithmException {
        return keyHash(publicKey, toAlgorithmIdentifier(hashAlgorithm));
    }

    /**
     * Returns the ASN.1 structure.
     *
     * @return the CertID structure
     */
    org.bouncycastle.asn1.ocsp.CertID toASN1Structure() {
        return certID_;
    }

    private static AlgorithmIdentifier toAlgorithmIdentifier(AlgorithmID algorithm) {
        return AlgorithmIdentifier.getInstance(algorithm.toASN1Object().toASN1Primitive());
    }

    private static byte[] keyHash(PublicKey publicKey, AlgorithmIdentifier algorithm)
            throws NoSuchAlgorithmException {
        SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(publicKey.getEncoded());
        return digest(algorithm, info.getPublicKeyData().getBytes());
    }

    private static byte[] digest(AlgorithmIdentifier algorithm, byte[] data)
            throws NoSuchAlgorithmException {
        try {
            DigestCalculator calculator =
                new JcaDigestCalculatorProviderBuilder().build().get(algorithm);
            OutputStream out = calculator.getOutputStream();
            out.write(data);
            out.close();
            return calculator.getDigest();
        } catch (Exception e) {
            NoSuchAlgorithmException ex = new NoSuchAlgorithmException(
                "Hash algorithm " + algorithm.getAlgorithm().getId() + " not available");
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Compares hash algorithm (by object identifier), issuer name hash, issuer key hash and
     * serial number.
     *
     * @param obj the object to compare with
     * @return true if obj is a CertID for the same certificate with the same hash algorithm
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertID)) {
            return false;
        }
        org.bouncycastle.asn1.ocsp.CertID other = ((CertID) obj).certID_;
        return certID_.getHashAlgorithm().getAlgorithm()
                .equals(other.getHashAlgorithm().getAlgorithm())
            && Arrays.equals(certID_.getIssuerNameHash().getOctets(),
                other.getIssuerNameHash().getOctets())
            && Arrays.equals(certID_.getIssuerKeyHash().getOctets(),
                other.getIssuerKeyHash().getOctets())
            && certID_.getSerialNumber().getValue().equals(other.getSerialNumber().getValue());
    }

    /**
     * Hash code over the compared fields.
     *
     * @return the hash code
     */
    public int hashCode() {
        return Arrays.hashCode(certID_.getIssuerNameHash().getOctets()) * 31
            + Arrays.hashCode(certID_.getIssuerKeyHash().getOctets()) * 17
            + certID_.getSerialNumber().getValue().hashCode();
    }

    /**
     * Returns the fields as text.
     *
     * @return the text
     */
    public String toString() {
        return "CertID: hashAlgorithm=" + certID_.getHashAlgorithm().getAlgorithm().getId()
            + ", issuerNameHash=" + Hex.toHexString(certID_.getIssuerNameHash().getOctets())
            + ", issuerKeyHash=" + Hex.toHexString(certID_.getIssuerKeyHash().getOctets())
            + ", serialNumber=" + certID_.getSerialNumber().getValue();
    }
}
