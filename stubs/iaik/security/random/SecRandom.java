/* Stand-in for the outside toolkit class iaik.security.random.SecRandom: only the members this
   project calls, backed by java.security.SecureRandom. */
package iaik.security.random;

import java.security.SecureRandom;

/**
 * Source of secure random generators.
 */
public class SecRandom {

    private SecRandom() {
    }

    /**
     * Returns a new secure random generator of the JDK's default kind.
     *
     * @return the generator
     */
    public static SecureRandom getDefault() {
        return new SecureRandom();
    }
}
