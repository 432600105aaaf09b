package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.mysql.DBCertTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBEmailTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBIssuerSerialTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBKeyValueTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBSubjectDNTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBSubjectKeyIdentifierTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBTableMySQL;
import iaik.pki.store.certstore.database.tables.mysql.DBTrustTableMySQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * MySQL variant of the cert store handler. Dummy tables are converted to MySQL table objects, and
 * existing tables are listed with SHOW TABLES.
 */
public class MySQLDBStoreHandler extends DefaultDBCertStoreHandler {

	/**
	 * Query listing the cert store tables, built once from the static table name pattern.
	 */
	private final static String getTablesString_ = "SHOW TABLES LIKE '" + TABLE_NAME_PATTERN + "'";
	
	/**
	 * Gets the final tables to be used by this CertStore. All data base tables are checked (and modified version
	 * are returned if necessary), data base tables replaced by dummy tables are converted to MySQL tables
	 * and all other tables have to be a MySQL table. If needed default tables are added.
	 * @param tables A map of data base tables obtained via the builder.
	 * @param tid    The transaction id.
	 * @return The final map of CertStore tables.
	 * @throws DBStoreException If MySQL cannot be initialized properly.
	 */
	@Override
	protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {
		log_.debug(tid, "Initializing MySQLHandler.", null);
		// The input size is only an initial capacity; the three default tables may be added later.
		Map finalTables = new HashMap(tables.size());
		
		final Collection dbTables = tables.values();
		final Iterator it = dbTables.iterator();

        while(it.hasNext()) {
        	DBTable dbTable = null;
        	try {
        		dbTable = (DBTable)it.next();
        	} catch(ClassCastException e) {
            	// A value that is not a DBTable is reported as DBStoreException code ":1" instead
            	// of a ClassCastException.
            	throw new DBStoreException("All tables in \"tables\" map must be of type DBTable.", null, getClass().getName() + ":1");
            }
        	dbTable.getTableName();
        	// Each type code becomes a new MySQL table under a fixed key. If two entries map to
        	// the same key, the one iterated later replaces the earlier one.
        	if (dbTable instanceof DBDummyTable) {
        		final int tableType = ((DBDummyTable)dbTable).getTableType();
        		switch(tableType) {
	        		case 0: {
	        			finalTables.put("pkim_certs", new DBCertTableMySQL());
	        			break;
	        		}
	        		case 1: {
	        			finalTables.put("pkim_trust", new DBTrustTableMySQL());
	        			break;
	        		}
	        		case 2: {
	        			finalTables.put("pkim_subjectdn", new DBSubjectDNTableMySQL());
	        			break;
	        		}
	        		case 3: {
	        			finalTables.put("pkim_issuerserial", new DBIssuerSerialTableMySQL());
	        			break;
	        		}
	        		case 4: {
	        			finalTables.put("pkim_mail", new DBEmailTableMySQL());
	        			break;
	        		}
	        		case 5: {
	        			finalTables.put("pkim_keyvalue", new DBKeyValueTableMySQL());
	        			break;
	        		}
	        		case 6: {
	        			finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableMySQL());
	        			break;
	        		}
	        		// An unknown type code aborts the whole conversion.
	        		default: throw new DBStoreException("Could not convert table to a MySQL table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":2");
        		}
        	} else {
        		// Only MySQL tables are accepted; a table object for another database fails with
        		// code ":3".
        		if (!(dbTable instanceof DBTableMySQL)) throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableMySQL.", null, getClass().getName() + ":3");
        		finalTables.put(dbTable.getTableName(), dbTable);
        	}
        }
        
        // Now make sure that the default tables are there:
        if (finalTables.get("pkim_certs") == null)
        	finalTables.put("pkim_certs", new DBCertTableMySQL());
        if (finalTables.get("pkim_subjectdn") == null)
        	finalTables.put("pkim_subjectdn", new DBSubjectDNTableMySQL());
        if (finalTables.get("pkim_trust") == null)
        	finalTables.put("pkim_trust", new DBTrustTableMySQL());
        
        // The map is read-only, so tables cannot be added after initialization.
        return Collections.unmodifiableMap(finalTables);
	}

	/**
	 * See super class' API for documentation.
	 * @param tid The transaction id.
	 */
	@Override
	protected List getTablesInDB(final TransactionId tid) throws SQLException {
		final PreparedStatement syncStmt = dbConnection_.prepareStatement(getTablesString_);
		final ResultSet showTables = syncStmt.executeQuery();
		final ArrayList returnList = new ArrayList();
		while (showTables.next()) {
			// Column 1 of SHOW TABLES holds the table name. It is lower-cased to match the "pkim_"
			// keys.
			returnList.add(showTables.getString(1).toLowerCase());
		}
		return returnList;
	}
}
