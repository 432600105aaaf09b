package iaik.pki.store.certstore.ldap;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

/**
 * Supplies email selectors for "ldap" cert stores. A null address makes the selector constructor
 * throw NullPointerException.
 */
public class LDAPMailCertSelectorHandler implements EmailCertSelectorHandler {

/**
 * Returns a LDAPMailCertSelector for the given email address.
 * 
 * @param emailAddress the email address to look for.
 * @return the LDAPMailCertSelector
 * @throws NullPointerException if <code>emailAddress</code> is <code>null</code>.
 */	
	public EmailCertSelector getCertSelector(String emailAddress)
		throws CertStoreException {
		
		return new LDAPMailCertSelector(emailAddress);
	}

	
/**
 * Returns the String "ldap", the supported certstore type.
 * 
 * @return the certstore's type as <code>String</code>.
 */
	public String getSupportedType() {
		
		return "ldap";
	}
}
