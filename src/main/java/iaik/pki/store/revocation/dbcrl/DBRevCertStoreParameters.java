package iaik.pki.store.revocation.dbcrl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DefaultDBCertStoreParameters;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;

/**
 * The DBRevCertStoreParameters can specify the behaviour of a DB store object.<br>
 * A DBRevCertStoreParameters can be used to create a DB store object.
 * <p/>
 */
public class DBRevCertStoreParameters
    extends DefaultDBCertStoreParameters {

    /**
	 * Just used for internal use. Defines the database type
	 * of the specific store parameters.
	 */
	public static final String TYPE = "crldbstore";

    /**
     * Creates a new instance of this class for the specified JDBC-URL.
     *
     * @param jdbcUrl_ JDBC URL of the database.
     */
    public DBRevCertStoreParameters(String jdbcUrl_) {
        super(jdbcUrl_);
        // Marks these parameters as the CRL database store type, the only type addDBTable(String,
        // ...) accepts.
        setType(TYPE);
    }

    /**
	 * Add the db rev cert table(s) to the default param set.
	 */
	protected void addDefaultTables() {
		// Placeholders only. The handler's getFinalTables replaces each DBDummyTable with the real
		// revocation table or view.
		tablesToUse_.put("revcert_crldown", new DBDummyTable("revcert_crldown"));
		tablesToUse_.put("revcert_revcerts", new DBDummyTable("revcert_revcerts"));
        tablesToUse_.put("revcert_crlintervalview", new DBDummyTable("revcert_crlintervalview"));
		tablesToUse_.put("revcert_crllifecycleview", new DBDummyTable("revcert_crllifecycleview"));
          tablesToUse_.put("revcert_crluniqueurlview", new DBDummyTable("revcert_crluniqueurlview"));
          tablesToUse_.put("revcert_mostrecentview", new DBDummyTable("revcert_mostrecentview"));
	}
	
	/**
	 * Add a DBTable to be used by the current workflow.
	 * @param tableToAdd The DBTable to be used.
     * @param tid Transaction id
	 */
	public void addDBTable(DBTable tableToAdd, TransactionId tid) {
		if (tableToAdd == null) {
			log_.error(tid, "Cannot add \"null\" to the database tables.", null);
        }
		else {
			String tableName = tableToAdd.getTableName();
            // A wrong prefix is only logged and the table is still added. A null name skips the
            // check.
            if ((tableName != null) && !(tableName.startsWith("revcert_"))) {
				log_.error(tid, "The tables must have following table prefix: revcert_", null);
            }
			log_.info(tid, "Adding table: " + tableName, null);
			tablesToUse_.put(tableName, tableToAdd);
		}
    }

    /**
	 * Add the first built-in table of the given type that has not been added yet.
	 */
	public void addDBTable(String type, TransactionId tid) {
		// Each call adds only the first of the six built-in entries still missing, in this fixed
		// order. Six calls complete the set, and any further call only logs.
		if (type == null)
			throw new NullPointerException("Argument \"type\" must not be null.");
		if (TYPE.equals(type)) {
			// rev certs
			if (!tablesToUse_.containsKey("revcert_crldown")) {
				// add table
				tablesToUse_.put("revcert_crldown", new DBDummyTable("revcert_crldown"));
            }
			else if (!tablesToUse_.containsKey("revcert_revcerts")) {
				tablesToUse_.put("revcert_revcerts", new DBDummyTable("revcert_revcerts"));
            }
            else if (!tablesToUse_.containsKey("revcert_crlintervalview")) {
				tablesToUse_.put("revcert_crlintervalview", new DBDummyTable("revcert_crlintervalview"));
            }
            else if (!tablesToUse_.containsKey("revcert_crllifecycleview")) {
				tablesToUse_.put("revcert_crllifecycleview", new DBDummyTable("revcert_crllifecycleview"));
            }  
            else if (!tablesToUse_.containsKey("revcert_crluniqueurlview")) {
				tablesToUse_.put("revcert_crluniqueurlview", new DBDummyTable("revcert_crluniqueurlview"));
            }    
            else if (!tablesToUse_.containsKey("revcert_mostrecentview")) {
				tablesToUse_.put("revcert_mostrecentview", new DBDummyTable("revcert_mostrecentview"));
            }   
			else {
				log_.info(tid, "A table for revoked certificates/ CRLs / issuers has already been added per default.", null);
			}
		}
		else {
			// Any type other than TYPE is rejected.
			throw new IllegalArgumentException("No built in db table of type \"" + type + "\" available.");
		}
	}	
}
