/*
 * Converts a requested table map into SQLite tables for a TSL-enabled store: placeholders become
 * concrete SQLite tables by type code, tables already SQLite are kept under their own names, and
 * anything else is rejected. Certificate, subject DN and TSL trust tables are then added if
 * missing, and the map is returned read-only.
 */
package iaik.pki.store.truststore.database.tsl;

import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.SQLiteDBStoreHandler;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.database.tables.DBTable;
import iaik.pki.store.certstore.database.tables.sqlite.DBCertTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBEmailTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBIssuerSerialTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBKeyValueTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectDNTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBSubjectKeyIdentifierTableSQLite;
import iaik.pki.store.certstore.database.tables.sqlite.DBTableSQLite;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Represents a SQLite handler which implements
 * <code>{@link iaik.pki.store.truststore.database.tsl.TSLDBStoreHandler}</code>.
 * 
 */
public class TSLSQLiteDBStoreHandler extends SQLiteDBStoreHandler
    implements TSLDBStoreHandler {
  
  /* (non-Javadoc)
   * @see iaik.pki.store.certstore.database.SQLiteDBStoreHandler#getFinalTables(java.util.Map, iaik.logging.TransactionId)
   */
  protected Map getFinalTables(Map tables, TransactionId tid)
      throws DBStoreException {
    
    log_.debug(tid, "Initializing SQLiteHandler.", null);
    //init
    Map finalTables = new HashMap(tables.size());
    //create database table instances of correct type
    Collection dbTables = tables.values();
    Iterator it = dbTables.iterator();
    // Entries are keyed by table name, so two tables mapping to the same key leave only the last
    // one iterated, and HashMap iteration order is unspecified.
    while(it.hasNext()) {
      DBTable dbTable = (DBTable)it.next();
      String tableName = dbTable.getTableName();
      if (dbTable instanceof DBDummyTable) { 
        // Placeholder type codes map to the table classes below; code 1 yields the TSL trust table
        // keyed by the view name, not a plain trust table.
        switch(((DBDummyTable) dbTable).getTableType()) {
          case 0:
            finalTables.put("pkim_certs", new DBCertTableSQLite());
            break;
          case 1:
            finalTables.put(TSLDBTrustTable.TABLE_NAME, new TSLDBTrustTableSQLite());
            break;
          case 2:
            finalTables.put("pkim_subjectdn", new DBSubjectDNTableSQLite());
            break;
          case 3:
            finalTables.put("pkim_issuerserial", new DBIssuerSerialTableSQLite());
            break;
          case 4:
            finalTables.put("pkim_mail", new DBEmailTableSQLite());
            break;
          case 5:
            finalTables.put("pkim_keyvalue", new DBKeyValueTableSQLite());
            break;
          case 6:
            finalTables.put("pkim_subjectkeyid", new DBSubjectKeyIdentifierTableSQLite());
            break;
          default:
            // An unmapped code aborts the whole conversion with suffix ":1"; no partial map is
            // returned.
            throw new DBStoreException(
                "Could not convert table to a SQLite table. Unknown table name: " +
                dbTable.getTableName() + ".", null,
                getClass().getName() + ":1"
            );
        }
      } else if (dbTable instanceof DBTableSQLite) {
        // Already-SQLite tables, such as the TSLDBTrustTableSQLite that TSLDBTrustStore registers,
        // are kept unchanged under their getTableName value.
        finalTables.put(tableName, dbTable);
      } else {
        // Any other table type fails with suffix ":2", again discarding the tables converted so
        // far.
        throw new DBStoreException(
            "Database table \"" + dbTable.getTableName() +
            "\" is not a DBTableSQLite.", null, getClass().getName() + ":2"
        );
      }
    }
    // Ensure the certificate, subject DN and trust tables are always present.
    if (finalTables.get("pkim_certs") == null) {
      finalTables.put("pkim_certs", new DBCertTableSQLite());
    }
    if (finalTables.get("pkim_subjectdn") == null) {
      finalTables.put("pkim_subjectdn", new DBSubjectDNTableSQLite());
    }
    // Thus even an empty input map yields exactly these three tables.
    if (finalTables.get(TSLDBTrustTable.TABLE_NAME) == null) {
      finalTables.put(TSLDBTrustTable.TABLE_NAME, new TSLDBTrustTableSQLite());
    }
    
    // Callers get a read-only view; put on it throws UnsupportedOperationException.
    return Collections.unmodifiableMap(finalTables);
  }
}
