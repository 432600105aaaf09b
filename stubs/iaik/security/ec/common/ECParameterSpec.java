/* Stand-in for the outside toolkit class iaik.security.ec.common.ECParameterSpec: only what this
   project needs (elliptic curve domain parameters, as the JDK class). */
package iaik.security.ec.common;

import java.math.BigInteger;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * Elliptic curve domain parameters.
 */
public class ECParameterSpec extends java.security.spec.ECParameterSpec {

    /**
     * Creates domain parameters.
     *
     * @param curve the curve
     * @param g the generator
     * @param n the order of the generator
     * @param h the cofactor
     */
    public ECParameterSpec(EllipticCurve curve, ECPoint g, BigInteger n, int h) {
        super(curve, g, n, h);
    }
}
