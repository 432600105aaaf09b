/* Stand-in for the outside toolkit class iaik.x509.X509ExtensionInitException: only the members
   this project calls, a plain checked exception. */
package iaik.x509;

/**
 * Signals that an extension found in a certificate, CRL or CRL entry cannot be decoded.
 */
public class X509ExtensionInitException extends X509ExtensionException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with its cause.
     *
     * @param message the reason
     * @param cause the wrapped exception
     */
    public X509ExtensionInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
