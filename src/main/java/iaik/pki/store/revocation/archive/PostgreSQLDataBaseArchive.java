/*
 * Creates the CRL archive table in a PostgreSQL database, with the same columns and key as the
 * other archive variants but storing CRLs as bytea. createTables first looks the table up by name
 * in the pg_class catalog. It runs CREATE TABLE only when that lookup returns no row.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class PostgreSQLDataBaseArchive
	extends DataBaseArchive {
    	 
    static final String tableName_ = "pkim_crls";

    static String createTableString_ = null;    
    static String selectTableString_ = null;
		
	static {
        StringBuffer sb = new StringBuffer();
        // Matches the table name exactly in pg_class, so any relation with that name counts as
        // already existing.
        sb.append("select relname from pg_class where relname='");
        sb.append(tableName_);
        sb.append("'");
        selectTableString_ = sb.toString();

        sb = new StringBuffer();
        // Plain CREATE TABLE without IF NOT EXISTS, so it is issued only after the catalog lookup
        // found nothing.
        sb.append("CREATE TABLE ");
        sb.append(tableName_);
        sb.append(" ( ");
        sb.append("uri");
        sb.append(" TEXT NOT NULL, ");
        sb.append("uri_hash");
        sb.append(" CHAR(40) NOT NULL, ");
        sb.append("crl_date");
        sb.append(" TIMESTAMP NOT NULL, ");
        sb.append("crl");
        sb.append(" bytea, PRIMARY KEY(");
        sb.append("uri_hash");
        sb.append(", ");
        sb.append("crl_date");
        sb.append("))");
        createTableString_ = sb.toString();
    }
		
	 /**
      * Create database tables, if they don't exist.
      * <p>
      * 
      * @param con Connection to the database
      * @param transId Transaction ID used for logging
      */
	 protected void createTables(Connection con, TransactionId transId)
	 throws DBArchiveException {
		try {
			Statement createTableString = con.createStatement();
			ResultSet ret = createTableString.executeQuery(selectTableString_);
			// No row means the table is absent; otherwise only a debug line is logged and the
			// database is left unchanged.
			if (!ret.next()) {
                log_.debug(transId, "Creating PostgreSQL "+tableName_+" database table.", null);
				
				log_.debug(transId, createTableString_, null);
				createTableString.execute(createTableString_);
			}
			else {
				log_.debug(transId, "table "+tableName_, null);
			}
		} catch (SQLException sqlex) {
			throw new DBArchiveException("Error creating PostgreSQL database table.",
									 sqlex,
									 getClass().getName()+":1");

		}
	}													
		
}
