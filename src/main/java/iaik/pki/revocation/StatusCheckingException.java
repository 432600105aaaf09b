/*
 * Checked exception for failures while finding a certificate's revocation status. It hands its
 * message, cause and an identifier of the error condition to PKIException.
 */
package iaik.pki.revocation;

import iaik.pki.PKIException;

/**
 * Indicates an error while determining the revocation status of a certificate.
 */
public class StatusCheckingException extends PKIException {

    /**
     * Creates a new exception with a specified message and a wrapped cause.
     *
     * @param reason the reason for this exception
     * @param wrapped the exception to be wrapped, may be <code>null</code>
     * @param uniqueIdentifier a string that helps identifying the error condition
     */
    public StatusCheckingException(String reason, Throwable wrapped, String uniqueIdentifier) {
        // All three arguments go straight to PKIException.
        super(reason, wrapped, uniqueIdentifier);
    }
}
