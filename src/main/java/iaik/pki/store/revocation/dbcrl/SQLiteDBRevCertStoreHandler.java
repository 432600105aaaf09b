/*
 * Converts a map of table descriptors into the SQLite implementations the revocation store uses,
 * and lists the tables already present in an SQLite database. getFinalTables swaps placeholder
 * tables for SQLite classes chosen by type code and accepts tables that are already SQLite ones.
 * Any other kind of table makes it fail. getTablesInDB reads names from sqlite_master through the
 * handler's shared dbConnection_.
 */
package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetCRLInIntervalViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetCRLLifeCycleViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetMostCurrentCRLViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertGetUniqueURLsViewSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCertTableSQLite;
import iaik.pki.store.revocation.dbcrl.tables.sqlite.DBRevCrlTableSQLite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * This class handles SQLite specific database structure.
 */
class SQLiteDBRevCertStoreHandler extends DefaultDBRevCertStoreHandler
{
	/**
	 * String for getting table names of the database.
	 */
	static final String getTablesString_ = 	"SELECT name FROM sqlite_master WHERE type='table' AND name like '"
											+ TABLE_NAME_PATTERN + "'";	

	/**
	 * Creates a new SQLite specific database handler.
	 */
	public SQLiteDBRevCertStoreHandler()
	{
		super();
	}
	
	/**
	 * @see iaik.pki.store.revocation.dbcrl.DefaultDBRevCertStoreHandler#getFinalTables(java.util.Map, iaik.logging.TransactionId)
	 */
	protected Map getFinalTables(final Map tables, final TransactionId tid)
		throws DBStoreException
	{
		log_.debug(tid, "Initializing SQLiteHandler.", null);
		
		// The result is built from the input map's values, so the input keys are dropped and each
		// output entry is keyed afresh.
		Map finalTables = new HashMap(tables.size());
		Collection dbTables = tables.values();
		for(Iterator it = dbTables.iterator(); it.hasNext();){
			DBTable dbTable = (DBTable)it.next();
			
			// A placeholder is replaced by a new SQLite table or view whose key is fixed by its
			// type code. For example, type 8 is stored under "revcert_crldown", whatever name the
			// placeholder carries.
			if (dbTable instanceof DBDummyTable){
				int tableType = ((DBDummyTable)dbTable).getTableType();
				switch(tableType){
					case 8:
						finalTables.put("revcert_crldown", new DBRevCrlTableSQLite());
						break;
						
					case 7:
						finalTables.put("revcert_revcerts", new DBRevCertTableSQLite());
						break;
						
					case 12:
						finalTables.put("revcert_mostrecentview", new DBRevCertGetMostCurrentCRLViewSQLite());
						break;
						
					case 10:
						finalTables.put("revcert_crllifecycleview", new DBRevCertGetCRLLifeCycleViewSQLite());
						break;
					
					case 11:
						finalTables.put("revcert_crluniqueurlview", new DBRevCertGetUniqueURLsViewSQLite());
						break;
						
					case 9:
						finalTables.put("revcert_crlintervalview", new DBRevCertGetCRLInIntervalViewSQLite());
						break;
						
					// A placeholder with any other type code stops the conversion with error code
					// ":1", so no partial map is returned.
					default:
						throw new DBStoreException("Could not convert table to a SQLite table. Unknown table name: "
														+ dbTable.getTableName() + ".",
												   null,
												   getClass().getName() + ":1");
				}
			}else if (!(dbTable instanceof DBTableSQLite)){
				// A real table that is not an SQLite implementation is rejected with error code
				// ":2" instead of being kept.
				throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableSQLite.",
										   null, 
										   getClass().getName() + ":2");
			}else{
				// SQLite tables that are already usable are kept as they are, keyed by their own
				// table name.
				finalTables.put(dbTable.getTableName(), dbTable);
			}
		}
		
		// Callers get a read-only view, so the table set cannot change after initialization.
		return Collections.unmodifiableMap(finalTables);
	}

	/**
	 * @see iaik.pki.store.revocation.dbcrl.DefaultDBRevCertStoreHandler#getTablesInDB(iaik.logging.TransactionId)
	 */
	protected List getTablesInDB(final TransactionId tid)
		throws SQLException
	{
		// Only tables are listed, not views, and only those whose names match TABLE_NAME_PATTERN
		// under SQL LIKE.
		PreparedStatement syncStmt = dbConnection_.prepareStatement(getTablesString_);
		
		ResultSet showTables = syncStmt.executeQuery();
		LinkedList returnList = new LinkedList();
		// The list has one name per result row, so an empty database gives an empty list.
		while(showTables.next()){
			returnList.add(showTables.getString(1));
		}
		return returnList;
	}

}
