package iaik.pki.store.certstore.database;

import iaik.logging.TransactionId;

import java.sql.Connection;
import java.util.Map;

/**
 * Connects a database store to one database: it holds the connection and the tables, creates
 * missing tables and prepares them for use.
 */
public interface DBStoreHandler {

    /**
     * Sets the JDBC URL and the tables this handler is responsible for.
     *
     * @param jdbcUrl the JDBC URL of the database
     * @param tables the tables to use, keyed by name
     * @param tid the transaction id for logging
     * @throws DBStoreException if the tables cannot be handled
     */
    public void intialize(String jdbcUrl, Map tables, TransactionId tid) throws DBStoreException;

    /**
     * Connects to the database if not yet connected, creates missing tables and initializes all
     * tables.
     *
     * @param tid the transaction id for logging
     * @throws DBStoreException if the database cannot be initialized
     */
    public void initDatabase(TransactionId tid) throws DBStoreException;

    /**
     * Tells whether an open connection to the database exists.
     *
     * @return <code>true</code> if connected
     */
    public boolean isConnected();

    /**
     * Returns the connection to the database, connecting if needed.
     *
     * @param tid the transaction id for logging
     * @return the connection, or <code>null</code> if no connection can be established
     */
    public Connection getDBConnection(TransactionId tid);

    /**
     * Returns the final tables of this handler, keyed by table name.
     *
     * @return the map of tables
     */
    public Map getDBTables();

}
