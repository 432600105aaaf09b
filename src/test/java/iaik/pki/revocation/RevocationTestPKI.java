/*
 * Builds a two-level test PKI for the revocation tests: a self-signed root, a CRL of the root
 * written to a temporary file, and a CA whose distribution point is that file's URL, under which
 * end entities are issued. module initialises the global Configurator and puts the root into a
 * memory trust store before the PKI module is made, so it has to run before any validation.
 * validate and validAndRevoked check an end entity against the chain of CA and root at the current
 * time. revocationFailure asserts how a validation failed and returns the revocation status.
 */
package iaik.pki.revocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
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
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Date;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper for the revocation jobs: a root and a CA whose own status is checked against the
 * root's CRL (a file: URL), and PKI modules over a memory trust store holding the root.
 */
class RevocationTestPKI {

  final TemporaryFolder tmp;
  final KeyPair rootKey, caKey;
  final X509Certificate root, ca;
  final X509CRL rootCrl;
  /**
   * The current time cut to whole seconds, minus one hour: 1700000000123 ms becomes 1700000000000
   * and then 1699996400000. CRL dates hold whole seconds only, so a revocation date read back from
   * a CRL can equal this value exactly.
   */
  final Date revokedAt = new Date(System.currentTimeMillis() / 1000 * 1000 - 3600 * 1000);
  /**
   * Set by module and null until it runs; tests may change the profile after the module is made.
   */
  DefaultPKIProfile profile;

  RevocationTestPKI(TemporaryFolder tmp, String name) throws Exception {
    this.tmp = tmp;
    rootKey = TestCerts.rsa();
    caKey = TestCerts.rsa();
    root = new TestCerts.Cert("CN=" + name + " Root,O=Test,C=AT", rootKey).ca(null).build();
    // The root CRL is built and written before the CA, because the CA certificate carries the
    // CRL's file URL as its distribution point.
    rootCrl = TestCerts.crl(root, rootKey.getPrivate(), new Date());
    ca = new TestCerts.Cert("CN=" + name + " CA,O=Test,C=AT", caKey).ca(null).issuer(root, rootKey.getPrivate())
        .crl(write(rootCrl)).build();
  }

  /** Writes the CRL to a new file and gives its file: URL. */
  String write(X509CRL crl) throws Exception {
    // newFile makes a new file in the temporary folder on each call, so several CRLs of one test
    // each keep their own URL.
    File file = tmp.newFile();
    Files.write(file.toPath(), crl.getEncoded());
    return file.toURI().toString();
  }

  /** An end entity of the CA with the given CRL distribution point (or none). */
  TestCerts.Cert ee(String name, String crlUrl) throws Exception {
    // Returned unbuilt, so the caller can still change the certificate before building it.
    return new TestCerts.Cert("CN=" + name + ",O=Test,C=AT", TestCerts.rsa()).issuer(ca, caKey.getPrivate())
        .crl(crlUrl);
  }

  static DefaultPKIConfiguration config(String id) {
    // One memory cert store named after the id; tests that share a JVM pass different ids.
    return new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters(id + "-cs", false, "memory") });
  }

  /** Configures the PKI and gives a module with revocation checking on, as the default profile sets it. */
  PKIModule module(DefaultPKIConfiguration config, String id, TransactionId tid) throws Exception {
    // Configurator.init must come first: the trust store and the module created below are set up
    // under this configuration.
    Configurator.init(config, new DefaultLoggerConfig(), tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile(id + "-ts", "memory", null);
    // The root is the only trust anchor; the CA and end entities have to chain to it.
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(root, tid);
    profile = new DefaultPKIProfile(tsProfile);
    // a maximum revocation age as users set it; 0 would rely on nextUpdate alone
    profile.setMaxRevocationAge(TestCerts.DAY);
    return PKIFactory.getInstance().getPKIModule(profile);
  }

  PKIResult validate(PKIModule module, X509Certificate ee, TransactionId tid) throws Exception {
    // Validated at the current time with the chain given as CA, then root.
    return module.validateCertificate(new Date(), ee, new X509Certificate[] { ca, root }, null, tid);
  }

  /** Asserts that good is valid and bad revoked for keyCompromise, and gives bad's status. */
  RevocationStatusRevoked validAndRevoked(PKIModule module, X509Certificate good, X509Certificate bad,
      TransactionId tid) throws Exception {
    PKIResult result = validate(module, good, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    RevocationStatusRevoked revoked = (RevocationStatusRevoked) revocationFailure(validate(module, bad, tid));
    assertEquals("keyCompromise", revoked.getRevocationReason());
    return revoked;
  }

  /** Asserts that the end entity failed for its revocation status, and gives that status. */
  static RevocationStatus revocationFailure(PKIResult result) {
    // A revocation failure must be invalid, have REVOCATION as its reason and sit at index 0, the
    // end entity's place; anything else fails the test here.
    assertFalse(result.toString(), result.isCertificateValid());
    ValidationResultInvalid invalid = (ValidationResultInvalid) result.getValidationResult();
    assertEquals(result.toString(), "REVOCATION", invalid.getFailedReason());
    assertEquals(result.toString(), 0, invalid.getIndex());
    return invalid.getCertificateStatus();
  }

  /** An http: URL on a port of this machine where nothing listens. */
  static String deadUrl() throws Exception {
    // Port 0 lets the system choose a free port on the loopback address; the socket closes when
    // the try block ends, so the returned URL names a port just freed.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return "http://127.0.0.1:" + socket.getLocalPort() + "/ca.crl";
    }
  }
}
