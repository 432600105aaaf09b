/*
 * Index table named "mail" that files a certificate under one index for each email address the
 * certificate contains.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.utils.MailIndexer;
import iaik.pki.utils.CertUtil;
import iaik.x509.X509Certificate;

import java.util.Collection;
import java.util.Iterator;

class MailTable extends IndexTable {

	private static final String name_ = "mail";
	
	/**
	 * Produces one index per address, in the collection's iteration order. Two addresses give a
	 * two-element array, and a certificate with no addresses gives an empty array and so no
	 * entries.
	 */
	public String[] computeIndices(X509Certificate certificate) throws IndexedDirectoryStoreException {
		Collection emailAddresses = CertUtil.getEmailAddresses(certificate);
		String[] indices = new String[emailAddresses.size()];
		Iterator it = emailAddresses.iterator();
		String index;
		for (int i = 0; it.hasNext(); i++) {
			index = MailIndexer.getInstance().getEmailIndex((String) it.next());
			indices[i] = index;
		}
		return indices;
	}

	public String getName() {
		return name_;
	}

	/**
	 * Copies the entries into a fresh MailTable.
	 */
	public IndexTable cloneTable() {
		IndexTable mailTable = new MailTable();
		if (!table_.isEmpty()) {
			mailTable.table_.putAll(table_);
		}		
		return mailTable;
	}
	
}
