package iaik.pki;

import iaik.logging.LogConfigurationException;
import iaik.logging.LoggerConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Default implementation of the LoggerConfig interface.
 *
 */
public class DefaultLoggerConfig implements LoggerConfig {
  /**
   * Full path to the log4j properties file. 
   */
  protected String propsFile_ = null;
  
  /**
   * Constructor. 
   * 
   * @param propsFile The full path to the log4j properties file.
   */
  public DefaultLoggerConfig(String propsFile) {
    // A null path is allowed; getProperties then falls back to the system property or the
    // classpath resource.
    propsFile_ = propsFile;
  }
  
  /**
   * Constructor. 
   */
  public DefaultLoggerConfig() {
  }
  
  /* (non-Javadoc)
   * @see iaik.logging.LoggerConfig#getFactory()
   */
  public String getFactory() {
    return "iaik.logging.impl.Log4jFactory";
  }
  
  /* (non-Javadoc)
   * @see iaik.logging.LoggerConfig#getProperties()
   */
  public Properties getProperties() throws LogConfigurationException {
    Properties props = null;
    
    try {
      props = new Properties();
      
      // Precedence is: explicit path, then the log4j.properties system property, then the
      // classpath resource. When none of them exists, an empty Properties is returned.
      if (propsFile_ != null) {
        props.load(new FileInputStream(propsFile_));
      } else if (System.getProperty("log4j.properties") != null){
        props.load(new FileInputStream(System.getProperty("log4j.properties")));
      } else {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream("iaik/logging/logger.properties");
        if (is != null) props.load(is);
      }
      
      return props;
    }
    catch(Exception ex) {
      // Any load failure is printed and rethrown without its cause.
      ex.printStackTrace();
      throw new LogConfigurationException();
    }
  }
  
  /* (non-Javadoc)
   * @see iaik.logging.LoggerConfig#getNodeId()
   */
  public String getNodeId() {
    return "id";
  }
}
