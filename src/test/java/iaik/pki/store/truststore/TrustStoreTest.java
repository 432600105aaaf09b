/*
 * Runs a memory trust store and a directory trust store through the same cycle via
 * TrustStoreFactory: add the root, fetch the store again, check trust, then remove. At the end,
 * the directory store must leave its folder empty.
 */
package iaik.pki.store.truststore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.TestCerts;
import iaik.x509.X509Certificate;

import java.io.File;

import org.junit.Test;

/**
 * Memory and directory trust stores through TrustStoreFactory.
 */
public class TrustStoreTest {

  static final TransactionId TID = new TransactionIdImpl("TrustStoreTest");

  @Test
  public void addTrustRemove() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Trust");
    // nanoTime makes a fresh folder per run, so files left by an earlier run do not affect the
    // result.
    File dir = new File("target/store-jobs/trust-" + System.nanoTime());
    dir.mkdirs();
    TrustStoreProfile[] profiles = {
      new DefaultTrustStoreProfile("tst-mem", "memory", null),
      new DefaultTrustStoreProfile("tst-dir", "directory", dir.getAbsolutePath()),
    };
    for (int i = 0; i < profiles.length; i++) {
      TrustStore store = TrustStoreFactory.getInstance(profiles[i], TID);
      // addCertificate reports true when the root is newly added.
      assertTrue(store.addCertificate(chain.root(), TID));
      // the factory gives the same store again, and it trusts the root only
      store = TrustStoreFactory.getInstance(profiles[i], TID);
      assertTrue(store.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
      assertFalse(store.isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());

      assertTrue(store.removeCertificate(chain.root(), TID));
      // This is the three-argument overload, called with null as the middle argument.
      assertFalse(store.isCertificateTrusted(chain.root(), null, TID).isCertificateTrusted());
      assertFalse(store.isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());
    }
    // Removing the root also deleted its file from the directory store.
    assertEquals(0, dir.list().length);
  }
}
