/* Stand-in for the outside toolkit class iaik.x509.ocsp.OCSPException: only the members this
   project calls, backed by Bouncy Castle. */
package iaik.x509.ocsp;

/**
 * Signals a problem with OCSP data.
 */
public class OCSPException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     *
     * @param message the detail message
     */
    public OCSPException(String message) {
        super(message);
    }

    /**
     * Creates the exception with a message and the cause.
     *
     * @param message the detail message
     * @param cause the wrapped exception
     */
    public OCSPException(String message, Throwable cause) {
        super(message, cause);
    }
}
