package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCrlTable;

/**
 * {@link DBRevCrlTable} specialization for SQLite. The SQL of {@link DBRevCrlTable} is already SQLite
 * dialect, so nothing is changed.
 *
 */
public class DBRevCrlTableSQLite extends DBRevCrlTable {

}
