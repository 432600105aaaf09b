package iaik.pki.store.certstore.selector.kn;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.x509.X509Certificate;

/**
 * This is a default implementation of {@link KeyNameCertSelector} interface
 * which DOES NOT have any store specific capabilities. It will be used 
 * if user does not use explicitly some supplemental {@link KeyNameCertSelectorHandler}.
 */
public class DefaultKeyNameCertSelector 
implements KeyNameCertSelector,
		   DefaultCertSelector
{
	/**
	 * The key name is not checked here and may be null. The public factory method rejects null
	 * before a selector is created.
	 */
	protected String keyName_;
	
	protected DefaultKeyNameCertSelector() {
	}

	/**
	 * Creates an instance.
	 * @param keyName the key name of this selector.
	 */
	protected DefaultKeyNameCertSelector(String keyName) {
		// The name is stored as given, with no trimming or case change, unlike the email selector.
		keyName_ = keyName;
	}

	/**
	 * This method returns keyName passed from the DefaultKeyNameCertSelectorHandler
	 * which created this selector.
	 * @return key name for which selector wants to test every certificate.
	 */
	public String getKeyName() {
		return keyName_;
	}

	/**
	 * Returns always true.
	 * @param cert The certificate matching which is going to be tested
	 * @return always <code>true</code>.
	 */
	public boolean matches(X509Certificate cert, TransactionId tid)
	throws CertStoreException 
	{
		// The key name is never compared with the certificate. Every certificate is accepted,
		// including a null one.
		return true;
	}
}
