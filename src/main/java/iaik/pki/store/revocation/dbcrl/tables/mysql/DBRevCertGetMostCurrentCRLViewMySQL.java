/*
 * Overrides only the MySQL creation statement of this view; the select and the view name come from
 * the parent.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetMostCurrentCRLView;

/**
 * {@link DBRevCertGetMostCurrentCRLView} specialization for MySQL.
 * The view is created or replaced, so creating it again does not fail.
 *
 */
public class DBRevCertGetMostCurrentCRLViewMySQL extends DBRevCertGetMostCurrentCRLView {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.AbstractDBCRLView#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        // A non-null createTableString_ is used as it stands, and the generated statement applies
        // only when it is null.
        if (createTableString_ != null) {
            return createTableString_;
        }

        // OR REPLACE lets the view be created again without an error; for tableName_ v the result
        // is "CREATE OR REPLACE VIEW v AS SELECT * FROM revcert_crldown".
        StringBuffer sb = new StringBuffer("CREATE OR REPLACE VIEW ");
        sb.append(tableName_);
        sb.append(" AS SELECT * FROM ");
        sb.append("revcert_crldown");
        return sb.toString();
    }

}
