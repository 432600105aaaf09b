/*
 * Connects a CRL archive to a McKoi database through JDBC, creates its single CRL table and
 * prepares the statements used to store and look up CRLs. initialize first tries the configured
 * JDBC URL as it is. If that fails, it splits the user and password out of the URL query, keeps
 * the parts in fields and retries with them. Table creation runs only while createTables_ is set
 * and then clears the flag; after that the statements are prepared on the open connection. Each of
 * the two lookup statements defined here returns at most one CRL row for a URI and a date bound.
 */
package iaik.pki.store.revocation.archive;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

class McKoiDataBaseArchive
	extends DataBaseArchive {
       
    /**
     * Table that holds the archived CRLs; the static block builds its DDL once per class load, and
     * the lookup queries below name the same table.
     */
    static final String tableName_ = "pkim_crls";
    private static String createTableString_ = null;

    static {
        // IF NOT EXISTS leaves an existing table alone on repeated runs; the primary key on
        // uri_hash and crl_date admits one CRL per URI hash and timestamp, and the crl column may
        // be null.
        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName_);
        sb.append(" (");
        sb.append("uri");
        sb.append(" TEXT NOT NULL, ");
        sb.append("uri_hash");
        sb.append(" CHAR(40) NOT NULL, ");
        sb.append("crl_date");
        sb.append(" TIMESTAMP NOT NULL, ");
        sb.append("crl");
        sb.append(" BLOB, PRIMARY KEY(");
        sb.append("uri_hash");
        sb.append(", ");
        sb.append("crl_date");
        sb.append("))");
        createTableString_ = sb.toString();
    }
    
    /** User to access the database. */
    protected String userName_;
    /** the pwd to access the database used by mckoi */
    protected String password_;
    /**
     * Base URL before the '?', filled together with the credentials only on a failed connect while
     * all three are still unset, and reused on later retries.
     */
    protected String plainUrl_;
    /**
     * Full JDBC URL, read again from params_ on every initialize call.
     */
    protected String jdbcUrl_;
	
	
    protected void initialize(TransactionId tid) throws DBArchiveException {
        jdbcUrl_ = params_.getJDBCUrl();
		if (!isConnected()) {
            try {
                // The first attempt hands the whole URL, query and credentials included, to the
                // driver.
                dbConnection_ = DriverManager.getConnection(jdbcUrl_);
            }
            catch (SQLException ex) {
                // Parsing runs only while all three parts are unset. For
                // jdbc:x:db?user=u&password=p, the '?' at index 9 gives plainUrl_ jdbc:x:db. The
                // user value runs from after user= to the next '&' and gives u. No '&' follows
                // password=, so password_ is p.
                if ((userName_ == null) && (password_ == null) && (plainUrl_==null)) {
                    // again try to find params and establish connection
					
                    // 1. load plain url
                    int i = jdbcUrl_.indexOf('?');
                    if (i > 0) {
                        plainUrl_ = jdbcUrl_.substring(0, i);
                    }

                    // 2. load user
                    i = jdbcUrl_.indexOf("user=");
                    if (i > 0) {
                        String s = jdbcUrl_.substring(i);
                        int j = s.indexOf('&');
                        if (j > 0) {
                            userName_ = s.substring(5, j);
                        }
                        else {
                            userName_ = s.substring(5);
                        }
                    }

                    // 3. load password
                    i = jdbcUrl_.indexOf("password=");
                    if (i > 0) {
                        String s = jdbcUrl_.substring(i);
                        int j = s.indexOf('&');
                        if (j > 0) {
                            password_ = s.substring(9, j);
                        }
                        else {
                            password_ = s.substring(9);
                        }
                    }
                }
                // try again with the stripped url, user and password
                if ((userName_ != null) && (password_ != null) && (plainUrl_ != null)) {
                    try {
                        dbConnection_ = DriverManager.getConnection(plainUrl_, userName_, password_);
                    }
                    catch (SQLException sqlex) {
                        log_.warn(tid, "Could not establish database connection", sqlex);
                        dbConnection_ = null;

                        throw new DBArchiveException("Error while initializing database archive.",
                        sqlex,
                        getClass().getName()+":5");
                    }
                }
                else {
                    log_.warn(tid, "Could not establish database connection", null);
                    dbConnection_ = null;

                    throw new DBArchiveException("Error while initializing database archive.",
                    null,
                    getClass().getName()+":6");
                }
            }
		}

        // create tables
        if (createTables_) {
            // Clearing the flag makes later initialize calls skip table creation.
            createTables(dbConnection_, tid);
            createTables_ = false;
        }

        // prepare statements
        prepareIsAlreadyInDBStatement(tid);
        // Each prepare step uses dbConnection_, so the connection step above must come first; the
        // statements are prepared again on every initialize call.
        prepareAddCrlStatement(tid);
        prepareGetCrlStatement(tid);
        prepareGetIssuedAfterStatement(tid);
        prepareDeleteOldCrlsStatement(tid);
        prepareGetDistributionPointStatement(tid);
    }

    protected void prepareGetCrlStatement(TransactionId transId)
    throws DBArchiveException {
        try {
            StringBuffer sb = new StringBuffer();
            // Parameters are, in order, the URI, the earliest crl_date and the latest crl_date.
            // Sorting newest first with setMaxRows(1) yields the most recent CRL within that
            // range, or no row.
            sb.append("SELECT ");
            sb.append("crl");
            sb.append(" FROM ");
            sb.append(tableName_);
            sb.append(" WHERE ");
            sb.append("uri");
            sb.append("= ? AND ");
            sb.append("crl_date");
            sb.append(">= ? AND ");
            sb.append("crl_date");
            sb.append("<= ?");
            sb.append(" ORDER BY ");
            sb.append("crl_date");
            sb.append(" DESC");
            getCRL_ = dbConnection_.prepareStatement(sb.toString());
            getCRL_.setMaxRows(1);
        } catch (SQLException sqlex) {
            log_.error(transId, "Error preparing statement for getting a crl.", sqlex);
            dbConnection_ = null;
            throw new DBArchiveException("Error preparing statement for getting a crl", sqlex,
                                       getClass().getName() + ":9");
        }
    }

    protected void prepareGetIssuedAfterStatement(TransactionId transId)
    throws DBArchiveException {
        try {
            StringBuffer sb = new StringBuffer();
            // Parameters are the URI and the lower date bound; ascending order limited to one row
            // returns the earliest CRL dated at or after that bound.
            sb.append("SELECT ");
            sb.append("crl");
            sb.append(" FROM ");
            sb.append(tableName_);
            sb.append(" WHERE ");
            sb.append("uri");
            sb.append("= ? AND ");
            sb.append("crl_date");
            sb.append(">= ?");
            sb.append(" ORDER BY ");
            sb.append("crl_date");
            sb.append(" ASC");
            getIssuedAfterCRL_ = dbConnection_.prepareStatement(sb.toString());
            getIssuedAfterCRL_.setMaxRows(1);
        } catch (SQLException sqlex) {
            log_.error(transId, "Error preparing statement for getting a crl.", sqlex);
            dbConnection_ = null;
            throw new DBArchiveException("Error preparing statement for getting a crl", sqlex,
                                       getClass().getName() + ":9");
        }
    }

	protected void createTables(Connection con, TransactionId transId)
	throws DBArchiveException {
		try {
			Statement createTableStatement = con.createStatement();
			log_.debug(transId, "Creating crl database table.", null);
            // Because the DDL carries IF NOT EXISTS, this runs without error against a database
            // that already holds the table.
            createTableStatement.execute(createTableString_);
        } catch (SQLException sqlex) {
            log_.error(transId, "Error creating crl table.", sqlex);            
            dbConnection_ = null;
            throw new DBArchiveException("Error creating " + tableName_ + " database table.", sqlex,
                                      getClass().getName() + ":16");
        }
    }
}
