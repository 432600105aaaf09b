package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBTrustTable;

/**
 * Derby implementation of the trust table. The generic SQL (CHAR(40), VARCHAR(60)) is valid Derby.
 */
public class DBTrustTableDerby
    extends DBTrustTable
    implements DBTableDerby {

}
