package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.postgresql.DBCertTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBEmailTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBIssuerSerialTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBKeyValueTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBSubjectDNTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBSubjectKeyIdentifierTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBTablePostgreSQL;
import iaik.pki.store.certstore.database.tables.postgresql.DBTrustTablePostgreSQL;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL variant of the cert store handler. Existing tables are listed from pg_tables and
 * checked one by one in information_schema.tables.
 */
public class PostgreSQLDBStoreHandler extends DefaultDBCertStoreHandler {

	/**
	 * Query listing the cert store tables, built once from the static table name pattern.
	 */
	private final static String getTablesString_ = "select tablename from pg_tables where tablename like '"+TABLE_NAME_PATTERN+"'";
	/**
	 * Callers append a table name and a closing quote. The match is exact and not limited to a
	 * schema, so a table with the same name in any visible schema counts as existing.
	 */
	protected static final String SELECT_TABLE_BASE_QUERY = "SELECT table_name FROM information_schema.tables WHERE table_name = '";
	
	
	/**
	 * Gets the final tables to be used by this CertStore. All data base tables are checked (and modified version
	 * are returned if neccessary), data base tables replaced by dummy tables are converted to PostgreSQL tables
	 * and all other tables have to be a PostgreSQL table. If needed default tables are added.
	 * @param tables A map of data base tables obtained via the builder.
	 * @param tid    The transaction id.
	 * @return The final map of CertStore tables.
	 * @throws DBStoreException If PostgreSQL cannot be initialized properly.
	 */
	@Override
	protected Map getFinalTables(final Map tables, final TransactionId tid) throws DBStoreException {
		log_.debug(tid, "Initializing PostgreSQLHandler.", null);
		// The input size is only an initial capacity; the three default tables may be added later.
		final Map finalTables = new HashMap(tables.size());
		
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
            
        	// Each type code becomes a new PostgreSQL table under a fixed key. If two entries map
        	// to the same key, the one iterated later replaces the earlier one.
        	if (dbTable instanceof DBDummyTable) {
        		final int tableType = ((DBDummyTable)dbTable).getTableType();
        		switch(tableType) {
	        		case 0: {
	        			finalTables.put("pkim_certs", new DBCertTablePostgreSQL());
	        			break;
	        		}
	        		case 1: {
	        			finalTables.put("pkim_trust", new DBTrustTablePostgreSQL());
	        			break;
	        		}
	        		case 2: {
	        			finalTables.put("pkim_subjectdn", new DBSubjectDNTablePostgreSQL());
	        			break;
	        		}
	        		case 3: {
	        			finalTables.put("pkim_issuerserial", new DBIssuerSerialTablePostgreSQL());
	        			break;
	        		}
	        		case 4: {
	        			finalTables.put("pkim_mail", new DBEmailTablePostgreSQL());
	        			break;
	        		}
	        		case 5: {
	        			finalTables.put("pkim_keyvalue", new DBKeyValueTablePostgreSQL());
	        			break;
	        		}
	        		case 6: {
	        			finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTablePostgreSQL());
	        			break;
	        		}
	        		// An unknown type code aborts the whole conversion.
	        		default: throw new DBStoreException("Could not convert table to a PostgreSQL table. Unknown table name: " + dbTable.getTableName() + ".", null, getClass().getName() + ":2");
	        	}
	        } else {
	    		// Only PostgreSQL tables are accepted; any other table object fails with code
	    		// ":3".
	    		if (!(dbTable instanceof DBTablePostgreSQL)) throw new DBStoreException("Database table \"" + dbTable.getTableName() + "\" is not a DBTablePostgreSQL.", null, getClass().getName() + ":3");
	    		finalTables.put(dbTable.getTableName(), dbTable);
	    	}
        }
        
        // Now make sure that the default tables are there:
        if (finalTables.get("pkim_certs") == null)
        	finalTables.put("pkim_certs", new DBCertTablePostgreSQL());
        if (finalTables.get("pkim_subjectdn") == null)
        	finalTables.put("pkim_subjectdn", new DBSubjectDNTablePostgreSQL());
        if (finalTables.get("pkim_trust") == null)
        	finalTables.put("pkim_trust", new DBTrustTablePostgreSQL());
        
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
		final LinkedList returnList = new LinkedList();
		while (showTables.next()) {
			// Names are added exactly as stored. PostgreSQL folds unquoted identifiers to lower
			// case, so no conversion is done here.
			returnList.add(showTables.getString(1));
		}
		return returnList;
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
        	// This looks up the name reported by the table object. The loop below, however, skips
        	// the certificate table by the literal key "pkim_certs".
        	final ResultSet rs = stmt.executeQuery(SELECT_TABLE_BASE_QUERY + certTable.getTableName() + "'");
        	if (!rs.next()) {
				certTable.createTable();
			}
        	
            // Same thing for all other tables
            final Iterator it = tables_.values().iterator();
            while (it.hasNext()) {
            	DBTable table = (DBTable)it.next();
        		// For each non-certificate table, an empty result means the table is missing and
        		// gets created. The same Statement is reused for every query.
        		if (!table.getTableName().equals("pkim_certs") &&
        			!stmt.executeQuery(SELECT_TABLE_BASE_QUERY + table.getTableName() + "'").next())
        			table.createTable();
        	}
		} catch (SQLException e) {
			// Any failed lookup or creation stops the loop. Tables created before the failure
			// remain in the database.
			throw new DBStoreException("Error creating data base table.", e, getClass().getName() + ":3");
		}
	}
	
	
}
