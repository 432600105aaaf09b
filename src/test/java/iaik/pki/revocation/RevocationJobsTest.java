/*
 * Tests CRL-based revocation checking through PKIModule validation, with CRLs served from a local
 * HTTP server, files, an in-memory LDAP directory and a socket that does not answer in time. Each
 * test gets a fresh RevocationTestPKI and HTTP server in setUp; the handler counts requests in
 * hits, signals requested and answers with the bytes in served after sleeping delay milliseconds,
 * so tests set served before validating and read hits to tell cache use from download. Helper
 * methods build end-entity certificates with hand-made distribution points and CRLs with chosen
 * extensions, signers or version, covering reason coverage, signer lookup and distribution point
 * matching.
 */
package iaik.pki.revocation;

import static iaik.pki.revocation.RevocationTestPKI.revocationFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.SimplePKI;
import iaik.pki.TestCerts;
import iaik.pki.utils.AlternativeDistributionPointBuilder;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuingDistributionPoint;
import org.bouncycastle.asn1.x509.ReasonFlags;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Revocation checking by CRL from the certificate's distribution point (http, file, ldap),
 * cached, through PKIModule.validateCertificate.
 */
public class RevocationJobsTest {

  /**
   * A fresh temporary directory per test, passed to RevocationTestPKI and used for CRL files.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RevocationTestPKI pki;
  private HttpServer http;
  /**
   * Requests received by the handler; a count of 1 after several validations shows the CRL came
   * from the cache.
   */
  private final AtomicInteger hits = new AtomicInteger();
  /**
   * Body of every HTTP answer, read on the server's thread, hence volatile; it has to be set
   * before a request arrives.
   */
  private volatile byte[] served;
  /**
   * Counted down on each request; tests replace it before starting a validation they want to wait
   * for, so it is volatile rather than final.
   */
  private volatile CountDownLatch requested = new CountDownLatch(1);
  /**
   * Sleep before answering, in milliseconds; zero by default, raised to keep a download running
   * while a second validation starts.
   */
  private volatile long delay;

  @Before
  public void setUp() throws Exception {
    pki = new RevocationTestPKI(tmp, "J6");
    // Port 0 picks a free port, read back in url().
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", exchange -> {
      hits.incrementAndGet();
      requested.countDown();
      try {
        // The countdown comes before the sleep, so a waiting test resumes while the download is
        // still in progress.
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
      exchange.sendResponseHeaders(200, served.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(served);
      }
    });
    http.start();
  }

  @After
  public void tearDown() {
    http.stop(0);
  }

  private String url() {
    // The handler is bound to "/" and serves the same bytes for any path, so the file name is not
    // checked.
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/ca.crl";
  }

  private PKIModule module(String id, TransactionId tid) throws Exception {
    // The same id names both the configuration and the module.
    return pki.module(RevocationTestPKI.config(id), id, tid);
  }

  @Test
  public void crlFromHttpFileAndLdapDistributionPoints() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6");
    PKIModule module = module("j6", tid);
    InMemoryDirectoryServer ldap = TestCerts.ldapServer();
    try {
      File file = tmp.newFile("ca.crl");
      // One URL per transport: index 0 http, 1 file, 2 ldap; the ldap URL names the entry
      // cn=CA,dc=test and asks for its binary CRL attribute.
      String[] urls = { url(), file.toURI().toString(),
          "ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=CA,dc=test?certificateRevocationList;binary" };
      X509Certificate[] good = new X509Certificate[3], bad = new X509Certificate[3];
      BigInteger[] badSerials = new BigInteger[3];
      for (int i = 0; i < 3; i++) {
        good[i] = pki.ee("J6 Good " + i, urls[i]).build();
        bad[i] = pki.ee("J6 Bad " + i, urls[i]).build();
        badSerials[i] = bad[i].getSerialNumber();
      }
      // One CRL revoking all three bad serials is published over all three transports.
      served = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt, badSerials).getEncoded();
      Files.write(file.toPath(), served);
      ldap.add(new Entry("cn=CA,dc=test", new Attribute("objectClass", "top", "device"), new Attribute("cn", "CA"),
          new Attribute("certificateRevocationList;binary", served)));

      for (int i = 0; i < 3; i++) {
        // The URL is the assertion message, so a failure names the transport.
        assertEquals(urls[i], pki.revokedAt, pki.validAndRevoked(module, good[i], bad[i], tid).getRevocationDate());
      }
      // Only good[0] and bad[0] use the HTTP URL, and hits stays 1, so the second of those
      // validations used the cached CRL.
      assertEquals("the CRL is fetched once and then taken from the cache", 1, hits.get());
      X509Certificate[] anchors = { pki.root }, intermediates = { pki.ca };
      // The LDAP-published pair also goes through SimplePKI with root as anchor and CA as
      // intermediate: good accepted, bad rejected.
      assertTrue(SimplePKI.isCertificateValid(tid, anchors, intermediates, good[2]));
      assertFalse(SimplePKI.isCertificateValid(tid, anchors, intermediates, bad[2]));
    } finally {
      ldap.shutDown(true);
    }
  }

  @Test
  public void concurrentValidationWaitsForRunningCrlDownload() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-wait");
    PKIModule module = module("j6-wait", tid);
    // A second module from the factory for the same profile, used for the concurrent validation.
    PKIModule other = PKIFactory.getInstance().getPKIModule(pki.profile);
    X509Certificate ee = pki.ee("J6 Wait", url()).build();
    served = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt).getEncoded();
    // with the store's 10 s tolerance, a CRL counts as old 0.5 s after its download
    pki.profile.setMaxRevocationAge(10500);
    // The first download has no delay; the 700 ms sleep makes the cached CRL older than the 0.5 s
    // limit, so later validations must fetch again.
    assertTrue(pki.validate(module, ee, tid).isCertificateValid());
    Thread.sleep(700);

    // From here each download takes 1 s, and the fresh latch lets the test wait until the first
    // validation's request reaches the server.
    delay = 1000;
    requested = new CountDownLatch(1);
    FutureTask<PKIResult> first = new FutureTask<PKIResult>(() -> pki.validate(module, ee, tid));
    new Thread(first).start();
    requested.await();
    // Runs while the first download sleeps in the handler; hits of 2 (the earlier one plus this
    // download) shows it started no download of its own.
    PKIResult second = pki.validate(other, ee, new TransactionIdImpl("j6-wait-2"));
    assertTrue(first.get().toString(), first.get().isCertificateValid());
    assertTrue(second.toString(), second.isCertificateValid());
    assertEquals("the second validation waits for the running download", 2, hits.get());
  }

  @Test
  public void cachedCrlIsFetchedAgainAfterMaxRevocationAge() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-age");
    PKIModule module = module("j6-age", tid);
    X509Certificate ee = pki.ee("J6 Age", url()).build();
    served = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt).getEncoded();
    // with the store's 10 s tolerance, a CRL counts as old 1 s after its download
    pki.profile.setMaxRevocationAge(11000);
    // Downloads and caches a CRL without entries, so ee is valid.
    assertTrue(pki.validate(module, ee, tid).isCertificateValid());
    // The server now revokes ee, but only a new download can see that.
    served = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt, ee.getSerialNumber()).getEncoded();
    PKIResult result = null;
    // Six validations 300 ms apart reach 1.8 s after the download; past 1 s the CRL must be
    // fetched again, giving the revoking CRL. Had each use renewed the age, every check would fall
    // within 1 s of the last and keep the empty CRL.
    for (int i = 0; i < 6; i++) {
      Thread.sleep(300);
      result = pki.validate(module, ee, tid);
    }
    assertEquals("uses within the age don't make the CRL younger", "Invalid", revocationFailure(result).getStatusCode());
  }

  @Test
  public void untrustedOrUnreachableCrlLeavesStatusUnknown() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-unknown");
    PKIModule module = module("j6-unknown", tid);
    // names and key identifier of the CA, signature by another key
    String forged = pki.write(TestCerts.crl(pki.ca, TestCerts.rsa().getPrivate(), pki.revokedAt));
    RevocationStatus status = revocationFailure(pki.validate(module, pki.ee("J6 Forged", forged).build(), tid));
    assertEquals("Unknown", status.getStatusCode());
    // the reason of the CRL checker, not of the OCSP checker that found no responder after it
    assertEquals("IssuerCertificateNotTrusted", ((RevocationStatusUnknown) status).getUnknownReason());

    // A distribution point from deadUrl() that nothing answers at also yields Unknown rather than
    // an exception.
    X509Certificate unreachable = pki.ee("J6 Unreachable", RevocationTestPKI.deadUrl()).build();
    assertEquals("Unknown", revocationFailure(pki.validate(module, unreachable, tid)).getStatusCode());
  }

  @Test
  public void crlServerAnsweringAfterTheConnectTimeoutIsHungUpOn() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-slow");
    DefaultPKIConfiguration config = RevocationTestPKI.config("j6-slow");
    // A half-second connect timeout bounds the wait for the server below.
    config.setConnectTimeout(500);
    Configurator.isJava5OrHiger(); // settled before the version is hidden
    // clearProperty returns the old value, which the finally block restores for the tests that
    // follow.
    String version = System.clearProperty("java.version");
    PKIModule module;
    try {
      // without a Java version, CRLs are downloaded by the retriever with connector threads
      module = pki.module(config, "j6-slow", tid);
    } finally {
      System.setProperty("java.version", version);
    }
    // Backlog 1 and no accept during validation: the connection waits in the queue and nothing is
    // answered, so the check ends with Unknown.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      X509Certificate ee = pki.ee("J6 Slow", "http://127.0.0.1:" + server.getLocalPort() + "/ca.crl").build();
      assertEquals("Unknown", revocationFailure(pki.validate(module, ee, tid)).getStatusCode());
      // the answer comes after the timeout: the connection it opened is closed, not left open
      try (Socket socket = server.accept()) {
        socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n0".getBytes());
        socket.setSoTimeout(10000);
        InputStream in = socket.getInputStream();
        // The loop ends only at end of stream; a client that left the connection open makes it
        // fail with a socket timeout after 10 s instead of hanging.
        while (in.read() != -1) {
        }
      }
    }
  }

  /** A certificate of the CA with one distribution point per reasons value, all at the given URL. */
  private X509Certificate eeWithReasons(String name, String url, int... reasons) throws Exception {
    // Example: reasons some and rest give two points at the same URL, one per reason set.
    DistributionPoint[] dps = new DistributionPoint[reasons.length];
    for (int i = 0; i < reasons.length; i++) {
      dps[i] = dp(url, reasons[i]);
    }
    return ee(name, dps);
  }

  /** A distribution point at the URL for the reasons (-1: no reasons field). */
  private static DistributionPoint dp(String url, int reasons) {
    // A null ReasonFlags leaves the field out, so the point covers every reason.
    return new DistributionPoint(new DistributionPointName(new GeneralNames(
        new GeneralName(GeneralName.uniformResourceIdentifier, url))), reasons < 0 ? null : new ReasonFlags(reasons), null);
  }

  /** A certificate of the CA with the given distribution points. */
  private X509Certificate ee(String name, DistributionPoint... dps) throws Exception {
    // Serial is the current time in milliseconds, validity one day either side of now; the subject
    // key is a new pool key whose private half is not kept.
    long now = System.currentTimeMillis();
    // Issuer name from the CA certificate, key identifier from the CA key and signature by the CA
    // key, so it chains to pki.ca; no key usage or basic constraints are added.
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(pki.ca.getSubjectX500Principal(),
        BigInteger.valueOf(now), new Date(now - TestCerts.DAY), new Date(now + TestCerts.DAY),
        new X500Principal("CN=" + name + ",O=Test,C=AT"), TestCerts.rsa().getPublic());
    b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(dps));
    b.addExtension(Extension.authorityKeyIdentifier, false,
        new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(pki.ca.getPublicKey()));
    return new X509Certificate(
        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(pki.caKey.getPrivate())).getEncoded());
  }

  @Test
  public void distributionPointsWithReasonsMustCoverAllReasons() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-reasons");
    PKIModule module = module("j6-reasons", tid);
    // some | rest is every ReasonFlags reason except unused, so the two partitions together cover
    // all eight.
    int some = ReasonFlags.keyCompromise | ReasonFlags.cACompromise;
    int rest = ReasonFlags.affiliationChanged | ReasonFlags.superseded | ReasonFlags.cessationOfOperation
        | ReasonFlags.certificateHold | ReasonFlags.privilegeWithdrawn | ReasonFlags.aACompromise;
    // One CRL without entries serves every distribution point in this test.
    String crl = pki.write(TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt));
    PKIResult result = pki.validate(module, eeWithReasons("J6 Partitioned", crl, some, rest), tid);
    assertTrue(result.toString(), result.isCertificateValid());
    result = pki.validate(module, eeWithReasons("J6 All", crl, some | rest), tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // Only keyCompromise and cACompromise are covered; the other six reasons stay unchecked, so
    // the status is Unknown instead of good.
    RevocationStatus status = revocationFailure(pki.validate(module, eeWithReasons("J6 Some", crl, some), tid));
    assertEquals("Unknown", status.getStatusCode());
  }

  /** All reasons but keyCompromise, and all reasons. */
  private static final int NOT_KEY = ReasonFlags.cACompromise | ReasonFlags.affiliationChanged | ReasonFlags.superseded
      | ReasonFlags.cessationOfOperation | ReasonFlags.certificateHold | ReasonFlags.privilegeWithdrawn
      | ReasonFlags.aACompromise, ALL = NOT_KEY | ReasonFlags.keyCompromise;

  @Test
  public void onlyAcceptedCrlsCoverReasonsAndFailingPointsGiveWay() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-cover");
    PKIModule module = module("j6-cover", tid);
    String good = pki.write(TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt));
    // Same issuer name and key identifier as good, signed by a fresh key.
    String forged = pki.write(TestCerts.crl(pki.ca, TestCerts.rsa().getPrivate(), pki.revokedAt));
    // a rejected CRL covers none of its reasons
    X509Certificate rejected = ee("J6 Rejected", dp(good, ReasonFlags.keyCompromise), dp(forged, NOT_KEY));
    assertEquals("Unknown", revocationFailure(pki.validate(module, rejected, tid)).getStatusCode());

    // a failing point gives way to the other points, reason-specific ones included
    PKIResult result = pki.validate(module, ee("J6 Further", dp(RevocationTestPKI.deadUrl(), -1), dp(good, ALL)), tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // A file URL in the temporary folder for a file never created, so reading it fails.
    String missing = tmp.getRoot().toURI() + "missing.crl";
    // Both points claim ALL; the missing file fails and the good CRL alone must cover every
    // reason.
    result = pki.validate(module, ee("J6 Missing", dp(missing, ALL), dp(good, ALL)), tid);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  /** A CRL in the CA's name for a day, revoking the serial (keyCompromise), with the extensions. */
  private byte[] caCrl(PrivateKey key, BigInteger revoked, Extension... extensions) throws Exception {
    // No CRL number or authority key identifier is added unless passed in extensions, so each test
    // chooses how the signer is named.
    long now = System.currentTimeMillis();
    X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(pki.ca.getSubjectX500Principal().getEncoded()),
        new Date(now - TestCerts.DAY));
    b.setNextUpdate(new Date(now + TestCerts.DAY));
    b.addCRLEntry(revoked, pki.revokedAt, CRLReason.keyCompromise);
    for (Extension extension : extensions) {
      b.addExtension(extension);
    }
    return b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)).getEncoded();
  }

  @Test
  public void crlSignerNamedByIssuerAndSerial() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-aki");
    PKIModule module = module("j6-aki", tid);
    // The authority key identifier here names the signer by issuer name (the root's subject) and
    // serial, with no key identifier.
    GeneralNames rootName = new GeneralNames(new GeneralName(X500Name.getInstance(pki.root.getSubjectX500Principal().getEncoded())));
    // First the CA's real serial, then that serial plus one.
    BigInteger[] serials = { pki.ca.getSerialNumber(), pki.ca.getSerialNumber().add(BigInteger.ONE) };
    for (BigInteger serial : serials) {
      // A fresh file and certificates each round, so the second round cannot reuse the first
      // round's CRL by location.
      File file = tmp.newFile();
      X509Certificate good = pki.ee("J6 Aki Good", file.toURI().toString()).build();
      X509Certificate bad = pki.ee("J6 Aki Bad", file.toURI().toString()).build();
      Files.write(file.toPath(), caCrl(pki.caKey.getPrivate(), bad.getSerialNumber(), new Extension(
          Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(rootName, serial).getEncoded())));
      // Reference comparison suffices because serial comes straight from the serials array.
      if (serial != serials[0]) {
        // With a serial that fits no certificate of the CA, the CRL cannot be tied to a signer:
        // Unknown.
        assertEquals("Unknown", revocationFailure(pki.validate(module, good, tid)).getStatusCode());
        continue;
      }
      pki.validAndRevoked(module, good, bad, tid);
    }
  }

  @Test
  public void crlWithoutKeyIdentifierOfReKeyedCaFindsItsSigner() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-rekey");
    PKIModule module = module("j6-rekey", tid);
    // the CA's new certificate: same name, new key; both generations in the configured cert store
    KeyPair newKey = TestCerts.rsa();
    // Same subject as the CA, new key, issued by the root; its distribution point is the root's
    // CRL file, so the new CA certificate can itself be checked.
    X509Certificate newCa = new TestCerts.Cert("CN=J6 CA,O=Test,C=AT", newKey).ca(null)
        .issuer(pki.root, pki.rootKey.getPrivate()).crl(pki.write(pki.rootCrl)).build();
    for (X509Certificate ca : new X509Certificate[] { pki.ca, newCa }) {
      // Both generations are stored so the validator can find a certificate under the CA name
      // whose key verifies the CRL.
      PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(tid).storeCertificate(ca, tid);
    }
    File file = tmp.newFile();
    X509Certificate good = pki.ee("J6 Rekey Good", file.toURI().toString()).build();
    X509Certificate bad = pki.ee("J6 Rekey Bad", file.toURI().toString()).build();
    // signed by the new key only, with a CRL number and no authority key identifier
    Files.write(file.toPath(), caCrl(newKey.getPrivate(), bad.getSerialNumber(),
        new Extension(Extension.cRLNumber, false, new CRLNumber(BigInteger.ONE).getEncoded())));
    // The CRL must be verified with newKey, found only by name since it carries no key identifier.
    pki.validAndRevoked(module, good, bad, tid);
  }

  @Test
  public void version1CrlMustComeFromTheCertificateIssuer() throws Exception {
    TransactionId tid = new TransactionIdImpl("j6-v1");
    PKIModule module = module("j6-v1", tid);
    // The CA's own version 1 CRL as distribution point: accepted.
    PKIResult result = pki.validate(module, pki.ee("J6 V1", v1Crl(pki.ca, pki.caKey)).build(), tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // The root's version 1 CRL as distribution point of a pki.ee certificate leads to Unknown.
    X509Certificate other = pki.ee("J6 V1 Other", v1Crl(pki.root, pki.rootKey)).build();
    assertEquals("Unknown", revocationFailure(pki.validate(module, other, tid)).getStatusCode());
  }

  /** An empty version 1 CRL of the issuer, written to a file. */
  private String v1Crl(X509Certificate issuer, KeyPair key) throws Exception {
    long now = System.currentTimeMillis();
    ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate());
    // The TBS sequence holds only signature algorithm, issuer, thisUpdate and nextUpdate; with no
    // version field, entries or extensions it is a version 1 CRL.
    DERSequence tbs = new DERSequence(new ASN1Encodable[] { signer.getAlgorithmIdentifier(),
        X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
        new Time(new Date(now - TestCerts.DAY)), new Time(new Date(now + TestCerts.DAY)) });
    // The TBS bytes must be written to the signer before getSignature, which signs what was
    // written.
    signer.getOutputStream().write(tbs.getEncoded());
    // Outer sequence: TBS, the algorithm again and the signature as a BIT STRING.
    DERSequence crl = new DERSequence(new ASN1Encodable[] { tbs, signer.getAlgorithmIdentifier(),
        new DERBitString(signer.getSignature()) });
    return pki.write(new X509CRL(new ByteArrayInputStream(crl.getEncoded())));
  }

  @Test
  public void relativeDistributionPointNameMatchesAfterAnotherOne() throws Exception {
    TransactionId tid = new TransactionIdImpl("j9-relative");
    // Two points named relative to the CRL issuer, CN=Part1 then CN=Part2; the CRL below matches
    // only the second.
    X509Certificate ee = ee("J9 Relative", relative("Part1"), relative("Part2"));
    File folder = tmp.newFolder("relative");
    // The critical issuing distribution point names CN=Part2 relative to the issuer, so the CRL is
    // in scope for the second point only; it revokes ee itself.
    Files.write(new File(folder, "ca.crl").toPath(), caCrl(pki.caKey.getPrivate(), ee.getSerialNumber(), new Extension(
        Extension.issuingDistributionPoint, true, new IssuingDistributionPoint(relative("Part2").getDistributionPoint(), false, false).getEncoded())));
    DefaultPKIConfiguration config = RevocationTestPKI.config("j9-relative");
    // The alternative distribution points come from the folder holding only ca.crl, built by
    // AlternativeDistributionPointBuilder.
    config.setAlternativeDPsFromIssuerName(
        AlternativeDistributionPointBuilder.buildCrlDistributionPointMap(folder.getPath(), tid));
    PKIModule module = pki.module(config, "j9-relative", tid);
    // A revoked result shows the CRL was matched to the second name after the first did not match;
    // any other status fails the cast.
    RevocationStatusRevoked revoked = (RevocationStatusRevoked) revocationFailure(pki.validate(module, ee, tid));
    assertEquals("keyCompromise", revoked.getRevocationReason());
  }

  /** A distribution point named relative to the CRL issuer by CN=cn. */
  private static DistributionPoint relative(String cn) {
    // The name is the single RDN CN=cn, appended to the CRL issuer's name to form the full point
    // name.
    return new DistributionPoint(new DistributionPointName(DistributionPointName.NAME_RELATIVE_TO_CRL_ISSUER,
        new X500Name("CN=" + cn).getRDNs()[0]), null, null);
  }
}
