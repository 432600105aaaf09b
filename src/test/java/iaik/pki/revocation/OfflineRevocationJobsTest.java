/*
 * Checks that revocation status is still decided when every end entity's distribution point is an
 * unreachable URL. setUp builds the PKI, two end entities pointing at the dead URL, and a CA CRL
 * revoking only bad. One test hands the CRLs straight to validateCertificate. The other puts them
 * in a folder that the configuration maps by issuer name as alternative distribution points.
 */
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
 * CRLs handed in by the caller and CRLs from a local folder decide the status of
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
    // Only bad's serial is listed, so with this one CRL good must pass and bad must fail.
    caCrl = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt, bad.getSerialNumber());
  }

  @Test
  public void supplementalCrlDecidesWithoutReachableDistributionPoint() throws Exception {
    TransactionId tid = new TransactionIdImpl("j8");
    PKIModule module = pki.module(RevocationTestPKI.config("j8"), "j8", tid);
    X509CRL[] crls = { caCrl, pki.rootCrl };
    X509Certificate[] certs = { pki.ca, pki.root };
    // The verdicts must be the same for both values of the only flag.
    for (boolean only : new boolean[] { false, true }) {
      PKIResult result = module.validateCertificate(new Date(), good, certs, crls, null, only, null, tid);
      assertTrue(only + " " + result, result.isCertificateValid());
      result = module.validateCertificate(new Date(), bad, certs, crls, null, only, null, tid);
      // The revocation status of bad must carry the code Invalid.
      assertEquals("Invalid", revocationFailure(result).getStatusCode());
    }
  }

  @Test
  public void alternativeDistributionPointFromLocalFolder() throws Exception {
    File folder = tmp.newFolder("crls");
    // beside the CA's newer CRL an older one that lists nothing; in the second round the two
    // files swap contents, so the older one is read first in one of the rounds
    X509CRL older = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt);
    X509CRL newer = TestCerts.crl(pki.ca, pki.caKey.getPrivate(), pki.revokedAt, bad.getSerialNumber());
    X509CRL[][] rounds = { { older, newer }, { newer, older } };
    for (int i = 0; i < rounds.length; i++) {
      Files.write(new File(folder, "ca-1.crl").toPath(), rounds[i][0].getEncoded());
      Files.write(new File(folder, "ca-2.crl").toPath(), rounds[i][1].getEncoded());
      // Each round gets its own ids, configuration and module, so the map is built from the files
      // as written for that round.
      TransactionId tid = new TransactionIdImpl("j9-" + i);
      DefaultPKIConfiguration config = RevocationTestPKI.config("j9-" + i);
      // The map built from the folder's CRL files is set as alternative distribution points keyed
      // by issuer name.
      config.setAlternativeDPsFromIssuerName(
          AlternativeDistributionPointBuilder.buildCrlDistributionPointMap(folder.getPath(), tid));
      PKIModule module = pki.module(config, "j9-" + i, tid);

      PKIResult result = pki.validate(module, good, tid);
      assertTrue(result.toString(), result.isCertificateValid());
      // bad must come out Invalid in both rounds, whichever file holds the listing CRL.
      assertEquals("round " + i, "Invalid", revocationFailure(pki.validate(module, bad, tid)).getStatusCode());
    }
  }
}
