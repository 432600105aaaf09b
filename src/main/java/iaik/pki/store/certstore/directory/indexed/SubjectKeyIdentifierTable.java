package iaik.pki.store.certstore.directory.indexed;

import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.utils.SubjectKeyIdentifierIndexer;
import iaik.x509.X509Certificate;

/**
 * This class implements an index table keeping track of 
 * the subject key identifiers of certificates.
 */
class SubjectKeyIdentifierTable extends IndexTable 
{

    /**
     * The table name
     */
    private static final String name_ = "subjectkeyid";
    
    
    @Override
    public String[] computeIndices(X509Certificate certificate) 
        throws IndexedDirectoryStoreException 
    {
        try {
            
            // Certificates for which the indexer returns null, for example ones without a subject
            // key identifier, yield no index.
            String index = SubjectKeyIdentifierIndexer.getInstance().getSubjectKeyIdentifierIndex(certificate);
            
            return index == null ? new String[0] : new String[] { index };
            
        } catch (CertStoreException subjectKeyEx) {
            
            // The indexer's CertStoreException is wrapped, keeping it as the cause, with this
            // class's name and ":1" as error code.
            throw new IndexedDirectoryStoreException("Error computing index.", 
                    subjectKeyEx, getClass().getName() + ":1");
        }
    }
    
    
    /**
     * Returns the name of this index table.
     */
    @Override
    public String getName()
    {
        // Unlike "subjectdn", no table of this name is added automatically by MasterIndexTable.
        return name_;
    }
    
    
    /**
     * Clones this table.
     */
    @Override
    public IndexTable cloneTable()
    {
        SubjectKeyIdentifierTable clonedTable = new SubjectKeyIdentifierTable();
        
        if (!table_.isEmpty()) {                        
            // putAll copies the mappings only; the mapped values are shared with the original
            // table, not duplicated.
            clonedTable.table_.putAll(table_);
        }

        return clonedTable;
    }

}
