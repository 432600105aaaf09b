/*
 * Builds small certificate chains with TestCerts and checks that they validate, using a PKI
 * configured three ways: a directory trust store with a directory cert store, a memory PKI from
 * memoryPKI, and issuers fetched from caIssuers URLs over HTTP and LDAP. Configurator.init must
 * run before stores are filled or modules are built, and each test starts it again with its own
 * store ids. The HTTP and LDAP servers listen on loopback ports the OS picks, and are stopped in
 * finally blocks so a failed assertion doesn't leave them running. issuerRetrievers also checks
 * AIARetriever and the timeouts that reach CrlIssuerFinder.
 */
package iaik.pki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.certretriever.CrlIssuerFinder;
import iaik.pki.certretriever.IssuerFinder;
import iaik.pki.certretriever.j15.AIARetriever;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityInfoAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Validation with a configured PKI, of a given chain, and with an intermediate found
 * through the AIA caIssuers URL.
 */
public class ValidationJobsTest {

  /**
   * A new folder for each test, deleted afterwards, holds the CRL files and the directory stores.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes a CRL signed with the issuer's private key, dated now, to a temporary file, and returns
   * its file URI for the builder's crl(...) call.
   */
  private String writeCrl(X509Certificate issuer, KeyPair key) throws Exception {
    File file = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(TestCerts.crl(issuer, key.getPrivate(), new Date()).getEncoded());
    }
    return file.toURI().toString();
  }

  /**
   * A memory cert store and a profile over a memory trust store, both holding root (path
   * construction finds issuers in cert stores only).
   */
  private DefaultPKIProfile memoryPKI(String id, X509Certificate root, TransactionId tid) throws Exception {
    // Store and trust store ids carry the caller's prefix ("j3", "j4", "j4-ldap"), so each call's
    // memory stores stay apart from those of the other tests.
    CertStoreParameters csParams = new GenericCertStoreParameters(id + "-cs", false, "memory");
    // Re-initialising replaces any earlier configuration with this single memory cert store, so it
    // must come before root is written through PKIFactory.
    Configurator.init(new DefaultPKIConfiguration(new CertStoreParameters[] { csParams }),
        new DefaultLoggerConfig(), tid);
    PKIFactory.getInstance().getCertInfoStore().getWriteableCertStore(tid).storeCertificate(root, tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile(id + "-ts", "memory", null);
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(root, tid);
    DefaultPKIProfile profile = new DefaultPKIProfile(tsProfile);
    // Revocation checking is off, so validations over this profile need no CRL or OCSP data for
    // the chain.
    profile.setRevocationChecking(false);
    return profile;
  }

  @Test
  public void configuredPKIFindsIntermediateInDirectoryCertStore() throws Exception {
    TransactionId tid = new TransactionIdImpl("j2");
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J2 Root,O=Test,C=AT", rootKey).ca(null).build();
    X509Certificate ca = new TestCerts.Cert("CN=J2 CA,O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).crl(writeCrl(root, rootKey)).build();
    X509Certificate ee = new TestCerts.Cert("CN=J2 User,O=Test,C=AT", eeKey)
        .issuer(ca, caKey.getPrivate()).crl(writeCrl(ca, caKey)).build();

    // The directory trust store reads root.der from this folder; the root is also put in the cert
    // store below, because issuers are searched there.
    File trustDir = tmp.newFolder("trust");
    try (FileOutputStream out = new FileOutputStream(new File(trustDir, "root.der"))) {
      out.write(root.getEncoded());
    }
    CertStoreParameters csParams =
        new DefaultDirectoryCertStoreParameters("j2-cs", tmp.newFolder("certs").getPath(), true, false);
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(new CertStoreParameters[] { csParams });
    DefaultPKIProfile profile =
        new DefaultPKIProfile(new DefaultTrustStoreProfile("j2-ts", "directory", trustDir.getPath()));

    // init must come first, so the cert store that CertStoreFactory hands out for csParams is the
    // one that validation reads from.
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    CertStoreFactory.getInstance(csParams, tid).storeCertificate(ca, tid);
    CertStoreFactory.getInstance(csParams, tid).storeCertificate(root, tid);

    SimplePKI pki = new SimplePKI(tid, config);
    // A SimplePKI without a profile rejects validation with a PKIException whose unique id is
    // "PKI:4".
    try {
      pki.validateCertificate(new X509Certificate[0], ee);
      fail("validation without a profile");
    } catch (PKIException e) {
      assertEquals("PKI:4", e.getUniqueId());
    }
    // After the profile is set, the same empty-chain call succeeds, finding CA and root in the
    // directory cert store.
    pki.setProfile(profile);
    PKIResult result = pki.validateCertificate(new X509Certificate[0], ee);
    assertTrue(result.toString(), result.isCertificateValid());

    // The nine X.509 KeyUsage bits, with only bit 0 (digitalSignature) required of the end entity.
    boolean[] digitalSignature = new boolean[9];
    digitalSignature[0] = true;
    result = PKIFactory.getInstance().getPKIModule(profile)
        .validateCertificate(new Date(), ee, null, digitalSignature, tid);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void givenChainIsValidatedAsGiven() throws Exception {
    TransactionId tid = new TransactionIdImpl("j3");
    TestCerts.Chain c = new TestCerts.Chain("J3");
    // The module's profile trusts only the chain's root.
    PKIModule module = PKIFactory.getInstance().getPKIModule(memoryPKI("j3", c.root(), tid));

    PKIResult result = module.validateCertificateChain(new Date(), true,
        new X509Certificate[] { c.ee(), c.ca(), c.root() }, null, tid);
    assertTrue(result.toString(), result.isCertificateValid());

    // With CA and end entity swapped, chaining is expected to fail at index 1, the position of the
    // end entity.
    result = module.validateCertificateChain(new Date(), true,
        new X509Certificate[] { c.ca(), c.ee(), c.root() }, null, tid);
    assertInvalid(result, "CHAINING", 1);

    // signed with the wrong key, but naming and key identifiers match the CA
    X509Certificate forged = new TestCerts.Cert("CN=J3 Forged,O=Test,C=AT", TestCerts.rsa())
        .issuer(c.ca(), c.keys[0].getPrivate()).build();
    // The names match, but the forged certificate's signature doesn't verify, so the failure is
    // reported at index 0.
    result = module.validateCertificateChain(new Date(), true,
        new X509Certificate[] { forged, c.ca(), c.root() }, null, tid);
    assertInvalid(result, "CHAINING", 0);
  }

  @Test
  public void intermediateFromAIACaIssuers() throws Exception {
    TransactionId tid = new TransactionIdImpl("j4");
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J4 Root,O=Test,C=AT", rootKey).ca(null).build();
    X509Certificate ca = new TestCerts.Cert("CN=J4 CA,O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).build();
    // The CA's DER bytes are final, so the handler lambda can capture them.
    final byte[] der = ca.getEncoded();
    // Counts requests to /ca.cer, to show the intermediate came over HTTP and not from the memory
    // store, which holds only the root.
    final AtomicInteger hits = new AtomicInteger();
    // Port 0 lets the OS pick a free loopback port, which is read back through
    // getAddress().getPort() to build the caIssuers URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/ca.cer", exchange -> {
      hits.incrementAndGet();
      exchange.getResponseHeaders().add("Content-Type", "application/pkix-cert");
      exchange.sendResponseHeaders(200, der.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(der);
      }
    });
    server.start();
    try {
      X509Certificate ee = new TestCerts.Cert("CN=J4 User,O=Test,C=AT", eeKey).issuer(ca, caKey.getPrivate())
          .caIssuers("http://127.0.0.1:" + server.getAddress().getPort() + "/ca.cer").build();
      PKIModule module = PKIFactory.getInstance().getPKIModule(memoryPKI("j4", root, tid));
      PKIResult result = module.validateCertificate(new Date(), ee, null, null, tid);
      assertTrue(result.toString(), result.isCertificateValid());
      assertTrue(hits.get() > 0);
      // Three certificates: end entity, CA fetched from the URL, and root.
      assertEquals(3, result.getValidationResult().getCertificateChain().size());
    } finally {
      // Stops at once, without waiting for exchanges still running.
      server.stop(0);
    }

    // from an LDAP entry that holds the CA's previous certificate before its current one
    X509Certificate old = new TestCerts.Cert("CN=J4 CA,O=Test,C=AT", TestCerts.rsa()).ca(null)
        .issuer(root, rootKey.getPrivate()).build();
    // The entry lists a certificate with the CA's name that root also signed, but over another
    // key, before the current one; only the current one verifies the end entity's signature.
    InMemoryDirectoryServer ldap = TestCerts.ldapServer();
    try {
      ldap.add(new Entry("cn=CA,dc=test", new Attribute("objectClass", "top", "device"), new Attribute("cn", "CA"),
          new Attribute("cACertificate;binary", old.getEncoded(), ca.getEncoded())));
      X509Certificate ee = new TestCerts.Cert("CN=J4 User,O=Test,C=AT", eeKey).issuer(ca, caKey.getPrivate())
          .caIssuers("ldap://127.0.0.1:" + ldap.getListenPort() + "/cn=CA,dc=test?cACertificate;binary").build();
      PKIModule module = PKIFactory.getInstance().getPKIModule(memoryPKI("j4-ldap", root, tid));
      PKIResult result = module.validateCertificate(new Date(), ee, null, null, tid);
      assertTrue(result.toString(), result.isCertificateValid());
      // A chain of three shows that validation passed the old certificate over and used the
      // current one.
      assertEquals(3, result.getValidationResult().getCertificateChain().size());
    } finally {
      // true also closes client connections that are still open.
      ldap.shutDown(true);
    }
  }

  @Test
  public void issuerRetrievers() throws Exception {
    TransactionId tid = new TransactionIdImpl("retrievers");
    // without java.version the fallback retriever is registered on the finder being built
    String version = System.clearProperty("java.version");
    IssuerFinder finder;
    try {
      finder = new IssuerFinder() { };
    } finally {
      System.setProperty("java.version", version);
    }
    // Only the fallback retriever is registered, so the count is 1.
    assertEquals(1, finder.getCertRetrieverNumber());

    // a caIssuers URL answering without a certificate doesn't stop the search
    TestCerts.Chain c = new TestCerts.Chain("AIA");
    final byte[] der = c.ca().getEncoded();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Paths under /html/ answer with an HTML page; every other path answers with the CA's DER
      // bytes.
      byte[] body = exchange.getRequestURI().getPath().startsWith("/html/") ? "<html></html>".getBytes() : der;
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      // The anonymous subclass adds a varargs get that passes the URLs to getCertificates as a
      // list, with null as the second argument; declaring it with var lets the test call that
      // added method.
      var retriever = new AIARetriever() {
        Set get(URL... urls) {
          return getCertificates(Arrays.asList(urls), null);
        }
      };
      // The first URL yields no certificate and the second yields the CA, so a set of size 1 shows
      // the search went on past the HTML answer.
      assertEquals(1, retriever.get(new URL(base + "/html/int.der"), new URL(base + "/int.der")).size());
    } finally {
      server.stop(0);
    }

    // the configured timeouts reach the CRL signer's issuer lookup
    DefaultPKIConfiguration config = new DefaultPKIConfiguration(
        new CertStoreParameters[] { new GenericCertStoreParameters("retrievers-cs", false, "memory") });
    config.setConnectTimeout(1000);
    config.setReadTimeout(1000);
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    // The module this builds is never used; the call comes between Configurator.init and the
    // issuer lookup below.
    PKIFactory.getInstance().getPKIModule(new DefaultPKIProfile(new DefaultTrustStoreProfile("retrievers-ts", "memory", null)));
    // The socket is never accepted, so connections wait in the backlog of 5 and never get an
    // answer; only the configured timeouts can end the request.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      X509Certificate signer = new TestCerts.Cert("CN=Silent Signer,O=Test,C=AT", TestCerts.rsa())
          .caIssuers("http://127.0.0.1:" + silent.getLocalPort() + "/int.der").build();
      long start = System.currentTimeMillis();
      CrlIssuerFinder.getInstance().getCertificates((AuthorityInfoAccess) signer.getExtension(AuthorityInfoAccess.oid), tid);
      // With 1000 ms timeouts the lookup is expected to end well under 15 seconds.
      assertTrue(System.currentTimeMillis() - start < 15000);
    }
  }

  /**
   * The validity check comes before the cast, so a valid result fails with its text and not with a
   * ClassCastException.
   */
  static void assertInvalid(PKIResult result, String reason, int index) {
    assertFalse(result.toString(), result.isCertificateValid());
    ValidationResultInvalid invalid = (ValidationResultInvalid) result.getValidationResult();
    assertEquals(result.toString(), reason, invalid.getFailedReason());
    assertEquals(result.toString(), index, invalid.getIndex());
  }
}
