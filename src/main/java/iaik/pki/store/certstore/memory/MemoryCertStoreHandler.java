package iaik.pki.store.certstore.memory;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreHandler;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * This class is responsible for providing memory-based CertStore objects 
 * to the PKI API. 
 */
public class MemoryCertStoreHandler implements CertStoreHandler {

	/**
	 * @return the supported certstore type "memory"
	 */
	public String getSupportedCertStoreType() {
		return "memory";
	}
	
	/**
	 * Creates a new MemoryCertStore instance.
	 * 
	 * @param params the parameters for the certificate store
	 * @param transactionId the transaction id
	 * 
	 * @return the new certificate store
	 * 
	 * @throws CertStoreException if the parameters are not suitable
	 */
	public CertStore getCertStore(CertStoreParameters params, TransactionId transactionId) throws CertStoreException {
		// Each call creates a new, empty store, and stores share no certificates. It throws
		// NullPointerException for null params and MemoryCertStoreException for read-only or
		// non-"memory" parameters.
		return new MemoryCertStore(params, transactionId);
	}

}
