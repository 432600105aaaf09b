/*
 * PKIException subtype reporting that a configuration or profile could not be read; it adds no
 * state and hands reason, cause and identifier straight to PKIException.
 */
package iaik.pki.config;

import iaik.pki.PKIException;

/**
 * Indicates that a PKI configuration or profile could not be read.
 */
public class ParserException extends PKIException {

    /**
     * Creates a new exception with a specified message and a wrapped cause.
     *
     * @param reason the reason for this exception
     * @param wrapped the exception to be wrapped, may be <code>null</code>
     * @param uniqueIdentifier a string that helps identifying the error condition
     */
    public ParserException(String reason, Throwable wrapped, String uniqueIdentifier) {
        super(reason, wrapped, uniqueIdentifier);
    }
}
