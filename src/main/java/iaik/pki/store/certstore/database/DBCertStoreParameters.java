package iaik.pki.store.certstore.database;

import iaik.pki.store.certstore.CertStoreParameters;

import java.util.Map;

/**
 * Parameters of a database cert store: the JDBC URL of the database and the tables to use.
 */
public interface DBCertStoreParameters extends CertStoreParameters {

    /**
     * Returns the JDBC URL of the database.
     *
     * @return the JDBC URL
     */
    public String getJDBCUrl();

    /**
     * Returns the tables to use, keyed by table name; the values are
     * {@link iaik.pki.store.certstore.database.tables.DBTable}s.
     *
     * @return the map of tables
     */
    public Map getDBTables();

}
