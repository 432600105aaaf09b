/*
 * Tests an LDAP cert store against an in-memory directory server that each test starts from
 * TestCerts.ldapServer() and always shuts down in a finally block. Certificates go into entries
 * under dc=test as userCertificate;binary values. Each store is opened from
 * DefaultLDAPCertStoreParameters pointing at the server's listen port. Selectors are built for the
 * store's own type, read from getParameters().getType(). The first two tests query the store
 * directly. The third configures the PKI module with the LDAP store as its only cert store and
 * validates an end entity whose CA is found there.
 */
package iaik.pki.store.certstore.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.DefaultLoggerConfig;
import iaik.pki.DefaultPKIConfiguration;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIFactory;
import iaik.pki.PKIResult;
import iaik.pki.TestCerts;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.util.Date;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.RDN;

/**
 * Reading an LDAP cert store, and building a path through it, on an in-process server.
 */
public class LDAPCertStoreTest {

  /** An entry cn=CN,dc=test holding the certificate as userCertificate;binary and its serial. */
  static void addEntry(InMemoryDirectoryServer server, String cn, X509Certificate cert, String mail)
      throws Exception {
    // The DN is built from an RDN object rather than by string concatenation, so a comma, plus or
    // quote in cn ends up escaped instead of splitting the DN. The serialNumber attribute holds
    // the decimal text of the BigInteger.
    Entry entry = new Entry(new RDN("cn", cn) + ",dc=test", new Attribute("objectClass", "top", "device"),
        new Attribute("cn", cn), new Attribute("serialNumber", cert.getSerialNumber().toString()),
        new Attribute("userCertificate;binary", cert.getEncoded()));
    // CA entries pass null and get no mail attribute.
    if (mail != null) {
      entry.addAttribute("mail", mail);
    }
    // The entry DN depends on cn alone, so every call in one server needs a distinct cn.
    server.add(entry);
  }

  @Test
  public void findsBySubjectMailAndIssuerSerialReadOnly() throws Exception {
    TransactionId tid = new TransactionIdImpl("ldap-store");
    // Sets up logging before any factory is used in this test.
    Configurator.initCommon(new DefaultLoggerConfig(), tid);
    TestCerts.Chain chain = new TestCerts.Chain("LdapStore");
    // The user certificate is signed with chain.keys[1], the key that pairs with chain.ca() as the
    // issuer here.
    X509Certificate user = new TestCerts.Cert("CN=Ldap User,O=Test,C=AT", TestCerts.rsa())
        .issuer(chain.ca(), chain.keys[1].getPrivate()).email("ldap.user@example.org").build();

    InMemoryDirectoryServer server = TestCerts.ldapServer();
    try {
      addEntry(server, "Ldap User", user, "ldap.user@example.org");
      addEntry(server, "LdapStore CA", chain.ca(), null);
      // the same common name with another DN, which the server's CN filter finds as well
      X509Certificate other = new TestCerts.Cert("CN=Ldap User,O=Other Org,C=AT", TestCerts.rsa())
          .issuer(chain.ca(), chain.keys[1].getPrivate()).build();
      server.add(new Entry("uid=other,dc=test", new Attribute("cn", "Ldap User"),
          new Attribute("userCertificate;binary", other.getEncoded())));
      CertStore store = CertStoreFactory.getInstance(
          new DefaultLDAPCertStoreParameters("ldap-cs", "127.0.0.1", server.getListenPort(), "dc=test"), tid);
      // Passing this type to the selector factories yields selectors matched to this store.
      String type = store.getParameters().getType();

      // Both "Ldap User" entries match on CN, yet only the O=Test certificate comes back, so the
      // store compares the full subject DN after its directory search.
      assertArrayEquals(new X509Certificate[] { user }, store.getCertificates(
          SubjectDNCertSelectorFactory.createCertSelector((Name) user.getSubjectDN(), type), tid));
      assertArrayEquals(new X509Certificate[] { chain.ca() }, store.getCertificates(
          SubjectDNCertSelectorFactory.createCertSelector(chain.ca(), type), tid));
      assertArrayEquals(new X509Certificate[] { user }, store.getCertificates(
          EmailCertSelectorFactory.createCertSelector("ldap.user@example.org", type), tid));
      // The CA's issuer DN is the root's name, so the issuer plus the CA's serial select exactly
      // the CA.
      assertArrayEquals(new X509Certificate[] { chain.ca() }, store.getCertificates(
          IssuerSerialCertSelectorFactory.createCertSelector((Name) chain.ca().getIssuerDN(),
              chain.ca().getSerialNumber(), type), tid));
      // the right serial with another issuer
      assertEquals(0, store.getCertificates(IssuerSerialCertSelectorFactory.createCertSelector(
          (Name) user.getIssuerDN(), chain.ca().getSerialNumber(), type), tid).length);
      // A DN no entry matches gives an empty array, not null or an exception.
      assertEquals(0, store.getCertificates(
          SubjectDNCertSelectorFactory.createCertSelector("CN=Nobody,O=Test,C=AT", type), tid).length);
      // another certificate of the user's subject DN: a selector made from a certificate selects that one
      server.add(new Entry("uid=second,dc=test", new Attribute("cn", "Ldap User"), new Attribute("userCertificate;binary",
          new TestCerts.Cert("CN=Ldap User,O=Test,C=AT", TestCerts.rsa()).issuer(chain.ca(), chain.keys[1].getPrivate()).build().getEncoded())));
      // The second entry's certificate has the same subject DN as user. Only user is returned, and
      // this works with a null type as well.
      assertArrayEquals(new X509Certificate[] { user }, store.getCertificates(
          SubjectDNCertSelectorFactory.createCertSelector(user, null), tid));

      // The store reports itself read-only.
      assertTrue(store.isReadOnly());
      try {
        // A write attempt must throw LDAPCertStoreException; returning normally reaches fail().
        store.storeCertificate(chain.root(), tid);
        fail("stored into the read-only LDAP store");
      } catch (LDAPCertStoreException e) {
        // expected
      }
    } finally {
      // The true argument closes open client connections as well as the listener.
      server.shutDown(true);
    }
  }

  /** Mail search keeps only certificates with the address; subject DNs with RFC 2253 escapes are found. */
  @Test
  public void mailAndEscapedSubjects() throws Exception {
    TransactionId tid = new TransactionIdImpl("ldap-escaped");
    TestCerts.Chain chain = new TestCerts.Chain("LdapEscaped");
    InMemoryDirectoryServer server = TestCerts.ldapServer();
    try {
      CertStore store = CertStoreFactory.getInstance(
          new DefaultLDAPCertStoreParameters("ldap-escaped-cs", "127.0.0.1", server.getListenPort(), "dc=test"), tid);
      String type = store.getParameters().getType();
      // This certificate carries the address itself; chain.ee() does not.
      X509Certificate mailUser = new TestCerts.Cert("CN=Mail User,O=Test,C=AT", TestCerts.rsa())
          .issuer(chain.ca(), chain.keys[1].getPrivate()).email("mail.user@example.org").build();
      // the entry with the address holds a certificate without it as well
      server.add(new Entry("cn=Mail User,dc=test", new Attribute("mail", "mail.user@example.org"),
          new Attribute("userCertificate;binary", mailUser.getEncoded(), chain.ee().getEncoded())));
      // The entry's mail attribute matches for both stored certificates, but only mailUser is
      // returned, so each certificate's own address is checked as well.
      assertArrayEquals(new X509Certificate[] { mailUser }, store.getCertificates(
          EmailCertSelectorFactory.createCertSelector("mail.user@example.org", type), tid));

      // Each CN has a character that must be escaped in an RFC 2253 DN: a comma, a plus sign, and
      // double quotes.
      String[] cns = { "Doe, John", "LdapEscaped Plus+Minus", "LdapEscaped \"Quoted\" EE" };
      for (int i = 0; i < cns.length; i++) {
        // RDN escapes the CN, so the certificate's subject is, for example, CN=Doe\,
        // John,O=Test,C=AT.
        X509Certificate cert = new TestCerts.Cert(new RDN("CN", cns[i]) + ",O=Test,C=AT", TestCerts.rsa())
            .issuer(chain.ca(), chain.keys[1].getPrivate()).build();
        addEntry(server, cns[i], cert, null);
        // The CN is the assertion message, so a failure names the escape case that broke.
        assertArrayEquals(cns[i], new X509Certificate[] { cert }, store.getCertificates(
            SubjectDNCertSelectorFactory.createCertSelector(cert, type), tid));
      }
    } finally {
      server.shutDown(true);
    }
  }

  /** The path is built through an LDAP store holding the CA, whose name has a comma in its CN. */
  @Test
  public void pathIsBuiltThroughLdapStore() throws Exception {
    TransactionId tid = new TransactionIdImpl("ldap-path");
    // The chain prefix is given already escaped, while the entries below use the unescaped CN
    // text, so lookup has to treat the two forms as the same name.
    TestCerts.Chain chain = new TestCerts.Chain("LdapPath\\, Level 2");
    InMemoryDirectoryServer server = TestCerts.ldapServer();
    try {
      addEntry(server, "LdapPath, Level 2 CA", chain.ca(), null);
      addEntry(server, "LdapPath, Level 2 Root", chain.root(), null);
      CertStoreParameters ldap =
          new DefaultLDAPCertStoreParameters("ldap-path-cs", "127.0.0.1", server.getListenPort(), "dc=test");
      // The LDAP store is the only configured cert store, so path building can obtain the CA only
      // from the directory.
      Configurator.init(new DefaultPKIConfiguration(new CertStoreParameters[] { ldap }),
          new DefaultLoggerConfig(), tid);
      TrustStoreProfile tsProfile = new DefaultTrustStoreProfile("ldap-path-ts", "memory", null);
      // Only the root is trusted. The same profile object is handed to the PKI profile below.
      TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(chain.root(), tid);
      DefaultPKIProfile profile = new DefaultPKIProfile(tsProfile);
      // With revocation checking off, validation needs no CRL or OCSP source.
      profile.setRevocationChecking(false);

      PKIResult result = PKIFactory.getInstance().getPKIModule(profile)
          .validateCertificate(new Date(), chain.ee(), null, null, tid);
      assertTrue(result.toString(), result.isCertificateValid());
      // A chain of three means end entity, CA from LDAP, and trusted root.
      assertEquals(3, result.getValidationResult().getCertificateChain().size());
    } finally {
      server.shutDown(true);
    }
  }
}
