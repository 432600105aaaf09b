/*
 * Holds one process-wide LogFactory, created by reflection from a class name, and hands out logs
 * through it. configure stores the properties and node id in static fields before instantiating
 * the named class, so the protected constructor of the new subclass picks them up; it then
 * releases the previous factory and installs the new one. Without configure, the first getLog
 * lazily creates the default factory with empty properties and a null node id.
 */
package iaik.logging;

import java.util.Properties;

/**
 * Creates the <code>Log</code> instances of the pki. The implementation is chosen by
 * {@link #configure(LoggerConfig)}; before that, logs come from
 * <code>iaik.logging.impl.Log4jFactory</code> without properties.
 */
public abstract class LogFactory {

    /**
     * Factory class used until {@link #configure(LoggerConfig)} is called.
     */
    private static final String DEFAULT_FACTORY = "iaik.logging.impl.Log4jFactory";

    /**
     * Properties handed to the next factory created.
     */
    private static Properties configProperties_ = new Properties();

    /**
     * Node id handed to the next factory created.
     */
    private static String configNodeId_ = null;

    /**
     * The factory currently in use.
     */
    private static LogFactory factory_ = null;

    /**
     * The properties of this factory, set before the constructor of the subclass runs.
     */
    protected Properties properties_;

    /**
     * The node id of this factory, set before the constructor of the subclass runs.
     */
    protected String node_id_;

    /**
     * Takes the properties and the node id of the current configuration.
     */
    protected LogFactory() {
        // Reads the statics that configure sets; this works only because configure assigns them
        // before createFactory runs the subclass constructor.
        properties_ = configProperties_;
        node_id_ = configNodeId_;
    }

    /**
     * Configures the logging: creates the factory that the configuration names and hands
     * it the configuration's properties and node id.
     *
     * @param config the logger configuration
     * @throws LogConfigurationException if the configuration cannot be read or the factory
     *         cannot be created
     */
    public static synchronized void configure(LoggerConfig config) throws LogConfigurationException {
        Properties properties = config.getProperties();
        // A null from the configuration becomes empty properties, so a factory's properties_ is
        // never null.
        configProperties_ = (properties != null) ? properties : new Properties();
        configNodeId_ = config.getNodeId();
        // The new factory is built before the old one is released, so if creation throws a
        // LogConfigurationException, the previous factory stays installed and keeps serving logs.
        LogFactory factory = createFactory(config.getFactory());
        if (factory_ != null) {
            // On the first call to configure there may be no factory yet, in which case nothing is
            // released.
            factory_.release();
        }
        factory_ = factory;
    }

    /**
     * Returns a log for the given name.
     *
     * @param name the name of the log
     * @return the log
     * @throws LogConfigurationException if the log cannot be created
     */
    public static Log getLog(String name) throws LogConfigurationException {
        return getFactory().getInstance(name);
    }

    /**
     * Returns a log for the given class.
     *
     * @param clazz the class the log is for
     * @return the log
     * @throws LogConfigurationException if the log cannot be created
     */
    public static Log getLog(Class clazz) throws LogConfigurationException {
        return getFactory().getInstance(clazz);
    }

    /**
     * @return the factory in use, the default one if none is configured
     */
    private static synchronized LogFactory getFactory() {
        // Synchronized on the class like configure, so the default factory is created at most once
        // and never concurrently with a swap.
        if (factory_ == null) {
            factory_ = createFactory(DEFAULT_FACTORY);
        }
        return factory_;
    }

    /**
     * Creates the factory of the given class name with its no-argument constructor.
     */
    private static LogFactory createFactory(String className) throws LogConfigurationException {
        try {
            // Needs a no-argument constructor this code can call; a missing class, a
            // non-accessible constructor or a class that is not a LogFactory (ClassCastException)
            // all end in the catch below.
            return (LogFactory) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new LogConfigurationException("Cannot create log factory " + className, e);
        }
    }

    /**
     * Returns a log for the given class.
     *
     * @param clazz the class the log is for
     * @return the log
     * @throws LogConfigurationException if the log cannot be created
     */
    public abstract Log getInstance(Class clazz) throws LogConfigurationException;

    /**
     * Returns a log for the given name.
     *
     * @param name the name of the log
     * @return the log
     * @throws LogConfigurationException if the log cannot be created
     */
    public abstract Log getInstance(String name) throws LogConfigurationException;

    /**
     * Releases the logs of this factory from further use.
     */
    public abstract void release();
}
