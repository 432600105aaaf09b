/* Stand-in for the outside toolkit class iaik.security.rsa.RSAPublicKey: the project only tests
   keys with instanceof against it. */
package iaik.security.rsa;

/**
 * An RSA public key of the toolkit. No key of this project is of this type; JDK and Bouncy
 * Castle RSA keys are not instances of it.
 */
public abstract class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

    /**
     * Abstract and empty, unlike the toolkit class, which is a concrete key with its own
     * constructors, so no JDK or Bouncy Castle key passes an instanceof test against it.
     */
    private static final long serialVersionUID = 1L;
}
