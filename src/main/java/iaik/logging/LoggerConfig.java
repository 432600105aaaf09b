package iaik.logging;

import java.util.Properties;

/**
 * Configuration of the logging: the <code>LogFactory</code> implementation to use,
 * its properties and the node id.
 */
public interface LoggerConfig {

    /**
     * @return the fully qualified class name of the <code>LogFactory</code> implementation
     */
    public String getFactory();

    /**
     * @return the properties handed to the factory
     * @throws LogConfigurationException if the properties cannot be read
     */
    public Properties getProperties() throws LogConfigurationException;

    /**
     * @return the node id included in the log output
     */
    public String getNodeId();
}
