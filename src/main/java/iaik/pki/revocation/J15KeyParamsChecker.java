/*
 * Checks key parameters in the same way as DefaultKeyParamsChecker, and additionally handles
 * java.security.interfaces.ECPublicKey, whose parameters must be non-null. The static initializer
 * of AbstractCertificateStatusChecker loads this class by name when
 * Configurator.isEccelerateInstalled() returns true.
 */
package iaik.pki.revocation;

import iaik.security.dsa.DSAPublicKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.security.rsa.RSAPublicKey;

import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;

public class J15KeyParamsChecker implements KeyParamsChecker {

    public boolean checkParams(PublicKey key) {
        if (key instanceof RSAPublicKey) {

            return true;

        } else if (key instanceof ECPublicKey) {

            return ((ECPublicKey) key).getParams() != null;

        } else if (key instanceof ECDSAPublicKey) {

            return ((ECDSAPublicKey) key).getParameter() != null;

        } else if (key instanceof DSAPublicKey) {

            return ((DSAPublicKey) key).getParams() != null;
        }

        return true;
    }
}
