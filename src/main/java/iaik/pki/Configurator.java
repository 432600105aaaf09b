package iaik.pki;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.LoggerConfig;
import iaik.logging.TransactionId;
import iaik.security.provider.IAIK;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Single point of configuration for the pki package.
 *
 * It holds PKI properties set in the source code, allows a developer to
 * register JDBC drivers, registers the IAIK security providers and the LDAP
 * protocol handler, and configures the pki module.
 *
 */
public class Configurator {
  public static final String PROTOCOL_HANDLER_PROPERTY_NAME = "java.protocol.handler.pkgs";
  public static final String LDAP_PROTOCOL_HANDLER = "iaik.pki";
  public static final char PIPE_CHAR = '|';
  public static final String JDBC_DRIVER_PROPERTIES = "iaik/pki/DBDrivers.properties";
  public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

  /**
   * Null means the version has not been checked yet. After the first call of isJava5OrHiger the
   * result is cached here for the life of the class.
   */
  private static Boolean java5_;
  private static boolean eccelerateInstalled_ = false;
  private static boolean iaikProvidersInstalled_ = false;
  private static boolean isInitialized_ = false;
  /**
   * Values are always Strings: setPKIProperty rejects nulls, and the getters cast the stored value
   * to String.
   */
  protected static Hashtable pkiProperties_ = new Hashtable(1);
  protected static Log log_;

  /**
   * Protected constructor to suppress class instantiation.
   *
   */
  protected Configurator() {
  }

  /**
   * Loads the given driver class.
   * @param driver the driver which should be loaded
   */
  public static void addDriver(String driver) {
    // A null driver name is ignored. A class that fails to load is only printed to stderr and is
    // never thrown to the caller.
    if (driver != null) {
      try {
        Class.forName(driver);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Sets property by name.
   *
   * @param name the name of the property
   * @param value the value of the property
   */
  public static void setPKIProperty(String name, String value) {
    if (name == null) {
      throw new NullPointerException("Name must not be null.");
    }
    if (value == null) {
      throw new NullPointerException("Value must not be null.");
    }
    // Setting a name that already exists replaces the earlier value.
    pkiProperties_.put(name, value);
  }

  /**
   * Gets the property by name or if it does not exist return the passed
   * default value.
   *
   * @param name the name of the property
   * @param defaultValue the default value to use if the named property is not
   *        found
   * @return the property value or if not set the default value
   */
  protected static String getPKIProperty(String name, String defaultValue) {
    Object ret = pkiProperties_.get(name);
    return ret == null ? defaultValue : (String)ret;
  }

  /**
   * Gets the property by name or if it does not exist return null.
   *
   * @param name the name of the property
   * @return the property value or null if not set
   */
  public static String getPKIProperty(String name) {
    return (String)pkiProperties_.get(name);
  }

  /**
   * Get a PKI property / parameter as integer. If not set a default value is returned.
   * @param name the name of the property / parameter
   * @param defaultValue the default value to be returned when no external parameter can be retrieved
   * @return the value of the parameter or the default value
   */
  public static int getPKIPropertyAsInt(String name, int defaultValue) {
    try {
      // The default is turned into a String so that an unset property parses back to it. For
      // example, an unset name with default 30 gives 30, while a set value "abc" falls through to
      // the catch and also gives 30.
      int ret = Integer.parseInt(Configurator.getPKIProperty(name, String.valueOf(defaultValue)));

      // log_ stays null until initCommon runs, so calls made before then parse but log nothing.
      if (log_ != null && log_.isDebugEnabled()) {
        if (Configurator.getPKIProperty(name) != null) {
          log_.debug(null, "Found external " + name + " parameter: " + ret, null);
        } else {
          log_.debug(null, "Setting internal " + name + " parameter: " + defaultValue, null);
        }
      }

      return ret;
    }
    catch (NumberFormatException e) {
      if (log_ != null && log_.isDebugEnabled()) {
        log_.debug(null, "Number format error: setting " + name + " to " + defaultValue, null);
      }

      return defaultValue;
    }
  }

  /**
   * Get a PKI property / parameter as long. If not set a default value is returned.
   * @param name the name of the property / parameter
   * @param defaultValue the default value to be returned when no external parameter can be retrieved
   * @return the value of the parameter or the default value
   */
  public static long getPKIPropertyAsLong(String name, long defaultValue) {
    try {
      // A value outside the long range also throws NumberFormatException and yields the default.
      long ret = Long.parseLong(Configurator.getPKIProperty(name, String.valueOf(defaultValue)));

      if (log_ != null && log_.isDebugEnabled()) {
        if (Configurator.getPKIProperty(name) != null) {
          log_.debug(null, "Found external " + name + " parameter: " + ret, null);
        } else {
          log_.debug(null, "Setting internal " + name + " parameter: " + defaultValue, null);
        }
      }

      return ret;
    }
    catch (NumberFormatException e) {
      if (log_ != null && log_.isDebugEnabled()) {
        log_.debug(null, "Number format error: setting " + name + " to " + defaultValue, null);
      }

      return defaultValue;
    }
  }

  /**
   * Checks, whether the Configuration has been done yet.
   * @return true, if the Configuration has been done yet
   */
  public static boolean isInitialized() {
    return isInitialized_;
  }

  /**
   * Do all the common stuff to get a runnable environment:
   *   - register provider
   *   - register protocol handler
   *   - load JDBC drivers
   *
   * @param loggerConfig the LoggerConfig object which contains log4j parameters;
   * @param tid the TransactionId object under which this data are logged and/or listed.
   */
  public static synchronized void initCommon(LoggerConfig loggerConfig, TransactionId tid) throws PKIException {
    // Only the first call does any work. The flag is set last, so if a step throws, the next call
    // repeats the whole sequence.
    if (!isInitialized_) {
      if (loggerConfig != null) {
        LogFactory.configure(loggerConfig);
      }
      // Must be set before installIaikProviders, which logs through log_ without a null check.
      log_ = LogFactory.getLog("pki");

      installIaikProviders(tid);

      log_.info(tid,"Registering LDAP protocol handler",null);

      String protocolHandlers = System.getProperty(Configurator.PROTOCOL_HANDLER_PROPERTY_NAME);
      if (protocolHandlers != null) {
        // Protocol handlers found - we have to avoid double entries but we don't care which pos they have
        boolean isLDAPConfigured = false;
        // Both pipe and space act as delimiters. For example, "com.foo | iaik.pki" gives the
        // tokens "com.foo" and "iaik.pki", so the handler counts as present.
        StringTokenizer tokenizer = new StringTokenizer(protocolHandlers, PIPE_CHAR + " "); // split on pipe and space
        while (tokenizer.hasMoreTokens()) {
          String protocolHandler = tokenizer.nextToken();
          if (protocolHandler.equals(Configurator.LDAP_PROTOCOL_HANDLER)) {
            isLDAPConfigured = true;
            break;
          }
        }
        if (!isLDAPConfigured) { // Add the required handler if missing
          // The handler is added at the end. For example, "com.foo" becomes "com.foo|iaik.pki".
          protocolHandlers += (PIPE_CHAR + LDAP_PROTOCOL_HANDLER);
          System.setProperty(PROTOCOL_HANDLER_PROPERTY_NAME, protocolHandlers);
        }
      } else {
        // No protocol handlers found
        protocolHandlers = LDAP_PROTOCOL_HANDLER;
        System.setProperty(PROTOCOL_HANDLER_PROPERTY_NAME, protocolHandlers);
      }
      log_.info(tid,"Registered protocol handlers: " + protocolHandlers,null);

      loadJdbcDrivers(tid);

      isInitialized_ = true;
    }
    else {
      log_.debug(tid,"Common configuration has already been done.",null);
    }
  }

  /**
   * Initialize the PKI module by configuring the PKIFactory with the given configuration data.
   *
   * @param pkiConfiguration the PKIConfiguration object which contains the PKI module configuration data.
   * @param tid the TransactionId object under which this data are logged and/or listed.
   */
  protected static void initPkiModule(PKIConfiguration pkiConfiguration, TransactionId tid) throws PKIException {
    if (pkiConfiguration == null) throw new NullPointerException("PKI configuration must not be null");

    try {
      PKIFactory.getInstance().configure(pkiConfiguration, tid);
    }
    catch(PKIException ex) {
      // The cause is kept, and the code string tags the failure as coming from this class.
      throw new PKIException("PKI configuration failed", ex, Configurator.class.getName() + ":2");
    }
  }

  /**
   * Do all the common stuff to get a runnable environment and configure the PKI module:
   *   - register provider
   *   - register protocol handler
   *   - load JDBC drivers
   *   - configure the PKI module
   *
   * @param pkiConfig the PKIConfiguration object which contains PKI Store configuration parameters;
   * @param loggerConfig the LoggerConfig object which contains log4j parameters;
   * @param tid the TransactionId object under which this data are logged and/or listed.
   */
  public static void init(PKIConfiguration pkiConfig, LoggerConfig loggerConfig, TransactionId tid) throws PKIException {
    // initCommon is a no-op after the first call, but the PKI module is configured again on every
    // call.
    initCommon(loggerConfig,tid);
    initPkiModule(pkiConfig,tid);
  }

  public static boolean isJava5OrHiger(){
    // This check is not synchronized, so concurrent first calls may both compute the value; they
    // store the same result.
    if (java5_ == null) {
      try {
        String jdkVersion = System.getProperty("java.version");
        // For releases like 1.5.3_21, a comparison against "1.5" is sufficient
        if (jdkVersion.compareTo("1.5") < 0){
          java5_ = Boolean.FALSE;
        } else {
          java5_ = Boolean.TRUE;
        }
      } catch (Throwable t) {
        log_.debug(null,"Could not get java version; assuming Java less then Java 5.",null);
        java5_ = Boolean.FALSE;
      }
    }

    return java5_;
  }

  /**
   * Check whether the IAIK ECCelerate provider is installed to accelerate the use of elliptic curve
   * crypto algorithms.
   *
   * @return True if the provider is present, false if not.
   */
  public static boolean isEccelerateInstalled() {
    return eccelerateInstalled_;
  }

  /**
   * Check whether the IAIK providers were installed by this class.
   *
   * @return True if this class has registered the IAIK providers as JDK's security providers.
   */
  public static boolean areIAIKProvidersInstalled() {
    return iaikProvidersInstalled_;
  }

  /**
   * Prefers ECCelerate on Java 5 or higher. The older ECC provider is tried only when the Java
   * version is lower or ECCelerate could not be registered, so at most one of the two is added.
   */
  private static void installIaikEccProvider(TransactionId tid) {
    boolean installEccelarate = isJava5OrHiger();
    if (installEccelarate) {
      try {
        Class eccelerateProviderCl = Class.forName("iaik.security.ec.provider.ECCelerate");
        java.security.Provider iaikEccProvider = (java.security.Provider)eccelerateProviderCl.newInstance();
        if (iaikEccProvider != null) {
          try {
            eccelerateProviderCl.getDeclaredMethods();
            // Any failure here, including the method being absent, is swallowed and the provider
            // is still registered.
            Method method = eccelerateProviderCl.getDeclaredMethod("enforceSP80057Recommendations", new Class[] { boolean.class });
            method.invoke(eccelerateProviderCl, new Object[] { Boolean.FALSE });
          }
          catch (Throwable invocationTargetException) {}

          // addProvider appends at the lowest priority and does not replace a provider that is
          // already registered under the same name.
          Security.addProvider(iaikEccProvider);

          log_.debug(tid,"Registered IAIK Eccelerate provider.",null);
          eccelerateInstalled_ = true;
        }
      }
      catch (Throwable t) {
        // Any Throwable, including a missing class, leads to the ECC fallback, and
        // eccelerateInstalled_ stays false.
        log_.info(tid,"Could not register ECCelarate provider: " + t.getMessage(),null);
        // Fallback to ECC provider
        installEccelarate = false;
      }
    }

    if (!installEccelarate) {
      try {
        Class clazz = Class.forName("iaik.security.ecc.provider.ECCProvider");
        if (clazz != null) {
          log_.info(tid,"Registering IAIK-ECC as security provider",null);
          Security.addProvider((java.security.Provider)clazz.newInstance());

          log_.debug(tid,"Registered IAIK ECDSA provider.",null);
        }
      }
      catch (Exception e) {
        // IAIK ECC is optional; a failure is only logged
        log_.info(tid,"Could not register ECC provider: " + e.getMessage(),null);
      }
    }
  }

  /**
   * Register the IAIK provider and an IAIK ECC provider as JDK security providers.
   */
  public static void installIaikProviders(TransactionId tid) {
    // The flag alone guards against a second registration. This method is public and not
    // synchronized itself, unlike initCommon.
    if (!iaikProvidersInstalled_) {
      log_.info(tid,"Registering IAIK as security provider",null);
      // The IAIK provider is registered before any ECC provider, so it ranks above them.
      IAIK.addAsJDK14Provider();

      // ECCelerate but it requires Java 5 or higher
      installIaikEccProvider(tid);

      // Set even when neither ECC provider could be registered.
      iaikProvidersInstalled_ = true;
    }
  }

  /**
   * Load the JDBC drivers contained in the /iaik/pki/DBDrivers.properties file.
   */
  public static void loadJdbcDrivers(TransactionId transactionId) {
    Properties p = new Properties();

    //-- load jdbc drivers
    ClassLoader cl = Configurator.class.getClassLoader();
    // The path is resolved from the classpath root through this class's loader. A missing file is
    // not an error.
    InputStream is = cl.getResourceAsStream(JDBC_DRIVER_PROPERTIES);
    if (is == null) {
      log_.debug(null,"DBDrivers.properties does not exist.",null);
    } else {
      try {
        // Keys are only labels used in the log, and values are driver class names. The Properties
        // order is undefined, and the first failure stops the loop, so later drivers stay
        // unloaded.
        p.load(is);
        Enumeration e = p.keys();
        while (e.hasMoreElements()) {
          String key = (String)e.nextElement();
          log_.info(transactionId,"Registering jdbc driver " + key,null);
          Class.forName(p.getProperty(key));
        }
      } catch (Exception ex) {
        // Logged only; initialization continues without the drivers that did not load.
        log_.warn(null,"Can't load jdbc driver",ex);
      }
    }
  }

}
