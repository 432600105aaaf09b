/*
 * Reads a plain, sectioned configuration stream through PlainReader and turns it into a
 * DefaultPKIConfiguration. getPKIConfiguration gathers cert store parameters from the LDAP,
 * directory, database and memory sections into one array that builds the configuration. It then
 * applies, in order, the optional archive, the Common settings, the archive revocation sources,
 * JDBC driver loading and global PKI properties. The private helpers each map one Section to a
 * parameter object through the inherited read methods, which throw ParserException when a
 * mandatory entry is missing or malformed.
 */
package iaik.pki.config.plain;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIConfiguration;
import iaik.pki.config.ConfigLoader;
import iaik.pki.config.DefaultDataBaseParameters;
import iaik.pki.config.ParserException;
import iaik.pki.revocation.RevocationSourceTypes;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;
import iaik.pki.store.certstore.ldap.LDAPCertStoreParameters;
import iaik.pki.store.revocation.archive.ArchiveParameters;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Loads IAIK-PKI configurations from plain file(s).
 *
 */
public class PlainConfigLoader extends AbstractPlainLoader implements ConfigLoader {

  /** Our logger */
  protected static Log log_ = LogFactory.getLog("pki");

  /** {@inheritDoc} */
  public String getType() {
    // Names the format this loader handles; the profile loader in this package returns the same
    // string.
    return "plain";
  }
  
  /**
   * Loads a IAIK-PKI configuration from a stream in plain format.
   * Looks for sections such as [DataBaseCertStore]. For each such section, it
   * tries to create a data base CertStore with the information embedded.
   * <p>
   * The structure of the plain file is:
   *
   * [DataBaseCertStore]
   * id = someId
   * readonly = false
   * dbtype = oracle
   * host = someHost
   * port = 1111
   * database = demo
   * user = demoUser
   * password = demoPassword
   * # or: jdbcurl:
   * # jdbcurl =
   *     jdbc:oracle:thin:demoUser/demoPassword@localhost:1111/demo
   *
   * [DirectoryCertStore]
   * id = directory
   * rootdir = c:/temp/certstore
   * createnew = false
   * readonly = false
   *
   * [MemoryCertStore]
   * id = someId
   *
   * [DataBaseArchive]
   * id = oracleArchive
   * readonly = false
   * jdbcurl =
   *   jdbc:oracle:thin:demoUser/demoPassword@localhost:1111/demo
   *
   * [ArchiveRevocationSource]
   * type = ocsp
   * uri = http://someOCSPServer
   *
   * [ArchiveRevocationSource]
   * type = fetch
   * uri = *
   *
   * [Common]
   * # store all objects into the archive
   * archiveAll = true
   * # use the following chaining mode when building certificate chains
   * chainingMode = internal_path
   * # you can define the timeout in this section
   * timeout = 3000
   *
   * [DBDriver]
   * driver1 = oracle.jdbc.driver.OracleDriver
   * driver2 = com.ms.sqlserver.jdbc.SQLServerDriver
   *
   * [Properties]
   * pki.core.certpathconstruction.mode = naive
   * pki.core.chainingmode = internal_path
   * pki.log = true
   *
   * @return the PKI configuration
   */
  public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream is) throws ParserException {
    log_.debug(tid, "Reading Plain PKI configuration", null);
    // The whole stream is handed to one reader, and every later step looks up its sections from
    // this reader.
    PlainReader reader = new PlainReader(is);
    Vector certStoreParams = new Vector();

    // LDAP certstores
    Section[] s = reader.getSections("LDAPCertStore");
    log_.debug(tid, "Number of LDAP certstores in plain config: " + s.length, null);
    for (int i=0; i<s.length; i++) {
      // The order of these four loops fixes the order of entries in the array given to
      // DefaultPKIConfiguration: LDAP stores first, then directory, database and memory stores.
      certStoreParams.addElement(readLDAPCertStoreParameter(s[i]));
    }

    // directory certstores
    s = reader.getSections("DirectoryCertStore");
    log_.debug(tid, "Number of Directory certstores in plain config: " + s.length, null);
    for (int i=0; i<s.length; i++) {
      certStoreParams.addElement(readDirectoryCertStoreParameter(s[i]));
    }

    // DB certstores
    s = reader.getSections("DataBaseCertStore");
    log_.debug(tid, "Number of DataBase certstores in plain config: " + s.length, null);
    for (int i=0; i<s.length; i++) {
      // The same helper also reads the DataBaseArchive section, because its
      // DefaultDataBaseParameters result serves both as cert store parameters here and as
      // ArchiveParameters further down.
      certStoreParams.addElement(readDataBaseParameter(tid, s[i]));
    }

    // memory certstores
    s = reader.getSections("MemoryCertStore");
    log_.debug(tid, "Number of Memory certstores in plain config: " + s.length, null);
    for (int i=0; i<s.length; i++) {
      String id = readString(s[i], "id", false);
      // A memory store needs only the mandatory id; its other constructor arguments are fixed
      // here.
      certStoreParams.addElement(new GenericCertStoreParameters(id, false, "memory"));
    }
    
    // The constructor takes a typed array, so the untyped Vector is copied into one; a file with
    // no store sections gives a zero-length array.
    CertStoreParameters[] params = new CertStoreParameters[certStoreParams.size()];
    certStoreParams.copyInto(params);
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(params);

    // DataBase archive
    Section s2 = reader.getSection("DataBaseArchive");
    if (s2 != null) {
      log_.debug(tid, "Found database archive in plain config file.", null);
      ArchiveParameters archiveParam = readDataBaseParameter(tid, s2);
      config.setArchive("database", archiveParam);
    }

    s2 = reader.getSection("Common");
    if (s2 != null) {
      // The presence check keeps the configuration's own default when the entry is absent, because
      // readBoolean would otherwise return false; any value other than "true" in any case, such as
      // "yes", yields false.
      if (s2.getParameter("archiveAll") != null) {
        log_.debug(tid, "Found archiveAll setting in plain config: " + readBoolean(s2, "archiveAll", true), null);
        boolean archiveRevocationInfo = readBoolean(s2, "archiveAll", true);
        config.setDoArchiveAll(archiveRevocationInfo);
      }
      // The chaining mode string is passed on without being checked here.
      String chainingMode = readString(s2, "chainingMode", true);
      if (chainingMode != null) {
        log_.debug(tid, "Found chainingmode setting in plain config: " + readString(s2, "chainingMode", true), null);
        config.setChainingMode(chainingMode);
      }
      // readInt returns -1 for an absent entry and rejects negative values, so -1 can only mean
      // absent; 0 is accepted, and timeout = 3000 sets both the connect and the read timeout to
      // 3000.
      int timeout = readInt(s2, "timeout", true, true);
      if (timeout != -1) {
        log_.debug(tid, "Found timeout setting in plain config: " + timeout, null);
        config.setConnectTimeout(timeout);
        config.setReadTimeout(timeout);
      }
    }
    
    // revocation sources
    s = reader.getSections("ArchiveRevocationSource");
    for (int i=0; i<s.length; i++) {
      log_.debug(tid, "ArchiveRevocationInfo in plain config: type=" + readRevocationSourceType(s[i]) + 
                 "  uri=" + readRevocationSourceURI(s[i]), null);
      // Each section is read twice, once for logging and once here; an unknown type or a missing
      // uri aborts the whole load with ParserException.
      config.setArchiveRevocationInfo(readRevocationSourceType(s[i]), readRevocationSourceURI(s[i]));
    }
    // DB drivers
    Section dbdriver = reader.getSection("DBDriver");
    if (dbdriver != null) {
      // The parameter values are the driver class names, while the keys such as driver1 only keep
      // the entries apart.
      Enumeration e = dbdriver.getParameters();
      while (e.hasMoreElements()) {
        String driver = dbdriver.getParameter((String) e.nextElement());
        try {
          log_.debug(tid, "Loading DB driver: " + driver, null);
          // Class.forName loads and initializes the class, which lets a JDBC driver register
          // itself; a failure is only logged, and the remaining drivers are still tried.
          Class.forName(driver);
        }
        catch (Exception e2) {
          log_.warn(tid, "Cannot load JDBC driver: " + driver, e2);
        }
      }
    }
    // other properties
    s2 = reader.getSection("Properties");
    // These properties go to the global Configurator rather than to the returned configuration,
    // and because this is the last step, an earlier ParserException means none of them are set.
    if (s2 != null) {
      Enumeration e= s2.getParameters();
      while (e.hasMoreElements()) {
        String key = (String) e.nextElement();
        String value = s2.getParameter(key);
        log_.debug(tid, "Found PKI property: " + key + "=" + value, null);
        Configurator.setPKIProperty(key, value);
      } 
    }
    return config;
  }

  private static String readRevocationSourceURI(Section section) throws ParserException {
    // The uri entry is mandatory.
    return readString(section, "uri", false);
  }

  private static String readRevocationSourceType(Section section) throws ParserException {
    String type = readString(section, "type", false);
    // A missing type has already thrown in readString, so only a present value that is not listed
    // in RevocationSourceTypes.ALL reaches this check.
    if (!RevocationSourceTypes.ALL.contains(type)) {
      throw new ParserException("Type of revocation source is unknown: " + type, null, null);
    }
    return type;
  }

  
  private static LDAPCertStoreParameters readLDAPCertStoreParameter(Section section) throws ParserException {
    String id = readString(section, "id", false);
    String host = readString(section, "host", false);
    String baseDN = readString(section, "basedn", false);
    int port = readInt(section, "port", true, true);
    // An absent port falls back to the standard LDAP port 389, while an explicit negative port has
    // already been rejected by readInt.
    if (port == -1) {
      port = 389;
    }
    // the readonly parameter is mandatory, but not used for LDAP cert stores
    readBoolean(section, "readonly", false);

    LDAPCertStoreParameters params = new DefaultLDAPCertStoreParameters(id, host, port, baseDN);
    return params;
  }

  /**
   * All four entries are mandatory, and createnew and readonly are parsed by Boolean.valueOf.
   */
  private static DirectoryCertStoreParameters readDirectoryCertStoreParameter(Section section) throws ParserException {
    String id = readString(section, "id", false);
    String rootDir = readString(section, "rootdir", false);
    boolean createNew = readBoolean(section, "createnew", false);
    boolean isReadOnly = readBoolean(section, "readonly", false);

    DirectoryCertStoreParameters params = new DefaultDirectoryCertStoreParameters(id, rootDir, createNew, isReadOnly);
    return params;
  }

  private static DefaultDataBaseParameters readDataBaseParameter(TransactionId tid, Section section) throws ParserException {
    String id = readString(section, "id", false);
    boolean isReadOnly = readBoolean(section, "readonly", false);
    String jdbcurl = readString(section, "jdbcurl", true);
    DefaultDataBaseParameters params;
    // When jdbcurl is present, only id and readonly are used with it, and dbtype, host and the
    // other connection entries are ignored even if they are given.
    if (jdbcurl != null) {
      params = new DefaultDataBaseParameters(id, jdbcurl, isReadOnly);
      log_.debug(tid, "Read database parameters: " + id, null);
      return params;
    }
    // Without a jdbcurl, all six connection entries are mandatory, and the port must not be
    // negative.
    String dbType = readString(section, "dbtype", false);
    String host = readString(section, "host", false);
    int port = readInt(section, "port", false, true);
    String database = readString(section, "database", false);
    String user = readString(section, "user", false);
    String password = readString(section, "password", false);
    params = new DefaultDataBaseParameters(id, dbType, host, port, database, user, password, isReadOnly);
    log_.debug(tid, "Read database parameters: " + id, null);
    return params;
  }

}
