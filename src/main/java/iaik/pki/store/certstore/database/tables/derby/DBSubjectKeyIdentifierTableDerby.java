package iaik.pki.store.certstore.database.tables.derby;

import iaik.pki.store.certstore.database.tables.DBSubjectKeyIdentifierTable;

/**
 * Derby implementation of the subject key identifier index table. The generic SQL (CHAR(40)
 * columns) is valid Derby.
 */
public class DBSubjectKeyIdentifierTableDerby
    extends DBSubjectKeyIdentifierTable
    implements DBTableDerby {

}
