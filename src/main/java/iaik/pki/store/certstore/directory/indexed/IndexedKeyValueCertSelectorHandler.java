package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.selector.kv.KeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorHandler;
import iaik.x509.X509Certificate;

import java.security.PublicKey;

/**
 * Creates the public key selectors of the indexed directory cert store (type
 * "indexeddirectory").
 */
public class IndexedKeyValueCertSelectorHandler implements KeyValueCertSelectorHandler {

	/**
	 * Gets the store type of this handler.
	 *
	 * @return "indexeddirectory"
	 */
	public String getSupportedType() {
		return "indexeddirectory";
	}

	/**
	 * Creates a selector for the public key of the given certificate.
	 *
	 * @param cert the certificate
	 * @return the selector
	 */
	public KeyValueCertSelector getCertSelector(X509Certificate cert) {
		return new IndexedKeyValueCertSelector(cert);
	}

	/**
	 * Creates a selector for the given public key.
	 *
	 * @param publicKey the public key
	 * @return the selector
	 */
	public KeyValueCertSelector getCertSelector(PublicKey publicKey) {
		return new IndexedKeyValueCertSelector(publicKey);
	}
}
