/*
 * Entry point for trust stores. A static table maps each type string to a handler registered at
 * class load, and getInstance passes the profile to the handler for its type. The handler returns
 * its cached store for the profile id, so every caller with the same type and id shares one store.
 */
package iaik.pki.store.truststore;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.truststore.database.DBTrustStoreHandler;
import iaik.pki.store.truststore.database.tsl.TSLDBTrustStoreHandler;

import java.util.Hashtable;

/**
 * Creates trust stores. The type of the profile ("memory", "directory", "database" or "TSL")
 * selects the handler. The same store is returned for the same profile id and type, so
 * certificates added to a store are seen by everyone who gets the store later.
 */
public class TrustStoreFactory {

  /**
   * Reference to the logging subsystem.
   */
  protected static Log log_ = LogFactory.getLog("pki");

  /**
   * The handlers, keyed by their supported trust store type.
   */
  protected static Hashtable handlers_ = new Hashtable();

  static {
    // The handlers are registered when the class loads. A handler reporting a type that is already
    // registered replaces the earlier one.
    addHandler(new MemoryTrustStoreHandler());
    addHandler(new DirectoryTrustStoreHandler());
    addHandler(new DBTrustStoreHandler());
    addHandler(new TSLDBTrustStoreHandler());
  }

  /**
   * Only static methods.
   */
  protected TrustStoreFactory() {
  }

  /**
   * Registers a handler under its supported trust store type.
   *
   * @param handler the handler
   */
  private static void addHandler(AbstractTrustStoreHandler handler) {
    handlers_.put(handler.getSupportedType(), handler);
  }

  /**
   * Gets the trust store for the given profile.
   *
   * @param profile the trust store profile; its type selects the handler
   * @param tid the transaction id for logging
   * @return the trust store
   * @throws TrustStoreException if the type is not supported or the store can't be created
   */
  public static TrustStore getInstance(TrustStoreProfile profile, TransactionId tid)
    throws TrustStoreException
  {
    if (profile == null) {
      throw new NullPointerException("Argument \"profile\" must not be null.");
    }
    // A null type is turned into a null handler here because Hashtable.get rejects a null key.
    // Types must match exactly, including case.
    String type = profile.getType();
    AbstractTrustStoreHandler handler =
      (type == null) ? null : (AbstractTrustStoreHandler) handlers_.get(type);
    if (handler == null) {
      throw new TrustStoreException("Trust store type \"" + type + "\" not supported.", null,
        TrustStoreFactory.class.getName() + ":1");
    }
    log_.debug(tid, "Getting trust store \"" + profile.getId() + "\" of type \"" + type + "\".",
      null);
    // The handler creates the store on the first request for this id and returns the cached one
    // afterwards.
    return handler.getTrustStore(profile, tid);
  }
}
