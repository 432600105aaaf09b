package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * The master index table class.<p>
 * 
 * This class manages a set of index tables.<p>
 * 
 * The aggregation of index tables to a master table is crucial for 
 * performance reasons, because in practice, index tables typically 
 * differ immense in their number of entries. For example, a key identifier 
 * table usually is smaller than a subject distinguished name (subject DN) table,
 * because on the one hand, there usually is one key identifier per subject DN, but 
 * on the other hand, some certificates do not have (or cannot be identified by) 
 * a key identifier.
 */
class MasterIndexTable 
{
	// CLASS VARIABLES
	//**************************************************************************

	/**
	 * The logger.
	 */
	static Log log_ = LogFactory.getLog("pki");

	
	/**
	 * The error message prefix if restoring all index tables fails. 
	 */
	static final String BUILD_TABLES_ERROR = "Restoration of index tables failed: ";

	/**
	 * The error message prefix if restoring a single index table fails.
	 */
	static final String BUILD_TABLE_ERROR = "restoration of index table failed: ";
	
	
	// INSTANCE VARIABLES
	//**************************************************************************

	/**
	 * The complete filename of the certificate store directory.
	 */
	String baseDirectory_ = null;

	
	/**
	 * A Hashtable mapping names and index tables.
	 */
	private Hashtable masterIndexTable_;

	
	// CONSTRUCTORS
	//**************************************************************************

	/**
	 * INTERNAL<BR>
	 * Creates a master index table for multiple index tables.
	 */
	MasterIndexTable(String certStoreDirectory, Set indexTables, TransactionId tid) throws IndexedDirectoryStoreException 
	{
		super();

		baseDirectory_ = certStoreDirectory;
		
		boolean subjectDNTableAdded = false;
		int size = indexTables.size();
		// Sized for the given tables; one more entry may be added below if no "subjectdn" table is
		// among them.
		masterIndexTable_ = new Hashtable(size);
		Iterator tableIterator = indexTables.iterator();
				
		while (tableIterator.hasNext()) {
		    IndexTable nextTable = (IndexTable) tableIterator.next();
		    
		    // The caller's table is emptied before it is copied, so the stored copy always starts
		    // empty and is filled only from the directory below.
		    nextTable.clearTable(tid);
		    String nextName = nextTable.getName();
		    // This literal must match SubjectDNTable's name. If two given tables share a name, the
		    // later one replaces the earlier in the Hashtable.
		    if (nextName.equals("subjectdn")) {
		        subjectDNTableAdded = true;
		    }				
			// A copy is stored, not the caller's instance, so later changes to the caller's table
			// do not reach this master table.
			masterIndexTable_.put(nextName, nextTable.cloneTable());
		}
		
		// enforce that SubjectDN table is always present
		if (!subjectDNTableAdded) {
		    // Ensures a "subjectdn" table exists after construction, since SubjectDNCertSelector
		    // looks tables up under that name.
		    masterIndexTable_.put("subjectdn", new SubjectDNTable());
		}
		
		// make sure that all tables are initialized with the directory content		
		buildTablesFromScratch(false, tid);
	}

	
	// METHODS
	//**************************************************************************

	   
	/**
	 * Removes all entries in the tables.
	 */
	synchronized void clearTables(TransactionId tid) {
		if (masterIndexTable_ != null) {
			for (Enumeration e = masterIndexTable_.elements(); e
					.hasMoreElements();) {
				IndexTable nextTable = (IndexTable) e.nextElement();
				
				nextTable.clearTable(tid);
			}
		} else {
			log_.warn(tid, "Clearing of tables called, but master table is null.", null);
		}
	}

	
	/**
	 * Builds the given index table from scratch from the certificates in the directory.
	 */	
	synchronized void buildTableFromScratch(IndexTable table, TransactionId tid) throws IndexedDirectoryStoreException 
	{
		// check requirements
		table.clearTable(tid);
		// The table is already cleared at this point, so a failure below leaves it empty or partly
		// filled.
		File certStoreDirectory = new File(baseDirectory_);

        // read permissions
		if (!certStoreDirectory.canRead()) {
			// The directory must be both readable and writable, even though building only reads
			// from it.
			throw new IndexedDirectoryStoreException(table.getName() + ": " + 
					BUILD_TABLE_ERROR + "Can't read from directory \"" +
					certStoreDirectory.toString() + "\".", null, getClass().getName() + ":1");
		}

		// write permissions
        if (!certStoreDirectory.canWrite()) {
			throw new IndexedDirectoryStoreException(table.getName() + ": " + 
					BUILD_TABLE_ERROR + "Unable to write to directory \"" +
					certStoreDirectory.toString() + "\".", null, getClass().getName() + ":2");
		}
        
		CertStoreFileFilter filter = new CertStoreFileFilter();
		
		// Now build the table.		
		File[] certStoreFiles = certStoreDirectory.listFiles(filter);
		// The first file that cannot be read or parsed aborts the whole build. Certificates
		// inserted before it remain in the table.
		for (int i = 0, length = certStoreFiles.length; i < length; ++i) {
			File file = certStoreFiles[i];
			String filename = file.getName();
			
			FileInputStream certReader = null;
			try {
				certReader = new FileInputStream(file);
				X509Certificate certBasic = new X509Certificate(certReader);
				certReader.close();
                
				// Inserts into this single table only. The table is not registered in the master
				// table here.
				table.insertCertificate(certBasic, tid);
                    
			} catch (CertificateException cex) {
				throw new IndexedDirectoryStoreException(table.getName() + ": " + 
						BUILD_TABLE_ERROR + "Error parsing certificate \"" + filename + "\".",
						null, getClass().getName() + ":3");

			} catch (FileNotFoundException fnfex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught before
				// it.
				throw new IndexedDirectoryStoreException(table.getName() + ": " + 
						BUILD_TABLE_ERROR + "Error reading certificate \"" + filename + "\".",
						null, getClass().getName() + ":4");

			} catch (IOException ioex) {
				throw new IndexedDirectoryStoreException(table.getName() + ": " + 
						BUILD_TABLE_ERROR + "Error reading certificate \"" + filename + "\".",
						null, getClass().getName() + ":5");

			}
		}
	}
	
	
	/**
	 * Returns the index table with the given name.
	 */
	IndexTable getIndexTable(String name) {
        // Returns null for an unknown name.
        return (IndexTable) masterIndexTable_.get(name);
	}
	
	
	/**
	 * Returns the set of certificate file names from the table of the given name, 
	 * which have the given index.
	 */
	synchronized Set getCertificates(String index, String tableName)
	{
	    IndexTable indexTable = (IndexTable) masterIndexTable_.get(tableName);
	    if (indexTable != null) {
	        // An unknown table name gives null, which is distinct from an empty result.
	        return indexTable.getCertificates(index);
	    } else {
	        return null;
	    }	    
	}
	
	
	/**
	 * Returns all certificate file names from all tables, which have the given index.
	 */
	synchronized Set getCertificates(String index)
	{
		// The index is looked up in every table, and the union is de-duplicated by file name.
		// Equal index strings in different tables therefore merge their files.
		Set certs = new HashSet();
		Set tmpSet;				
		
		for (Enumeration eIndexTables = masterIndexTable_.elements(); eIndexTables
					.hasMoreElements();) {
			IndexTable nextIndexTable = (IndexTable) eIndexTables.nextElement();
		    
			tmpSet = nextIndexTable.getCertificates(index);
			certs.addAll(tmpSet);
		}

		return certs;
	}
	
	
	/**
	 * Adds an index table to the master table, if it is not already present.
	 * If it already exists, an exception is thrown.
	 */
	synchronized void addIndexTable(IndexTable indexTable, TransactionId tid) throws IndexedDirectoryStoreException
	{
	    String tableName = indexTable.getName();
	    
        // The table is built before it is registered, so a failed build leaves the master table
        // unchanged. Unlike the constructor, the given instance itself is stored, not a copy.
        if (masterIndexTable_.get(tableName) == null) {
            try {
                buildTableFromScratch(indexTable, tid);
            } catch (IndexedDirectoryStoreException ehex) {
                throw new IndexedDirectoryStoreException("Could not add index table \"" +
                        tableName + "\".", null, getClass().getName() + ":6");
            }
            
            masterIndexTable_.put(tableName, indexTable);
        } else {
            throw new IndexedDirectoryStoreException(
                    "Could not add index table. Table with name \"" + tableName + "\" already exists.", 
                    null, getClass().getName() + ":7");
        }        	    
	}
	
	
	/**
	 * Removes the index table with the given name, if existing.
	 */
	synchronized void removeIndexTable(String indexTableName, TransactionId tid)
	{
        IndexTable table = (IndexTable) masterIndexTable_.get(indexTableName);
        
        if (table == null) {
            // Removing an absent table is not an error; it is only logged.
            log_.info(tid, "Could not remove index table \"" +
                    indexTableName + "\". Table does not exist.", null);	            
        } else {
            masterIndexTable_.remove(indexTableName);
            log_.info(tid, "Removed \"" + indexTableName + "\" index table.", null);            
        }  
	}
	
	
	/**
	 * Inserts a certificate in all index tables.
	 * @return True, if the certificate was inserted, false, if it is already present.
	 */
	synchronized boolean insertCertificate(X509Certificate certificate, TransactionId tid)
		throws IndexedDirectoryStoreException 
	{
		// The certificate fingerprint serves as the file key in every table.
		String certFile = IndexedDirectoryCertStore.getFingerPrint(certificate);
		
		return insertCertificate(certificate, certFile, tid);
	}

	
	synchronized boolean insertCertificate(X509Certificate certificate, String certFile, TransactionId tid)
		throws IndexedDirectoryStoreException 
	{
		// insert in all tables. Stop and return false as soon as one of them already contains it.
		for (Enumeration e = masterIndexTable_.elements(); e.hasMoreElements(); ) {
			// Hashtable enumeration order is unspecified. When false is returned, which tables
			// have already taken the certificate is not fixed.
			IndexTable nextIndexTable = (IndexTable) e.nextElement();
		    
			if (!nextIndexTable.insertCertificate(certificate, certFile, tid)) {
				return false;
			}
		}	    

		return true;
	}
	
	
	/**
	 * Removes a certificate in all index tables
	 */
	synchronized String removeCertificate(X509Certificate certificate) 
		throws IndexedDirectoryStoreException 
	{
		String certFile = IndexedDirectoryCertStore.getFingerPrint(certificate);	
		
		return removeCertificate(certificate, certFile);
	}

	
	synchronized String removeCertificate(X509Certificate certificate, String certFile) 
		throws IndexedDirectoryStoreException 
	{
		// remove in all tables.
        for (Enumeration e = masterIndexTable_.elements(); e.hasMoreElements(); ) {
            IndexTable nextIndexTable = (IndexTable) e.nextElement();
            
            // The certificate is removed from every table, whichever of them actually held it.
            nextIndexTable.removeCertificate(certificate, certFile);
        }	    
		
		// The file name is derived from the fingerprint whether or not any table held the
		// certificate.
		return IndexedDirectoryCertStore.getFileName(certFile);
	}
	
	
	/**
	 * Builds all index tables from scratch. 
	 */
	synchronized void buildTablesFromScratch(boolean clearTables, TransactionId tid) throws IndexedDirectoryStoreException 
	{
		// The constructor passes false because each table was cleared before it was copied.
		if (clearTables) {
			clearTables(tid);
		}
		
		File certStoreDirectory = new File(baseDirectory_);
        // read permissions
		if (!certStoreDirectory.canRead()) {
			throw new IndexedDirectoryStoreException(BUILD_TABLES_ERROR + 
					"Can't read from directory \"" + certStoreDirectory.toString() + "\".",
					null, getClass().getName() + ":8");
		}

		// Building only reads; a writable store has checked write permission when it was opened.
        
        log_.debug(tid, "Initializing indexed directory store. Building tables ...",
                null);
        
		CertStoreFileFilter filter = new CertStoreFileFilter();
		
		// Now build the tables.		
		File[] certStoreFiles = certStoreDirectory.listFiles(filter);
		for (int i = 0, length = certStoreFiles.length; i < length; ++i) {
			File file = certStoreFiles[i];
			String filename = file.getName();
			
			try {
				FileInputStream certReader = new FileInputStream(file);
				X509Certificate certBasic = new X509Certificate(certReader);
				
				certReader.close();
                
                // The key comes from the certificate's fingerprint, not from the file name. The
                // false result for an already present certificate is ignored, so repeated content
                // is skipped silently.
                insertCertificate(certBasic, tid);
                    
			} catch (CertificateException cex) {
				throw new IndexedDirectoryStoreException(BUILD_TABLES_ERROR + 
						"Error parsing certificate \"" + filename + "\".",
						null, getClass().getName() + ":10");

			} catch (FileNotFoundException fnfex) {
				throw new IndexedDirectoryStoreException(BUILD_TABLES_ERROR + 
						"Error reading certificate \"" + filename + "\".",
						null, getClass().getName() + ":11");

			} catch (IOException ioex) {
				throw new IndexedDirectoryStoreException(BUILD_TABLES_ERROR + 
						"Error reading certificate \"" + filename + "\".",
						null, getClass().getName() + ":12");

			}
		}
	}

	
	/**
	 * PRIVATE<BR>
	 * Copies the values of the given table into a string array.
	 *
	 * <pre><b>Preconditions</b>
	 *	- table not null
	 * </pre>
	 *
	 * <pre><b>Postconditions</b>
	 *	- return not null
	 * </pre>
	 **/
	private String[] copyElements(Hashtable table) {
		// The array length equals the table size, and values follow the Hashtable's enumeration
		// order. Every value must be a String, or the cast throws ClassCastException.
		String[] result = new String[table.size()];

		int index = 0;

		for (Enumeration e = table.elements(); e.hasMoreElements();) {
			result[index++] = (String) e.nextElement();
		}

		return result;
	}

}
