/* Stand-in for the outside toolkit class iaik.security.ecc.ECCException: only what this project
   needs. */
package iaik.security.ecc;

/**
 * Signals a problem with elliptic curve parameters or keys.
 */
public class ECCException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     *
     * @param message the detail message
     */
    public ECCException(String message) {
        super(message);
    }
}
