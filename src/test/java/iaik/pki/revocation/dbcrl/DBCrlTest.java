/*
 * Tests a database-backed CRL revocation source end to end against a local HTTP server that serves
 * CRLs built with BouncyCastle. Each test sets the bytes to serve, configures a PKI module with a
 * JDBC URL, a CRL directory and CRL entries, and polls the revcert_crldown table until a
 * background download has written a complete row. It then validates certificates and checks the
 * revocation outcome. The fields hits, deadHits, served, crls and gate are shared between the test
 * thread and the server thread, so they are atomic, concurrent or volatile. The order matters: set
 * what is served first, then build the module, then wait for the stored row.
 */
package iaik.pki.revocation.dbcrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import iaik.pki.revocation.dbcrl.concurrent.impl.DatabaseInitializeTask;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntry;
import iaik.pki.revocation.dbcrl.config.DBCrlConfigEntryImpl;
import iaik.pki.revocation.dbcrl.config.DefaultDBCrlConfig;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.revocation.DBCRLRevocationSource;
import iaik.pki.store.revocation.RevocationFactory;
import iaik.pki.store.revocation.dbcrl.DBRevCertStoreParameters;
import iaik.pki.store.revocation.dbcrl.RevCertDBStore;
import iaik.pki.store.revocation.dbcrl.RevCertDBStoreFactory;
import iaik.pki.store.revocation.dbcrl.util.RevCertCRLDownloader;
import iaik.pki.store.revocation.j15.RevocationFactory15;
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
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * CRLs kept in a database, loaded by the background task and read during validation.
 */
public class DBCrlTest {

  /**
   * Gives each test fresh temporary files for the root CRL and for the CRL directories handed to
   * the configuration.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Bound to the loopback address on a port the system picks, so url() reads the real port back
   * from it.
   */
  private HttpServer http;
  /**
   * Counts answered CRL requests; validateFromDatabase compares it before and after to prove the
   * CRL was fetched once.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Counts requests answered with 404; crlNotAnswering waits for it to become non-zero before
   * checking the status.
   */
  private final AtomicInteger deadHits = new AtomicInteger();
  /**
   * Body for any request path ending in /ca.crl that has no entry in crls; tests replace it before
   * a new download so the next fetch sees the new CRL.
   */
  private volatile byte[] served;
  /** CRLs served at other request paths. */
  private final Map<String, byte[]> crls = new ConcurrentHashMap<String, byte[]>();
  /** Released when the HTTP server may answer. */
  private volatile CountDownLatch gate = new CountDownLatch(0);
  /**
   * Base-36 nanoTime that goes into subject names, store names, database files and request paths,
   * so repeated runs don't meet rows or stores left by earlier ones.
   */
  private final String run = Long.toString(System.nanoTime(), 36);
  private KeyPair rootKey, caKey;
  private X509Certificate root, ca;
  private String rootCrlUrl;
  /**
   * Whole seconds one hour back, because CRL times carry only seconds: 12:34:56.789 becomes
   * 11:34:56.000, which is what must compare equal to the revocation date read back.
   */
  private final Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000);
  /**
   * One day before revokedAt, so every revocation date lies inside the CRL's validity.
   */
  private final Date thisUpdate = new Date(revokedAt.getTime() - TestCerts.DAY);

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      try {
        // A latch of count 0 passes at once; validationsBeforeAndDuringImport swaps in a count of
        // 1 to hold every download until it counts down.
        gate.await();
      } catch (InterruptedException e) {
        // The interrupt flag is kept and the request is still answered.
        Thread.currentThread().interrupt();
      }
      String path = exchange.getRequestURI().getPath();
      // The crls map wins; otherwise any path ending in /ca.crl gets served, so
      // "/<run>/again/ca.crl" and "/<run>/0/ca.crl" share one body; anything else is null.
      byte[] body = crls.containsKey(path) ? crls.get(path) : path.endsWith("/ca.crl") ? served : null;
      if (body == null) {
        deadHits.incrementAndGet();
        // Length -1 sends the 404 with no body.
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
    // Root and CA keys are made fresh for each test, so each test's CRLs verify only against its
    // own CA.
    rootKey = TestCerts.rsa();
    caKey = TestCerts.rsa();
    root = new TestCerts.Cert("CN=DBCrl Root " + run + ",O=Test,C=AT", rootKey).ca(null).build();
    // The root's CRL lives in a file and its file URI goes into the CA certificate, so checking
    // the CA never reaches the HTTP server or changes hits.
    File rootCrl = tmp.newFile();
    Files.write(rootCrl.toPath(), TestCerts.crl(root, rootKey.getPrivate(), new Date()).getEncoded());
    rootCrlUrl = rootCrl.toURI().toString();
    ca = new TestCerts.Cert("CN=DBCrl CA " + run + ",O=Test,C=AT", caKey).ca(null).issuer(root, rootKey.getPrivate())
        .crl(rootCrlUrl).build();
  }

  @After
  public void tearDown() {
    http.stop(0);
  }

  /**
   * Prefixes the path with run; serve() keys crls the same way, so a served path and its URL
   * match.
   */
  private String url(String path) {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + run + path;
  }

  /**
   * Each end-entity certificate gets a new key and points at the given CRL URL, so different tests
   * can point the same CA at different distribution points.
   */
  private X509Certificate ee(String name, String crlUrl) throws Exception {
    return new TestCerts.Cert("CN=" + name + " " + run + ",O=Test,C=AT", TestCerts.rsa()).issuer(ca, caKey.getPrivate())
        .crl(crlUrl).build();
  }

  /** A CRL of the CA: the first serial revoked for keyCompromise (last entry), the others on hold. */
  private byte[] crl(BigInteger revoked, BigInteger... held) throws Exception {
    // nextUpdate lies a week ahead, so the CRL stays current through the test.
    X509v2CRLBuilder b = crlBuilder(ca, thisUpdate, new Date(System.currentTimeMillis() + 7 * TestCerts.DAY));
    for (BigInteger s : held) {
      b.addCRLEntry(s, revokedAt, CRLReason.certificateHold);
    }
    // Added after the held entries, so with many held serials the revoked one is the last entry
    // written.
    b.addCRLEntry(revoked, revokedAt, CRLReason.keyCompromise);
    return sign(b, caKey.getPrivate());
  }

  /** A CRL of the issuer without entries; no nextUpdate if it is null. */
  private static X509v2CRLBuilder crlBuilder(X509Certificate issuer, Date thisUpdate, Date nextUpdate) {
    // The issuer name goes through its DER encoding, so the CRL issuer matches the certificate
    // subject byte for byte.
    X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()), thisUpdate);
    if (nextUpdate != null) {
      b.setNextUpdate(nextUpdate);
    }
    return b;
  }

  private static byte[] sign(X509v2CRLBuilder b, PrivateKey key) throws Exception {
    // The CRL number comes from nanoTime, so each CRL signed here in one JVM gets a new and larger
    // number than the ones before it.
    b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(System.nanoTime())));
    return b.build(new JcaContentSignerBuilder(TestCerts.signatureAlgorithm(key)).build(key)).getEncoded();
  }

  /** Serial numbers 1000, 1001, ... */
  private static BigInteger[] serials(int count) {
    // For example, count 3 gives 1000, 1001 and 1002; these serials belong to no certificate and
    // only make the CRL larger.
    BigInteger[] serials = new BigInteger[count];
    for (int i = 0; i < count; i++) {
      serials[i] = BigInteger.valueOf(1000 + i);
    }
    return serials;
  }

  /** Serves the CRL at the given path and gives its URL. */
  private String serve(String path, byte[] crl) {
    // The key is the request path that url(path) produces, so the server handler finds it.
    crls.put("/" + run + path, crl);
    return url(path);
  }

  private String sqlite(String name) {
    // The SQLite file is created on first open, but the target directory must already exist.
    new File("target").mkdirs();
    return "jdbc:sqlite:target/dbcrl-" + name + "-" + run + ".db";
  }

  private static RevCertDBStore store(String dbUrl, TransactionId tid) throws Exception {
    // Table names come from DBRevCertStoreParameters for the same URL, so the store reads the
    // tables the configured module writes.
    return (RevCertDBStore) RevCertDBStoreFactory.getInstance(dbUrl, new DBRevCertStoreParameters(dbUrl).getDBTables(), tid);
  }

  private static DBCrlConfigEntryImpl entry(X509Certificate issuer, String... urls) {
    DBCrlConfigEntryImpl entry = new DBCrlConfigEntryImpl(0, issuer);
    entry.setUrls(urls);
    return entry;
  }

  /** A module whose configuration keeps the CRL of the given URL in the database. */
  private PKIModule module(String dbUrl, String crlUrl, File crlRoot, TransactionId tid) throws Exception {
    return module(dbUrl, crlRoot, tid, entry(ca, crlUrl));
  }

  private PKIModule module(String dbUrl, File crlRoot, TransactionId tid, DBCrlConfigEntryImpl... crlEntries) throws Exception {
    // Entries are keyed by URL, so two entries with the same URL keep only the later one.
    Map<String, DBCrlConfigEntry> entries = new HashMap<String, DBCrlConfigEntry>();
    for (DBCrlConfigEntryImpl entry : crlEntries) {
      entries.put(entry.getUrl(), entry);
    }
    // A per-run in-memory certificate store keeps modules built by different tests apart.
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters(run + "-cs", false, "memory") });
    // Joins the entries, the JDBC URL and the directory where stored CRL files go;
    // validateFromDatabase later finds the .clr file under crlRoot.
    config.setDataBaseCRLConfig(new DefaultDBCrlConfig(entries, dbUrl, crlRoot.getPath()));
    // The tests call awaitStored right after this method returns, so building the module starts
    // the downloads of the configured entries.
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile(run + "-ts", "memory", null);
    // The root is the only trust anchor; the CA and end-entity certificates reach it through the
    // chain that validate() passes.
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(root, tid);
    return PKIFactory.getInstance().getPKIModule(new DefaultPKIProfile(tsProfile));
  }

  private PKIResult validate(PKIModule module, X509Certificate ee, TransactionId tid) throws Exception {
    // The chain is always ca then root, so this fits only certificates the CA issued; other
    // issuers call validateCertificate directly.
    return module.validateCertificate(new Date(), ee, new X509Certificate[] { ca, root }, null, tid);
  }

  /**
   * Fails unless validation failed for reason REVOCATION; the cast throws if an invalid result is
   * of another type.
   */
  private static RevocationStatus revocationFailure(PKIResult result) {
    assertFalse(result.toString(), result.isCertificateValid());
    ValidationResultInvalid invalid = (ValidationResultInvalid) result.getValidationResult();
    assertEquals(result.toString(), "REVOCATION", invalid.getFailedReason());
    return invalid.getCertificateStatus();
  }

  private static boolean stored(String dbUrl, String crlUrl) {
    // A row counts only once issuercertificate is set, so a row still being imported (like the one
    // updateScheduledFromItsOwnCrl inserts) is not counted.
    try (Connection con = DriverManager.getConnection(dbUrl);
         PreparedStatement count = con.prepareStatement("SELECT COUNT(*) FROM revcert_crldown WHERE url = ? AND issuercertificate IS NOT NULL")) {
      count.setString(1, crlUrl);
      try (ResultSet rs = count.executeQuery()) {
        return rs.next() && rs.getInt(1) > 0;
      }
    } catch (SQLException e) {
      // The polling goes on while the table does not exist yet.
      return false; // no table yet
    }
  }

  /** Waits until the background task has stored the CRL of the given URL in the database. */
  private static void awaitStored(String dbUrl, String crlUrl) throws InterruptedException {
    // Polls every 200 ms and fails after 30 seconds without a complete row.
    long end = System.currentTimeMillis() + 30000;
    while (!stored(dbUrl, crlUrl)) {
      if (System.currentTimeMillis() > end) {
        fail("CRL not stored in the database");
      }
      Thread.sleep(200);
    }
  }

  private void validateFromDatabase(String dbUrl, String crlPath) throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-" + run);
    String crlUrl = url(crlPath);
    // Taken before the download, so the count also holds when crlsOnDerby runs this twice in one
    // test.
    int before = hits.get();
    X509Certificate good = ee("J10 Good", crlUrl);
    X509Certificate bad = ee("J10 Bad", crlUrl);
    X509Certificate held = ee("J10 Held", crlUrl);
    // Set before the module is built, so the first download gets this CRL: bad revoked, held on
    // hold.
    served = crl(bad.getSerialNumber(), held.getSerialNumber());

    File crlRoot = tmp.newFolder();
    PKIModule module = module(dbUrl, crlUrl, crlRoot, tid);

    awaitStored(dbUrl, crlUrl);

    PKIResult result = validate(module, good, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // The reason and date come from the stored CRL entry; the date equals revokedAt because
    // revokedAt has whole seconds.
    RevocationStatusRevoked revoked = (RevocationStatusRevoked) revocationFailure(validate(module, bad, tid));
    assertEquals("keyCompromise", revoked.getRevocationReason());
    assertEquals(revokedAt, revoked.getRevocationDate());
    // the on-hold entry is looked up again in the stored CRL file
    RevocationStatus onHold = revocationFailure(validate(module, held, tid));
    assertEquals("CertificateOnHold", ((RevocationStatusUnknown) onHold).getUnknownReason());
    // Walks crlRoot recursively; exactly one .clr file must come from the single configured CRL.
    List<File> files = Files.walk(crlRoot.toPath()).map(p -> p.toFile())
        .filter(f -> f.getName().endsWith(".clr")).collect(Collectors.toList());
    assertEquals(files.toString(), 1, files.size());
    // Replaces the stored file with a CRL that no longer lists held; the next validation of held
    // turning valid shows that the on-hold case is read from this file.
    try (FileOutputStream out = new FileOutputStream(files.get(0))) {
      out.write(crl(bad.getSerialNumber()));
    }
    result = validate(module, held, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // all answers came from the database: the CRL was downloaded once, by the task
    assertEquals(1, hits.get() - before);
    // the same CRL loaded again, as after a restart
    new RevCertCRLDownloader(store(dbUrl, tid), crlRoot.getPath() + File.separator, tid).downloadCRLAndAddToDB(entry(ca, crlUrl), ca);
    assertTrue(revocationFailure(validate(module, bad, tid)) instanceof RevocationStatusRevoked);
  }

  @Test
  public void crlsOnSQLite() throws Exception {
    // The SQLite file is opened under target, which must exist first.
    new File("target").mkdirs();
    validateFromDatabase("jdbc:sqlite:target/dbcrl-" + run + ".db", "/ca.crl");
  }

  @Test
  public void crlsOnMariaDB() throws Exception {
    // Runs the same scenario against a MySQL-protocol server expected on the local default port,
    // with database test.
    validateFromDatabase("jdbc:mysql://127.0.0.1:3306/test?user=root&permitMysqlScheme", "/ca.crl");
  }

  @Test
  public void crlsOnPostgreSQL() throws Exception {
    // Runs the same scenario against a PostgreSQL server expected on the local default port, with
    // database test.
    validateFromDatabase("jdbc:postgresql://127.0.0.1:5432/test?user=postgres", "/ca.crl");
  }

  @Test
  public void crlsOnDerby() throws Exception {
    // The first call creates the Derby database; the second opens the same one without
    // create=true.
    String db = "jdbc:derby:target/dbcrl-derby-" + run;
    validateFromDatabase(db + ";create=true", "/ca.crl");
    // the same database opened again, as after a restart (its tables and views exist), and a CRL
    // of the same issuer and date from a second distribution point
    validateFromDatabase(db, "/again/ca.crl");
  }

  @Test
  public void newerCrlRepeatsSerialOnDerby() throws Exception {
    // Downloads two CRLs into one Derby database, where the second repeats a serial the first
    // already stored.
    TransactionId tid = new TransactionIdImpl("j10-derby-repeat-" + run);
    String db = "jdbc:derby:target/dbcrl-derby-repeat-" + run + ";create=true";
    String firstUrl = url("/ca.crl");
    String secondUrl = url("/again/ca.crl");
    X509Certificate bad = ee("J10 Bad", firstUrl);
    X509Certificate next = ee("J10 Next", secondUrl);
    // The first CRL revokes only bad.
    served = crl(bad.getSerialNumber());
    module(db, firstUrl, tmp.newFolder(), tid);
    awaitStored(db, firstUrl);
    // the newer CRL revokes the stored serial again and one more
    served = crl(next.getSerialNumber(), bad.getSerialNumber());
    // A second module with the same database but only the second URL; its path ends in /ca.crl, so
    // it gets the new served bytes.
    PKIModule module = module(db, secondUrl, tmp.newFolder(), tid);
    awaitStored(db, secondUrl);
    assertTrue(revocationFailure(validate(module, next, tid)) instanceof RevocationStatusRevoked);
  }

  @Test
  public void validationsBeforeAndDuringImport() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-import-" + run);
    String crlUrl = url("/ca.crl");
    X509Certificate bad = ee("J10 Bad", crlUrl);
    // a few thousand entries, the revoked one last: it is written in the last batch
    served = crl(bad.getSerialNumber(), serials(5998));
    new File("target").mkdirs();
    String dbUrl = "jdbc:sqlite:target/dbcrl-import-" + run + ".db";
    // Holds the server thread, so the download cannot finish before the first validation.
    gate = new CountDownLatch(1);
    PKIModule module = module(dbUrl, crlUrl, tmp.newFolder(), tid);
    // before the download: no CRL in the database
    assertEquals("Unknown", revocationFailure(validate(module, bad, tid)).getStatusCode());
    gate.countDown();
    long end = System.currentTimeMillis() + 30000;
    // Validates repeatedly while the import runs; each pass must be a revocation failure, and the
    // loop fails after 30 seconds.
    do {
      // during the import: no exception, never valid
      revocationFailure(validate(module, bad, tid));
      assertTrue(System.currentTimeMillis() < end);
    } while (!stored(dbUrl, crlUrl));
    // Once the row is complete, bad must be reported revoked.
    assertTrue(revocationFailure(validate(module, bad, tid)) instanceof RevocationStatusRevoked);
  }

  @Test
  public void holdReleasedAndIndirectCrl() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-hold-" + run);
    String db = sqlite("hold");
    String crlUrl = url("/ca.crl");
    X509Certificate held = ee("J10 Held", crlUrl);
    // Serial 1 is revoked, but no certificate here has it; only held's on-hold entry matters.
    served = crl(BigInteger.ONE, held.getSerialNumber());
    // an indirect CRL of a CRL signer lists an intermediate of the root (certificateIssuer: the root)
    KeyPair signerKey = TestCerts.rsa();
    // The signer has cRLSign and is issued by the root, so it can sign CRLs for certificates the
    // root issued.
    X509Certificate signer = new TestCerts.Cert("CN=DBCrl Signer " + run + ",O=Test,C=AT", signerKey).keyUsage(KeyUsage.cRLSign)
        .issuer(root, rootKey.getPrivate()).crl(rootCrlUrl).build();
    String indirectUrl = url("/indirect.crl");
    // revokedCa is issued by the root and its distribution point names the signer as cRLIssuer, so
    // its CRL comes from the signer and not from the root.
    JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(root, BigInteger.valueOf(System.nanoTime()), thisUpdate,
        new Date(System.currentTimeMillis() + TestCerts.DAY), new X500Principal("CN=DBCrl Revoked CA " + run), TestCerts.rsa().getPublic());
    cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    cb.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(root.getPublicKey()));
    cb.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
        new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, indirectUrl))), null,
        new GeneralNames(new GeneralName(X500Name.getInstance(signer.getSubjectX500Principal().getEncoded())))) }));
    X509Certificate revokedCa = new X509Certificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA").build(rootKey.getPrivate())).getEncoded());
    X509v2CRLBuilder b = crlBuilder(signer, thisUpdate, new Date(System.currentTimeMillis() + TestCerts.DAY));
    ExtensionsGenerator entry = new ExtensionsGenerator();
    // The certificateIssuer entry extension names the root as the issuer of the listed serial, as
    // an indirect CRL needs.
    entry.addExtension(Extension.certificateIssuer, true, new GeneralNames(new GeneralName(X500Name.getInstance(root.getSubjectX500Principal().getEncoded()))));
    b.addCRLEntry(revokedCa.getSerialNumber(), revokedAt, entry.generate());
    // Marks the CRL as indirect and sets no distribution point name and no scope limits.
    b.addExtension(Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(null, false, false, null, true, false));
    serve("/indirect.crl", sign(b, signerKey.getPrivate()));
    File crlRoot = tmp.newFolder();
    PKIModule module = module(db, crlRoot, tid, entry(ca, crlUrl), entry(signer, indirectUrl));
    awaitStored(db, crlUrl);
    awaitStored(db, indirectUrl);
    // revokedCa is checked with only the root as chain, since the CA is not its issuer.
    PKIResult result = module.validateCertificate(new Date(), revokedCa, new X509Certificate[] { root }, null, tid);
    assertTrue(revocationFailure(result) instanceof RevocationStatusRevoked);
    RevocationStatus onHold = revocationFailure(validate(module, held, tid));
    assertEquals("CertificateOnHold", ((RevocationStatusUnknown) onHold).getUnknownReason());
    // a newer CRL of the distribution point no longer lists the held certificate
    served = sign(crlBuilder(ca, revokedAt, new Date(System.currentTimeMillis() + TestCerts.DAY)), caKey.getPrivate());
    // Reloads the CA's URL; held must then validate, so the new CRL replaced the on-hold entry.
    new RevCertCRLDownloader(store(db, tid), crlRoot.getPath() + File.separator, tid).downloadCRLAndAddToDB(entry(ca, crlUrl), ca);
    result = validate(module, held, tid);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void updateScheduledFromItsOwnCrl() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-schedule-" + run);
    String db = sqlite("schedule");
    long now = System.currentTimeMillis();
    // a CRL of a few seconds and, at a URL sorting before it, a newer one of 30 days
    String intUrl = serve("/int.crl", sign(crlBuilder(ca, new Date(now - 2000), new Date(now + 5000)), caKey.getPrivate()));
    String aUrl = serve("/a.crl", sign(crlBuilder(ca, new Date(now - 1000), new Date(now + 30 * TestCerts.DAY)), caKey.getPrivate()));
    module(db, tmp.newFolder(), tid, entry(ca, intUrl), entry(ca, aUrl));
    awaitStored(db, intUrl);
    awaitStored(db, aUrl);
    // a newer row of the same URL whose import is not complete
    try (Connection con = DriverManager.getConnection(db); PreparedStatement insert = con.prepareStatement(
        "INSERT INTO revcert_crldown (url, version, crlissuer, thisupdate, nextupdate, crlidhash) VALUES (?, 2, 'x', ?, ?, ?)")) {
      insert.setString(1, intUrl);
      insert.setTimestamp(2, new Timestamp(now));
      insert.setTimestamp(3, new Timestamp(now + 30 * TestCerts.DAY));
      insert.setString(4, "half-" + run);
      insert.executeUpdate();
    }
    // the update is due at the CRL's own nextUpdate: the shortest delay
    assertEquals(60, RevocationFactory15.getDelays(0, store(db, tid).getCRLLifecycle(intUrl, tid))[0]);
  }

  @Test
  public void sameCrlAgainOnSQLite() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-again-" + run);
    String crlUrl = url("/ca.crl");
    X509Certificate good = ee("J10 Good", crlUrl);
    X509Certificate bad = ee("J10 Bad", crlUrl);
    // 2999 held serials plus bad make 3000 entries, so the reload takes a while.
    served = crl(bad.getSerialNumber(), serials(2999));
    String db = sqlite("again");
    File crlRoot = tmp.newFolder();
    PKIModule module = module(db, crlUrl, crlRoot, tid);
    awaitStored(db, crlUrl);
    // the same CRL loaded again, as after a restart: the answers stay while it loads
    Thread load = new Thread(() -> {
      try {
        new RevCertCRLDownloader(store(db, tid), crlRoot.getPath() + File.separator, tid).downloadCRLAndAddToDB(entry(ca, crlUrl), ca);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    load.start();
    // Runs at least once and until the reload thread ends; each pass must revoke bad and accept
    // good.
    do {
      assertTrue(revocationFailure(validate(module, bad, tid)) instanceof RevocationStatusRevoked);
      PKIResult result = validate(module, good, tid);
      assertTrue(result.toString(), result.isCertificateValid());
    } while (load.isAlive());
  }

  @Test
  public void crlWithoutNextUpdateOrNumberAndOverdue() throws Exception {
    long now = System.currentTimeMillis();
    // no nextUpdate; no CRL extensions at all; past its nextUpdate (2 h and 1 h ago)
    Date[][] times = { { thisUpdate, null }, { thisUpdate, new Date(now + TestCerts.DAY) },
        { new Date(now - 7200000), new Date(now - 3600000) } };
    for (int i = 0; i < times.length; i++) {
      TransactionId tid = new TransactionIdImpl("j10-crl" + i + "-" + run);
      // Each case has its own path ending in /ca.crl, so it gets the served bytes, plus its own
      // database and transaction id.
      String crlUrl = url("/" + i + "/ca.crl");
      X509Certificate good = ee("J10 Good", crlUrl);
      X509Certificate bad = ee("J10 Bad", crlUrl);
      X509v2CRLBuilder b = crlBuilder(ca, times[i][0], times[i][1]);
      b.addCRLEntry(bad.getSerialNumber(), times[i][0], CRLReason.keyCompromise);
      // Only case 1 is built without sign(), so it carries no extensions at all.
      served = i == 1 ? b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())).getEncoded()
          : sign(b, caKey.getPrivate());
      String db = sqlite("crl" + i);
      PKIModule module = module(db, crlUrl, tmp.newFolder(), tid);
      awaitStored(db, crlUrl);
      // A CRL past its nextUpdate gives no answer: good and bad are both Unknown.
      if (i == 2) {
        assertEquals("Unknown", revocationFailure(validate(module, good, tid)).getStatusCode());
        assertEquals("Unknown", revocationFailure(validate(module, bad, tid)).getStatusCode());
        continue;
      }
      PKIResult result = validate(module, good, tid);
      assertTrue(i + " " + result, result.isCertificateValid());
      assertTrue(revocationFailure(validate(module, bad, tid)) instanceof RevocationStatusRevoked);
    }
  }

  @Test
  public void expiredCertificateTakesCrlIssuedWithinALifetimeAfterItsEnd() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-expired-" + run);
    String db = sqlite("expired");
    long now = System.currentTimeMillis();
    // The only CRL was issued an hour ago and stays valid for a week.
    String crlUrl = serve("/expired.crl", sign(crlBuilder(ca, new Date(now - 3600000), new Date(now + 7 * TestCerts.DAY)), caKey.getPrivate()));
    module(db, tmp.newFolder(), tid, entry(ca, crlUrl));
    awaitStored(db, crlUrl);
    // The certificate expired two hours ago, one hour before the CRL's thisUpdate.
    X509Certificate expired = new TestCerts.Cert("CN=J10 Expired " + run + ",O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, caKey.getPrivate()).crl(crlUrl).notAfter(new Date(now - 7200000)).build();
    DBCRLRevocationSource source = (DBCRLRevocationSource) RevocationFactory.getInstance(tid).createRevocationSource(crlUrl, "crl");
    // Asks for the status at 90 minutes ago, after the certificate's end.
    source.init(crlUrl, new Date(now - 5400000), expired, null);
    // The source's time must be the CRL's thisUpdate at whole seconds: now minus 3600000 ms,
    // truncated.
    assertEquals(new Date(now / 1000 * 1000 - 3600000), source.getTime());
  }

  @Test
  public void failedDownloadRetriedAndUrlsReplaced() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-retry-" + run);
    // Starts with two URLs; setUrls with one replaces both, and the extra URL is gone.
    DBCrlConfigEntryImpl entry = entry(ca, url("/old.crl"), url("/stale-mirror.crl"));
    entry.setUrls(new String[] { url("/dead.crl") });
    assertNull(entry.getAdditionalUrls());
    // a failed download (404) ends the run and queues one retry, except after the last try
    ConcurrentTaskManager manager = ConcurrentTaskManager.getInstance(tid);
    // Unfinished tasks are counted before, because earlier tests in the same JVM may still have
    // tasks scheduled.
    int before = initializeTasks(manager);
    RevCertDBStore store = store(sqlite("retry"), tid);
    String dir = tmp.newFolder().getPath() + File.separator;
    // Try 1 and the last try both get 404 from /dead.crl, which is neither in crls nor ends in
    // /ca.crl.
    Future<?> first = manager.addAndStartTask(new DatabaseInitializeTask(store, entry, ca, 1, 0, dir, tid), tid);
    Future<?> last = manager.addAndStartTask(
        new DatabaseInitializeTask(store, entry, ca, DatabaseInitializeTask.NUMBER_OF_TRIES, 0, dir, tid), tid);
    long end = System.currentTimeMillis() + 10000;
    // Waits up to 10 seconds for both tasks to end.
    while (!first.isDone() || !last.isDone()) {
      assertTrue(System.currentTimeMillis() < end);
      Thread.sleep(100);
    }
    // Exactly one more task is waiting: the retry from try 1, and none from the last try.
    assertEquals(before + 1, initializeTasks(manager));
  }

  /** The number of database initialize tasks not finished. */
  private static int initializeTasks(ConcurrentTaskManager manager) {
    manager.toString(); // drops the finished ones
    // Counts occurrences of "DatabaseInitializeTask@"; limit -1 keeps trailing empty pieces, so "x
    // DatabaseInitializeTask@1 y DatabaseInitializeTask@2" splits into 3 pieces and gives 2.
    return manager.toString().split("DatabaseInitializeTask@", -1).length - 1;
  }

  @Test
  public void crlNotAnswering() throws Exception {
    TransactionId tid = new TransactionIdImpl("j10-dead-" + run);
    String deadUrl = url("/dead.crl");
    new File("target").mkdirs();
    PKIModule module = module("jdbc:sqlite:target/dbcrl-dead-" + run + ".db", deadUrl, tmp.newFolder(), tid);
    long end = System.currentTimeMillis() + 30000;
    // Waits up to 30 seconds until the server has answered at least one request to the dead URL
    // with 404.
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
