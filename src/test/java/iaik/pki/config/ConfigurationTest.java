/*
 * Loads PKI configurations and profiles from XML and plain text through ConfigurationFactory, and
 * checks them by validating a TestCerts chain with the result. validate fills the two configured
 * cert stores and the trust folder, then runs Configurator.init and PKIFactory.getPKIModule in
 * that order. Other tests check that bad files raise ParserException, CRL retention lookup by
 * issuer name, and how blanks, comments and item lists in configuration text are parsed.
 */
package iaik.pki.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.asn1.structures.Name;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.PKIProfile;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.StringUtil;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.Set;

import org.junit.Test;

/**
 * Configuration and profile from XML and plain files, used by Configurator.init and
 * PKIFactory.getPKIModule.
 */
public class ConfigurationTest {

  /**
   * One transaction id serves every call in this class.
   */
  private static final TransactionId TID = new TransactionIdImpl("config-test");

  /** A fresh folder under target/ with a cert store folder, a trust store folder and the SQLite file. */
  private static File workDir(String name) {
    // The nanoTime suffix gives each run a fresh folder, and the store ids built from the folder
    // name differ from run to run.
    File dir = new File("target/config-test/" + name + "-" + System.nanoTime()).getAbsoluteFile();
    // mkdirs also creates the work folder above trust; the cert folder and the SQLite file are
    // made by the stores themselves.
    new File(dir, "trust").mkdirs();
    return dir;
  }

  private static InputStream in(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Puts the chain's root as a file into the trust folder, its intermediate into the configured
   * store of the given type and the root into the other configured store, then validates the end entity with the loaded configuration and profile.
   */
  private static void validate(PKIConfiguration config, PKIProfile profile, File dir,
                               TestCerts.Chain chain, String intermediateStoreType) throws Exception {
    // The trust folder is the one the profile's DirectoryTrustStore points at.
    FileOutputStream fos = new FileOutputStream(new File(dir, "trust/root.der"));
    chain.root().writeTo(fos);
    fos.close();
    CertStoreParameters[] params = config.getCertStoreConfiguration().getParameters();
    assertEquals(2, params.length);
    for (int i = 0; i < params.length; i++) {
      // the path finder looks for issuers, the root among them, in the cert stores only
      X509Certificate cert = params[i].getType().equals(intermediateStoreType) ? chain.ca() : chain.root();
      CertStoreFactory.getInstance(params[i], TID).storeCertificate(cert, TID);
    }
    // init runs after the stores are filled and before the module is built from the profile.
    Configurator.init(config, null, TID);
    PKIResult result = PKIFactory.getInstance().getPKIModule(profile)
        .validateCertificate(new Date(), chain.ee(), new X509Certificate[0], null, TID);
    assertTrue(result.isCertificateValid());
  }

  @Test
  public void xmlConfigurationAndProfile() throws Exception {
    File dir = workDir("xml");
    String config =
        "<pki:PKIConfiguration xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">\n"
        + " <pki:DirectoryCertStore id=\"xml-dir-" + dir.getName() + "\" rootdir=\"" + dir + "/certs\""
        + " createnew=\"true\" readonly=\"false\"/>\n"
        + " <pki:DataBaseCertStore id=\"xml-db-" + dir.getName() + "\" readonly=\"false\">\n"
        + "  <pki:JDBCUrl value=\"jdbc:sqlite:" + dir + "/certs.db\"/>\n"
        + " </pki:DataBaseCertStore>\n"
        + " <pki:Common>\n"
        + "  <pki:Timeout value=\"5000\"/>\n"
        + "  <pki:Property name=\"ConfigurationTest.xml\" value=\"" + dir.getName() + "\"/>\n"
        + " </pki:Common>\n"
        + "</pki:PKIConfiguration>\n";
    String profile =
        "<pki:PKIProfile xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">\n"
        + " <pki:DirectoryTrustStore id=\"xml-ts-" + dir.getName() + "\" uri=\"" + dir.toURI() + "trust\"/>\n"
        + " <pki:Common>\n"
        + "  <pki:UseAuthorityInfoAccess value=\"false\"/>\n"
        + "  <pki:RevocationChecking value=\"false\"/>\n"
        + " </pki:Common>\n"
        + "</pki:PKIProfile>\n";
    // The type string "xml" or "plain" chooses the parser for the stream.
    PKIConfiguration cfg = ConfigurationFactory.getPKIConfiguration(TID, "xml", in(config));
    PKIProfile prof = ConfigurationFactory.getPKIProfile(TID, "xml", in(profile));
    // In the XML test the intermediate goes to the database store; the plain test below uses the
    // reverse split.
    validate(cfg, prof, dir, new TestCerts.Chain("XmlConfig"), "database");
    // the property the file sets is in force after loading and Configurator.init
    assertEquals(dir.getName(), Configurator.getPKIProperty("ConfigurationTest.xml"));
  }

  @Test
  public void plainConfigurationAndProfile() throws Exception {
    File dir = workDir("plain");
    // The plain format has "#" comment lines and [Section] headers with key = value lines, and the
    // jdbcurl value stands on an indented line of its own; validation can only succeed if the
    // database store, which holds the root here, is read with that URL.
    String config =
        "# plain configuration\n"
        + "[DirectoryCertStore]\n"
        + "id = plain-dir-" + dir.getName() + "\n"
        + "rootdir = " + dir + "/certs\n"
        + "createnew = true\n"
        + "readonly = false\n"
        + "\n"
        + "[DataBaseCertStore]\n"
        + "id = plain-db-" + dir.getName() + "\n"
        + "readonly = false\n"
        + "jdbcurl =\n"
        + "   jdbc:sqlite:" + dir + "/certs.db\n"
        + "\n"
        + "[Common]\n"
        + "timeout = 5000\n"
        + "\n"
        + "[Properties]\n"
        + "ConfigurationTest.plain = " + dir.getName() + "\n";
    String profile =
        "[DirectoryTrustStore]\n"
        + "id = plain-ts-" + dir.getName() + "\n"
        + "uri = " + dir + "/trust\n"
        + "[Common]\n"
        + "useAuthorityInfoAccess = false\n"
        + "revocationChecking = false\n";
    PKIConfiguration cfg = ConfigurationFactory.getPKIConfiguration(TID, "plain", in(config));
    PKIProfile prof = ConfigurationFactory.getPKIProfile(TID, "plain", in(profile));
    // The intermediate goes to the directory store and the root to the SQLite store.
    validate(cfg, prof, dir, new TestCerts.Chain("PlainConfig"), "directory");
    // the property the file sets is in force after loading and Configurator.init
    assertEquals(dir.getName(), Configurator.getPKIProperty("ConfigurationTest.plain"));
  }

  @Test
  public void badFilesEndInParserException() throws Exception {
    // a cert store without its required id breaks the schema
    String xml =
        "<pki:PKIConfiguration xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">\n"
        + " <pki:MemoryCertStore/>\n"
        + "</pki:PKIConfiguration>\n";
    // The empty catch is the passing path; any other exception, or none, fails the test.
    try {
      ConfigurationFactory.getPKIConfiguration(TID, "xml", in(xml));
      fail("schema violation accepted");
    } catch (ParserException e) {
    }
    // a profile naming only a kind of trust store that isn't defined
    String plain =
        "[LDAPTrustStore]\n"
        + "id = ts\n"
        + "uri = ldap://127.0.0.1/\n";
    try {
      ConfigurationFactory.getPKIProfile(TID, "plain", in(plain));
      fail("profile without trust store accepted");
    } catch (ParserException e) {
    }
  }

  @Test
  public void crlRetentionIntervals() throws Exception {
    // No cert stores are needed to store and look up retention intervals.
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[0]);
    TestCerts.Chain chain = new TestCerts.Chain("Retention");
    // The end-entity certificate is parsed again as a JDK certificate, the type this
    // addCrlRetentionInterval overload takes.
    java.security.cert.X509Certificate jdkCert = (java.security.cert.X509Certificate) CertificateFactory
        .getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain.ee().getEncoded()));
    // The interval of 7 is filed under the certificate's issuer, so it is looked up by the CA's
    // normalised subject name.
    config.addCrlRetentionInterval(jdkCert, 7, TID);
    assertEquals(Integer.valueOf(7),
        config.getCrlRetentionInterval(NameUtils.getNormalizedName((Name) chain.ca().getSubjectDN())));
    // a name that can't be normalised is found as given
    config.addCrlRetentionInterval("My CRL Issuer", 9, TID);
    assertEquals(Integer.valueOf(9), config.getCrlRetentionInterval("My CRL Issuer"));
  }

  @Test
  public void blanksInText() throws Exception {
    // Runs of blanks shrink to one, and an escaped blank, "\\ ", becomes a plain blank: "O=Bars\\
    // AG" gives "O=Bars AG".
    assertEquals("a b", StringUtil.removeMultipleBlanks("a b"));
    assertEquals("ab cd e", StringUtil.removeMultipleBlanks("ab  cd  e"));
    assertEquals("O=Bars AG", StringUtil.removeMultipleBlanks("O=Bars\\ AG"));

    // The comma-separated plain value is split and trimmed into the ordered array {"crl", "ocsp"}.
    String plain = "[MemoryTrustStore]\nid = blanks\n[Common]\nserviceOrder = crl, ocsp\n";
    assertArrayEquals(new String[] { "crl", "ocsp" },
        ConfigurationFactory.getPKIProfile(TID, "plain", in(plain)).getRevocationProfile().getPreferredServiceOrder(null));
    // The XML comment inside Item is dropped, leaving just "ocsp".
    String xml = "<pki:PKIProfile xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">\n"
        + " <pki:MemoryTrustStore id=\"blanks\"/>\n"
        + " <pki:Common><pki:ServiceOrder><pki:Item><!-- preferred -->ocsp</pki:Item></pki:ServiceOrder></pki:Common>\n"
        + "</pki:PKIProfile>\n";
    assertArrayEquals(new String[] { "ocsp" },
        ConfigurationFactory.getPKIProfile(TID, "xml", in(xml)).getRevocationProfile().getPreferredServiceOrder(null));
  }

  @Test
  public void policyItemsOnOwnLinesAndWithComment() throws Exception {
    String xml = "<pki:PKIProfile xmlns:pki=\"http://www.iaik.tugraz.at/namespace/pki/20041109#\">\n"
        + " <pki:MemoryTrustStore id=\"policies\"/>\n"
        + " <pki:Policy><pki:InitialPolicySet>\n"
        + "  <pki:Item>\n    1.2.3.5\n  </pki:Item>\n"
        + "  <pki:Item><!-- the bars policy --> 1.2.3.6</pki:Item>\n"
        + " </pki:InitialPolicySet></pki:Policy>\n"
        + "</pki:PKIProfile>\n";
    // Blanks and line breaks around item text, and comments within it, are stripped; Set.of
    // compares without regard to order.
    assertEquals(Set.of("1.2.3.5", "1.2.3.6"),
        ConfigurationFactory.getPKIProfile(TID, "xml", in(xml)).getValidationProfile().getInitialPolicySet());
  }
}
