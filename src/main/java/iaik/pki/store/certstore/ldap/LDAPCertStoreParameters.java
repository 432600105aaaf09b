package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreParameters;

/**
 * Parameters of an LDAP cert store: the directory server and the base DN searched.
 */
public interface LDAPCertStoreParameters extends CertStoreParameters {

	/**
	 * Returns the host of the LDAP server.
	 * 
	 * @return the host
	 */
	public String getHost();

	/**
	 * Returns the port of the LDAP server.
	 * 
	 * @return the port
	 */
	public int getPort();

	/**
	 * Returns the DN under which certificates are searched.
	 * 
	 * @return the base DN
	 */
	public String getBaseDN();

}
