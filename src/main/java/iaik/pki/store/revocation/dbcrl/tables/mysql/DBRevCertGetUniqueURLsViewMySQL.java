/*
 * Extends the Derby variant, so everything except the creation statement, including any select it
 * defines, is inherited from that class. Only the MySQL DDL below is overridden.
 */
package iaik.pki.store.revocation.dbcrl.tables.mysql;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;
import iaik.pki.store.revocation.dbcrl.tables.derby.DBRevCertGetUniqueURLsViewDerby;

/**
 * {@link DBRevCertGetUniqueURLsView} specialization for MySQL. It takes the select of
 * {@link DBRevCertGetUniqueURLsViewDerby}, which groups as the database demands of a GROUP BY
 * query. The view is created or replaced, so creating it again does not fail.
 *
 */
public class DBRevCertGetUniqueURLsViewMySQL extends DBRevCertGetUniqueURLsViewDerby {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.AbstractDBCRLView#getStringCreateTable()
     */
    @Override
    protected String getStringCreateTable() {
        // A preset createTableString_ is returned as it is and overrides the generated statement.
        if (createTableString_ != null) {
            return createTableString_;
        }

        // OR REPLACE makes a repeated creation overwrite the view rather than fail; a view named v
        // yields "CREATE OR REPLACE VIEW v AS SELECT * FROM revcert_crldown".
        StringBuffer sb = new StringBuffer("CREATE OR REPLACE VIEW ");
        sb.append(tableName_);
        sb.append(" AS SELECT * FROM ");
        sb.append("revcert_crldown");
        return sb.toString();
    }

}
