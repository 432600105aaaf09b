package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.CertStoreException;

/**
 * This is a default implementation of EmailCertSelectorHandler
 * which is used by default when userdid not specify (did not
 * pass his own implementation to the EmailCertSelectorFactory.
 */
class DefaultEmailCertSelectorHandler
implements EmailCertSelectorHandler
{

	/**
	 * Creates a selector for the given email address.
	 * @return a DefaultEmail CertSelector object.
	 */
	public EmailCertSelector getCertSelector(String emailAddress)
	throws CertStoreException 
	{
		// A null address is rejected by the selector constructor with a NullPointerException.
		// Otherwise the address is stored lower-cased and trimmed.
		return new DefaultEmailCertSelector(emailAddress);
	}

	/**
	 * Returns "DEFAULT" which is associdated with default EmailCertSelectorHandler
	 * @return "DEFAULT" as a String.
	 */
	public String getSupportedType() {
		// This is the type name callers pass to get this handler. The factory also makes this
		// handler its default.
		return "DEFAULT";
	}

}
