package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBCertTable;

/**
 * Derby implementation of the certificate table. The generic SQL (CHAR(40), BLOB) is valid Derby.
 */
public class DBCertTableDerby
    extends DBCertTable
    implements DBTableDerby {

}
