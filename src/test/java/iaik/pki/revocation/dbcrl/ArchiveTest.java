/*
 * Checks that a CRL fetched over HTTP during validation is copied into the archive database, on
 * SQLite, PostgreSQL, MariaDB and McKoi. setUp starts a local HTTP server that answers every path
 * with the bytes in served. archiveDownloadedCrl builds a root, a CA and an end entity, configures
 * archiving for the end entity's distribution point only, validates the end entity, and then reads
 * the pkim_crls table directly over JDBC. The run value makes names, files and transaction ids
 * differ per test instance, so databases kept from earlier runs hold no matching rows.
 */
package iaik.pki.revocation.dbcrl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.DefaultLoggerConfig;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.config.DefaultDataBaseParameters;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * A CRL downloaded during validation is stored in the archive database.
 */
public class ArchiveTest {

  private HttpServer http;
  /**
   * Volatile because the server's thread reads it while the test thread sets it.
   */
  private volatile byte[] served;
  /**
   * System.nanoTime in base 36 gives a short text that differs between test instances.
   */
  private final String run = Long.toString(System.nanoTime(), 36);

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system pick a free port; URLs read it back through getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      // served has to be set before the first request arrives, since its length is taken here.
      byte[] body = served;
      // The length is known in advance, so the body is sent with a fixed length.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
      // Closing the exchange ends the response even when the stream was already closed.
      exchange.close();
    });
    http.start();
  }

  @After
  public void tearDown() {
    // Stop at once, without waiting for open exchanges.
    http.stop(0);
  }

  /** The encoded CRL archived for the URI, or null. */
  private static byte[] archived(String jdbcUrl, String uri) throws Exception {
    // McKoi takes user and password from the URL only on the first connection
    try (Connection con = jdbcUrl.startsWith("jdbc:mckoi:")
             ? DriverManager.getConnection(jdbcUrl.substring(0, jdbcUrl.indexOf('?')), "pki", "pki")
             : DriverManager.getConnection(jdbcUrl);
         PreparedStatement select = con.prepareStatement("SELECT crl FROM pkim_crls WHERE uri = ?")) {
      // The URI must match the configured string exactly. For McKoi the URL is cut at its first
      // '?', so a McKoi URL must contain one; the credentials are passed separately instead.
      select.setString(1, uri);
      try (ResultSet rs = select.executeQuery()) {
        // One row is expected for the URI; null means nothing was archived there.
        return rs.next() ? rs.getBytes(1) : null;
      }
    }
  }

  private void archiveDownloadedCrl(String jdbcUrl) throws Exception {
    TransactionId tid = new TransactionIdImpl("j11-" + run);
    KeyPair rootKey = TestCerts.rsa();
    KeyPair caKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=Archive Root " + run + ",O=Test,C=AT", rootKey).ca(null).build();
    // The root CRL is a temporary file under target, removed when the JVM exits.
    File rootCrl = File.createTempFile("root", ".crl", new File("target"));
    rootCrl.deleteOnExit();
    Files.write(rootCrl.toPath(), TestCerts.crl(root, rootKey.getPrivate(), new Date()).getEncoded());
    // The CA's distribution point is the file URL of the root CRL, so the CA's status is read
    // locally and only the end entity's CRL goes over HTTP.
    X509Certificate ca = new TestCerts.Cert("CN=Archive CA " + run + ",O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).crl(rootCrl.toURI().toString()).build();
    // The request path begins with run, so each test instance asks for its own URI.
    String crlUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/" + run + "/ca.crl";
    X509Certificate ee = new TestCerts.Cert("CN=Archive User " + run + ",O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, caKey.getPrivate()).crl(crlUrl).build();
    // Set before the module exists, so the first download already finds a CRL of the CA.
    served = TestCerts.crl(ca, caKey.getPrivate(), new Date()).getEncoded();

    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters(run + "-cs", false, "memory") });
    // The archive uses the given JDBC URL; every archive test shares the same setup apart from
    // this URL.
    config.setArchive("database", new DefaultDataBaseParameters(run + "-archive", jdbcUrl, false));
    // Only crlUrl is named for archiving, which the final assertion relies on.
    config.setArchiveRevocationInfo("crl", crlUrl);
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile(run + "-ts", "memory", null);
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(root, tid);
    PKIModule module = PKIFactory.getInstance().getPKIModule(new DefaultPKIProfile(tsProfile));

    // Validation downloads the CA's CRL from the local server; that download is what gets
    // archived.
    PKIResult result = module.validateCertificate(new Date(), ee, new X509Certificate[] { ca, root }, null, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // The archived bytes must equal the served encoding exactly.
    assertArrayEquals(served, archived(jdbcUrl, crlUrl));
    // only the distribution point named in the configuration is archived
    assertNull(archived(jdbcUrl, rootCrl.toURI().toString()));
  }

  @Test
  public void archiveOnSQLite() throws Exception {
    // The SQLite file lies under target, which must exist before the driver opens it.
    new File("target").mkdirs();
    archiveDownloadedCrl("jdbc:sqlite:target/archive-" + run + ".db");
  }

  @Test
  public void archiveOnPostgreSQL() throws Exception {
    archiveDownloadedCrl("jdbc:postgresql://127.0.0.1:5432/test?user=postgres");
  }

  @Test
  public void archiveOnMariaDB() throws Exception {
    archiveDownloadedCrl("jdbc:mysql://127.0.0.1:3306/test?user=root&permitMysqlScheme");
  }

  @Test
  public void archiveOnMcKoi() throws Exception {
    // An absolute directory, so the paths written into db.conf do not depend on the working
    // directory.
    File dir = new File("target/mckoi-" + run).getAbsoluteFile();
    dir.mkdirs();
    File conf = new File(dir, "db.conf");
    Files.write(conf.toPath(), ("database_path=" + dir + "/data\nlog_path=" + dir + "/log\n").getBytes());
    // Loads the McKoi driver so DriverManager can find it for jdbc:mckoi URLs.
    Class.forName("com.mckoi.JDBCDriver");
    String url = "jdbc:mckoi:local://" + conf + "?user=pki&password=pki";
    // The first connection adds create=true, giving
    // "...db.conf?create=true&user=pki&password=pki", and is closed at once; later connections use
    // the URL without it.
    DriverManager.getConnection(url.replace("?", "?create=true&")).close();
    archiveDownloadedCrl(url);
  }
}
