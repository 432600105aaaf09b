package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.SubjectDNIndexer;
import iaik.x509.X509Certificate;

/**
 * This class implements an index table keeping track of 
 * the hashes of subject DNs.
 */
class SubjectDNTable extends IndexTable 
{
    
	
	/**
	 * The table name
	 */
	private static final String name_ = "subjectdn";
	
	
	@Override
	public String[] computeIndices(X509Certificate certificate) 
		throws IndexedDirectoryStoreException 
	{
		try {
		    String index = SubjectDNIndexer.getInstance().getSubjectIndex(certificate);
			// A certificate whose subject gives no index yields null, not an empty array.
			return index == null ? null : new String[] { index };
		} catch (CertStoreException subjDNex) {
			throw new IndexedDirectoryStoreException("Error computing index.", 
					subjDNex, getClass().getName() + ":1");
		}
	}

	
	/**
	 * Returns the name of this index table.
	 */
	@Override
	public String getName()
	{
		// MasterIndexTable and SubjectDNCertSelector refer to this name by the literal
		// "subjectdn", so it must not change independently.
		return name_;
	}
	
	
	/**
	 * Clones this table.
	 */
	@Override
	public IndexTable cloneTable()
	{
		SubjectDNTable clonedTable = new SubjectDNTable();
		
		if (!table_.isEmpty()) {						
			// putAll copies the mappings only; the mapped values are shared with the original
			// table.
			clonedTable.table_.putAll(table_);
		}

		return clonedTable;
	}
	
}
