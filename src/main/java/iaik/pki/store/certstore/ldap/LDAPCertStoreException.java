/*
 * Carries LDAP cert store failures as a CertStoreException, so code catching the general store
 * exception also catches these; the constructor hands reason, optional cause and identifier
 * straight to the superclass.
 */
package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreException;

/**
 * Thrown by the LDAP cert store and its selectors. The unique identifier is, by convention, the
 * throwing class name plus a suffix code.
 */
public class LDAPCertStoreException extends CertStoreException {

	/**
	 * Creates a new LDAP cert store exception.
	 * 
	 * @param reason the description of the error
	 * @param wrapped the wrapped throwable, may be <code>null</code>
	 * @param uniqueIdentifier the unique id of the place the exception is thrown
	 */
	public LDAPCertStoreException(String reason, Throwable wrapped, String uniqueIdentifier) {
		super(reason, wrapped, uniqueIdentifier);
	}

}
