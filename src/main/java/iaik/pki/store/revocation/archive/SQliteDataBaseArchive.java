/*
 * Creates the CRL archive table in an SQLite database. createTables queries sqlite_master for a
 * table named pkim_crls and runs the DDL only when none is found. The DDL also carries IF NOT
 * EXISTS, so an existing table is left as it is.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

class SQliteDataBaseArchive
	extends DataBaseArchive {
		
	private static final String tableName_ = "pkim_crls";
	/**
	 * LIKE without wildcards matches the name itself, ignoring ASCII case under SQLite's default
	 * LIKE behaviour.
	 */
	private static final String selectTableString_ = "SELECT name FROM sqlite_master WHERE type='table' AND name like 'pkim_crls'";
    private static String createTableString_ = null;
		
	static {
        StringBuffer sb = new StringBuffer();	
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName_);
        sb.append(" (");
        sb.append("uri");
        sb.append(" TEXT NOT NULL, ");
        sb.append("uri_hash");
        sb.append(" CHAR(40) NOT NULL, ");
        sb.append("crl_date");
        // crl_date is declared TIMESTAMP(14) here; the primary key on uri_hash plus crl_date
        // allows one CRL per URI hash and timestamp.
        sb.append(" TIMESTAMP(14) NOT NULL, ");
        sb.append("crl");
        sb.append(" BLOB, PRIMARY KEY(");
        sb.append("uri_hash");
        sb.append(", ");
        sb.append("crl_date");
        sb.append("))");
        createTableString_ = sb.toString();
	}
		
	public SQliteDataBaseArchive() {
		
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
			Statement createTableStatement = con.createStatement();
			ResultSet ret = createTableStatement.executeQuery(selectTableString_);
			if (!ret.next()) {
                log_.debug(transId, "Creating SQLite "+tableName_+" database table.", null);

				log_.debug(transId, createTableString_, null);
				createTableStatement.execute(createTableString_);
			}
			else
			{
				log_.debug(transId, "table "+tableName_, null);
			}
		} catch (SQLException sqlex) {
			// SQL errors from the lookup or the create are wrapped with the ':1' suffix, and the
			// connection reference is left untouched.
			throw new DBArchiveException("Error creating SQLite database table.",
									 sqlex,
									 getClass().getName()+":1");
		}
	}			
}
