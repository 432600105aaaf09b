/*
 * Builds the SQLite statement that creates the view named by tableName_ as a plain SELECT * over
 * revcert_crldown. A statement already held in createTableString_ is returned instead of building
 * one.
 */
package iaik.pki.store.revocation.dbcrl.tables.sqlite;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * {@link DBRevCertGetUniqueURLsView} specialization for SQLite. The view is created only if it does not exist
 * yet, since the SQLite handler does not list existing views.
 *
 */
public class DBRevCertGetUniqueURLsViewSQLite extends DBRevCertGetUniqueURLsView {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.AbstractDBCRLView#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        // A non-null createTableString_ takes precedence; otherwise the statement is built again
        // on each call.
        if (createTableString_ != null) {
            return createTableString_;
        }

        StringBuffer sb = new StringBuffer("CREATE VIEW IF NOT EXISTS ");
        sb.append(tableName_);
        sb.append(" AS SELECT * FROM ");
        sb.append("revcert_crldown");
        return sb.toString();
    }

}
