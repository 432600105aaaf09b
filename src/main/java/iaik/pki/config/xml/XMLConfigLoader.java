/*
 * Builds a PKI configuration from an XML stream: it finds the configuration schema, has the
 * inherited readDocument parse and validate the stream against it, then reads the tree with XPath
 * queries. readCertStores gathers the certificate store parameters first, because the
 * configuration object is constructed from them; setArchive, the Common settings, JDBC driver
 * loading, PKI properties and archive revocation sources are then applied to that object in turn.
 * Every query is built from the prefix the document's root element itself uses.
 */
package iaik.pki.config.xml;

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
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.ldap.DefaultLDAPCertStoreParameters;

import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 
 * A loader class for loading generic XML based PKI and CertStore configuration.
 * The default schema for such configuration files is located in the
 * "iaik.pki.schemas" package.
 * 
 */
public class XMLConfigLoader extends AbstractXMLLoader implements ConfigLoader
{
  /**
   * Classpath resource name looked up through this class's class loader when the system property
   * gives no schema location.
   */
  public static final String PKI_SCHEMA = "iaik/pki/schemas/IAIK-PKI-1.0.xsd";

  protected static Log log_ = LogFactory.getLog("pki");
  
  /*
   * @see iaik.pki.config.ConfigLoader#getType()
   */
  public String getType() {
    return "xml";
  }

  /*
   * @see iaik.pki.config.ConfigLoader#getPKIConfiguration(iaik.logging.TransactionId,
   *      java.io.InputStream)
   */
  public PKIConfiguration getPKIConfiguration(TransactionId tid, InputStream is)
      throws ParserException {
    // The system property takes precedence over the bundled schema resource; if neither yields a
    // location the method fails before reading the stream.
    String profileLocation = System.getProperty("pki.schemaLocation");
    if (profileLocation != null) {
      log_.debug(tid, "Ok, PKI schemaLocation found in System properties.", null);
    } else {
      if (profileLocation == null) {
        ClassLoader cl = XMLConfigLoader.class.getClassLoader();
        URL schemaUrl = cl.getResource(PKI_SCHEMA);
        profileLocation = schemaUrl == null ? null : schemaUrl.toExternalForm();
        if (profileLocation != null) {
          log_.debug(tid, "Ok, PKI schemaLocation found in resources.", null);
        }
      }
    }
    if (profileLocation == null)
      throw new ParserException(
          "PKI Configuration Schemalocation not defined. Define first system parameter "
              + "\"pki.schemaLocation\" using System.setProperty(String, String)"
              + " or via -D option of the VM.", null, "XMLProfileLoader:3");

    // Namespace and schema location are joined by one space, the pair form readDocument expects,
    // so the stream is always validated here.
    Document doc = readDocument(is, PKI_NS + " " + profileLocation);

    try {
      log_.debug(tid, "Reading out XML configuration", null);
      // An unprefixed root element gives a null prefix, which is replaced by an empty string so
      // that the string concatenation below does not insert "null".
      String prefix = doc.getDocumentElement().getPrefix();
      if (prefix == null) {
        prefix = "";
      }
      // With prefix "pki", root becomes "/pki:PKIConfiguration/" and common becomes
      // "/pki:PKIConfiguration/pki:Common/", the two bases for the queries below.
      String root = "/" + prefix + ":PKIConfiguration/";
      String common = root + prefix + ":Common/";
      log_.debug(tid, "Reading out certstore parameters", null);
      // Certificate stores are read before anything else because the configuration object is
      // created from them.
      DefaultPKIConfiguration config = new DefaultPKIConfiguration(readCertStores(tid, doc));

      // Archive
      setArchive(tid, doc, config);

      // DoArchiveAll
      Node doArchiveAllNode = XPathAPI
          .selectSingleNode(doc, common + prefix + ":DoArchiveAll/@value");
      // Each Common setting is optional; when its node is absent the matching configuration setter
      // is simply not called.
      if (doArchiveAllNode != null) {
        boolean doArchiveAll = readBoolean(doArchiveAllNode.getNodeValue());        
        log_.debug(tid, "Found doArchiveAll setting in XML config with value: "+doArchiveAll, null);
        config.setDoArchiveAll(doArchiveAll);
      }

      // Chaining mode
      Node chainingNode = XPathAPI.selectSingleNode(doc, common + prefix
          + ":ChainingMode/@value");
      if (chainingNode != null) {
        String chaining = chainingNode.getNodeValue();
        log_.debug(tid, "Found chaining mode setting in XML config with value: "+chaining, null);
        config.setChainingMode(chaining);
      }

      // Timeout
      Node timeoutNode = XPathAPI.selectSingleNode(doc, common + prefix
          + ":Timeout/@value");
      if (timeoutNode != null) {
        // One Timeout value drives both the connect and the read timeout; a negative value is
        // rejected by readInt, while zero is accepted.
        int timeout = readInt("Timeout", timeoutNode.getNodeValue(), true);
        log_.debug(tid, "Found timeout setting in XML config with value: "+timeout, null);
        config.setConnectTimeout(timeout);
        config.setReadTimeout(timeout);
      }

      // DBDriver
      NodeList dbdriverList = XPathAPI.selectNodeList(doc, common + prefix
          + ":DBDriver");

      for (int i = 0; i < dbdriverList.getLength(); i++) {
        Element driver = (Element) dbdriverList.item(i);
        try {
          log_.debug(tid, "Loading DB driver: "+driver.getAttribute("value"), null);
          // Loading the class runs its static initialisation, the usual way a JDBC driver
          // registers itself; a driver that cannot be loaded is only logged as a warning and the
          // remaining drivers are still tried.
          Class.forName(driver.getAttribute("value"));
        } catch (Exception e) {
          log_.warn(tid, "Cannot load JDBC driver: "+driver.getAttribute("value"), e);
        }
      }

      // Property
      NodeList propertyList = XPathAPI.selectNodeList(doc, common + prefix
          + ":Property");

      for (int i = 0; i < propertyList.getLength(); i++) {
        Element prop = (Element) propertyList.item(i);
        String key = prop.getAttribute("name");
        String value = prop.getAttribute("value");
        log_.debug(tid, "Setting PKI parameter: "+key+"="+value, null);
        // Pairs are handed to Configurator in document order, so a later Property with the same
        // name is passed after an earlier one.
        Configurator.setPKIProperty(key, value);
      }
      
      // ArchiveRevocationInfo
      NodeList archiveSourceList = XPathAPI.selectNodeList(doc, root + prefix
          + ":ArchiveRevocationSource");
      
      // ArchiveRevocationSource elements sit directly under the root, not under Common; each
      // passes its type and uri attributes to the configuration.
      for (int i = 0; i < archiveSourceList.getLength(); i++) {
        Element source = (Element) archiveSourceList.item(i);
        String type = source.getAttribute("type");
        String uri = source.getAttribute("uri");
        config.setArchiveRevocationInfo(type, uri);
      }
      
      return config;
    } catch (Exception e) {
      // Exceptions raised while reading, such as a conversion error or a null node from a missing
      // required element, are all rewrapped under this single code.
      throw new ParserException("Error while reading XML configuration.", e,
          "XMLConfigLoader:0");
    }
  }

  /**
   * Collects the parameters of every configured certificate store into one array, grouped by kind
   * in the order LDAP, directory, memory, database, and in document order within each kind.
   */
  private CertStoreParameters[] readCertStores(TransactionId tid, Document doc)
      throws TransformerException, iaik.pki.config.ParserException {
    String prefix = doc.getDocumentElement().getPrefix();
    if (prefix == null) prefix = "";
    String root = "/" + prefix + ":PKIConfiguration/";
    Vector encounteredCertStores = new Vector();
    NodeList ldapList = XPathAPI.selectNodeList(doc, root + prefix
        + ":LDAPCertStore");
    log_.debug(tid, "Number of LDAP certstores in XML configuration: "+ldapList.getLength(), null);
    for (int i = 0; i < ldapList.getLength(); i++) {
      Element certStore = (Element) ldapList.item(i);
      // Attributes are passed as getAttribute returns them, which is an empty string when one is
      // absent.
      encounteredCertStores.addElement(new DefaultLDAPCertStoreParameters(
          certStore.getAttribute("id"),
          certStore.getAttribute("host"),
          readInt(certStore.getAttribute("port"), 389),
          certStore.getAttribute("basedn")));
    }
    NodeList dirList = XPathAPI.selectNodeList(doc, root + prefix
        + ":DirectoryCertStore");
    log_.debug(tid, "Number of Directory certstores in XML configuration: "+dirList.getLength(), null);
    for (int i = 0; i < dirList.getLength(); i++) {
      Element dirStore = (Element) dirList.item(i);
      // A missing createnew or readonly attribute yields an empty string, which readBoolean turns
      // into false.
      encounteredCertStores.addElement(new DefaultDirectoryCertStoreParameters(
          dirStore.getAttribute("id"),
          dirStore.getAttribute("rootdir"), 
          readBoolean(dirStore.getAttribute("createnew")), 
          readBoolean(dirStore.getAttribute("readonly"))));
    }
    NodeList memoryList = XPathAPI.selectNodeList(doc, root
        + prefix + ":MemoryCertStore");
    log_.debug(tid, "Number of Memory certstores in XML configuration: "+memoryList.getLength(), null);

    for (int i = 0; i < memoryList.getLength(); i++) {
      Element certStore = (Element) memoryList.item(i);
      // Memory stores carry only their id; the false flag and the "memory" type string are the
      // same for every such store.
      encounteredCertStores.addElement(new GenericCertStoreParameters(certStore
          .getAttribute("id"), false, "memory"));
    }
    NodeList dbList = XPathAPI.selectNodeList(doc, root
        + prefix + ":DataBaseCertStore");
    log_.debug(tid, "Number of DataBase certstores in XML configuration: "+dbList.getLength(), null);

    for (int i = 0; i < dbList.getLength(); i++) {
      Element dbStore = (Element) dbList.item(i);
      // XPath positions are 1-based
      String dbCertStore = root + prefix + ":DataBaseCertStore[" + (i + 1) + "]/";
      Node jdbcurl = XPathAPI.selectSingleNode(doc, dbCertStore + prefix
        + ":JDBCUrl/@value");
      DefaultDataBaseParameters params = null;
      // A JDBCUrl element takes precedence; the individual connection elements are read only when
      // it is missing.
      if (jdbcurl != null) {
        params = new DefaultDataBaseParameters(
            dbStore.getAttribute("id"),
            jdbcurl.getNodeValue(), 
            readBoolean(dbStore.getAttribute("readonly")));
      } else {
        // Without a JDBCUrl, Host, Port, DBType, DataBase, User and Password are each required: a
        // missing one makes selectSingleNode return null, and the getNodeValue call then throws a
        // NullPointerException that the caller wraps in a ParserException.
        String host = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
            ":Host/@value").getNodeValue();
        int port = readInt(XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
            ":Port/@value").getNodeValue(), 389);
        String dbtype = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":DBType/@value").getNodeValue();
        String db = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":DataBase/@value").getNodeValue();
        String user = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":User/@value").getNodeValue();
        String pass = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":Password/@value").getNodeValue();
        
        params = new DefaultDataBaseParameters(
            dbStore.getAttribute("id"),
            dbtype,
            host,
            port,
            db,
            user,
            pass,
            readBoolean(dbStore.getAttribute("readonly")));
      }
      encounteredCertStores.addElement(params);
    }
    log_.debug(tid, "Number of total found certstores in XML config: "+encounteredCertStores.size(), null);
    // copyInto needs an array at least as large as the vector, so it is sized exactly to the
    // number of stores collected.
    CertStoreParameters[] ret = new CertStoreParameters[encounteredCertStores.size()];
    encounteredCertStores.copyInto(ret);
    return ret;
  }

  /**
   * Reads the optional database archive settings and sets them in the given
   * configuration.
   */
  private void setArchive(TransactionId tid, Document doc, DefaultPKIConfiguration config)
      throws TransformerException, ParserException {
    String prefix = doc.getDocumentElement().getPrefix();
    if (prefix == null) prefix = "";
    String root = "/" + prefix + ":PKIConfiguration/";
    // Only the first DataBaseArchive element is used; without one the configuration is left
    // unchanged.
    Node dbArchive = XPathAPI.selectSingleNode(doc, root + prefix
        + ":DataBaseArchive");

    if (dbArchive != null) {
      log_.debug(tid, "Found archive in XML configuration.", null);
      Element dbStore = (Element) dbArchive;
      String dbCertStore = root + prefix + ":DataBaseArchive/";
      Node jdbcurl = XPathAPI.selectSingleNode(doc, dbCertStore + prefix
          + ":JDBCUrl/@value");
      DefaultDataBaseParameters params = null;
      // Same precedence as for database certificate stores: a JDBCUrl wins, otherwise every
      // individual connection element must be present.
      if (jdbcurl != null) {
        params = new DefaultDataBaseParameters(
            dbStore.getAttribute("id"),
            jdbcurl.getNodeValue(), 
            readBoolean(dbStore.getAttribute("readonly")));
      } else {
        String host = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
            ":Host/@value").getNodeValue();
        int port = readInt(XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
            ":Port/@value").getNodeValue(), 389);
        String dbtype = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":DBType/@value").getNodeValue();
        String db = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":DataBase/@value").getNodeValue();
        String user = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":User/@value").getNodeValue();
        String pass = XPathAPI.selectSingleNode(doc, dbCertStore + prefix +
              ":Password/@value").getNodeValue();
        
        params = new DefaultDataBaseParameters(
            dbStore.getAttribute("id"),
            dbtype,
            host,
            port,
            db,
            user,
            pass,
            readBoolean(dbStore.getAttribute("readonly")));
      }
      // The archive is registered under the "database" kind, the only archive kind this loader
      // reads.
      config.setArchive("database", params);
    }
  }
}
