package iaik.pki.store.revocation.dbcrl.tables.postgresql;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * {@link DBRevCertGetUniqueURLsView} specialization for PostgreSQL.
 * The view is created or replaced, so creating it again does not fail.
 *
 */
public class DBRevCertGetUniqueURLsViewPostgreSQL extends DBRevCertGetUniqueURLsView {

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

    /**
     * Groups by URL only, selecting just the grouped column and the aggregate, as the database
     * demands of a GROUP BY query.
     */
    @Override
    protected String getStringSelect() {
        if (selectString_ != null) {
            return selectString_;
        }

        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(tableName_ + ".*");
        sb.append(" FROM ");
        sb.append(tableName_);
        sb.append(" INNER JOIN (SELECT ");
        sb.append(columnNames_[0]);
        sb.append(", MAX(");
        sb.append(columnNames_[3]);
        sb.append(") AS NewestCRL FROM ");
        sb.append(tableName_);
        sb.append(" GROUP BY ");
        sb.append(columnNames_[0]);
        sb.append(") prepCRL ON ");
        sb.append(tableName_ + "." + columnNames_[0]);
        sb.append(" = prepCRL." + columnNames_[0]);
        sb.append(" AND ");
        sb.append(tableName_ + "." + columnNames_[3]);
        sb.append(" = prepCRL.NewestCRL");
        return sb.toString();
    }

}
