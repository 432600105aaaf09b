package iaik.pki.store.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestCerts;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.indexed.DefaultIndexedDirectoryCertStoreParameters;
import iaik.pki.store.certstore.memory.MemoryCertStoreException;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.x509.X509Certificate;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J12: cert stores through CertStoreFactory and the selector factories.
 */
public class CertStoreTest {

  static final TransactionId TID = new TransactionIdImpl("CertStoreTest");
  static X509Certificate ca;
  static X509Certificate alice;
  static X509Certificate bob;

  @BeforeClass
  public static void makeCerts() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Store");
    ca = chain.ca();
    alice = new TestCerts.Cert("CN=Alice,O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, chain.keys[1].getPrivate()).email("alice@example.org").build();
    // bob has no subject key identifier
    bob = new TestCerts.Cert("CN=Bob,O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, chain.keys[1].getPrivate()).noSki().build();
  }

  static String folder(String name) {
    return new File("target/store-jobs/" + name + "-" + System.nanoTime()).getAbsolutePath();
  }

  static X509Certificate[] bySubject(CertStore store, X509Certificate cert) throws Exception {
    return store.getCertificates(
        SubjectDNCertSelectorFactory.createCertSelector(cert, store.getParameters().getType()), TID);
  }

  @Test
  public void memoryStore() throws Exception {
    CertStore store = CertStoreFactory.getInstance(new GenericCertStoreParameters("cst-mem", false, "memory"), TID);
    store.storeCertificate(alice, TID);
    store.storeCertificate(bob, TID);
    assertArrayEquals(new X509Certificate[] { alice }, bySubject(store, alice));
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(store, bob));

    assertEquals(0, store.removeCertificate(new X509Certificate[] { alice }, TID).length);
    assertEquals(0, bySubject(store, alice).length);
    assertEquals(1, bySubject(store, bob).length);

    try {
      store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
          (Name) bob.getIssuerDN(), bob.getSerialNumber(), "memory"), TID);
      fail("memory store answered an issuer+serial selector");
    } catch (MemoryCertStoreException e) {
      // expected
    }
  }

  /** Finds alice and bob by every key, removes alice, and checks she is gone by every key. */
  static void findAndRemove(CertStore store) throws Exception {
    store.storeCertificate(alice, TID);
    store.storeCertificate(bob, TID);
    assertArrayEquals(new X509Certificate[] { alice }, bySubject(store, alice));
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(store, bob));
    assertEquals(4, allKeys(store, alice));
    assertArrayEquals(new X509Certificate[] { bob }, byIssuerSerial(store, bob));

    assertEquals(0, store.removeCertificate(new X509Certificate[] { alice }, TID).length);
    assertEquals(0, bySubject(store, alice).length);
    assertEquals(0, allKeys(store, alice));
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(store, bob));
  }

  static X509Certificate[] byIssuerSerial(CertStore store, X509Certificate cert) throws Exception {
    return store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
        (Name) cert.getIssuerDN(), cert.getSerialNumber(), store.getParameters().getType()), TID);
  }

  /** Looks alice up by issuer+serial, SKI, email and key; returns how many lookups found her. */
  static int allKeys(CertStore store, X509Certificate cert) throws Exception {
    String type = store.getParameters().getType();
    CertSelector[] selectors = {
      IssuerSerialCertSelectorFactory.createCertSelector((Name) cert.getIssuerDN(), cert.getSerialNumber(), type),
      SubjectKeyIdentifierCertSelectorFactory.createCertSelector(cert, type),
      EmailCertSelectorFactory.createCertSelector("alice@example.org", type),
      KeyValueCertSelectorFactory.createCertSelector(cert, type),
    };
    int found = 0;
    for (int i = 0; i < selectors.length; i++) {
      X509Certificate[] certs = store.getCertificates(selectors[i], TID);
      if (certs.length > 0) {
        assertArrayEquals(new X509Certificate[] { cert }, certs);
        found++;
      }
    }
    return found;
  }

  @Test
  public void directoryStore() throws Exception {
    String root = folder("dir");
    CertStore store = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir", root, true, false), TID);
    // a second directory store elsewhere in the same JVM
    CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir-other", folder("dir-other"), true, false), TID);
    findAndRemove(store);

    CertStore reopened = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir-again", root, false, false), TID);
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(reopened, bob));
    assertArrayEquals(new X509Certificate[] { bob }, byIssuerSerial(reopened, bob));
    assertEquals(0, bySubject(reopened, alice).length);
  }

  @Test
  public void indexedDirectoryStore() throws Exception {
    DefaultIndexedDirectoryCertStoreParameters params =
        new DefaultIndexedDirectoryCertStoreParameters("cst-idx", folder("idx"), true, false);
    String[] tables = { "issuerserial", "keyvalue", "subjectkeyid", "mail" };
    for (int i = 0; i < tables.length; i++) {
      params.addIndexTable(tables[i], TID);
    }
    findAndRemove(CertStoreFactory.getInstance(params, TID));
  }
}
