/*
 * Supplies new indexed directory cert stores to its handler base class. createNewCertStore checks
 * the parameters and hands them to the store's constructor, which performs the directory checks
 * and the import of pending certificates.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCachedCertStoreHandler;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;

public class IndexedDirectoryCertStoreHandler extends AbstractCachedCertStoreHandler {
		
	/**
	 * Rejects null and parameter objects of any other class (error :1). Exceptions from the
	 * store's constructor propagate unchanged.
	 */
	protected CertStore createNewCertStore(CertStoreParameters params, TransactionId transactionId) throws CertStoreException {
		if (params == null) {
			throw new NullPointerException("Argument \"params\" must not be null.");
		}
		if (!(params instanceof IndexedDirectoryCertStoreParameters)) {
			StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":1");
			throw new CertStoreException(
				"Parameters not suitable for this type of certstore", 
				null, 
				uid.toString()
			);
		}
		return new IndexedDirectoryCertStore((IndexedDirectoryCertStoreParameters) params, transactionId);		
	}
	
	/**
	 * Same type string the store reports from getType.
	 */
	public String getSupportedCertStoreType() {
		return "indexeddirectory";
	}

}
