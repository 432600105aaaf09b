package iaik.pki.store.certstore.database.tables;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;

import java.sql.Connection;

/**
 * A table (or view) of a database store.
 */
public interface DBTable {

  /**
   * Length of the VARCHAR columns of the Derby and MySQL tables.
   */
  public static final int VARCHAR_MAX_LENGTH = 255;

  /**
   * Returns the name of the table.
   *
   * @return the table name
   */
  public String getTableName();

  /**
   * Returns the alias of the table used in the SQL statements.
   *
   * @return the table alias
   */
  public String getTableNameAlias();

  /**
   * Returns the column names of the table.
   *
   * @return the column names
   */
  public String[] getTableColumnNames();

  /**
   * Sets the connection the table's statements are prepared on.
   *
   * @param conn the database connection
   * @param tid the transaction id for logging
   */
  public void setDBConnection(Connection conn, TransactionId tid);

  /**
   * Prepares the statements of the table.
   *
   * @throws DBStoreException if the statements cannot be prepared
   */
  public void initialize() throws DBStoreException;

  /**
   * Creates the table in the database.
   *
   * @throws DBStoreException if the table cannot be created
   */
  public void createTable() throws DBStoreException;

}
