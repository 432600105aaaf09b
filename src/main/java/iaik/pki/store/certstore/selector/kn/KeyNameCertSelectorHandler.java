package iaik.pki.store.certstore.selector.kn;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.selector.CertSelectorHandler;

/**
 * Creates {@link KeyNameCertSelector}s for one store type.
 */
public interface KeyNameCertSelectorHandler extends CertSelectorHandler {

	/**
	 * Creates a selector for the given key name.
	 *
	 * @param keyName the key name
	 * @return the selector
	 * @throws CertStoreException if the selector can't be created
	 */
	KeyNameCertSelector getCertSelector(String keyName) throws CertStoreException;
}
