package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView;

/**
 * {@link DBRevCertGetCRLInIntervalView} specialization for Apache Derby, which limits the rows of a query with
 * FETCH FIRST instead of LIMIT.
 *
 */
public class DBRevCertGetCRLInIntervalViewDerby extends DBRevCertGetCRLInIntervalView {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLInIntervalView#getStringSelect()
     */
    @Override
    protected String getStringSelect() {
        if (selectString_ != null) {
            return selectString_;
        }

        StringBuffer sb = new StringBuffer("SELECT * FROM ");
        sb.append(tableName_);
        sb.append(" WHERE (");
        sb.append(columnNames_[0]);
        sb.append(" = ? AND ");
        sb.append(columnNames_[2]);
        sb.append(" = ? AND ");
        sb.append(columnNames_[3]);
        sb.append(" >= ? AND ");
        sb.append(columnNames_[3]);
        sb.append(" <= ? AND " + columnNames_[9] + " IS NOT NULL) ORDER BY ");
        sb.append(columnNames_[3]);
        sb.append(" DESC FETCH FIRST 1 ROWS ONLY");
        return sb.toString();
    }

}
