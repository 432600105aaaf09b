/*
 * Signals that building a certification path failed. It carries a message, an optional cause and
 * an identifier of where the error occurred, all handed unchanged to PKIException.
 */
package iaik.pki.pathconstruction;

import iaik.pki.PKIException;

/**
 * Indicates an error during the construction of a certification path.
 */
public class PathConstructionException extends PKIException {

	/**
	 * Creates a new exception with a message, a wrapped cause and an identifier.
	 *
	 * @param message the description of the error
	 * @param wrapped the exception to be wrapped, may be <code>null</code>
	 * @param id a string that identifies where the error occurred
	 */
	public PathConstructionException(String message, Throwable wrapped, String id) {
		super(message, wrapped, id);
	}
}
