package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.revocation.dbcrl.tables.mysql.DBRevCertGetUniqueURLsViewMySQL;

/**
 * The view for PostgreSQL. It takes the statements of
 * {@link DBRevCertGetUniqueURLsViewMySQL}: the view is created or replaced, so creating
 * it again does not fail.
 *
 */
public class DBRevCertGetUniqueURLsViewPostgreSQL extends DBRevCertGetUniqueURLsViewMySQL {

}
