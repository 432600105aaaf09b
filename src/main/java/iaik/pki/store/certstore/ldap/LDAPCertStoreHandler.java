/*
 * Turns generic cert store parameters into an LDAP cert store: the handler answers for the type
 * "ldap" and builds a new LDAPCertStore on every call, after checking the kind of parameters it
 * was given.
 */
package iaik.pki.store.certstore.ldap;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreHandler;
import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Provides the LDAP cert stores (type "ldap").
 */
public class LDAPCertStoreHandler implements CertStoreHandler {

	/**
	 * @return the supported certstore type "ldap"
	 */
	public String getSupportedCertStoreType() {
		return "ldap";
	}

	/**
	 * Creates an LDAP cert store for the given parameters, which must be
	 * {@link LDAPCertStoreParameters}.
	 * 
	 * @param params the parameters for the certificate store
	 * @param tid the transaction id
	 * @return the certificate store
	 * @throws CertStoreException if the parameters are not suitable
	 */
	public CertStore getCertStore(CertStoreParameters params, TransactionId tid)
		throws CertStoreException {
		// A missing argument is treated as a programming error and fails with an unchecked
		// exception, not with a CertStoreException.
		if (params == null) {
			throw new NullPointerException("Argument \"params\" must not be null.");
		}
		// Any other parameter kind is refused with identifier suffix ":1", following the
		// class-name-plus-code convention, before a cast could throw ClassCastException.
		if (!(params instanceof LDAPCertStoreParameters)) {
			throw new LDAPCertStoreException("Parameters not suitable for an LDAP cert store.", null,
				getClass().getName() + ":1");
		}
		return new LDAPCertStore((LDAPCertStoreParameters) params, tid);
	}

}
