package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * Marks a table whose SQL suits Derby.
 */
public interface DBTableDerby extends DBTable {

}
