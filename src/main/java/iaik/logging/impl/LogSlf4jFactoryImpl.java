/*
 * Hands out log4j-backed Log wrappers, cached by class or by name, and points log4j at a default
 * configuration found on the class path. The constructor has to run before log4j first configures
 * itself, or the system property it sets is never read. Each new wrapper receives the factory's
 * node id once, when it is created.
 */
package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.LogConfigurationException;
import iaik.logging.LogFactory;

import java.net.URL;
import java.util.Hashtable;

public class LogSlf4jFactoryImpl extends LogFactory {
    /**
     * Cache of the created <code>Log</code> instances.
     */
    private Hashtable instances = new Hashtable();
    
    private String defaultProperties_;

    public LogSlf4jFactoryImpl() {
    	super();
    	
    	// use iaik/pki/logger.properties from the class path as default log4j configuration
    	URL url = LogSlf4jFactoryImpl.class.getClassLoader().getResource("iaik/pki/logger.properties");
    	// If the resource is not on the class path, no default is recorded and log4j configures
    	// itself by its own rules.
    	if (url != null) {
    		defaultProperties_ = url.toString();
    		
    		// A log4j.configuration or log4j.properties value the caller has already set takes
    		// precedence; the default is filled in only when both are absent.
    		if (System.getProperty("log4j.configuration") == null 
    				&& System.getProperty("log4j.properties") == null) {
                System.setProperty("log4j.configuration", defaultProperties_);
            }    		
    	}
    }
    
    /* (non-Javadoc)
     * @see iaik.logging.LogFactory#getInstance(java.lang.Class)
     */
	public Log getInstance(Class clazz) throws LogConfigurationException {
        Log instance = (Log) instances.get(clazz);
        if (instance != null) {
            return instance;
        }
        instance = new LogSlf4jImpl(clazz);
        // The node id is copied only here, so a later change to the factory's node_id_ does not
        // reach wrappers that are already cached.
        instance.setNodeId(node_id_);
        
        instances.put(clazz, instance);
        return instance;
    }

    /* (non-Javadoc)
     * @see iaik.logging.LogFactory#getInstance(java.lang.String)
     */
	public Log getInstance(String name) throws LogConfigurationException {
        Log instance = (Log) instances.get(name);
        if (instance != null) {
            return instance;
        }
        instance = new LogSlf4jImpl(name);
        instance.setNodeId(node_id_);
        
        instances.put(name, instance);
        return instance;        	
    }

    /** Releases <code>Log</code> instances from further use.
     */
	public void release() {
		// Later getInstance calls build fresh wrappers, while wrappers already handed out keep
		// working.
		instances.clear();
	}
}
