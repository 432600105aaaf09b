/*
 * Index table named "keyvalue" that files each certificate under the key value index the shared
 * indexer computes for it.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.utils.KeyValueIndexer;
import iaik.x509.X509Certificate;

class KeyValueTable extends IndexTable {

	private static final String name_ = "keyvalue";
	
	/**
	 * Always returns a one-element array holding whatever the indexer returned.
	 */
	public String[] computeIndices(X509Certificate certificate) throws IndexedDirectoryStoreException {
		String index = KeyValueIndexer.getInstance().getKeyValueIndex(certificate);
		return new String[] {index};
	}

	public String getName() {
		return name_;
	}
	
	/**
	 * Copies the entries into a fresh KeyValueTable.
	 */
	public IndexTable cloneTable() {		
		IndexTable keyValueTable = new KeyValueTable();
		if (!table_.isEmpty()) {
			keyValueTable.table_.putAll(table_);
		}	
		return keyValueTable;
	}
		
}
