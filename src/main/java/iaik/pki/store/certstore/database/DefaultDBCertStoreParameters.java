package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.store.certstore.SupportedStores;
import iaik.pki.store.certstore.database.tables.DBCertTable;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents the default setting for the parameters of a database
 * cert store. By default the tables "pkim_certs", "pkim_trust" and "pkim_subjectdn"
 * are used. Further built in tables can be added through
 * {@link #addDBTable(String, TransactionId)}, custom tables through
 * {@link #addDBTable(DBTable, TransactionId)}.
 * <br/>Table names are expected to carry the prefix "pkim_".
 */

public class DefaultDBCertStoreParameters extends GenericCertStoreParameters implements DBCertStoreParameters {


    /**
     * Keyed by table name. Adding a table under an existing name replaces the old entry, including
     * a default dummy.
     */
    protected HashMap tablesToUse_ = new HashMap();

    protected static Log log_ = LogFactory.getLog("pki");
    protected String jdbcUrl_;

    private static DBTable defaultCertTable_ = new DBCertTable();


    /**
     * Creates new object with a default table setting. Tables can be
     * changed later on.
     */

    public DefaultDBCertStoreParameters(final String jdbcUrl) {
        this(jdbcUrl, false);
    }

    /**
     * Creates new object with a default table setting. Tables can be
     * changed later on.
     *
     * @param isReadOnly if set to true, no write or delete operations are
     * allowed on the store.
     * <br/>All tables that can be set through {@link #addDBTable(String, TransactionId)} will be of
     * type {@link DBDummyTable}.
     */
    public DefaultDBCertStoreParameters(final String jdbcUrl, final boolean isReadOnly) {

        super(jdbcUrl, isReadOnly, "database");

        addDefaultTables();
        jdbcUrl_ = jdbcUrl;
    }

    /**
     * @return the jdbcUrl_
     */

    public String getJDBCUrl() {
        return jdbcUrl_;
    }


    /**
     * @return the tablesToUse_
     */

    public Map getDBTables() {
        // This is the internal map itself, so changes made by the caller change these parameters.
        return tablesToUse_;
    }


    /**
     * Adds the given table to the table specification. A missing "pkim_" prefix
     * is logged as error, but the table is added anyway.
     */

    public void addDBTable(final DBTable tableToAdd, final TransactionId tid) {

        if (tableToAdd==null) {
            log_.error(tid, "Cannot add \"null\" to the database tables.", null);
        } else {

            final String tableName = tableToAdd.getTableName();

            // A null name is neither logged as error nor rejected, and is stored under a null key.
            if (tableName!=null && !tableName.startsWith("pkim_")) {
                log_.error(tid, "The tables within the pkimodule must have following table prefix: pkim_", null);

            }

            log_.info(tid, new StringBuilder("Adding table: ").append(tableName).toString(), null);
            // A custom table named like a built-in one, for example "pkim_certs", replaces the
            // dummy. getFinalTables() then keeps it as given.
            tablesToUse_.put(tableName, tableToAdd);
        }
    }


    /**
     * To add a built in DBTable of following types to the table specification, any
     * field of {@link SupportedStores#ALL} can be used.
     * @param type can be any field of {@link SupportedStores#ALL}
     * @throws NullPointerException if type is null
     * @throws IllegalArgumentException if type is not supported
     */

    public void addDBTable(final String type, final TransactionId tid) {

        if (type==null) {
            throw new NullPointerException("Argument \"type\" must not be null.");
        }

        if (SupportedStores.ALL.contains(type)) {


            DBTable table = null;

            // Types in SupportedStores.ALL that match no branch are accepted and add nothing.
            if (type.equals("subjectdn")) {
                // default storage table

                log_.info(tid, new StringBuilder(type).append(" table has already been added per default.").toString(), null);


            } else if (type.equals("mail")) {
                // Replaces any table already stored as "pkim_mail", including a custom one, with a
                // dummy.
                tablesToUse_.put("pkim_mail", new DBDummyTable("pkim_mail"));

            } else if (type.equals("issuerserial")) {
                tablesToUse_.put("pkim_issuerserial", new DBDummyTable("pkim_issuerserial"));

            } else if (type.equals("keyvalue")) {
                tablesToUse_.put("pkim_keyvalue", new DBDummyTable("pkim_keyvalue"));

            } else if (type.equals("subjectkeyid")) {
                tablesToUse_.put("pkim_subjectkeyid", new DBDummyTable("pkim_subjectkeyid"));

            }

        } else {
            throw new IllegalArgumentException(new StringBuilder(
                    "No built in db table of type \"").append(type).append("\" available.").toString());
        }

    }

    /**
     * Adds default tables "pkim_certs", "pkim_trust" and
     * "pkim_subjectdn" to the table specification.
     */
    protected void addDefaultTables() {

        // Dummies stand for the built-in tables until the handler's getFinalTables() replaces
        // them.
        tablesToUse_.put("pkim_certs", new DBDummyTable("pkim_certs"));
        tablesToUse_.put("pkim_trust", new DBDummyTable("pkim_trust"));
        tablesToUse_.put("pkim_subjectdn", new DBDummyTable("pkim_subjectdn"));

    }
}
