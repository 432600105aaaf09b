package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.derby.DBCertTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBEmailTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBIssuerSerialTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBKeyValueTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBSubjectDNTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBSubjectKeyIdentifierTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBTableDerby;
import iaik.pki.store.certstore.database.tables.derby.DBTrustTableDerby;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Derby variant of the cert store handler. It builds Derby table objects and checks which tables
 * exist through JDBC metadata and the sys.systables catalog.
 */
public class DerbyDBStoreHandler extends DefaultDBCertStoreHandler {

	/**
	 * Callers append a table name followed by "')". The comparison then uses the upper-cased name,
	 * which is how Derby stores unquoted identifiers.
	 */
	protected static final String SELECT_TABLE_BASE_QUERY = "select t.tablename from sys.systables t where t.tabletype = 'T' and t.tablename = upper('";
	/**
	 * This is upper case because Derby keeps catalog names in upper case. The % lets
	 * DatabaseMetaData.getTables match every table starting with PKIM_.
	 */
	protected static final String DERBY_TABLE_NAME_PATTERN = "pkim_".toUpperCase() + "%";
	
	/**
	 * Gets the final tables to be used by this CertStore. All data base tables are checked (and modified version
	 * are returned if neccessary), data base tables replaced by dummy tables are converted to Derby tables
	 * and all other tables have to be a Derby table. If needed default tables are added.
	 * @param tables A map of data base tables obtained via the builder.
	 * @param tid    The transaction id.
	 * @return The final map of CertStore tables.
	 * @throws DBStoreException If Derby cannot be initialized properly.
	 */
	@Override
	protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {
		log_.debug(tid, "Initializing DerbyHandler.", null);
		// The input size is only an initial capacity; the three default tables may be added later.
		Map finalTables = new HashMap(tables.size());
		
		final Collection dbTables = tables.values();
		final Iterator it = dbTables.iterator();

        while(it.hasNext()) {
        	DBTable dbTable = null;
        	try {
        		// A value that is not a DBTable is reported as DBStoreException code ":1" instead
        		// of a ClassCastException.
        		dbTable = (DBTable)it.next();
        	} catch(ClassCastException e) {
            	throw new DBStoreException("All tables in \"tables\" map must be of type DBTable.", null, getClass().getName() + ":1");
            }
        	dbTable.getTableName();
        	// A dummy table carries only a type code, and each code becomes a new Derby table
        	// under a fixed key. If two entries map to the same key, the one iterated later
        	// replaces the earlier one.
        	if (dbTable instanceof DBDummyTable) {
        		final int tableType = ((DBDummyTable)dbTable).getTableType();
        		switch(tableType) {
	        		case 0: {
	        			finalTables.put("pkim_certs", new DBCertTableDerby());
	        			break;
	        		}
	        		case 1: {
	        			finalTables.put("pkim_trust", new DBTrustTableDerby());
	        			break;
	        		}
	        		case 2: {
	        			finalTables.put("pkim_subjectdn", new DBSubjectDNTableDerby());
	        			break;
	        		}
	        		case 3: {
	        			finalTables.put("pkim_issuerserial", new DBIssuerSerialTableDerby());
	        			break;
	        		}
	        		case 4: {
	        			finalTables.put("pkim_mail", new DBEmailTableDerby());
	        			break;
	        		}
	        		case 5: {
	        			finalTables.put("pkim_keyvalue", new DBKeyValueTableDerby());
	        			break;
	        		}
	        		case 6: {
	        			finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableDerby());
	        			break;
	        		}
	        		// An unknown type code aborts the whole conversion, so no partial map is
	        		// returned.
	        		default: throw new DBStoreException("Could not convert table to a Derby table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":2");
        		}
        	} else {
        		if (!(dbTable instanceof DBTableDerby)) throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTableDerby.", null, getClass().getName() + ":3");
        		// A non-dummy table is kept under its own name, and only Derby tables are accepted
        		// here.
        		finalTables.put(dbTable.getTableName(), dbTable);
        	}
        }
        
        // Now make sure that the default tables are there:
        if (finalTables.get("pkim_certs") == null)
        	finalTables.put("pkim_certs", new DBCertTableDerby());
        if (finalTables.get("pkim_subjectdn") == null)
        	finalTables.put("pkim_subjectdn", new DBSubjectDNTableDerby());
        if (finalTables.get("pkim_trust") == null)
        	finalTables.put("pkim_trust", new DBTrustTableDerby());
        
        // The map is read-only, so tables cannot be added after initialization.
        return Collections.unmodifiableMap(finalTables);
	}

	/**
	 * Creates the cert store data base tables.
	 * @param tid    The transaction id.
	 * @throws DBStoreException If creating the data base tables fails.
	 */
	@Override
	protected void createTables(final TransactionId tid) throws DBStoreException {
		log_.debug(tid, "Creating database tables.", null);
    	getDBConnection(tid);
    	// A missing connection is only logged. The method returns without creating any table and
    	// without throwing.
    	if (dbConnection_ == null) {
			log_.error(tid, "Cannot establish database connection to: " + jdbcUrl_, null);
			return;
    	}
		try {
        	final DBTable certTable = (DBTable)tables_.get("pkim_certs");
        	final Statement stmt = dbConnection_.createStatement();
        	// The certificate table is looked up via the database metadata, using its upper-case name.
        	final DatabaseMetaData dmd = dbConnection_.getMetaData();
        	final ResultSet rs = dmd.getTables(null, null, "pkim_certs".toUpperCase(), new String[]{"TABLE"});
        	if (!rs.next()) {
				certTable.createTable();
			}
        	
            // All other tables are looked up in the system tables
            final Iterator it = tables_.values().iterator();
            DBTable table = null;
        	while (it.hasNext()) {
        		table = (DBTable)it.next();
        		// The certificate table was handled above, so it is skipped here. For each other
        		// table, an empty query result means the table is missing and gets created.
        		if (!table.getTableName().equals("pkim_certs") &&
        			!stmt.executeQuery(SELECT_TABLE_BASE_QUERY + table.getTableName() + "')").next())
        			table.createTable();
        	}
		} catch (SQLException e) {
			// Any failed lookup or creation stops the loop. Tables created before the failure
			// remain in the database.
			throw new DBStoreException("Error creating data base table.", e, getClass().getName() + ":3");
		}
	}

	/**
	 * See super class' API for documentation.
	 * @param tid The transaction id.
	 */
	@Override
	protected List getTablesInDB(final TransactionId tid) throws SQLException {
		final DatabaseMetaData dmd = dbConnection_.getMetaData();
		final ResultSet showTables = dmd.getTables(null, null, DERBY_TABLE_NAME_PATTERN, TABLE_TYPES);
		final ArrayList returnList = new ArrayList();
		while (showTables.next()) {
			// Names are lower-cased so they match the lower-case "pkim_" keys used for the table
			// map.
			returnList.add(showTables.getString(3).toLowerCase());
		}
		return returnList;
	}
}
