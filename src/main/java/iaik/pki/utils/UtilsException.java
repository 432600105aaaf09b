package iaik.pki.utils;

import iaik.pki.PKIException;

/**
 * Indicates an exception during a Utilities operation.
 *
 */
public class UtilsException extends PKIException {
	
	/**
	 * Creates a new exception with a specified message and a wrapped cause.
	 * 
	 * @param reason the reason for this exception
	 * @param wrapped the exception to be wrapped
	 * @param uniqueIdentifier a string that helps identifying the error condition
	 */
	public UtilsException(String reason, Throwable wrapped, String uniqueIdentifier)
	{
		// Passes message, cause and identifier to PKIException unchanged. This class adds no state
		// of its own.
		super(reason, wrapped, uniqueIdentifier);
	}
}
