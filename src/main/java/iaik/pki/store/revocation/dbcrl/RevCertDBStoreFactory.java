package iaik.pki.store.revocation.dbcrl;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.database.DBStore;
import iaik.pki.store.certstore.database.DBStoreException;
import iaik.pki.store.certstore.database.DBStoreHandler;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps one DBStore per JDBC URL string per factory instance. Handlers registered through
 * addDBStoreHandler are tried before the built-in types.
 */
public class RevCertDBStoreFactory {



  /**
   * Defines which db implementation are currently supported, this is for simple
   * instantiating of a general DBStore
   */
  public static final String[] DEFAULT_DB_TYPES_IMPLEMENTED = { "postgresql", "mysql", "sqlite",
      "derby" };


  /**
   * reference to the common logging and tracing component
   */
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * handling dbstore instances, each database gets instantiated only once ...
   */
  protected Hashtable dbStores_ = new Hashtable();

  /**
   * all the handler for a database type registered
   */
  protected static Hashtable dbStoreHandlers_ = new Hashtable();
  
  /**
   * the one and only instance of this factory
   */
  protected static volatile RevCertDBStoreFactory instance_;
  /**
   * setting the instance to a specific factory
   *
   * @param factory
   *          the specifc factory to be set
   */
  public synchronized void setDBStoreFactory(RevCertDBStoreFactory factory) {
    if (factory == null) {
      throw new NullPointerException("factory must not be set to null");
    }
    synchronized (RevCertDBStoreFactory.class) {
      instance_ = factory;
    }
  }


  /**
   * Returns a DBStore object for a valid and implemented database descriptor.
   * <p>
   * At the moment supported databases are:
   * <ul>
   * <li>PostgreSQL</li>
   * <li>MySQL</li>
   * <li>SQLite</li>
   * <li>Derby</li>
   * </ul>
   * More databases can be supported by implementing
   * {@link DBStoreHandler} and registering them with
   * {@link #addDBStoreHandler(String, String, TransactionId)}.
   *
   * @param jdbcUrl
   *          JDBC URL to the database
   * @param tables properties for table names
   * @param tid
   *          The transaction id, used for logging
   * @return The DBStore instance for this system id
   * @throws DBStoreException
   *           If no proper DBStore implementation can be found or if the JDBC
   *           URL is not valid.
   */
  public static DBStore getInstance(String jdbcUrl, Map tables, TransactionId tid)
    throws DBStoreException {
    if (jdbcUrl == null) {
      throw new NullPointerException("Argument \"params\" must not be null.");
    }
    // The default factory is created lazily on first use. A factory set through setDBStoreFactory
    // replaces it together with its map of created stores.
    if (instance_ == null) {
      synchronized (RevCertDBStoreFactory.class) {
        if (instance_ == null) {
          instance_ = new RevCertDBStoreFactory();
        }
      }
    }
    // The tables map only matters when no store exists yet for this exact URL string. Later calls
    // with the same URL get the cached store whatever map they pass.
    return instance_.getDBStore(jdbcUrl, tables, tid);
  }

  /**
   * Returns an initialized DBStore of the desired type.
   *
   * @param jdbcUrl
   *          JDBC URL to the database
   * @param tablenames
   *          specified table names for this db store instance
   * @param tid
   *          The TransactionId to identify the request usign this method.
   * @return an initialized DBStore instance
   * @throws DBStoreException
   *           if the JDBC url is invalid.
   */
  protected synchronized DBStore getDBStore(String jdbcUrl, Map tablenames, TransactionId tid)
    throws DBStoreException {

    // seems this is already created
    if (dbStores_.containsKey(jdbcUrl)) {
      log_.debug(tid, "Returning already created database store for: " + maskPassword(jdbcUrl), null);
      return (DBStore) dbStores_.get(jdbcUrl);
    }

    log_.info(tid, "Creating new database store for: " + maskPassword(jdbcUrl), null);
    // URLs are compared as whole strings, so two spellings of the same database produce two
    // separate stores.
    String dbType = DBTypeParser.parseJDBCUrl(jdbcUrl);

    if (dbType == null) {
      log_.error(tid, "could not parse JDBC url, maybe url is invalid " + maskPassword(jdbcUrl), null);
      throw new DBStoreException("could not parse JDBC url, maybe url is invalid ", null, ":1");
    }

    // load the name of the registered handler to be instantiated
    if (dbStoreHandlers_.containsKey(dbType)) {
      // Registered types are stored lowercased, so they only match when parseJDBCUrl returns the
      // type in lower case.
      String handlerName = (String) dbStoreHandlers_.get(dbType);
      try {
        // The handler class needs an accessible no-argument constructor. Any failure in loading,
        // constructing, initializing or building the store is wrapped with suffix ":1". Nothing is
        // cached then, so the next call tries again.
        Class clazz = Class.forName(handlerName);

        DBStoreHandler dbStoreHandler = (DBStoreHandler) clazz.newInstance();

        // creating a new DBStore using the constructed DBStoreHandler
        dbStoreHandler.intialize(jdbcUrl, tablenames, tid);
        DBStore dbStore = new RevCertDBStore(dbStoreHandler, tid);
        dbStores_.put(jdbcUrl, dbStore);

        return dbStore;
      } catch (Exception e) {
        throw new DBStoreException("Could not instantiate DBStoreHandler implementing class \""
            + handlerName + "\".", e, getClass().getName() + ":1");
      }
    }

    // load the default database implementations implemented within this component
    DBStoreHandler handler = null;

    // Each branch picks its handler by index into DEFAULT_DB_TYPES_IMPLEMENTED, so reordering that
    // array changes which handler a type gets.
    if (DEFAULT_DB_TYPES_IMPLEMENTED[0].equals(dbType)) {
      log_.info(tid, "Found postgresql database url", null);
      handler = new PostgreSQLDBRevCertStoreHandler();
      handler.intialize(jdbcUrl, tablenames, tid);
    } else if (DEFAULT_DB_TYPES_IMPLEMENTED[1].equals(dbType)) {
      log_.info(tid, "Found mysql database url", null);
      handler = new MySQLDBRevCertStoreHandler();
      handler.intialize(jdbcUrl, tablenames, tid);
    } else if (DEFAULT_DB_TYPES_IMPLEMENTED[2].equals(dbType)) {
      log_.info(tid, "Found sqlite database url", null);
      handler = new SQLiteDBRevCertStoreHandler();
      handler.intialize(jdbcUrl, tablenames, tid);
    } else if (DEFAULT_DB_TYPES_IMPLEMENTED[3].equals(dbType)) {
      log_.info(tid, "Found derby database url", null);
      handler = new DerbyDBRevCertStoreHandler();
      handler.intialize(jdbcUrl, tablenames, tid);
    } else {
      throw new DBStoreException("No handler registered for: " + dbType + ".", null, getClass()
          .getName()
          + ":2");
    }

    // create an instance of the revocation cache database
    RevCertDBStore dbstore = new RevCertDBStore(handler, tid);
    // Cached only after construction succeeded, so a failing handler or table check leaves no
    // entry behind.
    dbStores_.put(jdbcUrl, dbstore);

    return dbstore;
  }

  /**
   * Hides a password given in a JDBC url before it is written to the log.
   */
  private static String maskPassword(String jdbcUrl) {
    return jdbcUrl.replaceAll("(?i)(password=)[^&;]*", "$1***");
  }

  /**
   * adds a database handler enabling a implementing class of
   * {@link DBStoreHandler} to statically help the
   * {@link RevCertDBStoreFactory} to instantiate a database handler for a jdbc url
   *
   * @param dbType
   *          the type of the database the implementation is made for
   * @param dbStoreHandler
   *          the implementation of the database handler
   * @param tid
   *          the transaction id for log and trace
   */
  public static void addDBStoreHandler(String dbType, String dbStoreHandler, TransactionId tid) {
    if (dbType == null) {
      throw new NullPointerException("Argument \"dbType\" must not be null.");
    }
    if (dbStoreHandler == null) {
      throw new NullPointerException("Argument \"dbStoreHandler\" must not be null.");
    }
    log_.info(tid, "Registering \"" + dbStoreHandler + "\" as handler for " + dbType
        + " database.", null);
    // A later registration for the same type replaces the earlier one. Stores already created keep
    // the handler they were built with.
    dbStoreHandlers_.put(dbType.toLowerCase(), dbStoreHandler);

  }
}
