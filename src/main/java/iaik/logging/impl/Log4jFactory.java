package iaik.logging.impl;

import iaik.logging.Log;
import iaik.logging.LogConfigurationException;
import iaik.logging.LogFactory;

import java.util.Hashtable;

import org.apache.log4j.Category;
import org.apache.log4j.PropertyConfigurator;

/** A Log4J based implementation of <code>LogFactory</code>
 *
 */
public final class Log4jFactory extends LogFactory {
    
	/**
	 * The check runs after super(), so properties_ as left by the LogFactory constructor decides
	 * whether log4j is configured here. Without it, the first Log4JCategoryLog adds a stderr
	 * appender if the root has none.
	 */
	public Log4jFactory() { 
		super();
        // Configure log4j from the given properties, if any
        if (properties_ != null && !properties_.isEmpty()) {
            PropertyConfigurator.configure(properties_);
        }
        else {
            System.err.println("No Log4j properties! Using default!");
        }
    }
        
    /**
     * Cache of the created <code>Log</code> instances.
     */
    private Hashtable instances = new Hashtable();

	
	/* (non-Javadoc)
	 * @see iaik.logging.LogFactory#getInstance(java.lang.Class)
	 * @throws LogConfigurationException Never thrown by this implementation
	 */
	public Log getInstance(Class clazz) throws LogConfigurationException {
		// Class and String keys live in the same table, so a class and its name yield two Log
		// objects, both wrapping the category of that name.
		Log instance = (Log) instances.get(clazz);
		if (instance != null) {
            return instance;
		}
		instance = new Log4JCategoryLog(Category.getInstance(clazz));
		// The node id is copied at creation, so later changes to the factory's node id do not
		// reach cached instances.
		instance.setNodeId(node_id_);
		
        instances.put(clazz, instance);
        return instance;
	}

	/* (non-Javadoc)
	 * @see iaik.logging.LogFactory#getInstance(java.lang.String)
	 */
    /**
	 * @throws LogConfigurationException Never thrown   
	 */
	public Log getInstance(String name) throws LogConfigurationException {
		Log instance = (Log) instances.get(name);
		if (instance != null) {
            return instance;
		}
		instance = new Log4JCategoryLog(Category.getInstance(name));
		instance.setNodeId(node_id_);
		
        instances.put(name, instance);
        return instance;
	}

    /** Releases <code>Log</code> instances from further use.
     */
    public void release() {
      // Instances already handed out keep working. Later calls create fresh ones that pick up the
      // current node id.
      instances.clear();
    }

}
