/* Stand-in for the outside toolkit class iaik.security.ec.common.ECPublicKey: only the members
   this project calls, backed by the JDK EC interfaces and Bouncy Castle's key factory. */
package iaik.security.ec.common;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * An EC public key: a point W and the domain parameters.
 */
public class ECPublicKey implements java.security.interfaces.ECPublicKey {

    private static final long serialVersionUID = 1L;

    private final ECParameterSpec params_;

    private final ECPoint w_;

    /**
     * Creates a key.
     *
     * @param params the domain parameters
     * @param w the public point
     */
    public ECPublicKey(ECParameterSpec params, ECPoint w) {
        params_ = params;
        w_ = w;
    }

    /**
     * Returns the domain parameters.
     *
     * @return the parameters
     */
    public ECParameterSpec getParams() {
        return params_;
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
                .generatePublic(new ECPublicKeySpec(w_, params_)).getEncoded();
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
    }
}
