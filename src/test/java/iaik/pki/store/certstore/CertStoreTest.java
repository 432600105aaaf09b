/*
 * Exercises memory, directory and indexed directory cert stores from CertStoreFactory, and one
 * database store, by storing certificates and finding them through selectors built for each
 * store's type. The static fixtures from makeCerts are built once and reused by every test: ca
 * with its signing key, alice with an email, and bob without a subject key identifier. Each store
 * gets a fresh folder from folder, so it never sees files from earlier runs. bySubject,
 * byIssuerSerial, allKeys and findAndRemove hold the shared lookup-and-remove expectations. One
 * test swaps the static digest of DirectoryNameFormatter and puts it back in a finally block,
 * because every directory store in the JVM shares that digest.
 */
package iaik.pki.store.certstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.GenericCertStoreParameters;
import iaik.pki.TestCerts;
import iaik.pki.config.DefaultDataBaseParameters;
import iaik.pki.store.cache.Cache;
import iaik.pki.store.cache.CacheFactory;
import iaik.pki.store.certstore.database.DefaultDBCertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.DirectoryNameFormatter;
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
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.util.Iterator;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cert stores through CertStoreFactory and the selector factories.
 */
public class CertStoreTest {

  /**
   * One transaction id shared by every store call in the class.
   */
  static final TransactionId TID = new TransactionIdImpl("CertStoreTest");
  static X509Certificate ca;
  static X509Certificate alice;
  static X509Certificate bob;
  static PrivateKey caKey;

  @BeforeClass
  public static void makeCerts() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Store");
    ca = chain.ca();
    // keys[1] is the pair whose private key signs under chain.ca(), so alice and bob both chain to
    // ca.
    caKey = chain.keys[1].getPrivate();
    alice = new TestCerts.Cert("CN=Alice,O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, chain.keys[1].getPrivate()).email("alice@example.org").build();
    // bob has no subject key identifier
    bob = new TestCerts.Cert("CN=Bob,O=Test,C=AT", TestCerts.rsa())
        .issuer(ca, chain.keys[1].getPrivate()).noSki().build();
  }

  /**
   * The nanoTime suffix makes two calls with the same name give different paths, as in
   * namesEqualButForCase, which calls folder("dc") twice.
   */
  static String folder(String name) {
    return new File("target/store-jobs/" + name + "-" + System.nanoTime()).getAbsolutePath();
  }

  static X509Certificate[] bySubject(CertStore store, X509Certificate cert) throws Exception {
    // The selector is built for the type in the store's own parameters, so one helper serves
    // memory, directory and database stores.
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

    // The test expects an empty array back, then alice gone by subject while bob stays.
    assertEquals(0, store.removeCertificate(new X509Certificate[] { alice }, TID).length);
    assertEquals(0, bySubject(store, alice).length);
    assertEquals(1, bySubject(store, bob).length);

    try {
      // This selector type must make the memory store throw MemoryCertStoreException; reaching
      // fail means the store answered it.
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
    // 4 means every selector in allKeys found alice (issuer+serial, SKI, email, key value); a
    // store missing one of these indices gives fewer.
    assertEquals(4, allKeys(store, alice));
    // bob is checked by issuer+serial and subject only, since he has no subject key identifier.
    assertArrayEquals(new X509Certificate[] { bob }, byIssuerSerial(store, bob));

    assertEquals(0, store.removeCertificate(new X509Certificate[] { alice }, TID).length);
    assertEquals(0, bySubject(store, alice).length);
    // Removal must clear alice from every index, so the count drops from 4 to 0.
    assertEquals(0, allKeys(store, alice));
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(store, bob));
  }

  static X509Certificate[] byIssuerSerial(CertStore store, X509Certificate cert) throws Exception {
    return store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
        (Name) cert.getIssuerDN(), cert.getSerialNumber(), store.getParameters().getType()), TID);
  }

  /** Looks alice up by issuer+serial, SKI, email and key; returns how many lookups found her. */
  static int allKeys(CertStore store, X509Certificate cert) throws Exception {
    // The type is read once so that all four selectors target the same kind of store.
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
      // An empty result counts as not found, but a non-empty one must be exactly this certificate,
      // so a duplicate or wrong match fails instead of counting.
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
    // This first open passes true as the third argument; reopening the folder later passes false.
    CertStore store = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir", root, true, false), TID);
    // a second directory store elsewhere in the same JVM
    CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir-other", folder("dir-other"), true, false), TID);
    findAndRemove(store);

    // the mail index lost and a stray file among the subject folders: every index is built again
    assertTrue(new File(root, "mail").delete());
    assertTrue(new File(root, "subjectdn/notes.txt").createNewFile());
    CertStore reopened = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-dir-again", root, false, false), TID);
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(reopened, bob));
    assertArrayEquals(new X509Certificate[] { bob }, byIssuerSerial(reopened, bob));
    // alice's removal before the reopen must still hold afterwards.
    assertEquals(0, bySubject(reopened, alice).length);
  }

  /** Subject DNs equal but for the case of a DC value (IA5String): each is found by its own DN after reopening. */
  @Test
  public void namesEqualButForCase() throws Exception {
    String root = folder("dc");
    // A separate folder call gives a path different from root, so the SQLite file is not inside
    // the directory store's folder.
    String db = "jdbc:sqlite:" + folder("dc") + ".db";
    // The two subject DNs differ only in the case of one DC value.
    X509Certificate[] certs = {
      new TestCerts.Cert("DC=com,DC=Example,CN=Dc User", TestCerts.rsa()).issuer(ca, caKey).build(),
      new TestCerts.Cert("DC=com,DC=example,CN=Dc User", TestCerts.rsa()).issuer(ca, caKey).build() };
    CertStore[] stores = {
      CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters("cst-dc", root, true, false), TID),
      CertStoreFactory.getInstance(new DefaultDBCertStoreParameters(db), TID) };
    for (int i = 0; i < stores.length; i++) {
      stores[i].storeCertificate(certs[0], TID);
      // certs[1] is stored after certs[0] in both stores.
      stores[i].storeCertificate(certs[1], TID);
    }
    // as in a new process, the caches of directory names and indices (10 each) hold other names
    for (int i = 0; i <= DirectoryNameFormatter.CACHE_SIZE; i++) {
      for (int j = 0; j < stores.length; j++) {
        // A null type gives a default selector, which the stores accept as well.
        stores[j].getCertificates(SubjectDNCertSelectorFactory.createCertSelector("CN=Other " + i, null), TID);
      }
    }
    CertStore[] reopened = {
      CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters("cst-dc-again", root, false, false), TID),
      CertStoreFactory.getInstance(new DefaultDataBaseParameters("cst-dc-again", db, false), TID) };
    for (int i = 0; i < reopened.length; i++) {
      // The last stored certificate is asked for first; a store that merged the two case-variant
      // names would return the wrong certificate or both.
      for (int j = certs.length - 1; j >= 0; j--) { // the one stored last first
        assertArrayEquals(new X509Certificate[] { certs[j] }, bySubject(reopened[i], certs[j]));
      }
    }
  }

  /** Gives the directory name formatter another digest and returns the one it had. */
  static class Formatter extends DirectoryNameFormatter {
    static MessageDigest useDigest(MessageDigest md) {
      // The old digest is returned so the caller can restore it.
      MessageDigest old = md_;
      md_ = md;
      return old;
    }
  }

  /** A SHA-1 digest that pauses after each update, so that callers sharing it overlap. */
  static MessageDigest slowDigest() throws Exception {
    // Each engine call goes to a real SHA-1 instance, so the digests equal plain SHA-1 and only
    // timing changes.
    final MessageDigest sha = MessageDigest.getInstance("SHA-1");
    return new MessageDigest("SHA-1") {
      // Single-byte updates pass straight through; only array updates pause.
      protected void engineUpdate(byte b) {
        sha.update(b);
      }
      protected void engineUpdate(byte[] b, int off, int len) {
        sha.update(b, off, len);
        try {
          // The 1 ms pause widens the window in which two threads' updates interleave on the one
          // shared digest.
          Thread.sleep(1);
        } catch (InterruptedException e) {
          // go on
        }
      }
      protected byte[] engineDigest() {
        return sha.digest();
      }
      protected void engineReset() {
        sha.reset();
      }
    };
  }

  /** Threads: one stores into a directory store while another looks up in a second one. */
  @Test
  public void directoryStoresInTwoThreads() throws Exception {
    // more subjects than the directory name cache holds (10)
    final X509Certificate[] certs = new X509Certificate[16];
    // One key pair serves all 16 certificates, so they differ only in subject and only one key is
    // generated.
    KeyPair keys = TestCerts.rsa();
    final CertStore one = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-thr-1", folder("thr-1"), true, false), TID);
    CertStore two = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("cst-thr-2", folder("thr-2"), true, false), TID);
    for (int i = 0; i < certs.length; i++) {
      certs[i] = new TestCerts.Cert("CN=Thread " + i + ",O=Test,C=AT", keys).issuer(ca, caKey).build();
      // store two is filled before the writer starts, so every lookup in it below must find
      // exactly one certificate.
      two.storeCertificate(certs[i], TID);
    }
    // A one-element array carries the writer's exception out, since the anonymous thread can only
    // capture final locals.
    final Exception[] failed = new Exception[1];
    Thread writer = new Thread() {
      public void run() {
        try {
          for (int i = 0; i < certs.length; i++) {
            one.storeCertificate(certs[i], TID);
          }
        } catch (Exception e) {
          failed[0] = e;
        }
      }
    };
    // The slow digest goes in before the writer starts; the old one is kept for the finally block.
    MessageDigest md = Formatter.useDigest(slowDigest());
    int missed = 0;
    try {
      writer.start();
      for (int i = 0; writer.isAlive(); i++) {
        // Each lookup adds 1 minus the hit count, cycling with i % 16: one hit adds 0, a miss adds
        // 1.
        missed += 1 - bySubject(two, certs[i % certs.length]).length;
      }
    } finally {
      // The join comes before restoring the digest, so the writer never sees the digest change
      // mid-run; finally restores it even if a lookup throws.
      writer.join();
      Formatter.useDigest(md);
    }
    int lost = 0;
    for (int i = 0; i < certs.length; i++) {
      // lost counts certificates that store one can't find once the writer is done; one hit each
      // gives 0.
      lost += 1 - bySubject(one, certs[i]).length;
    }
    // Assertions run only after the join and restore, so a failure never leaves the slow digest in
    // place.
    assertNull(failed[0]);
    assertEquals("lookups found nothing", 0, missed);
    assertEquals("certificates lost", 0, lost);
  }

  /** Cache (it keeps the directory names): entries whose soft values were cleared don't count. */
  @Test
  public void cacheKeepsItsSize() throws Exception {
    // The final assertion expects 3 keys, matching the 3 passed here.
    Cache cache = CacheFactory.getInstance(false, 3, 0);
    for (int i = 0; i < 3; i++) {
      cache.addToCache("old" + i, "value");
    }
    // clear the soft values as the garbage collector does on a small heap
    Method getValues = cache.getClass().getMethod("getValues");
    getValues.setAccessible(true);
    // Clearing each reference does what the garbage collector would do to soft values.
    for (Iterator values = (Iterator) getValues.invoke(cache); values.hasNext();) {
      ((Reference) values.next()).clear();
    }
    for (int i = 0; i < 3; i++) {
      // Cleared entries read as null.
      assertNull(cache.getFromCache("old" + i));
    }
    // Ten fresh keys go into a cache that the final assertion expects to hold 3; more than 3 keys
    // would mean cleared entries were kept beside new ones.
    for (int i = 0; i < 10; i++) {
      cache.addToCache("new" + i, "value");
    }
    int size = 0;
    // keys.next() only advances the iterator; the loop just counts.
    for (Iterator keys = cache.getKeys(); keys.hasNext(); keys.next()) {
      size++;
    }
    assertEquals(3, size);
  }

  /** Read-only indexed store: the pending folders are left alone, and a folder it can't write to opens. */
  @Test
  public void readOnlyIndexedStore() throws Exception {
    String root = folder("idx-ro");
    CertStore store = CertStoreFactory.getInstance(
        new DefaultIndexedDirectoryCertStoreParameters("cst-idx-w", root, true, false), TID);
    // The writable store creates the folder layout and holds bob.
    store.storeCertificate(bob, TID);
    String[] folders = { "toBeRemoved", "toBeAdded" };
    // bob's file goes into toBeRemoved and alice's into toBeAdded, pairing by index with folders.
    X509Certificate[] pending = { bob, alice };
    for (int i = 0; i < folders.length; i++) {
      new File(root, folders[i]).mkdirs();
      FileOutputStream out = new FileOutputStream(new File(root, folders[i] + "/pending.cer"));
      pending[i].writeTo(out);
      out.close();
    }
    // The reopen passes true as the fourth argument, unlike the writable open above.
    CertStore readOnly = CertStoreFactory.getInstance(
        new DefaultIndexedDirectoryCertStoreParameters("cst-idx-ro", root, false, true), TID);
    // bob is still found and alice is not, so neither pending folder was applied.
    assertArrayEquals(new X509Certificate[] { bob }, bySubject(readOnly, bob));
    assertEquals(0, bySubject(readOnly, alice).length);
    for (int i = 0; i < folders.length; i++) {
      // Both pending files must still be on disk.
      assertTrue(new File(root, folders[i] + "/pending.cer").exists());
    }

    // run as root, the folder stays writable and this part is skipped
    File dir = new File(root);
    // setWritable can succeed yet leave the folder writable for root, so canWrite is checked too
    // before trying a folder the store can't write to.
    if (dir.setWritable(false, false) && !dir.canWrite()) {
      try {
        CertStore locked = CertStoreFactory.getInstance(
            new DefaultIndexedDirectoryCertStoreParameters("cst-idx-locked", root, false, true), TID);
        assertArrayEquals(new X509Certificate[] { bob }, bySubject(locked, bob));
      } finally {
        // Writability is restored even if the open fails, so later runs can clean up.
        dir.setWritable(true);
      }
    }
  }

  @Test
  public void indexedDirectoryStore() throws Exception {
    DefaultIndexedDirectoryCertStoreParameters params =
        new DefaultIndexedDirectoryCertStoreParameters("cst-idx", folder("idx"), true, false);
    // Four index tables are added before the store is created, so allKeys in findAndRemove can
    // find alice by four keys.
    String[] tables = { "issuerserial", "keyvalue", "subjectkeyid", "mail" };
    for (int i = 0; i < tables.length; i++) {
      params.addIndexTable(tables[i], TID);
    }
    findAndRemove(CertStoreFactory.getInstance(params, TID));
  }
}
