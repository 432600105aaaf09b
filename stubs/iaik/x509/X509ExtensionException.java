/* Stand-in for the outside toolkit class iaik.x509.X509ExtensionException: only the members this
   project calls, a plain checked exception. */
package iaik.x509;

/**
 * Signals that an X.509 extension cannot be decoded or encoded.
 */
public class X509ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     *
     * @param message the reason
     */
    public X509ExtensionException(String message) {
        super(message);
    }

    /**
     * Creates the exception with its cause.
     *
     * @param message the reason
     * @param cause the wrapped exception
     */
    public X509ExtensionException(String message, Throwable cause) {
        super(message, cause);
    }
}
