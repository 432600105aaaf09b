package iaik.pki.store.certstore.selector.email;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Collection;

/**
 * This is a default implementation of {@link EmailCertSelector} interface
 * which DOES NOT have any store specific capabilities. It will be used 
 * if user does not use explicitly some supplemental {@link EmailCertSelectorHandler}.
 */
public class DefaultEmailCertSelector 
implements EmailCertSelector,
		   DefaultCertSelector
{

	/**
	 * Holds the lower-cased, trimmed address that matches compares against. Subclasses using the
	 * no-argument constructor must set it themselves, because it stays null otherwise.
	 */
	protected String    emailAddress_ = null;

	protected DefaultEmailCertSelector() {
	}

	/**
	 * Creates an instance.
	 * @param emailAddress an email address in non-obfuscated form, i.e. with "@"
	 * and not with "(at)". It is stored in lower case and trimmed.
	 */
	protected DefaultEmailCertSelector(String emailAddress) {
		if (null == emailAddress) {
			throw new NullPointerException("Argument \"emailAddress\" "+
			"must not be null.");
		}

		emailAddress_ = emailAddress.toLowerCase().trim();
	}

	/**
	 * This method returns email address passed from the EmailCertSelectorHandler
	 * which created this selector.
	 * @return email address for which selector wants to test every certificate.
	 */
	public String getEmailAddress() {
		return emailAddress_;
	}

	/**
	 * This method determines whether the passed certificate contains 
	 * the email address of this selector.
	 * @param cert The certificate matching which is going to be tested.
	 * @param tid Transcation id for logging 
	 * @return <code>true</code> if the certificate matches, otherwise
	 * <code>false</code>
	 */
	public boolean matches(X509Certificate cert, TransactionId tid)
	throws CertStoreException 
	{
		// A null certificate is rejected here with a named argument, before CertUtil is reached.
		if (null == cert) {
			throw new NullPointerException("Argument \"cert\" must not be null.");
		}

		Collection certAddresses = CertUtil.getEmailAddresses(cert);

		// The lookup is an exact Collection.contains on the stored form, so no case folding or
		// trimming is applied to the certificate's addresses.
		if (certAddresses.contains(emailAddress_)) {
			return true;
		}

		return false;
	}

}
