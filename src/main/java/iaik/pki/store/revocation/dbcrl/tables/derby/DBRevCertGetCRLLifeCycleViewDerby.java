package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView;

/**
 * {@link DBRevCertGetCRLLifeCycleView} specialization for Apache Derby, which limits the rows of a query with
 * FETCH FIRST instead of LIMIT.
 *
 */
public class DBRevCertGetCRLLifeCycleViewDerby extends DBRevCertGetCRLLifeCycleView {

    /* (non-Javadoc)
     * @see iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetCRLLifeCycleView#getStringSelect()
     */
    @Override
    protected String getStringSelect() {
        if (selectString_ != null) {
            return selectString_;
        }

        StringBuffer sb = new StringBuffer("SELECT ");
        sb.append(columnNames_[3] + ", ");
        sb.append(columnNames_[4] + ", ");
        sb.append(columnNames_[5]);
        sb.append(" FROM ");
        sb.append(tableName_);
        sb.append(" WHERE ");
        sb.append(columnNames_[0]);
        sb.append(" <= ? ORDER BY ");
        sb.append(columnNames_[3]);
        sb.append(" DESC FETCH FIRST 1 ROWS ONLY");
        return sb.toString();
    }

}
