/*
 * Holds the host, port and base DN of an LDAP cert store and fixes the generic parameters to
 * read-only with type "ldap". LDAPCertStore builds its provider URL from the host and port and
 * searches below the base DN.
 */
package iaik.pki.store.certstore.ldap;

import iaik.pki.GenericCertStoreParameters;

/**
 * Parameters of an LDAP cert store (type "ldap"). LDAP cert stores are always read-only.
 */
public class DefaultLDAPCertStoreParameters extends GenericCertStoreParameters
	implements LDAPCertStoreParameters {

	/** host of the LDAP server */
	protected String host_;

	/** port of the LDAP server */
	protected int port_;

	/** DN under which certificates are searched */
	protected String baseDN_;

	/**
	 * Creates the parameters of an LDAP cert store.
	 * 
	 * @param id the id of the cert store
	 * @param host the host of the LDAP server
	 * @param port the port of the LDAP server
	 * @param baseDN the DN under which certificates are searched
	 */
	public DefaultLDAPCertStoreParameters(String id, String host, int port, String baseDN) {
		// The read-only flag is always true here, and it is what LDAPCertStore.isReadOnly reports.
		super(id, true, "ldap");
		if (host == null) {
			throw new NullPointerException("Argument \"host\" must not be null.");
		}
		if (baseDN == null) {
			throw new NullPointerException("Argument \"baseDN\" must not be null.");
		}
		host_ = host;
		// The port is not range-checked; it is appended after a colon to the host as given, so 389
		// yields "host:389".
		port_ = port;
		baseDN_ = baseDN;
	}

	/**
	 * @return the host of the LDAP server
	 */
	public String getHost() {
		return host_;
	}

	/**
	 * @return the port of the LDAP server
	 */
	public int getPort() {
		return port_;
	}

	/**
	 * @return the DN under which certificates are searched
	 */
	public String getBaseDN() {
		return baseDN_;
	}

}
