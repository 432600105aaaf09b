package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.selector.CertSelector;

/**
 * Selector for the LDAP cert store. It supplies the LDAP search filter that finds the entries
 * holding the wanted certificates.
 */
public interface LDAPCertSelector extends CertSelector {

	/**
	 * Returns the LDAP search filter of this selector.
	 * 
	 * @return the filter
	 */
	public String getFilterString();

}
