package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.CertStoreException;

/**
 * This is a default implementation of KeyNameCertSelectorHandler
 * which is used by default when userdid not specify (did not
 * pass his own implementation to the KeyNameCertSelectorFactory.
 */
class DefaultKeyNameCertSelectorHandler
implements KeyNameCertSelectorHandler
{

	/**
	 * Creates a selector for the given key name.
	 * @return a DefaultKeyName CertSelector object.
	 */
	public KeyNameCertSelector getCertSelector(String keyName)
	throws CertStoreException 
	{
		// keyName is passed on unchecked. The null check is done only in
		// KeyNameCertSelectorFactory.createCertSelector.
		return new DefaultKeyNameCertSelector(keyName);
	}

	/**
	 * Returns "DEFAULT" which is associdated with default KeyNameCertSelectorHandler
	 * @return "DEFAULT" as a String.
	 */
	public String getSupportedType() {
		// This is the type name callers pass to get this handler. It is the only type this factory
		// registers.
		return "DEFAULT";
	}

}
