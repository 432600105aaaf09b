/* Stand-in for the outside toolkit class iaik.security.ecc.ecdsa.ECDSAParameter: only the
   members this project calls, holding JDK elliptic curve domain parameters. */
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.ECCException;
import iaik.security.ecc.spec.ECCParameterSpec;

import java.security.spec.ECParameterSpec;

/**
 * ECDSA domain parameters.
 */
public class ECDSAParameter {

    private final ECParameterSpec params_;

    /**
     * Creates the parameters from a spec.
     *
     * @param spec the spec
     * @param mode kept for the callers' signature; not used
     * @throws ECCException if the spec holds no parameters
     */
    public ECDSAParameter(ECCParameterSpec spec, int mode) throws ECCException {
        if (spec == null || spec.getParams() == null) {
            throw new ECCException("No elliptic curve parameters given.");
        }
        params_ = spec.getParams();
    }

    /**
     * Wraps JDK domain parameters.
     *
     * @param params the parameters
     */
    ECDSAParameter(ECParameterSpec params) {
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
