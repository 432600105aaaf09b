package iaik.pki.revocation.dbcrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.revocation.RevocationStatus;
import iaik.pki.revocation.RevocationStatusRevoked;
import iaik.pki.revocation.RevocationStatusUnknown;
import iaik.pki.revocation.dbcrl.concurrent.ConcurrentTaskManager;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntryImpl;
import iaik.pki.revocation.dbcrl.config.DefaultDBCrlConfig;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * J10: CRLs kept in a database, loaded by the background task and read during validation.
 */
public class DBCrlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer http;
  private final AtomicInteger hits = new AtomicInteger();
  private final AtomicInteger deadHits = new AtomicInteger();
  private volatile byte[] served;
  /** Released when the HTTP server may answer. */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  private final String run = Long.toString(System.nanoTime(), 36);
  private KeyPair rootKey, caKey;
  private X509Certificate root, ca;
  private final Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000);
  private final Date thisUpdate = new Date(revokedAt.getTime() - TestCerts.DAY);

  @Before
  public void setUp() throws Exception {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      try {
        gate.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      byte[] body = exchange.getRequestURI().getPath().endsWith("/ca.crl") ? served : null;
      if (body == null) {
        deadHits.incrementAndGet();
        exchange.sendResponseHeaders(404, -1);
      } else {
        hits.incrementAndGet();
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
      exchange.close();
    });
    http.start();
    rootKey = TestCerts.rsa();
    caKey = TestCerts.rsa();
    root = new TestCerts.Cert("CN=DBCrl Root " + run + ",O=Test,C=AT", rootKey).ca(null).build();
    File rootCrl = tmp.newFile();
    Files.write(rootCrl.toPath(), TestCerts.crl(root, rootKey.getPrivate(), new Date()).getEncoded());
    ca = new TestCerts.Cert("CN=DBCrl CA " + run + ",O=Test,C=AT", caKey).ca(null).issuer(root, rootKey.getPrivate())
        .crl(rootCrl.toURI().toString()).build();
  }

  @After
  public void tearDown() {
    http.stop(0);
  }

  private String url(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + run + path;
  }

  private X509Certificate ee(String name, String crlUrl) throws Exception {
    return new TestCerts.Cert("CN=" + name + " " + run + ",O=Test,C=AT", TestCerts.rsa()).issuer(ca, caKey.getPrivate())
        .crl(crlUrl).build();
  }

  /** A CRL of the CA: the first serial revoked for keyCompromise (last entry), the others on hold. */
  private byte[] crl(BigInteger revoked, BigInteger... held) throws Exception {
    X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), thisUpdate);
    b.setNextUpdate(new Date(System.currentTimeMillis() + 7 * TestCerts.DAY));
    for (BigInteger s : held) {
      b.addCRLEntry(s, revokedAt, CRLReason.certificateHold);
    }
    b.addCRLEntry(revoked, revokedAt, CRLReason.keyCompromise);
    b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(System.nanoTime())));
    PrivateKey key = caKey.getPrivate();
    return b.build(new JcaContentSignerBuilder(TestCerts.signatureAlgorithm(key)).build(key)).getEncoded();
  }

  /** A module whose configuration keeps the CRL of the given URL in the database. */
  private PKIModule module(String dbUrl, String crlUrl, File crlRoot, TransactionId tid) throws Exception {
    DBCrlConfigEntryImpl entry = new DBCrlConfigEntryImpl(0, ca);
    entry.setUrls(new String[] { crlUrl });
    Map<String, DBCrlConfigEntry> entries = new HashMap<String, DBCrlConfigEntry>();
    entries.put(crlUrl, entry);
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters(run + "-cs", false, "memory") });
    config.setDataBaseCRLConfig(new DefaultDBCrlConfig(entries, dbUrl, crlRoot.getPath()));
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile(run + "-ts", "memory", null);
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(root, tid);
    return PKIFactory.getInstance().getPKIModule(new DefaultPKIProfile(tsProfile));
  }

  private PKIResult validate(PKIModule module, X509Certificate ee, TransactionId tid) throws Exception {
    return module.validateCertificate(new Date(), ee, new X509Certificate[] { ca, root }, null, tid);
  }

  private static RevocationStatus revocationFailure(PKIResult result) {
    assertFalse(result.toString(), result.isCertificateValid());
    ValidationResultInvalid invalid = (ValidationResultInvalid) result.getValidationResult();
    assertEquals(result.toString(), "REVOCATION", invalid.getFailedReason());
    return invalid.getCertificateStatus();
  }

  private static boolean stored(String dbUrl, String crlUrl) {
    try (Connection con = DriverManager.getConnection(dbUrl);
         PreparedStatement count = con.prepareStatement("SELECT COUNT(*) FROM revcert_crldown WHERE url = ? AND issuercertificate IS NOT NULL")) {
      count.setString(1, crlUrl);
      try (ResultSet rs = count.executeQuery()) {
        return rs.next() && rs.getInt(1) > 0;
      }
    } catch (SQLException e) {
      return false; // no table yet
    }
  }

  /** Waits until the background task has stored the CRL of the given URL in the database. */
  private static void awaitStored(String dbUrl, String crlUrl) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while (!stored(dbUrl, crlUrl)) {
      if (System.currentTimeMillis() > end) {
        fail("CRL not stored in the database");
      }
      Thread.sleep(200);
    }
  }

  private void j10(String dbUrl, String crlPath) throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-" + run);
    String crlUrl = url(crlPath);
    int before = hits.get();
    X509Certificate good = ee("J10 Good", crlUrl);
    X509Certificate bad = ee("J10 Bad", crlUrl);
    X509Certificate held = ee("J10 Held", crlUrl);
    served = crl(bad.getSerialNumber(), held.getSerialNumber());

    File crlRoot = tmp.newFolder();
    PKIModule module = module(dbUrl, crlUrl, crlRoot, tid);

    awaitStored(dbUrl, crlUrl);

    PKIResult result = validate(module, good, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    RevocationStatusRevoked revoked = (RevocationStatusRevoked) revocationFailure(validate(module, bad, tid));
    assertEquals("keyCompromise", revoked.getRevocationReason());
    assertEquals(revokedAt, revoked.getRevocationDate());
    // the on-hold entry is looked up again in the stored CRL file
    RevocationStatus onHold = revocationFailure(validate(module, held, tid));
    assertEquals("CertificateOnHold", ((RevocationStatusUnknown) onHold).getUnknownReason());
    List<File> files = Files.walk(crlRoot.toPath()).map(p -> p.toFile())
        .filter(f -> f.getName().endsWith(".clr")).collect(Collectors.toList());
    assertEquals(files.toString(), 1, files.size());
    try (FileOutputStream out = new FileOutputStream(files.get(0))) {
      out.write(crl(bad.getSerialNumber()));
    }
    result = validate(module, held, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // all answers came from the database: the CRL was downloaded once, by the task
    assertEquals(1, hits.get() - before);
  }

  @Test
  public void j10SQLite() throws Exception {
    new File("target").mkdirs();
    j10("jdbc:sqlite:target/dbcrl-" + run + ".db", "/ca.crl");
  }

  @Test
  public void j10MariaDB() throws Exception {
    j10("jdbc:mysql://127.0.0.1:3306/test?user=root&permitMysqlScheme", "/ca.crl");
  }

  @Test
  public void j10PostgreSQL() throws Exception {
    j10("jdbc:postgresql://127.0.0.1:5432/test?user=postgres", "/ca.crl");
  }

  @Test
  public void j10Derby() throws Exception {
    String db = "jdbc:derby:target/dbcrl-derby-" + run;
    j10(db + ";create=true", "/ca.crl");
    // the same database opened again, as after a restart (its tables and views exist), and a CRL
    // of the same issuer and date from a second distribution point
    j10(db, "/again/ca.crl");
  }

  @Test
  public void j10DerbyNewerCrlRepeatsSerial() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-derby-repeat-" + run);
    String db = "jdbc:derby:target/dbcrl-derby-repeat-" + run + ";create=true";
    String firstUrl = url("/ca.crl");
    String secondUrl = url("/again/ca.crl");
    X509Certificate bad = ee("J10 Bad", firstUrl);
    X509Certificate next = ee("J10 Next", secondUrl);
    served = crl(bad.getSerialNumber());
    module(db, firstUrl, tmp.newFolder(), tid);
    awaitStored(db, firstUrl);
    // the newer CRL revokes the stored serial again and one more
    served = crl(next.getSerialNumber(), bad.getSerialNumber());
    PKIModule module = module(db, secondUrl, tmp.newFolder(), tid);
    awaitStored(db, secondUrl);
    assertTrue(revocationFailure(validate(module, next, tid)) instanceof RevocationStatusRevoked);
  }

  @Test
  public void j10ValidationsBeforeAndDuringImport() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-import-" + run);
    String crlUrl = url("/ca.crl");
    X509Certificate bad = ee("J10 Bad", crlUrl);
    // a few thousand entries, the revoked one last: it is written in the last batch
    BigInteger[] held = new BigInteger[5998];
    for (int i = 0; i < held.length; i++) {
      held[i] = BigInteger.valueOf(1000 + i);
    }
    served = crl(bad.getSerialNumber(), held);
    new File("target").mkdirs();
    String dbUrl = "jdbc:sqlite:target/dbcrl-import-" + run + ".db";
    gate = new CountDownLatch(1);
    PKIModule module = module(dbUrl, crlUrl, tmp.newFolder(), tid);
    // before the download: no CRL in the database
    assertEquals("Unknown", revocationFailure(validate(module, bad, tid)).getStatusCode());
    gate.countDown();
    long end = System.currentTimeMillis() + 30000;
    do {
      // during the import: no exception, never valid
      revocationFailure(validate(module, bad, tid));
      assertTrue(System.currentTimeMillis() < end);
    } while (!stored(dbUrl, crlUrl));
    assertTrue(revocationFailure(validate(module, bad, tid)) instanceof RevocationStatusRevoked);
  }

  @Test
  public void j10CrlNotAnswering() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-dead-" + run);
    String deadUrl = url("/dead.crl");
    new File("target").mkdirs();
    PKIModule module = module("jdbc:sqlite:target/dbcrl-dead-" + run + ".db", deadUrl, tmp.newFolder(), tid);
    long end = System.currentTimeMillis() + 30000;
    while (deadHits.get() == 0 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    assertTrue(deadHits.get() > 0);
    // nothing in the database: the status is unknown, validation goes on
    RevocationStatus status = revocationFailure(validate(module, ee("J10 Orphan", deadUrl), tid));
    assertEquals("Unknown", status.getStatusCode());
    // the task is still scheduled for another try
    ConcurrentTaskManager.getInstance(tid).toString();
    assertTrue(ConcurrentTaskManager.getInstance(tid).toString().contains("DatabaseInitializeTask"));
  }
}
