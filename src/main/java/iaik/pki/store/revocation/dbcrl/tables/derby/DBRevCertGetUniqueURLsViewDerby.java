package iaik.pki.store.revocation.dbcrl.tables.derby;

import iaik.pki.store.revocation.dbcrl.tables.DBRevCertGetUniqueURLsView;

/**
 * {@link DBRevCertGetUniqueURLsView} specialization for Apache Derby.
 *
 */
public class DBRevCertGetUniqueURLsViewDerby extends DBRevCertGetUniqueURLsView {

}
