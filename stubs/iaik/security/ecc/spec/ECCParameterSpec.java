/* Stand-in for the outside toolkit class iaik.security.ecc.spec.ECCParameterSpec: only what
   this project needs (a holder of JDK elliptic curve domain parameters). */
package iaik.security.ecc.spec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;

/**
 * Elliptic curve domain parameters given by a user.
 */
public class ECCParameterSpec implements AlgorithmParameterSpec {

    private final ECParameterSpec params_;

    /**
     * Creates the spec.
     *
     * @param params the domain parameters
     */
    public ECCParameterSpec(ECParameterSpec params) {
        params_ = params;
    }

    /**
     * Returns the domain parameters.
     *
     * @return the parameters
     */
    public ECParameterSpec getParams() {
        return params_;
    }
}
