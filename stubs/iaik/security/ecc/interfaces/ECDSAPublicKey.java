/* Stand-in for the outside toolkit interface iaik.security.ecc.interfaces.ECDSAPublicKey: only
   the members this project calls. */
package iaik.security.ecc.interfaces;

import iaik.security.ecc.ecdsa.ECDSAParameter;

import java.security.PublicKey;

/**
 * An ECDSA public key of the toolkit.
 */
public interface ECDSAPublicKey extends PublicKey {

    /**
     * Returns the domain parameters.
     *
     * @return the parameters, null if absent
     */
    ECDSAParameter getParameter();
}
