package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * {@link DBRevCertGetCRLLifeCycleView} specialization for PostgreSQL.
 * The view is created or replaced, so creating it again does not fail.
 *
 */
public class DBRevCertGetCRLLifeCycleViewPostgreSQL extends DBRevCertGetCRLLifeCycleView {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.AbstractDBCRLView#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        if (createTableString_ != null) {
            return createTableString_;
        }

        StringBuffer sb = new StringBuffer("CREATE OR REPLACE VIEW ");
        sb.append(tableName_);
        sb.append(" AS SELECT * FROM ");
        sb.append("revcert_crldown");
        return sb.toString();
    }

}
