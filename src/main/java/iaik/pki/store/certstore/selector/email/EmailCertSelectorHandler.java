package iaik.pki.store.certstore.selector.email;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;

/**
 * Creates {@link EmailCertSelector}s for one store type.
 */
public interface EmailCertSelectorHandler extends CertSelectorHandler {

	/**
	 * Creates a selector for the given email address.
	 *
	 * @param emailAddress the email address
	 * @return the selector
	 * @throws CertStoreException if the selector can't be created
	 */
	EmailCertSelector getCertSelector(String emailAddress) throws CertStoreException;
}
