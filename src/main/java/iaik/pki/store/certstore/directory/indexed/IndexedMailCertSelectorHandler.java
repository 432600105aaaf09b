/*
 * Hands out IndexedMailCertSelector instances for stores of type "indexeddirectory", each carrying
 * the "mail" table index next to the address it matches.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.selector.email.EmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorHandler;

/**
 * Creates the email selectors of the indexed directory cert store (type "indexeddirectory").
 */
public class IndexedMailCertSelectorHandler implements EmailCertSelectorHandler {

	/**
	 * Gets the store type of this handler.
	 *
	 * @return "indexeddirectory"
	 */
	public String getSupportedType() {
		return "indexeddirectory";
	}

	/**
	 * Creates a selector for the given email address.
	 *
	 * @param emailAddress the email address
	 * @return the selector
	 */
	public EmailCertSelector getCertSelector(String emailAddress) {
		// Each call builds a new selector, and the index is computed in its constructor, so that
		// cost is paid here rather than during the search.
		return new IndexedMailCertSelector(emailAddress);
	}
}
