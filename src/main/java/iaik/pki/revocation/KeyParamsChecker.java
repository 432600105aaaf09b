package iaik.pki.revocation;

import java.security.PublicKey;

/**
 * Decides whether a public key carries the domain parameters it needs to verify a signature by
 * itself.
 */
public interface KeyParamsChecker {

    /**
     * Checks whether the given key can be used to verify a signature without inheriting domain
     * parameters from elsewhere.
     *
     * @param key the public key to check
     * @return <code>true</code> if the key carries its parameters (or needs none),
     *         <code>false</code> if its parameters are missing
     */
    public boolean checkParams(PublicKey key);
}
