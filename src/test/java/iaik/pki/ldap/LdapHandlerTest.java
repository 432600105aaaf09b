/*
 * Checks that an ldap: URL opened through java.net.URL returns the raw bytes of the named
 * attribute of a directory entry, and that it fails with an IOException when the entry is missing.
 * An in-memory directory server from TestCerts gets one CA entry holding a test certificate, is
 * queried twice, and is shut down in the finally block.
 */
package iaik.pki.ldap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.DefaultLoggerConfig;
import iaik.pki.TestCerts;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * ldap: URLs read through the project's protocol handler, as Configurator registers it.
 */
public class LdapHandlerTest {

  @Test
  public void readsAttributeOfLdapUrl() throws Exception {
    // This must come before new URL(...), because without a registered handler for the ldap scheme
    // java.net.URL throws MalformedURLException.
    Configurator.initCommon(new DefaultLoggerConfig(), new TransactionIdImpl("ldap"));
    X509Certificate ca = new TestCerts.Chain("Ldap").ca();

    InMemoryDirectoryServer server = TestCerts.ldapServer();
    try {
      server.add(new Entry("cn=Test CA,dc=test", new Attribute("objectClass", "top", "device"),
          new Attribute("cn", "Test CA"), new Attribute("cACertificate;binary", ca.getEncoded())));
      String base = "ldap://127.0.0.1:" + server.getListenPort() + "/";

      // The space in the DN is percent-escaped, and the part after '?' names the attribute whose
      // value makes up the whole stream.
      try (InputStream in = new URL(base + "cn=Test%20CA,dc=test?cACertificate;binary").openStream()) {
        assertArrayEquals(ca.getEncoded(), in.readAllBytes());
      }
      try (InputStream in = new URL(base + "cn=Nobody,dc=test?cACertificate;binary").openStream()) {
        fail("IOException expected for a missing entry");
      } catch (IOException expected) {
      }
    } finally {
      server.shutDown(true);
    }
  }
}
