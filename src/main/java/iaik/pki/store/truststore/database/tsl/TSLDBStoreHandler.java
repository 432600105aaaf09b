package iaik.pki.store.truststore.database.tsl;

import iaik.pki.store.certstore.database.DBStoreHandler;

/**
 * Marks a database store handler whose trust table is the TSL view.
 */
public interface TSLDBStoreHandler extends DBStoreHandler {

}
