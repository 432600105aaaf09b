package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.tables.DBTable;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class implements {@link DBStoreHandler} and it is responsible for initializing
 * database tables. It holds all tables it is responsible for, connects them to the
 * database and initializes them.
 *
 */

public abstract class DefaultDBStoreHandler implements DBStoreHandler {

    /**
     * Holds all tables this handler is responsible for, keyed by table name.
     */
    protected Map tables_ = null;

    protected String jdbcUrl_;

    /**
     * Logger for logging.
     */
    protected static Log log_ = LogFactory.getLog("pki");


    /**
     * Table types used when reading the table names of the underlying database.
     */
    protected static final String[] TABLE_TYPES = {"TABLE"};

    /**
     * Connection Object when connected to the database. <br/><i>Points to
     * exactly one database</i>
     */
    protected Connection dbConnection_;

    /**
     * Indicates whether tables have been created at least once or if
     * they are created on initializing this store
     * the first time.
     */
    protected boolean tablesCreated_ = false;


    /**
     * Name pattern used when reading the table names of the underlying database.
     */
    protected static String TABLE_NAME_PATTERN = "pkim_%";

    /**
     * Checks if items within tables are correct and returns
     * an unmodifiable, final map of the tables to use.
     * @param tables map that contains unidentified items
     * @param tid id for logging purposes
     * @return final map of DB tables
     * @throws DBStoreException if the tables cannot be handled
     */
    abstract protected Map getFinalTables(Map tables, final TransactionId tid) throws DBStoreException;

    /**
     * Needs to delete the provided table from the underlying database.
     * <br/><i>Is used within {@link #deleteTables(List, TransactionId)}.</i>
     * @param tableName table name from internal table mapping
     * @param tid for logging
     */
    abstract protected void deleteDBTable(final String tableName, final TransactionId tid) throws SQLException;

    /**
     * Intializes {@link DBStoreHandler} implementation. Takes a non-null, non-empty map
     * of tables and creates the final table map through
     * {@link #getFinalTables(Map, TransactionId)}.
     * @param jdbcUrl non null jdbc url
     * @param tables map that contains sub classes of {@link DBTable}
     * @throws NullPointerException if jdbcUrl or tables is null
     * @throws IllegalArgumentException if tables is empty
     * @throws DBStoreException if intialization fails
     */
    public void intialize(final String jdbcUrl, final Map tables, final TransactionId tid)
        throws DBStoreException {

        if (jdbcUrl==null) {
            throw new NullPointerException("jdbc url must not be null");
        }
        // Set before the checks on tables, so a failed call still changes the URL. tables_ changes
        // only when getFinalTables() succeeds.
        jdbcUrl_ = jdbcUrl;

        if (tables==null) {
            throw new NullPointerException("Argument \"tables\" must not be null.");
        }

        if (tables.isEmpty()) {
            throw new IllegalArgumentException("Map \"tables\" must not be empty.");
        }
        this.tables_ = getFinalTables(tables, tid);

    }

    /**
     * Initializes all tables, which prepares their statements. On failure the
     * connection is closed.
     *
     * @throws DBStoreException if a table cannot be initialized
     */
    protected void initTables(TransactionId tid)
            throws DBStoreException {


        log_.debug(tid, "Initializing tables.", null);

        if (dbConnection_ != null) {

            DBTable dbTable = null;
            final Iterator tableIter = tables_.values().iterator();

            try {
                while (tableIter.hasNext()) {

                    dbTable = (DBTable) tableIter.next();
                    dbTable.initialize();
                }
            }
            catch (final DBStoreException dbe) {

                log_.error(tid, "Cannot prepare statements.", null);

                try {
                    // The connection is closed and cleared, so the next initDatabase() reconnects
                    // and runs initialization again.
                    dbConnection_.close();
                }
                catch (final SQLException e) {
                    log_.error(tid, "Cannot close connection.", e);
                }

                dbConnection_ = null;

                throw new DBStoreException("Error initializing database tables.",
                                           dbe, new StringBuilder(getClass().getName()).append(":7").toString());
            }
        }
        else {

            // No exception in this case, and the tables stay uninitialized.
            log_.error(tid, "Cannot establish database connection, trying again later.", null);
        }
        return;
    }

    /**
     * Returns true if a connection exists and is not closed.
     */

    public boolean isConnected() {

        if (dbConnection_ != null) {
            try {
                // An SQLException from isClosed() counts as not connected.
                return (!dbConnection_.isClosed());
            }
            catch (final SQLException e) {
                return false;
            }
        }
        else {
            return false;
        }
    }


    /**
     * Returns a result set including all values within the specified columnName in the specified tableName.
     */
    protected ResultSet getEntriesInTable(final String tableName, final String columnName, final TransactionId tid)
        throws SQLException {

        final StringBuffer certSelectSB = new StringBuffer("SELECT ");
        certSelectSB.append(columnName);
        certSelectSB.append(" FROM ");
        certSelectSB.append(tableName);

        // The statement is not closed here, since closing it would also close the returned
        // ResultSet.
        final PreparedStatement syncStmt = dbConnection_.prepareStatement(certSelectSB.toString());
        syncStmt.setFetchSize(DBStore.FETCH_SIZE);

        return syncStmt.executeQuery();
    }

    /**
     * Passes the DB connection to all tables.
     */

    protected void connectTables(final TransactionId tid) throws DBStoreException {


        if (dbConnection_ != null) {

            DBTable dbTable = null;
            final Iterator tableIter = tables_.values().iterator();

            while (tableIter.hasNext()) {
                dbTable = (DBTable) tableIter.next();
                dbTable.setDBConnection(dbConnection_, tid);
            }
        }
    }

    /**
     * Gets the lower case names of all prefixed tables within the referenced database.
     */

    protected List getTablesInDB(final TransactionId tid) throws SQLException {

        final DatabaseMetaData dmd = dbConnection_.getMetaData();

        final ResultSet showTables = dmd.getTables(null, null, TABLE_NAME_PATTERN,
                TABLE_TYPES);

        final ArrayList returnList = new ArrayList();

        while (showTables.next()) {
            // Column 3 is TABLE_NAME. Lower-casing makes the names match the lower-case keys of
            // tables_ however the database stores case.
            returnList.add(showTables.getString(3).toLowerCase());
        }

        return returnList;
    }

    /**
     * Deletes all tables that are within the parameter tableNames.
     */
    protected synchronized void deleteTables(final List tableNames, final TransactionId tid)
            throws DBStoreException {

        if ((tableNames != null) && (tableNames.size() > 0)) {

            try {
                // All drops run as one transaction. A null or empty list does nothing.
                dbConnection_.setAutoCommit(false);

                final Iterator delIter = tableNames.iterator();

                String tableName = null;

                while (delIter.hasNext()) {

                    tableName = (String) delIter.next();
                    log_.info(tid, new StringBuilder("Deleting table: ").append(tableName).append(".").toString(), null);

                    deleteDBTable(tableName, tid);
                }

                dbConnection_.commit();
                dbConnection_.setAutoCommit(true);
            }
            catch (final SQLException e) {

                try {
                    log_.error(tid, "Could not delete table.",  null);
                    dbConnection_.rollback();
                    dbConnection_.setAutoCommit(true);
                }
                catch (final SQLException ex) {
                    // If rollback fails, the connection is discarded, and the next
                    // getDBConnection() opens a new one.
                    dbConnection_ = null;
                    log_.error(tid, "Cannot rollback transaction. Database maybe inconsistent.", e);
                }
                throw new DBStoreException("Error deleting tables.", e,
                        new StringBuilder(getClass().getName()).append(":8").toString());
            }
        }
    }

    /**
     * Creates a connection to the underlying database.
     */

    public Connection getDBConnection(final TransactionId tid) {


        try {

                // An open connection is reused. Any failure is logged and yields null, never an
                // exception, so callers must check the result or dbConnection_.
                if (!isConnected()) {
                    dbConnection_ = DriverManager.getConnection(jdbcUrl_);
                }

        }
        catch (final Exception ex) {
            log_.warn(tid,
                    "Could not establish database connection.", ex);
            dbConnection_ = null;
        }

        return dbConnection_;
    }


    /**
     * Returns the final table map.
     */

    public Map getDBTables() {
        return tables_;
    }



}
