/*
 * Rewrites the parent's select for Apache Derby: the first exact "LIMIT 1" becomes "FETCH FIRST 1
 * ROWS ONLY", and all other behaviour is inherited.
 */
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
        // replaceFirst reads the pattern as a regular expression, but "LIMIT 1" contains no
        // special characters, so it matches literally.
        return super.getStringSelect().replaceFirst("LIMIT 1", "FETCH FIRST 1 ROWS ONLY");
    }

}
