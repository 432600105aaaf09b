package iaik.pki.store.certstore.database.tables.mysql;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks a table whose SQL suits MySQL.
 */
public interface DBTableMySQL extends DBTable
{

}
