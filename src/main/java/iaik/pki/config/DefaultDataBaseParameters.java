package iaik.pki.config;

import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.database.DBCertStoreParameters;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.revocation.archive.DataBaseArchiveParameters;

import java.util.HashMap;
import java.util.Map;

public class DefaultDataBaseParameters extends GenericCertStoreParameters implements DataBaseArchiveParameters, DBCertStoreParameters {
    protected String jdbcUrl_ = null;

    /**
     * The JDBC URL is kept exactly as given. Only null is rejected.
     */
    public DefaultDataBaseParameters(String id, String jdbcUrl, boolean isReadOnly) {
        super(id, isReadOnly, "database");

        if (jdbcUrl == null) {
            throw new NullPointerException("Argument \"jdbcUrl\" must not be null.");
        }

        jdbcUrl_ = jdbcUrl;
    }

    /**
     * <p>Constructs the JDBC URL from the given parametes the following way:</p>
     * <code>jdbc:&lt;dataBaseIdentifier&gt;://&lt;host&gt;:&lt;port&gt;/&lt;dataBase&gt;[?user=&lt;user&gt;&amp;password=&lt;password&gt;]</code>
     *
     * @param id                 the identifier of this store.
     * @param dataBaseIdentifier the identifier for the database. Should contain a valid identifier like "mysql", "oracle", etc.
     * @param host               the host for the database. Must not be <code>null</code>.
     * @param port               the port for the host. Must be greater than zero.
     * @param dataBase           the database name. Must not be <code>null</code>.
     * @param user               the user name.
     * @param password           the password. Must not be <code>null</code> if a user is given.
     * @param isReadOnly         whether this store is read only or not.
     */
    public DefaultDataBaseParameters(String id, String dataBaseIdentifier, String host, int port, String dataBase, String user, String password, boolean isReadOnly) {
        super(id, isReadOnly, "database");

        if (host == null) {
            throw new NullPointerException("Argument \"host\" must not be null.");
        }
        if (port < 1) {
            throw new NullPointerException("Argument \"port\" must not greater 0.");
        }
        if (dataBase == null) {
            throw new NullPointerException("Argument \"dataBase\" must not be null.");
        }

        jdbcUrl_ = new StringBuilder("jdbc:").append(dataBaseIdentifier).append("://").append(host).append(":").append(port).append("/").append(dataBase).toString();
        if (user != null) {
            if (password == null) {
                throw new NullPointerException("Password cannot be null when user is given.");
            }
            jdbcUrl_ = new StringBuilder(jdbcUrl_).append("?user=").append(user).append("&password=").append(password).toString();
        }
    }

    /**
     * Returns the JDBC URL for accessing the database. The syntax is exactly specified in the JDBC documentation.
     *
     * @return a valid JDBC connectionstring for this store
     */
    public String getJDBCUrl() {
        return jdbcUrl_;
    }

    /**
     * Defines the map for matching tables in the data base.
     *
     * @return Map of names matching. Must not be <code>null</code>
     */
    public Map getDBTables() {
        // Here, you can exchange the table names.
        java.util.Map tables = new HashMap(3);
        // A new map is built on every call. Each key equals the name passed to its DBDummyTable.
        DBDummyTable ret = new DBDummyTable("pkim_certs");
        tables.put("pkim_certs", ret);
        ret = new DBDummyTable("pkim_subjectdn");
        tables.put("pkim_subjectdn", ret);
        ret = new DBDummyTable("pkim_trust");
        tables.put("pkim_trust", ret);
        return tables;
    }
}
