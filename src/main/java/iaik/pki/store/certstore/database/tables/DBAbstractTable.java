package iaik.pki.store.certstore.database.tables;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.utils.Constants;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class provides basic functionality for accessing a table in a database.
 * All SQL statements are pre-compiled.
 */
public abstract class DBAbstractTable implements DBTable {


  /**
   * Database-connection will be set during initialization.
   */
  protected Connection dbConnection_ = null;

  /**
   * Global instance of logging.
   */
  protected static Log log_ = LogFactory.getLog("pki");


  /**
   * Table name.
   */
  protected String tableName_ = null;

  /**
   * Table name alias.
   */
  protected String tableNameAlias_ = null;

  /**
   * Column names.
   */
  protected String[] columnNames_ = null;

  /**
   * Select string.
   */
  protected String selectString_ = null;

  /**
   * Insert string.
   */
  protected String insertString_ = null;
  

  /**
   * Delete string.
   */
  protected String deleteString_ = null;

  /**
   * Create table string.
   */
  protected String createTableString_ = null;

  /**
   * Insertstatement for inserting key/cert-pairs into database.
   */
  protected PreparedStatement insertStmt_ = null;

  /**
   * Selectstatement for getting certificates from database.
   */
  protected PreparedStatement selectStmt_ = null;

  /**
   * Deletestatement for removing certificates from database.
   */
  protected PreparedStatement deleteStmt_ = null;



  /**
   * Set required db-table values here.
   * 
   * @param tableName
   *           The name of the table in the underlying database.
   * @param tableNameAlias
   *           The alias-name of the table in the underlying database.
   * @param columnNames
   *           The array of column names.
   */
  public DBAbstractTable(
      String tableName, String tableNameAlias, String[] columnNames) {
    // These fields must be assigned before the getString calls below, because subclasses build
    // their SQL from tableName_ and columnNames_.
    tableName_ = tableName;
    tableNameAlias_ = tableNameAlias;
    columnNames_ = columnNames;

    // All SQL strings are built and stored here once. Subclasses such as DBCertTable then return
    // these stored values on later calls.
    createTableString_ = getStringCreateTable();

    insertString_ = getStringInsert();
    deleteString_ = getStringDelete();
    selectString_ = getStringSelect();
  }


  /**
   * Set a database connection for the pre-compiled statements. This must
   * be done as soon as possible, because the
   * <code>prepareStatement()</code>-call in <code>initialize()</code> can
   * not be called without a valid database connection.
   * 
   * @param  conn
   *           The connection to a database server, providing necessary tables.
   * @param tid
   *           This TransactionId is used if a log message has to be generated.
   * @see initialize()
   */
  public synchronized void setDBConnection(Connection conn, TransactionId tid) {
    // A new connection replaces the earlier one, so the table follows a reconnect of its handler.
    if(conn != null && conn == dbConnection_) {
      // connection already set
      log_.debug(tid, "Table already connected.", null);
    } else {
      if(conn == null) {
        throw new NullPointerException("Argument \"conn\" must not be null.");
      } else {
        dbConnection_ = conn;
      }
    }
  }


  /**
   * Initialize statements pre-compiling. The strings used for writing
   * SQL-statements are retrieved from subclasses.
   * 
   * @exception  DBStoreException
   * @see setDBConnection(Connection, TransactionId)
   */
  public synchronized void initialize() throws DBStoreException {
    // setDBConnection must come first; without a connection no statement can be prepared.
    if(dbConnection_ == null) {
      throw new DBStoreException(
          "Cannot initialize prepared statements. Not connected to database.",
          null, getClass().getName() + ":1");
    } else {
      try {
        // Each call prepares fresh statements and replaces the earlier ones.
        insertStmt_ = dbConnection_.prepareStatement(getStringInsert());
        selectStmt_ = dbConnection_.prepareStatement(getStringSelect());
        deleteStmt_ = dbConnection_.prepareStatement(getStringDelete());
      } catch (SQLException exc) {
        throw new DBStoreException(
            "Error creating prepared statements: " + exc.getMessage(),
            null, getClass().getName() + ":2");
      }
    }
  }

  /**
   * Create the table using the string retrieved from
   * <code>getStringCreateTable()</code>. This method should only be
   * called during setup of the table, since it results in an exception if the
   * table already exists.
   * 
   * @exception  DBStoreException
   *           If the table could not be created for any reason.
   * @see getStringCreateTable()
   */
  public synchronized void createTable() throws DBStoreException {
    // Needs setDBConnection first. Running the create statement when the table already exists
    // fails and surfaces as DBStoreException.
    try {
      Statement statement = dbConnection_.createStatement();
      statement.execute(getStringCreateTable());
    } catch (SQLException exc) {
      throw new DBStoreException(
          "Error creating " + tableName_ + " database table.",
            exc, getClass().getName() + ":3");
    }
  }


  /**
   * Get the column names in this table.
   * 
   * @return  The column names.
   */
  public String[] getTableColumnNames() {
    return columnNames_;
  }
  
  public String getTableName() {
    return tableName_;
  }

  public String getTableNameAlias() {
    return tableNameAlias_;
  }

  /**
   * Lists the table name, then the create, insert, delete and select SQL, each on its own line.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer(getTableName());
    sb.append(":");
    sb.append(Constants.LINE_SEPARATOR);

    sb.append(getStringCreateTable());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringInsert());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringDelete());
    sb.append(Constants.LINE_SEPARATOR);
    sb.append(getStringSelect());

    return sb.toString();
  }

  /**
  * Get the create table string. This has to contain valid SQL-syntax for
  * creating the table.<br>
  * NOTE: subclasses SHOULD lazily create the create table string to avoid
  * waste of memory.
  */
  protected abstract String getStringCreateTable();

  /**
  * Get the insert string from templates. This string contains a valid
  * SQL statement for inserting a key/value-pair into the table.<br>
  * NOTE: subclasses SHOULD lazily create the insert string to avoid
  * waste of memory.
  */
  protected abstract String getStringInsert();

  /**
  * Get the select string from templates. If this table does not contain
  * user data, (e.g. database specific, just add some technical values
  * for statistics), the statement SHOULD only be of the form
  * <pre>
  *   SELECT X FROM Y
  * </pre>
  * If the table does contain user data, several values may be available
  * for generating a valid select statement. If these values aren't enough
  * to get a valid select statement, subclasses MUST ORDER THE ARRAY OF
  * COLUMNNAMES in a way so the first column in this array contains the
  * key-value for getting the necessary information. For example: if a
  * a select via the serial number must be possible, the array MUST look
  * like this:
  * <pre>
  *   columns[0] = "serialNumber";
  *   columns[1] = "subjectDN";
  *   columns[2] = "otherColumnName";
  * </pre>
  * NOTE: subclasses SHOULD lazily create the select string to avoid
  * waste of memory.
  */
  protected abstract String getStringSelect();

  /**
  * Get the delete string from arrays. If this table does not contain
  * user data, (e.g. database specific, just add some technical values
  * for statistics), the statement SHOULD NOT delete rows but just
  * log an error (if permitted). Otherwise this message SHOULD contain
  * valid SQL syntax for removing a certificate from this table.<br>
  * NOTE: subclasses SHOULD lazily create the delete string to avoid
  * waste of memory.
  */
  protected abstract String getStringDelete();

}
