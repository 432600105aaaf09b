/* Stand-in for the outside toolkit class iaik.security.dsa.DSAPublicKey: only the members this
   project calls, backed by Bouncy Castle's ASN.1 classes. */
package iaik.security.dsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.DSAParams;
import java.security.spec.DSAParameterSpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DSAParameter;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

/**
 * A DSA public key; the domain parameters may be absent (inherited from the issuer).
 */
public class DSAPublicKey implements java.security.interfaces.DSAPublicKey {

    private static final long serialVersionUID = 1L;

    private final BigInteger y_;

    /** The domain parameters, null if absent. */
    private final DSAParameterSpec params_;

    /**
     * Decodes a key from its X.509 SubjectPublicKeyInfo encoding.
     *
     * @param encoding the encoding
     * @throws InvalidKeyException if the encoding is no DSA public key
     */
    public DSAPublicKey(byte[] encoding) throws InvalidKeyException {
        try {
            SubjectPublicKeyInfo info = SubjectPublicKeyInfo.getInstance(encoding);
            AlgorithmIdentifier algorithm = info.getAlgorithm();
            if (!X9ObjectIdentifiers.id_dsa.equals(algorithm.getAlgorithm())) {
                throw new InvalidKeyException("No DSA key: " + algorithm.getAlgorithm());
            }
            y_ = ASN1Integer.getInstance(info.parsePublicKey()).getValue();
            if (algorithm.getParameters() == null
                || algorithm.getParameters().toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Null) {
                params_ = null;
            } else {
                DSAParameter p = DSAParameter.getInstance(algorithm.getParameters());
                params_ = new DSAParameterSpec(p.getP(), p.getQ(), p.getG());
            }
        } catch (IOException | RuntimeException e) {
            throw new InvalidKeyException("Invalid DSA public key: " + e.getMessage(), e);
        }
    }

    /**
     * Creates a key from its value and domain parameters.
     *
     * @param y the public value
     * @param p the prime
     * @param q the sub-prime
     * @param g the base
     */
    public DSAPublicKey(BigInteger y, BigInteger p, BigInteger q, BigInteger g) {
        this(y, new DSAParameterSpec(p, q, g));
    }

    /**
     * Creates a key from its value and domain parameters.
     *
     * @param y the public value
     * @param params the domain parameters, null if absent
     */
    public DSAPublicKey(BigInteger y, DSAParameterSpec params) {
        y_ = y;
        params_ = params;
    }

    /**
     * Returns the public value.
     *
     * @return y
     */
    public BigInteger getY() {
        return y_;
    }

    /**
     * Returns the domain parameters.
     *
     * @return the parameters, null if absent
     */
    public DSAParams getParams() {
        return params_;
    }

    /**
     * Returns "DSA".
     *
     * @return the algorithm name
     */
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * Returns "X.509".
     *
     * @return the encoding format
     */
    public String getFormat() {
        return "X.509";
    }

    /**
     * Returns the X.509 SubjectPublicKeyInfo encoding.
     *
     * @return the encoding, null if it cannot be built
     */
    public byte[] getEncoded() {
        AlgorithmIdentifier algorithm = params_ == null
            ? new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa)
            : new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa,
                new DSAParameter(params_.getP(), params_.getQ(), params_.getG()));
        try {
            return new SubjectPublicKeyInfo(algorithm, new ASN1Integer(y_)).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            return null;
        }
    }
}
