/*
 * Index table named "issuerserial" that files each certificate under an issuer-and-serial index
 * computed by the shared indexer.
 */
package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.IssuerSerialIndexer;
import iaik.x509.X509Certificate;

class IssuerSerialTable extends IndexTable {

	private static final String name_ = "issuerserial";
	
	/**
	 * Returns at most one index. A null index gives an empty array, so the certificate gets no
	 * entry in this table, and indexer failures are rethrown wrapped with the :1 identifier.
	 */
	public String[] computeIndices(X509Certificate certificate) throws IndexedDirectoryStoreException {
		try {
			String index = IssuerSerialIndexer.getInstance().getIssuerSerialIndex(certificate);
			if (index == null) {
				return new String[0];
			} else {
				return new String[]{index};
			}
		} catch (CertStoreException e) {
			StringBuffer uid = new StringBuffer(getClass().getName());
			uid.append(":1");
			throw new IndexedDirectoryStoreException(
				"Error computing index.",
				e, 
				uid.toString()
			);
		}
	}

	public String getName() {
		return name_;
	}
	
	/**
	 * Returns a new table of the same kind holding the same entries as this one.
	 */
	public IndexTable cloneTable() {		
		IndexTable issuerSerialTable = new IssuerSerialTable();
		if (!table_.isEmpty()) {
			issuerSerialTable.table_.putAll(table_);
		}	
		return issuerSerialTable;
	}
	
}
