/*
 * Accepts a public key for status checking unless it is an ECDSA or DSA key whose domain
 * parameters are null. RSA keys and all other key types pass unchecked.
 */
package iaik.pki.revocation;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;

class DefaultKeyParamsChecker implements KeyParamsChecker {

    public boolean checkParams(PublicKey key) {
        if (key instanceof RSAPublicKey) {

            return true;

        } else if (key instanceof ECDSAPublicKey) {

            return ((ECDSAPublicKey) key).getParameter() != null;

        } else if (key instanceof DSAPublicKey) {

            return ((DSAPublicKey) key).getParams() != null;
        }

        return true;
    }
}
