/*
 * Feeds byte streams in several encodings to CertStreamParser.parseCertStream and compares the
 * returned sets with the expected certificates: single DER, PEM with and without leading text, a
 * certificates-only CMS SignedData, and a PkiPath. Input with no certificate yields an empty set,
 * while an IOException from the stream must surface as a CertificateException.
 */
package iaik.pki.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.pki.TestCerts;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.junit.Test;

/**
 * Certificates parsed from DER, PEM, PKCS#7 and PkiPath streams.
 */
public class CertStreamParserTest {

  private static Set parse(byte[] data) throws CertificateException {
    // The parser is given no second argument, so it gets only the raw bytes.
    return CertStreamParser.parseCertStream(new ByteArrayInputStream(data), null);
  }

  @Test
  public void parsesAllFormats() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Parser");
    X509Certificate ee = chain.ee();
    Set<X509Certificate> both = new HashSet<X509Certificate>(Arrays.asList(chain.ee(), chain.ca()));

    // Bare DER of one certificate.
    assertEquals(Set.of(ee), parse(ee.getEncoded()));
    // PEM body uses 64-character base64 lines between the standard armour lines.
    String pem = "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(ee.getEncoded())
        + "\n-----END CERTIFICATE-----\n";
    assertEquals(Set.of(ee), parse(pem.getBytes("US-ASCII")));
    // text before the block, as openssl x509 -text or pkcs12 -nokeys write it
    assertEquals(Set.of(ee), parse(("Bag Attributes\nsubject=CN=Parser\n" + pem).getBytes("US-ASCII")));

    CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
    gen.addCertificates(new JcaCertStore(both));
    // SignedData over empty content, with no signers, acts as a container for the two certificates
    // only.
    byte[] pkcs7 = gen.generate(new CMSProcessableByteArray(new byte[0])).getEncoded();
    assertEquals(both, parse(pkcs7));

    // The JDK encodes the CA-then-end-entity path in PkiPath form, a DER sequence of certificates.
    byte[] pkiPath = CertificateFactory.getInstance("X.509")
        .generateCertPath(Arrays.asList(chain.ca(), chain.ee())).getEncoded("PkiPath");
    assertEquals(both, parse(pkiPath));
  }

  @Test
  public void noCertificateGivesEmptySetAndReadErrorFails() throws Exception {
    // Text with no certificate gives an empty set rather than an exception.
    assertTrue(parse("no certificate here".getBytes()).isEmpty());
    // The stream fails on the first read, so the parser must turn the IOException into a
    // CertificateException.
    InputStream broken = new InputStream() {
      public int read() throws IOException {
        throw new IOException("broken stream");
      }
    };
    try {
      CertStreamParser.parseCertStream(broken, null);
      throw new AssertionError("CertificateException expected");
    } catch (CertificateException expected) {
    }
  }
}
