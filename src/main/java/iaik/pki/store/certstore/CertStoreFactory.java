/*
 * Chooses a cert store implementation by the type string in the parameters. A static table maps
 * each handler's supported type to that handler. The table is filled once when the class is loaded
 * and only read after that. getInstance looks up the type and leaves creation and any caching to
 * the handler it finds.
 */
package iaik.pki.store.certstore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBCertStoreHandler;
import iaik.pki.store.certstore.directory.DirectoryCertStoreHandler;
import iaik.pki.store.certstore.directory.indexed.IndexedDirectoryCertStoreHandler;
import iaik.pki.store.certstore.ldap.LDAPCertStoreHandler;
import iaik.pki.store.certstore.memory.MemoryCertStoreHandler;

import java.util.Hashtable;

/**
 * Creates cert stores. The store type of the parameters ("memory", "directory",
 * "indexeddirectory", "database" or "ldap") selects the {@link CertStoreHandler}. Memory stores
 * are new on every call; the handlers of the other types return the same store for the same
 * store id.
 */
public class CertStoreFactory {

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The handlers, keyed by their supported cert store type.
   */
  protected static Hashtable handlers_ = new Hashtable();

  static {
    // Each handler is registered under the type it reports. A handler reporting a type already in
    // the table would replace the earlier one, because Hashtable.put overwrites.
    addHandler(new MemoryCertStoreHandler());
    addHandler(new DirectoryCertStoreHandler());
    addHandler(new IndexedDirectoryCertStoreHandler());
    addHandler(new DBCertStoreHandler());
    addHandler(new LDAPCertStoreHandler());
  }

  /**
   * Only static methods.
   */
  protected CertStoreFactory() {
  }

  /**
   * Registers a handler under its supported cert store type.
   *
   * @param handler the handler
   */
  private static void addHandler(CertStoreHandler handler) {
    handlers_.put(handler.getSupportedCertStoreType(), handler);
  }

  /**
   * Gets the cert store for the given parameters.
   *
   * @param params the parameters of the store; their type selects the handler
   * @param tid the transaction id for logging
   * @return the cert store
   * @throws CertStoreException if the type is not supported or the store can't be created
   */
  public static CertStore getInstance(CertStoreParameters params, TransactionId tid)
    throws CertStoreException
  {
    if (params == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    String type = params.getType();
    // Hashtable rejects null keys, so a null type is mapped to no handler explicitly and ends in
    // the unsupported-type exception rather than a NullPointerException. The lookup is exact:
    // "Database" does not find the "database" handler.
    CertStoreHandler handler = (type == null) ? null : (CertStoreHandler) handlers_.get(type);
    if (handler == null) {
      throw new CertStoreException("Cert store type \"" + type + "\" not supported.", null,
        CertStoreFactory.class.getName() + ":1");
    }
    log_.debug(tid, "Getting cert store \"" + params.getId() + "\" of type \"" + type + "\".",
      null);
    // Whether the same instance comes back for the same id is decided by the handler, not here.
    return handler.getCertStore(params, tid);
  }
}
