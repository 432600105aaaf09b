/*
 * Signals failures in configuring or using a database archive. The identifier is the runtime class
 * name followed by a suffix, such as ":10" for a failed insert.
 */
package iaik.pki.store.revocation.archive;

import iaik.pki.PKIException;

/**
 * Indicates an error while configuring or accessing a database archive.
 */
public class DBArchiveException
	extends PKIException {

	/**
	 * Creates a new exception with a specified message and a wrapped cause.
	 *
	 * @param reason the reason for this exception
	 * @param wrapped the exception to be wrapped, may be <code>null</code>
	 * @param uniqueIdentifier a string that helps identifying the error condition
	 */
	public DBArchiveException(String reason, Throwable wrapped, String uniqueIdentifier) {
		super(reason, wrapped, uniqueIdentifier);
	}
}
