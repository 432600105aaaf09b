/*
 * Reports failures of the in-memory cert store as a CertStoreException, keeping a reason, an
 * optional wrapped cause and an identifier of the failing spot.
 */
package iaik.pki.store.certstore.memory;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Indicates an error of the memory cert store.
 */
public class MemoryCertStoreException extends CertStoreException {

	/**
	 * Creates a new exception with a specified message and a wrapped cause.
	 *
	 * @param reason the reason for this exception
	 * @param wrapped the exception to be wrapped, may be <code>null</code>
	 * @param uniqueIdentifier a string that identifies the error condition
	 */
	public MemoryCertStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
		// All three values are simply passed on to the superclass.
		super(reason, wrapped, uniqueIdentifier);
	}
}
