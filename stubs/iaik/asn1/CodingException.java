/* Stand-in for the outside toolkit class iaik.asn1.CodingException: only the members this
   project calls, backed by Bouncy Castle. */
package iaik.asn1;

/**
 * Signals that an ASN.1 structure could not be encoded or decoded.
 */
public class CodingException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     *
     * @param message the detail message
     */
    public CodingException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and the cause.
     *
     * @param message the detail message
     * @param cause the wrapped exception
     */
    public CodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
