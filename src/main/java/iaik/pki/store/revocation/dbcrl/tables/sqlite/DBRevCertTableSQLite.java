package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertificateTable;

/**
 * {@link DBRevCertificateTable} specialization for SQLite. The SQL of {@link DBRevCertificateTable} is already SQLite
 * dialect, so nothing is changed.
 *
 */
public class DBRevCertTableSQLite extends DBRevCertificateTable {

}
