/*
 * Declares a database archive variant whose empty constructor adds nothing to its superclass.
 */
package iaik.pki.store.revocation.archive;

class MySQLDataBaseArchive
	extends DataBaseArchive {
		 
	MySQLDataBaseArchive()
	throws DBArchiveException {
		
	}
		
}
