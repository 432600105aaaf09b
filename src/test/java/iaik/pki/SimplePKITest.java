/*
 * Checks SimplePKI's static calls, which take anchors and intermediates as arrays per call: a
 * three-level chain validates, fails at a time after expiry and fails with no anchors, and an
 * anchor given in one call is not kept for the next.
 */
package iaik.pki;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.impl.TransactionIdImpl;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimplePKI's static validation against anchors given in the call. The default profile checks
 * revocation, so each certificate names a CRL file its issuer has published.
 */
public class SimplePKITest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes an empty CRL of the issuer, dated now, to a temp file and returns its file URI for a
   * certificate's distribution point; names must differ within one test.
   */
  private String writeCrl(String name, X509Certificate issuer, KeyPair key) throws Exception {
    File file = tmp.newFile(name);
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(TestCerts.crl(issuer, key.getPrivate(), new Date()).getEncoded());
    }
    return file.toURI().toString();
  }

  @Test
  public void validatesAgainstGivenAnchors() throws Exception {
    TransactionIdImpl tid = new TransactionIdImpl("j1");
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J1 Root,O=Test,C=AT", rootKey).ca(null).build();
    X509Certificate ca = new TestCerts.Cert("CN=J1 CA,O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).crl(writeCrl("root.crl", root, rootKey)).build();
    X509Certificate ee = new TestCerts.Cert("CN=J1 User,O=Test,C=AT", eeKey)
        .issuer(ca, caKey.getPrivate()).crl(writeCrl("ca.crl", ca, caKey)).build();
    X509Certificate[] anchors = { root };
    X509Certificate[] intermediates = { ca };

    PKIResult result = SimplePKI.validateCertificate(tid, anchors, intermediates, ee);
    assertTrue(result.toString(), result.isCertificateValid());

    // A day past the end entity's notAfter, so it is already expired at that time.
    Date afterExpiry = new Date(ee.getNotAfter().getTime() + TestCerts.DAY);
    assertFalse(SimplePKI.isCertificateValid(tid, afterExpiry, anchors, intermediates, ee, null));

    // With no anchors nothing can end the path in a trusted certificate.
    assertFalse(SimplePKI.isCertificateValid(tid, new X509Certificate[0], intermediates, ee));
  }

  @Test
  public void eachCallTrustsOnlyItsOwnAnchors() throws Exception {
    TransactionIdImpl tid = new TransactionIdImpl("j1-anchors");
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=Bars Root,O=Test,C=AT", rootKey).ca(null).build();
    X509Certificate ca = new TestCerts.Cert("CN=Bars Int,O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).crl(writeCrl("bars-root.crl", root, rootKey)).build();
    X509Certificate ee = new TestCerts.Cert("CN=Bars ee1,O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, caKey.getPrivate()).crl(writeCrl("bars-int.crl", ca, caKey)).build();
    // Root of an unrelated chain, so it signed nothing here.
    X509Certificate stranger = new TestCerts.Chain("Stranger").root();
    assertTrue(SimplePKI.isCertificateValid(tid, new X509Certificate[] { root }, new X509Certificate[] { ca }, ee));

    // root is now only among the intermediates, so the path ends at an untrusted certificate; a
    // valid verdict here would mean the first call's anchor had been kept.
    PKIResult result = SimplePKI.validateCertificate(tid, new X509Certificate[] { stranger },
        new X509Certificate[] { ca, root }, ee);
    assertFalse(result.toString(), result.isCertificateValid());
  }
}
