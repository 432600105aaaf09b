/* Stand-in for the outside toolkit class iaik.security.ec.common.ECKeyFactory: only the members
   this project calls, backed by the JDK EC interfaces and Bouncy Castle's key factory. */
package iaik.security.ec.common;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Converts EC public keys to {@link ECPublicKey}.
 */
public class ECKeyFactory {

    private ECKeyFactory() {
    }

    /**
     * Converts an EC public key to an {@link ECPublicKey}.
     *
     * @param key a JDK EC key or any EC key with an X.509 encoding
     * @return the key as {@link ECPublicKey}
     * @throws InvalidKeyException if the key is no EC public key
     */
    public static PublicKey translateKey(PublicKey key) throws InvalidKeyException {
        if (key instanceof ECPublicKey) {
            return key;
        }
        java.security.interfaces.ECPublicKey ecKey;
        if (key instanceof java.security.interfaces.ECPublicKey) {
            ecKey = (java.security.interfaces.ECPublicKey) key;
        } else {
            try {
                ecKey = (java.security.interfaces.ECPublicKey) KeyFactory
                    .getInstance("EC", new BouncyCastleProvider())
                    .generatePublic(new X509EncodedKeySpec(key.getEncoded()));
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new InvalidKeyException("No EC public key: " + e.getMessage(), e);
            }
        }
        java.security.spec.ECParameterSpec p = ecKey.getParams();
        ECParameterSpec params = p == null ? null
            : new ECParameterSpec(p.getCurve(), p.getGenerator(), p.getOrder(), p.getCofactor());
        return new ECPublicKey(params, ecKey.getW());
    }
}
