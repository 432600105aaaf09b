/* Stand-in for the outside toolkit class iaik.security.ecc.ecdsa.ECPublicKey: only the members
   this project calls, backed by the JDK EC interfaces and Bouncy Castle's key factory. */
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An ECDSA public key: a point W and the domain parameters (also usable as JDK EC key).
 */
public class ECPublicKey implements ECDSAPublicKey, java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECDSAParameter parameter_;

    private final ECPoint w_;

    /**
     * Creates a key.
     *
     * @param parameter the domain parameters
     * @param w the public point
     */
    public ECPublicKey(ECDSAParameter parameter, ECPoint w) {
        parameter_ = parameter;
        w_ = w;
    }

    /**
     * Decodes a key from its X.509 SubjectPublicKeyInfo encoding.
     *
     * @param encoding the encoding
     * @throws InvalidKeyException if the encoding is no EC public key
     */
    public ECPublicKey(byte[] encoding) throws InvalidKeyException {
        java.security.interfaces.ECPublicKey key;
        try {
            key = (java.security.interfaces.ECPublicKey) KeyFactory
                .getInstance("EC", new BouncyCastleProvider())
                .generatePublic(new X509EncodedKeySpec(encoding));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new InvalidKeyException("Invalid EC public key: " + e.getMessage(), e);
        }
        parameter_ = key.getParams() == null ? null : new ECDSAParameter(key.getParams());
        w_ = key.getW();
    }

    /**
     * Returns the domain parameters.
     *
     * @return the parameters, null if absent
     */
    public ECDSAParameter getParameter() {
        return parameter_;
    }

    /**
     * Returns the domain parameters as JDK spec.
     *
     * @return the parameters, null if absent
     */
    public ECParameterSpec getParams() {
        return parameter_ == null ? null : parameter_.getParams();
    }

    /**
     * Returns the public point.
     *
     * @return W
     */
    public ECPoint getW() {
        return w_;
    }

    /**
     * Returns "EC".
     *
     * @return the algorithm name
     */
    public String getAlgorithm() {
        return "EC";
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
        try {
            return KeyFactory.getInstance("EC", new BouncyCastleProvider())
                .generatePublic(new ECPublicKeySpec(w_, getParams())).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
