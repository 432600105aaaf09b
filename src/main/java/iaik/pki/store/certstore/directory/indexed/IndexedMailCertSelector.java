/*
 * Email selector that also carries the index value for the indexed directory store's "mail" table,
 * computed once at construction, so getIndex is only a field read.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.directory.DirectoryCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.utils.MailIndexer;

/**
 * A {@link DirectoryCertSelector} for the index table "mail", with the index as computed by
 * {@link MailIndexer}.
 */
class IndexedMailCertSelector extends DefaultEmailCertSelector implements DirectoryCertSelector {

	/**
	 * The index of the email address.
	 */
	String index_;

	/**
	 * Package-private; IndexedMailCertSelectorHandler creates these selectors.
	 */
	IndexedMailCertSelector(String emailAddress) {
		// The superclass must run first, because the index is computed from the emailAddress_
		// field it sets, not from the raw argument.
		super(emailAddress);
		// The lower cased address, as the mail table indexes the addresses of the certificates.
		index_ = MailIndexer.getInstance().getEmailIndex(emailAddress_);
	}

	/**
	 * Gets the index of the email address.
	 *
	 * @return the index
	 */
	public String getIndex() {
		return index_;
	}

	/**
	 * Gets the name of the index table to search.
	 *
	 * @return "mail"
	 */
	public String getSelectorName() {
		return "mail";
	}
}
