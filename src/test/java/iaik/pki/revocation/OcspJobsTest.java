/*
 * Tests OCSP revocation checking of PKIModule.validateCertificate against a live responder and
 * against responses the caller passes in. setUp builds a test PKI and writes the CA certificate,
 * the CA key and an openssl index for a good and a revoked end entity into a temporary folder. It
 * then starts an HttpServer whose handler saves each request body as req.der, runs openssl ocsp on
 * it and returns the response. The tests set the volatile fields path, noCerts and tamper, which
 * the server thread reads. bcResponse and caResponse build responses with Bouncy Castle instead,
 * with signers, statuses and times chosen per test.
 */
package iaik.pki.revocation;

import static iaik.pki.revocation.RevocationTestPKI.revocationFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.ocsp.OCSPResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Revocation checking by OCSP through PKIModule.validateCertificate, also with responses handed in
 * by the caller.
 * The responder is "openssl ocsp" over an index the test writes, behind an HTTP server on
 * 127.0.0.1 (this openssl takes no address for its own -port).
 */
public class OcspJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private final TransactionId tid = new TransactionIdImpl("j7");
  private RevocationTestPKI pki;
  private File dir;
  private HttpServer server;
  /**
   * These flags are written by the test thread and read on the server's handler thread, which is
   * why they are volatile. noCerts switches openssl to a response without certificates that names
   * the responder by key hash, and tamper flips one bit of the response.
   */
  private volatile boolean noCerts, tamper;
  /** When set, the only path (as sent) the responder answers at; others get 404. */
  private volatile String path;
  private X509Certificate good, bad;
  private PKIModule module;

  private static byte[] pem(String type, byte[] der) throws IOException {
    // Base64 in 64-character lines joined by \n, between BEGIN and END lines of the given type, is
    // the PEM form that openssl reads from ca.pem and ca.key.
    return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
        + "\n-----END " + type + "-----\n").getBytes("US-ASCII");
  }

  /** One line of an openssl CA index: status V or R, serial as openssl prints it. */
  private static String indexLine(X509Certificate cert, Date revokedAt) {
    // The index stores times as YYMMDDHHMMSSZ in UTC, so the formatter needs the UTC zone rather
    // than the default one.
    SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
    utc.setTimeZone(TimeZone.getTimeZone("UTC"));
    String serial = cert.getSerialNumber().toString(16).toUpperCase();
    // Serials are written as whole hex bytes, so an odd digit count gets a leading zero; for
    // example, serial 0xABC becomes 0ABC.
    if (serial.length() % 2 == 1) {
      serial = "0" + serial;
    }
    // The fields are tab-separated: status, expiry, revocation time with reason (empty for V),
    // serial, file name and subject.
    return (revokedAt == null ? "V" : "R") + "\t" + utc.format(cert.getNotAfter()) + "\t"
        + (revokedAt == null ? "" : utc.format(revokedAt) + ",keyCompromise") + "\t" + serial + "\tunknown\t/CN=x\n";
  }

  /** Runs "openssl ocsp" as responder of the CA over the index, with the given request options. */
  private byte[] openssl(String... request) throws IOException, InterruptedException {
    // The responder options are fixed: the test CA is both CA and signer, the response goes to
    // resp.der, and -nmin 60 puts nextUpdate sixty minutes ahead. The caller adds where the
    // request comes from.
    List<String> cmd = new ArrayList<String>(Arrays.asList("openssl", "ocsp", "-index", "index.txt",
        "-CA", "ca.pem", "-rsigner", "ca.pem", "-rkey", "ca.key", "-respout", "resp.der", "-nmin", "60"));
    cmd.addAll(Arrays.asList(request));
    // Running in dir makes the relative file names resolve there, and all output goes to
    // openssl.log.
    Process openssl = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
        .redirectOutput(new File(dir, "openssl.log")).start();
    // waitFor blocks until openssl exits. A nonzero exit becomes an IOException, so the handler
    // closes the exchange without sending a response.
    if (openssl.waitFor() != 0) {
      throw new IOException("openssl ocsp failed");
    }
    return Files.readAllBytes(new File(dir, "resp.der").toPath());
  }

  @Before
  public void setUp() throws Exception {
    pki = new RevocationTestPKI(tmp, "J7");
    dir = tmp.newFolder("ocsp");
    // Port 0 takes a free port, which is read back through getAddress for the responder URL.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      try {
        // The body is saved first because openssl reads the request from this file.
        Files.write(new File(dir, "req.der").toPath(), exchange.getRequestBody().readAllBytes());
        // The comparison uses the raw path, still percent-escaped, so differently escaped paths
        // don't compare equal.
        if (path != null && !path.equals(exchange.getRequestURI().getRawPath())) {
          exchange.sendResponseHeaders(404, -1);
          return;
        }
        byte[] response = noCerts ? openssl("-reqin", "req.der", "-resp_no_certs", "-resp_key_id")
            : openssl("-reqin", "req.der");
        // This is only meant together with noCerts. XOR 1 changes one bit of the signature while
        // the response still parses.
        if (tamper) {
          response[response.length - 1] ^= 1; // without certificates, the last byte of the signature
        }
        exchange.getResponseHeaders().add("Content-Type", "application/ocsp-response");
        // The length is known in advance, so the response goes out with a fixed Content-Length.
        exchange.sendResponseHeaders(200, response.length);
        exchange.getResponseBody().write(response);
      } catch (InterruptedException e) {
        throw new IOException(e);
      } finally {
        // Closing in finally ends the exchange on every path, including the 404 return and a
        // failing openssl.
        exchange.close();
      }
    });
    server.start();
    String responder = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // Both end entities carry the local server as their OCSP access location, so the module finds
    // the responder in the certificate itself.
    good = pki.ee("J7 Good", null).ocsp(responder).build();
    bad = pki.ee("J7 Bad", null).ocsp(responder).build();
    Files.write(new File(dir, "ca.pem").toPath(), pem("CERTIFICATE", pki.ca.getEncoded()));
    Files.write(new File(dir, "ca.key").toPath(), pem("PRIVATE KEY", pki.caKey.getPrivate().getEncoded()));
    Files.write(new File(dir, "index.txt").toPath(),
        (indexLine(good, null) + indexLine(bad, pki.revokedAt)).getBytes("US-ASCII"));

    module = pki.module(RevocationTestPKI.config("j7"), "j7", tid);
    // OCSP first; the CA names no responder and is checked against the root's CRL
    pki.profile.setPreferredServiceOrder(new String[] { "ocsp", "crl" });
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  @Test
  public void ocspResponderFromAuthorityInfoAccess() throws Exception {
    // The expected date is the one written for bad in the index, so equality shows the answer came
    // from the openssl responder.
    assertEquals(pki.revokedAt, pki.validAndRevoked(module, good, bad, tid).getRevocationDate());

    // Once the server is stopped the responder can't be reached, and the result must be Unknown
    // rather than valid.
    server.stop(0);
    assertEquals("Unknown", revocationFailure(pki.validate(module, good, tid)).getStatusCode());
  }

  @Test
  public void responderThatCannotBeReachedGivesWayToTheNext() throws Exception {
    String responder = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    path = "/"; // the second pair's other responder answers 404
    // The working responder comes once after a dead URL and once before a URL that gets 404, and
    // validAndRevoked must succeed in both orders.
    String[][] pairs = { { RevocationTestPKI.deadUrl(), responder }, { responder, responder + "gone" } };
    for (String[] urls : pairs) {
      // New end entities are built for each pair because the responder URLs sit inside the
      // certificates, and the index is rewritten to list them.
      X509Certificate good = pki.ee("J7 Good2", null).ocsp(urls).build();
      X509Certificate bad = pki.ee("J7 Bad2", null).ocsp(urls).build();
      Files.write(new File(dir, "index.txt").toPath(),
          (indexLine(good, null) + indexLine(bad, pki.revokedAt)).getBytes("US-ASCII"));
      pki.validAndRevoked(module, good, bad, tid);
    }
  }

  @Test
  public void ocspResponseWithBrokenSignatureIsNotTrusted() throws Exception {
    noCerts = true; // responder identified by key hash, its certificate found in the stores
    // The untampered response must validate first, which shows that a responder named by key hash
    // is found and accepted.
    PKIResult result = pki.validate(module, good, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    // The same response with one bit flipped is not accepted, and the status falls to Unknown.
    tamper = true;
    assertEquals("Unknown", revocationFailure(pki.validate(module, good, tid)).getStatusCode());
  }

  @Test
  public void supplementalOcspResponseDecidesWithResponderDown() throws Exception {
    Files.write(new File(dir, "good.pem").toPath(), pem("CERTIFICATE", good.getEncoded()));
    // With -issuer and -cert, openssl builds the request for good.pem and answers it in the same
    // run. -no_nonce leaves the nonce out.
    OCSPResponse response = new OCSPResponse(new ByteArrayInputStream(
        openssl("-issuer", "ca.pem", "-cert", "good.pem", "-no_nonce")));
    // The responder is stopped before validation, so only the handed-in response can supply the
    // status.
    server.stop(0);
    X509Certificate[] certs = { pki.ca, pki.root };
    // The result must be valid for both values of the only flag passed after the responses.
    for (boolean only : new boolean[] { false, true }) {
      PKIResult result = module.validateCertificate(new Date(), good, certs, new X509CRL[] { pki.rootCrl },
          new OCSPResponse[] { response }, only, null, tid);
      assertTrue(only + " " + result, result.isCertificateValid());
    }
  }

  /** A response for the CA's end entity, signed by the signer (id by key or name), with certificates. */
  private OCSPResponse bcResponse(X509Certificate ee, CertificateStatus status, Date thisUpdate, Date nextUpdate,
      X509Certificate signer, PrivateKey key, boolean byKey, X509Certificate... enclosed) throws Exception {
    // The SHA-1 calculator serves both the CertificateID hashes and, when byKey is set, the
    // responder key id.
    DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
    // With byKey the responder is named by the hash of its public key, otherwise by its subject
    // name.
    BasicOCSPRespBuilder b = byKey
        ? new BasicOCSPRespBuilder(SubjectPublicKeyInfo.getInstance(signer.getPublicKey().getEncoded()), sha1)
        : new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(signer.getSubjectX500Principal().getEncoded())));
    // The certificate id is always built with pki.ca as the issuer, whichever signer signs the
    // response.
    b.addResponse(new CertificateID(sha1, new X509CertificateHolder(pki.ca.getEncoded()), ee.getSerialNumber()),
        status, thisUpdate, nextUpdate);
    // The enclosed certificates go into the response in order, and passing none gives a response
    // without certificates.
    X509CertificateHolder[] chain = new X509CertificateHolder[enclosed.length];
    for (int i = 0; i < chain.length; i++) {
      chain[i] = new X509CertificateHolder(enclosed[i].getEncoded());
    }
    // The basic response is signed with SHA256withRSA by key, stamped with the current time,
    // wrapped as SUCCESSFUL and parsed back into the project's OCSPResponse.
    return new OCSPResponse(new ByteArrayInputStream(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
        b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), chain, new Date())).getEncoded()));
  }

  /** A "good" (or other status) response of the CA itself, valid from an hour ago for a day. */
  private OCSPResponse caResponse(X509Certificate ee, CertificateStatus status, boolean byKey,
      X509Certificate... enclosed) throws Exception {
    // thisUpdate is 3600000 ms, one hour, ago and nextUpdate is TestCerts.DAY ahead, so the
    // response is current while the test runs.
    long now = System.currentTimeMillis();
    return bcResponse(ee, status, new Date(now - 3600000), new Date(now + TestCerts.DAY), pki.ca,
        pki.caKey.getPrivate(), byKey, enclosed);
  }

  private PKIResult handIn(X509Certificate ee, X509CRL[] crls, boolean only, OCSPResponse response) throws Exception {
    // ee is validated now with the CA and the root as extra certificates, the given CRLs or else
    // only the root CRL, and this single response; only is passed through unchanged.
    return module.validateCertificate(new Date(), ee, new X509Certificate[] { pki.ca, pki.root },
        crls == null ? new X509CRL[] { pki.rootCrl } : crls, new OCSPResponse[] { response }, only, null, tid);
  }

  // responder trust

  @Test
  public void trustAnchorThatIsNotTheIssuerIsNoResponder() throws Exception {
    KeyPair strangerKey = TestCerts.rsa();
    X509Certificate stranger = new TestCerts.Cert("CN=J7 Stranger Root,O=Test,C=AT", strangerKey).ca(null).build();
    // The stranger's self-signed certificate becomes a trust anchor, so its signature chains to
    // something trusted, although it did not issue bad.
    TrustStoreFactory.getInstance(pki.profile.getTrustStoreProfile(), tid).addCertificate(stranger, tid);
    long now = System.currentTimeMillis();
    // This response claims good for the revoked certificate. The stranger signs it, it is named by
    // subject, and it carries the stranger's own certificate.
    OCSPResponse forged = bcResponse(bad, CertificateStatus.GOOD, new Date(now - 3600000),
        new Date(now + TestCerts.DAY), stranger, strangerKey.getPrivate(), false, stranger);
    for (boolean only : new boolean[] { false, true }) {
      // The forged response must fail in both modes.
      assertFalse("only " + only, handIn(bad, null, only, forged).isCertificateValid());
    }
  }

  // parsing and status

  @Test
  public void responderIdByKeyHoldAndUnsuccessfulResponse() throws Exception {
    // responder id by key, the enclosed certificate is not the responder's
    PKIResult result = handIn(good, null, true, caResponse(good, CertificateStatus.GOOD, true, pki.root));
    assertTrue(result.toString(), result.isCertificateValid());

    // A revoked status with reason certificateHold comes back as Unknown with the unknown reason
    // CertificateOnHold.
    RevocationStatus held = revocationFailure(handIn(good, null, true,
        caResponse(good, new RevokedStatus(pki.revokedAt, CRLReason.certificateHold), false)));
    assertEquals("CertificateOnHold", ((RevocationStatusUnknown) held).getUnknownReason());
    // removeFromCRL as the revocation reason also gives Unknown.
    RevocationStatus removed = revocationFailure(handIn(good, null, true,
        caResponse(good, new RevokedStatus(pki.revokedAt, CRLReason.removeFromCRL), false)));
    assertEquals("Unknown", removed.getStatusCode());

    // tryLater is passed over, the CRLs beside it decide
    OCSPResponse tryLater = new OCSPResponse(new ByteArrayInputStream(
        new OCSPRespBuilder().build(OCSPRespBuilder.TRY_LATER, null).getEncoded()));
    // The CA CRL here lists no serials, so once tryLater is passed over, good validates from it.
    X509CRL[] crls = { TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt), pki.rootCrl };
    result = handIn(good, crls, true, tryLater);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  // retry and expiry

  @Test
  public void retryWithUtf8UrlIsUsed() throws Exception {
    // The server now answers only at this path, the UTF-8 escaping of the character that %E4
    // encodes in ISO-8859-1.
    path = "/ocsp%C3%A4";
    X509Certificate latin1 = pki.ee("J7 Latin1", null)
        .ocsp("http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp%E4").build();
    // The index now holds only this certificate, as valid.
    Files.write(new File(dir, "index.txt").toPath(), indexLine(latin1, null).getBytes("US-ASCII"));
    PKIResult result = pki.validate(module, latin1, tid);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void responsePastItsNextUpdateIsNotUsed() throws Exception {
    long now = System.currentTimeMillis();
    // thisUpdate is ten days back and nextUpdate three days back, so the response expired three
    // days ago.
    OCSPResponse expired = bcResponse(good, CertificateStatus.GOOD, new Date(now - 10 * TestCerts.DAY),
        new Date(now - 3 * TestCerts.DAY), pki.ca, pki.caKey.getPrivate(), false);
    // Both maximum revocation ages, 0 and one day, must still leave the status Unknown.
    for (long age : new long[] { 0, TestCerts.DAY }) {
      pki.profile.setMaxRevocationAge(age);
      assertEquals("age " + age, "Unknown", revocationFailure(handIn(good, null, true, expired)).getStatusCode());
    }
  }
}
