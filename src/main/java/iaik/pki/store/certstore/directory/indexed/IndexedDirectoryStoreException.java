/*
 * Cert store exception raised by the indexed directory store, carrying a reason, an optional
 * wrapped cause and a unique identifier.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;

public class IndexedDirectoryStoreException extends CertStoreException {
			
	public IndexedDirectoryStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
		super(reason, wrapped, uniqueIdentifier);
	}
	
}
