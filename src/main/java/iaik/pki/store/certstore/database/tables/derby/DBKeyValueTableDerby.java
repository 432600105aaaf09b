package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBKeyValueTable;

/**
 * Derby implementation of the public key index table. The generic SQL (CHAR(40) columns) is
 * valid Derby.
 */
public class DBKeyValueTableDerby
    extends DBKeyValueTable
    implements DBTableDerby {

}
