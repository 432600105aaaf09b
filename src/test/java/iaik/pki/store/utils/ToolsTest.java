/*
 * Exercises the store utilities: CertificateFinder searching every configured cert store,
 * StoreUpdater adding and removing certificates across cert and trust stores, and
 * DirectoryCertStoreConverter rewriting a folder of loose certificate files into a directory
 * store. The finder test first installs a PKI configuration with memory, directory and SQLite
 * stores through PKIFactory. It fills them, then queries by subject, issuer and serial, and email.
 * Each test uses fresh folders under target/store-jobs, so runs do not share state.
 */
package iaik.pki.store.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.CertificateFinder;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.PKIFactory;
import iaik.pki.TestCerts;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.database.DefaultDBCertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.certstore.directory.indexed.DefaultIndexedDirectoryCertStoreParameters;
import iaik.pki.store.certstore.selector.X509CertSelector;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.utils.DirectoryCertStoreConverter;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

/**
 * Certificate search, bulk store updates and directory store migration.
 */
public class ToolsTest {

  static final TransactionId TID = new TransactionIdImpl("ToolsTest");

  static String folder(String name) {
    // Only builds a unique absolute path; the caller or the store creates the folder.
    return new File("target/store-jobs/" + name + "-" + System.nanoTime()).getAbsolutePath();
  }

  static X509Certificate[] bySubject(CertStore store, X509Certificate cert) throws Exception {
    // Builds the selector for the given store's type, so the same helper works on directory,
    // indexed and other stores.
    return store.getCertificates(
        SubjectDNCertSelectorFactory.createCertSelector(cert, store.getParameters().getType()), TID);
  }

  /**
   * Lets arrays from several stores be compared without regard to order.
   */
  static HashSet set(X509Certificate[] certs) {
    return new HashSet(Arrays.asList(certs));
  }

  @Test
  public void certificateFinder() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Finder");
    X509Certificate[] certs = new X509Certificate[3];
    String[] mails = { "m@example.org", "d@example.org", "s@example.org" };
    for (int i = 0; i < certs.length; i++) {
      // All three certificates share one subject DN and differ only in their address, which keeps
      // them apart in each store.
      certs[i] = new TestCerts.Cert("CN=Finder,O=Test,C=AT", TestCerts.rsa())
          .issuer(chain.ca(), chain.keys[1].getPrivate()).email(mails[i]).build();
    }
    // The SQLite file is created inside this folder, which must exist before the JDBC URL is
    // opened.
    new File("target/store-jobs").mkdirs();
    DefaultDBCertStoreParameters db =
        new DefaultDBCertStoreParameters("jdbc:sqlite:" + folder("finder") + ".db");
    // The mail and issuerserial tables are registered before the store is used, so the database
    // can answer the email and issuer/serial lookups below.
    db.addDBTable("mail", TID);
    db.addDBTable("issuerserial", TID);
    CertStoreParameters dir = new DefaultDirectoryCertStoreParameters("finder-dir", folder("finder-dir"), true, false);
    // The memory store is part of the configuration, so its instance is reached only through the
    // cert info store below.
    CertStoreParameters[] params = { new iaik.pki.GenericCertStoreParameters("finder-mem", false, "memory"), dir, db };
    // Installs all three stores for the finder; the order here is memory, directory, SQLite.
    PKIFactory.getInstance().configure(new DefaultPKIConfiguration(params), TID);

    // certs[0] into the configured memory store, certs[1] into the directory, certs[2] into SQLite
    Iterator stores = PKIFactory.getInstance().getCertInfoStore().getCertStores(TID).iterator();
    while (stores.hasNext()) {
      CertStore store = (CertStore) stores.next();
      // Picks the memory store out of the configured set by its type string.
      if (store.getParameters().getType().equals("memory")) {
        store.storeCertificate(certs[0], TID);
      }
    }
    CertStoreFactory.getInstance(dir, TID).storeCertificate(certs[1], TID);
    CertStoreFactory.getInstance(db, TID).storeCertificate(certs[2], TID);

    CertificateFinder finder = PKIFactory.getInstance().getCertificateFinder();
    X509CertSelector subject = new X509CertSelector();
    subject.setSubjectDN(certs[0]);
    // The subject selector matches all three certificates, one from each store, so the finder
    // merges results across stores.
    assertEquals(set(certs), set(finder.getCertificates(subject, TID)));

    // the memory store fails on these selectors and is skipped
    for (int i = 1; i < certs.length; i++) {
      X509CertSelector issuerSerial = new X509CertSelector();
      issuerSerial.setIssuerDN(certs[i]);
      issuerSerial.setSerialNumber(certs[i].getSerialNumber());
      // Exactly one match means the certificate was found only in the store that holds it.
      assertArrayEquals(new X509Certificate[] { certs[i] }, finder.getCertificates(issuerSerial, TID));
      X509CertSelector email = new X509CertSelector();
      email.setEmailAddress(mails[i]);
      assertArrayEquals(new X509Certificate[] { certs[i] }, finder.getCertificates(email, TID));
    }

    // subject DNs with attributes beyond the RFC 2253 keywords, in every store: found by their own text and as typed
    X509Certificate[] named = {
      new TestCerts.Cert("C=AT,O=Bars,SURNAME=Muster,GIVENNAME=Max,SERIALNUMBER=PN-1,CN=Max Muster", TestCerts.rsa())
          .issuer(chain.ca(), chain.keys[1].getPrivate()).build(),
      new TestCerts.Cert("jurisdictionCountry=AT,BusinessCategory=Private Organization,SERIALNUMBER=FN-1,O=Bars,CN=Bars Shop",
          TestCerts.rsa()).issuer(chain.ca(), chain.keys[1].getPrivate()).build() };
    // Variants of the two subject DNs differ in the case of keywords and values, and the second
    // writes its first attribute as a dotted OID. Matching has to treat these variants as equal to
    // the certificates' own names.
    String[] typed = { "C=at,O=bars,SURNAME=muster,GIVENNAME=MAX,SERIALNUMBER=pn-1,CN=max muster",
      "1.3.6.1.4.1.311.60.2.1.3=AT,BUSINESSCATEGORY=private organization,SERIALNUMBER=FN-1,O=Bars,CN=Bars Shop" };
    for (int i = 0; i < named.length; i++) {
      // The first text is the DN as the certificate prints it; the second is the hand-typed
      // variant.
      String[] texts = { named[i].getSubjectDN().getName(), typed[i] };
      // Stores named[i] into every configured store and checks each one separately with both
      // texts.
      for (stores = PKIFactory.getInstance().getCertInfoStore().getCertStores(TID).iterator(); stores.hasNext();) {
        CertStore store = (CertStore) stores.next();
        store.storeCertificate(named[i], TID);
        for (int j = 0; j < texts.length; j++) {
          assertArrayEquals(texts[j], new X509Certificate[] { named[i] }, store.getCertificates(
              SubjectDNCertSelectorFactory.createCertSelector(texts[j], store.getParameters().getType()), TID));
        }
      }
      for (int j = 0; j < texts.length; j++) {
        subject.setSubjectDN(texts[j]);
        // The certificate now sits in all three stores, yet the finder returns a single copy, so
        // duplicates across stores are merged.
        assertArrayEquals(texts[j], new X509Certificate[] { named[i] }, finder.getCertificates(subject, TID));
      }
    }
  }

  @Test
  public void storeUpdater() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Updater");
    // chain.certs holds the whole chain, the end entity included, and is used once the indexed
    // store is dropped.
    X509Certificate[] all = chain.certs;
    X509Certificate[] added = { chain.root(), chain.ca() };
    DefaultIndexedDirectoryCertStoreParameters idx =
        new DefaultIndexedDirectoryCertStoreParameters("upd-idx", folder("upd-idx"), true, false);
    CertStoreParameters[] certParams = {
      new DefaultDirectoryCertStoreParameters("upd-dir", folder("upd-dir"), true, false), idx };
    File trustDir = new File(folder("upd-trust"));
    trustDir.mkdirs();
    TrustStoreProfile trust = new DefaultTrustStoreProfile("upd-trust", "directory", trustDir.getPath());
    // The updater covers two cert stores, a plain directory and an indexed directory, plus one
    // directory trust store.
    StoreUpdater updater = new StoreUpdater(certParams, new TrustStoreProfile[] { trust }, TID);

    // The result is one array per kind of store; as the removal check below shows, index 0 is the
    // trust store part. Both empty means every store took root and CA.
    X509Certificate[][] notAdded = updater.addCertificatesToAllStores(added, TID);
    assertEquals(0, notAdded[0].length + notAdded[1].length);
    TrustStore trustStore = TrustStoreFactory.getInstance(trust, TID);
    for (int i = 0; i < added.length; i++) {
      assertTrue(trustStore.isCertificateTrusted(added[i], TID).isCertificateTrusted());
      for (int j = 0; j < certParams.length; j++) {
        // Each cert store holds exactly one copy of each added certificate.
        assertEquals(1, bySubject(CertStoreFactory.getInstance(certParams[j], TID), added[i]).length);
      }
    }

    // the end entity was never added: the trust store gives it back
    X509Certificate[][] notRemoved = updater.removeCertificatesFromAllStores(
        new X509Certificate[] { chain.ca(), chain.ee() }, TID);
    // Only the end entity comes back; the CA was removed.
    assertArrayEquals(new X509Certificate[] { chain.ee() }, notRemoved[0]);
    assertFalse(trustStore.isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());
    // The root was not in the removal list and stays trusted.
    assertTrue(trustStore.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
    for (int j = 0; j < certParams.length; j++) {
      assertEquals(0, bySubject(CertStoreFactory.getInstance(certParams[j], TID), chain.ca()).length);
    }

    // a store taken off the updater gets no more certificates
    assertTrue(updater.removeCertStore(idx, TID));
    // The root is still in the plain directory store, yet nothing is returned, so adding a
    // certificate that is already present is not reported as a failure.
    assertEquals(0, updater.addCertificatesToCertStores(all, TID).length);
    assertEquals(1, bySubject(CertStoreFactory.getInstance(certParams[0], TID), chain.ee()).length);
    // The indexed store no longer gets certificates from the updater.
    assertEquals(0, bySubject(CertStoreFactory.getInstance(idx, TID), chain.ee()).length);
  }

  /** Updater with one kind of store only; a memory store counts a certificate it never held as removed. */
  @Test
  public void storeUpdaterWithOneKind() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("OneKind");
    X509Certificate[] ca = { chain.ca() };
    CertStoreParameters dir = new DefaultDirectoryCertStoreParameters("one-dir", folder("one-dir"), true, false);
    // A null trust profile array gives an updater for cert stores only.
    StoreUpdater certsOnly = new StoreUpdater(new CertStoreParameters[] {
      new iaik.pki.GenericCertStoreParameters("one-mem", false, "memory"), dir }, null, TID);
    X509Certificate[][] notAdded = certsOnly.addCertificatesToAllStores(ca, TID);
    assertEquals(0, notAdded[0].length + notAdded[1].length);
    assertEquals(1, bySubject(CertStoreFactory.getInstance(dir, TID), chain.ca()).length);
    // the end entity is in neither cert store
    X509Certificate[][] notRemoved = certsOnly.removeCertificatesFromAllStores(
        new X509Certificate[] { chain.ca(), chain.ee() }, TID);
    // The end entity was never stored, yet neither part of the result reports it.
    assertEquals(0, notRemoved[0].length + notRemoved[1].length);
    assertEquals(0, bySubject(CertStoreFactory.getInstance(dir, TID), chain.ca()).length);

    TrustStoreProfile trust = new DefaultTrustStoreProfile("one-trust", "memory", null);
    // A null cert store array gives an updater for the trust store only; only index 0 is read from
    // its results.
    StoreUpdater trustOnly = new StoreUpdater(null, new TrustStoreProfile[] { trust }, TID);
    assertEquals(0, trustOnly.addCertificatesToAllStores(ca, TID)[0].length);
    assertTrue(TrustStoreFactory.getInstance(trust, TID).isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());
    assertEquals(0, trustOnly.removeCertificatesFromAllStores(ca, TID)[0].length);
    assertFalse(TrustStoreFactory.getInstance(trust, TID).isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());
  }

  @Test
  public void directoryStoreConverter() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Convert");
    File source = new File(folder("old-store"));
    // The first chain certificate goes into a users folder and the rest into cas. This mimics the
    // grouped layout the converter reads.
    for (int i = 0; i < chain.certs.length; i++) {
      File group = new File(source, i == 0 ? "users" : "cas");
      group.mkdirs();
      // The file names carry no meaning; the converter reads the certificate content.
      FileOutputStream out = new FileOutputStream(new File(group, "cert" + i));
      chain.certs[i].writeTo(out);
      out.close();
    }

    String all = folder("converted-all");
    // With both flags false, every certificate from both groups is carried over, and the source is
    // still present for the second run.
    new DirectoryCertStoreConverter().convert(source.getPath(), all, false, false, null, TID);
    CertStore store = CertStoreFactory.getInstance(
        new DefaultDirectoryCertStoreParameters("conv-all", all, false, true), TID);
    for (int i = 0; i < chain.certs.length; i++) {
      assertArrayEquals(new X509Certificate[] { chain.certs[i] }, bySubject(store, chain.certs[i]));
    }

    String cas = folder("converted-ca");
    // With both flags true, only the cas group arrives: the end entity is missing, while CA and
    // root are present. After this run the source folder is empty.
    new DirectoryCertStoreConverter().convert(source.getPath(), cas, true, true, null, TID);
    store = CertStoreFactory.getInstance(new DefaultDirectoryCertStoreParameters("conv-ca", cas, false, true), TID);
    assertEquals(0, bySubject(store, chain.ee()).length);
    assertEquals(1, bySubject(store, chain.ca()).length);
    assertEquals(1, bySubject(store, chain.root()).length);
    assertEquals(0, source.list().length);
  }

  /** Converter: a certificate listed in toBeRemoved is left out, converted elsewhere or in place. */
  @Test
  public void converterLeavesOutToBeRemoved() throws Exception {
    TestCerts.Chain chain = new TestCerts.Chain("Removed");
    File source = new File(folder("old-removed"));
    // The end entity is written under users and also listed under toBeRemoved.
    String[] files = { "users/ee1", "users/ee2", "toBeRemoved/ee2" };
    X509Certificate[] certs = { chain.ca(), chain.ee(), chain.ee() };
    for (int i = 0; i < files.length; i++) {
      new File(source, files[i]).getParentFile().mkdirs();
      FileOutputStream out = new FileOutputStream(new File(source, files[i]));
      certs[i].writeTo(out);
      out.close();
    }
    // The second target is the source folder itself, which tests conversion in place.
    String[] targets = { folder("converted-removed"), source.getPath() };
    for (int i = 0; i < targets.length; i++) {
      // This source and target reuse the converter behaviour shown above; here the flags are
      // false.
      new DirectoryCertStoreConverter().convert(source.getPath(), targets[i], false, false, null, TID);
      CertStore store = CertStoreFactory.getInstance(
          new DefaultDirectoryCertStoreParameters("conv-removed-" + i, targets[i], false, true), TID);
      assertEquals(1, bySubject(store, chain.ca()).length);
      // In both runs the certificate named in toBeRemoved is left out, even though a copy of it
      // sits under users. The message tells which run failed.
      assertEquals("in place: " + (i == 1), 0, bySubject(store, chain.ee()).length);
    }
  }
}
