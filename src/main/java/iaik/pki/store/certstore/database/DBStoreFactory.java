/*
 * Maps each JDBC URL string to a single DBStore, which a lazily created singleton factory builds.
 * getInstance creates the factory once and delegates to the synchronized getDBStore. That method
 * either returns a cached store or parses the database type from the URL and picks a handler, a
 * registered class first and otherwise a built-in one. It then calls the handler's intialize and
 * wraps the handler in a new DBStore. The handler registry is static and shared by all callers,
 * while the store cache belongs to the single instance, and passwords in the URL are masked before
 * logging.
 */
package iaik.pki.store.certstore.database;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.DBTypeParser;

import java.util.Hashtable;
import java.util.Map;

/**
 * Keeps one DBStore per JDBC URL string. Handlers registered through addDBStoreHandler are tried
 * before the built-in types.
 */
public class DBStoreFactory {

    /**
     * The database types with a built-in handler.
     */
    public static final String[] DEFAULT_DB_TYPES_IMPLEMENTED = { "postgresql", "mysql", "sqlite",
        "derby" };

    /**
     * Logger for logging.
     */
    protected static Log log_ = LogFactory.getLog("pki");

    /**
     * The stores created so far, keyed by JDBC URL.
     */
    protected Hashtable dbStores_ = new Hashtable();

    /**
     * The class names of the registered handlers, keyed by lower-case database type.
     */
    protected static Hashtable dbStoreHandlers_ = new Hashtable();

    /**
     * The one and only instance of this factory.
     */
    protected static DBStoreFactory instance_;

    /**
     * Returns the DBStore for the database of the given JDBC URL, creating it on first use.
     * <p>
     * Built-in databases are PostgreSQL, MySQL, SQLite and Derby. More databases can be
     * supported by implementing {@link DBStoreHandler} and registering it with
     * {@link #addDBStoreHandler(String, String, TransactionId)}.
     * </p>
     * The tables only matter when no store exists yet for this URL string; later calls with the
     * same URL get the existing store whatever tables they pass.
     *
     * @param jdbcUrl JDBC URL of the database
     * @param tables the tables to use, keyed by name
     * @param tid the transaction id for logging
     * @return the DBStore of this database
     * @throws DBStoreException if the URL names no supported database or the store cannot be
     *         created
     */
    public static DBStore getInstance(String jdbcUrl, Map tables, TransactionId tid)
        throws DBStoreException {
        // Checked first because the URL is the cache key and is later parsed and logged.
        if (jdbcUrl == null) {
            throw new NullPointerException("Argument \"jdbcUrl\" must not be null.");
        }
        // The factory is built on the first call only; the second check inside the class lock
        // keeps two concurrent first calls from each creating one.
        if (instance_ == null) {
            synchronized (DBStoreFactory.class) {
                if (instance_ == null) {
                    instance_ = new DBStoreFactory();
                }
            }
        }
        return instance_.getDBStore(jdbcUrl, tables, tid);
    }

    /**
     * Returns the store of the URL, creating and caching it if needed.
     *
     * @param jdbcUrl JDBC URL of the database
     * @param tables the tables to use, keyed by name
     * @param tid the transaction id for logging
     * @return the DBStore of this database
     * @throws DBStoreException if the store cannot be created
     */
    protected synchronized DBStore getDBStore(String jdbcUrl, Map tables, TransactionId tid)
        throws DBStoreException {

        // The key is the exact URL string, so two URLs naming the same database, with parameters
        // in a different order for example, get separate stores.
        if (dbStores_.containsKey(jdbcUrl)) {
            log_.debug(tid, "Returning already created database store for: " + maskPassword(jdbcUrl), null);
            return (DBStore) dbStores_.get(jdbcUrl);
        }

        log_.info(tid, "Creating new database store for: " + maskPassword(jdbcUrl), null);
        String dbType = DBTypeParser.parseJDBCUrl(jdbcUrl);

        // A null type means the URL could not be parsed; nothing is cached, so a later call with
        // the same URL fails the same way.
        if (dbType == null) {
            log_.error(tid, "could not parse JDBC url, maybe url is invalid " + maskPassword(jdbcUrl), null);
            throw new DBStoreException("could not parse JDBC url, maybe url is invalid ", null,
                getClass().getName() + ":1");
        }

        DBStoreHandler handler = null;

        // A registered handler takes precedence over a built-in one, so registering a class for
        // mysql replaces MySQLDBStoreHandler for stores created after that.
        if (dbStoreHandlers_.containsKey(dbType)) {
            String handlerName = (String) dbStoreHandlers_.get(dbType);
            try {
                // Any failure here is caught and rethrown with suffix :2, including a missing
                // class, a missing no-argument constructor, or a class that is not a
                // DBStoreHandler (the cast is inside the try).
                handler = (DBStoreHandler) Class.forName(handlerName).newInstance();
            } catch (Exception e) {
                throw new DBStoreException("Could not instantiate DBStoreHandler implementing class \""
                    + handlerName + "\".", e, getClass().getName() + ":2");
            }
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[0].equals(dbType)) {
            log_.info(tid, "Found postgresql database url", null);
            handler = new PostgreSQLDBStoreHandler();
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[1].equals(dbType)) {
            log_.info(tid, "Found mysql database url", null);
            handler = new MySQLDBStoreHandler();
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[2].equals(dbType)) {
            log_.info(tid, "Found sqlite database url", null);
            handler = new SQLiteDBStoreHandler();
        } else if (DEFAULT_DB_TYPES_IMPLEMENTED[3].equals(dbType)) {
            log_.info(tid, "Found derby database url", null);
            handler = new DerbyDBStoreHandler();
        } else {
            // Reached when the URL parses to a type that is neither registered nor one of the four
            // built-in types.
            throw new DBStoreException("No handler registered for: " + dbType + ".", null,
                getClass().getName() + ":3");
        }

        // If intialize throws, the exception leaves this method before any store is built or
        // cached.
        handler.intialize(jdbcUrl, tables, tid);
        DBStore dbStore = new DBStore(handler, tid);
        // Cached only after construction succeeded, so a failing handler leaves no entry behind.
        dbStores_.put(jdbcUrl, dbStore);

        return dbStore;
    }

    /**
     * Hides a password given in a JDBC url before it is written to the log.
     */
    private static String maskPassword(String jdbcUrl) {
        // Case-insensitive match of password= followed by everything up to the next & or ;, which
        // is replaced by ***. For example, user=u;Password=abc;ssl=1 is logged as
        // user=u;Password=***;ssl=1.
        return jdbcUrl.replaceAll("(?i)(password=)[^&;]*", "$1***");
    }

    /**
     * Registers a {@link DBStoreHandler} implementation for a database type. Stores already
     * created keep the handler they were built with.
     *
     * @param dbType the database type, as DBTypeParser returns it
     * @param dbStoreHandler the class name of the handler (public, no-argument constructor)
     * @param tid the transaction id for logging
     */
    public static void addDBStoreHandler(String dbType, String dbStoreHandler, TransactionId tid) {
        // Both arguments are required; a null is rejected before anything is logged or stored.
        if (dbType == null) {
            throw new NullPointerException("Argument \"dbType\" must not be null.");
        }
        if (dbStoreHandler == null) {
            throw new NullPointerException("Argument \"dbStoreHandler\" must not be null.");
        }
        log_.info(tid, "Registering \"" + dbStoreHandler + "\" as handler for " + dbType
            + " database.", null);
        // The type is lower-cased to match the lower-case names the built-in types are compared
        // with; a second registration for the same type replaces the first.
        dbStoreHandlers_.put(dbType.toLowerCase(), dbStoreHandler);
    }
}
