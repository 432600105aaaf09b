package iaik.pki.revocation;

import static iaik.pki.revocation.RevocationTestPKI.revocationFailure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIModule;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.utils.AlternativeDistributionPointBuilder;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * J8 and J9: CRLs handed in by the caller and CRLs from a local folder decide the status of
 * certificates whose own distribution point doesn't answer.
 */
public class OfflineRevocationJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RevocationTestPKI pki;
  private X509Certificate good, bad;
  private X509CRL caCrl;

  @Before
  public void setUp() throws Exception {
    pki = new RevocationTestPKI(tmp, "Offline");
    String dead = RevocationTestPKI.deadUrl();
    good = pki.ee("Offline Good", dead).build();
    bad = pki.ee("Offline Bad", dead).build();
    caCrl = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt, bad.getSerialNumber());
  }

  @Test
  public void j8SupplementalCrlDecidesWithoutReachableDistributionPoint() throws Exception {
    TransactionId tid = new TransactionIdImpl("j8");
    PKIModule module = pki.module(RevocationTestPKI.config("j8"), "j8", tid);
    X509CRL[] crls = { caCrl, pki.rootCrl };
    X509Certificate[] certs = { pki.ca, pki.root };
    for (boolean only : new boolean[] { false, true }) {
      PKIResult result = module.validateCertificate(new Date(), good, certs, crls, null, only, null, tid);
      assertTrue(only + " " + result, result.isCertificateValid());
      result = module.validateCertificate(new Date(), bad, certs, crls, null, only, null, tid);
      assertEquals("Invalid", revocationFailure(result).getStatusCode());
    }
  }

  @Test
  public void j9AlternativeDistributionPointFromLocalFolder() throws Exception {
    TransactionId tid = new TransactionIdImpl("j9");
    File folder = tmp.newFolder("crls");
    Files.write(new File(folder, "ca.crl").toPath(), caCrl.getEncoded());
    DefaultPKIConfiguration config = RevocationTestPKI.config("j9");
    config.setAlternativeDPsFromIssuerName(
        AlternativeDistributionPointBuilder.buildCrlDistributionPointMap(folder.getPath(), tid));
    PKIModule module = pki.module(config, "j9", tid);

    PKIResult result = pki.validate(module, good, tid);
    assertTrue(result.toString(), result.isCertificateValid());
    assertEquals("Invalid", revocationFailure(pki.validate(module, bad, tid)).getStatusCode());
  }
}
