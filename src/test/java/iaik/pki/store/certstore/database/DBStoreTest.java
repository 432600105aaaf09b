/*
 * Runs cert store and trust store checks on MariaDB and PostgreSQL servers on the local host, on
 * file-based Derby and SQLite databases, and a TSL trust store that reads a hand-built SQLite
 * view. setUp loads the JDBC driver classes named in the DBDrivers.properties resource and
 * registers them with Configurator. It also drops the store tables on both servers, so each run
 * starts without them. Tests then open stores through the factories on URLs built from the
 * constants, so the servers must be reachable. File databases live under target with the
 * millisecond RUN suffix, giving each run new files.
 */
package iaik.pki.store.certstore.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.Configurator;
import iaik.pki.TestCerts;
import iaik.pki.config.DefaultDataBaseParameters;
import iaik.pki.store.certstore.database.tables.DBDummyTable;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreFactory;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.SubjectDNCertSelectorFactory;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStore;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.database.tsl.DefaultTSLTrustStoreProfile;
import iaik.pki.store.truststore.database.tsl.TSLSQLiteDBStoreHandler;
import iaik.pki.utils.DBTypeParser;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cert stores and trust stores on MariaDB (MySQL flavour),
 * PostgreSQL, Derby and SQLite, and the TSL trust store on SQLite.
 */
public class DBStoreTest {

  static final TransactionId TID = new TransactionIdImpl("DBStoreTest");
  static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/test?user=root&permitMysqlScheme";
  static final String POSTGRES = "jdbc:postgresql://127.0.0.1:5432/test?user=postgres";
  /**
   * Every test appends its own suffix to RUN, so the tests' file databases don't share a file.
   */
  static final String RUN = "target/dbstore-" + System.currentTimeMillis();
  static TestCerts.Chain chain;
  static X509Certificate alice;
  static X509Certificate alice2;
  static X509Certificate bob;

  @BeforeClass
  public static void setUp() throws Exception {
    // target must exist before Derby and SQLite create files in it.
    new File("target").mkdirs();
    chain = new TestCerts.Chain("DBStore");
    alice = new TestCerts.Cert("CN=Alice DB,O=Test,C=AT", TestCerts.rsa())
        .issuer(chain.ca(), chain.keys[1].getPrivate()).email("alice@example.org").build();
    // the same subject DN as alice, another key
    alice2 = new TestCerts.Cert("CN=Alice DB,O=Test,C=AT", TestCerts.rsa())
        .issuer(chain.ca(), chain.keys[1].getPrivate()).build();
    bob = new TestCerts.Cert("CN=Bob DB,O=Test,C=AT", TestCerts.rsa())
        .issuer(chain.ca(), chain.keys[1].getPrivate()).build();
    Properties drivers = new Properties();
    InputStream in = Configurator.class.getClassLoader().getResourceAsStream("iaik/pki/DBDrivers.properties");
    drivers.load(in);
    in.close();
    // Only the type parsed from each URL is used here, to find the driver class name, so the
    // file-based entries need no real path.
    String[] urls = { MARIADB, POSTGRES, "jdbc:sqlite:x", "jdbc:derby:x" };
    for (int i = 0; i < urls.length; i++) {
      String driver = drivers.getProperty(DBTypeParser.parseJDBCUrl(urls[i]));
      // A missing driver class fails setUp here with ClassNotFoundException, before any test runs.
      Class.forName(driver); // the properties name a driver on the class path
      Configurator.addDriver(driver);
    }
    // the tables are fixed: start the server databases without the store's tables
    String[] servers = { MARIADB, POSTGRES };
    String[] tables = { "pkim_subjectdn", "pkim_mail", "pkim_issuerserial", "pkim_keyvalue",
      "pkim_subjectkeyid", "pkim_trust", "pkim_certs" };
    // IF EXISTS lets this pass on a server where the tables were never made; try-with-resources
    // closes the statement and connection.
    for (int i = 0; i < servers.length; i++) {
      try (Connection con = DriverManager.getConnection(servers[i]); Statement st = con.createStatement()) {
        for (int j = 0; j < tables.length; j++) {
          st.execute("DROP TABLE IF EXISTS " + tables[j]);
        }
      }
    }
  }

  static X509Certificate[] find(CertStore store, CertSelector selector) throws Exception {
    return store.getCertificates(selector, TID);
  }

  static CertSelector bySubject(X509Certificate cert) throws Exception {
    // The selectors are built for the "database" store type.
    return SubjectDNCertSelectorFactory.createCertSelector(cert, "database");
  }

  static CertSelector byIssuerSerial(X509Certificate cert) throws Exception {
    return IssuerSerialCertSelectorFactory.createCertSelector((Name) cert.getIssuerDN(), cert.getSerialNumber(), "database");
  }

  /** J12: store, find by every configured table, remove, and open the database a second time. */
  @Test
  public void certStoreOnFourDatabases() throws Exception {
    // [0] first open, [1] the same database under another URL string (a new connection)
    String[][] dbs = {
      { MARIADB, MARIADB + "&connectTimeout=10000" },
      { POSTGRES, POSTGRES + "&connectTimeout=10" },
      { "jdbc:derby:" + RUN + "-derby;create=true", "jdbc:derby:" + RUN + "-derby" },
      { "jdbc:sqlite:" + RUN + ".db", "jdbc:sqlite:" + new File(RUN + ".db").getAbsolutePath() },
    };
    X509Certificate[] aliceOnly = { alice };
    X509Certificate[] bobOnly = { bob };
    for (int i = 0; i < dbs.length; i++) {
      String db = dbs[i][0];
      DefaultDBCertStoreParameters params = new DefaultDBCertStoreParameters(db);
      // These tables are added beyond subject DN, one per lookup key checked below.
      String[] tables = { "issuerserial", "mail", "subjectkeyid", "keyvalue" };
      for (int j = 0; j < tables.length; j++) {
        params.addDBTable(tables[j], TID);
      }
      CertStore store = CertStoreFactory.getInstance(params, TID);
      store.storeCertificate(alice, TID);
      store.storeCertificate(bob, TID);
      // alice2 is stored last, after bob.
      store.storeCertificate(alice2, TID);
      // Although alice2 has the same subject DN, the selector built from alice's certificate must
      // return only alice.
      assertArrayEquals(db, aliceOnly, find(store, bySubject(alice)));
      assertArrayEquals(db, bobOnly, find(store, bySubject(bob)));
      assertArrayEquals(db, aliceOnly, find(store, byIssuerSerial(alice)));
      assertArrayEquals(db, bobOnly, find(store, byIssuerSerial(bob)));
      assertArrayEquals(db, aliceOnly, find(store, SubjectKeyIdentifierCertSelectorFactory.createCertSelector(alice, "database")));
      assertArrayEquals(db, aliceOnly, find(store, EmailCertSelectorFactory.createCertSelector("alice@example.org", "database")));
      assertArrayEquals(db, bobOnly, find(store, KeyValueCertSelectorFactory.createCertSelector(bob, "database")));
      // a default selector is turned into a database one by the store
      assertArrayEquals(db, bobOnly, find(store, SubjectKeyIdentifierCertSelectorFactory.createCertSelector(bob, null)));
      assertArrayEquals(db, aliceOnly, find(store, SubjectDNCertSelectorFactory.createCertSelector(alice, null)));

      assertEquals(db, 0, store.removeCertificate(aliceOnly, TID).length);
      // a certificate the store doesn't hold counts as removed
      assertEquals(db, 0, store.removeCertificate(aliceOnly, TID).length);
      assertEquals(db, 0, find(store, bySubject(alice)).length);
      assertEquals(db, 0, find(store, byIssuerSerial(alice)).length);
      assertEquals(db, 0, find(store, EmailCertSelectorFactory.createCertSelector("alice@example.org", "database")).length);
      assertArrayEquals(db, bobOnly, find(store, bySubject(bob)));

      // second open, with the parameters the configuration loaders build
      CertStore again = CertStoreFactory.getInstance(new DefaultDataBaseParameters("dbst-again-" + i, dbs[i][1], false), TID);
      assertArrayEquals(db, bobOnly, find(again, bySubject(bob)));
      assertEquals(db, 0, find(again, bySubject(alice)).length);
    }
  }

  /** J12, J13: after the server has closed the idle connection, the stores connect again. */
  @Test
  public void reconnectsAfterServerTimeout() throws Exception {
    // wait_timeout=2 makes the server drop the idle connection after 2 seconds; the 4000 ms sleep
    // goes past that.
    String db = MARIADB + "&sessionVariables=wait_timeout=2";
    CertStore store = CertStoreFactory.getInstance(new DefaultDataBaseParameters("dbst-reconnect", db, false), TID);
    assertEquals(0, find(store, bySubject(chain.ee())).length);
    Thread.sleep(4000);
    try {
      // This first call after the timeout may throw DBStoreException and is allowed to; the calls
      // after it must work on a new connection.
      find(store, bySubject(chain.ee())); // this call finds the connection closed
    } catch (DBStoreException e) {
      // the driver learns of the closed connection only here
    }
    store.storeCertificate(chain.ee(), TID);
    assertEquals(1, find(store, bySubject(chain.ee())).length);
    // A fresh store on the same URL sees the stored certificate, and a trust store on that URL can
    // add one too.
    store = CertStoreFactory.getInstance(new DefaultDataBaseParameters("dbst-reconnect-2", db, false), TID);
    assertEquals(1, find(store, bySubject(chain.ee())).length);
    TrustStore trust = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile("dbst-reconnect", "database", db), TID);
    assertTrue(trust.addCertificate(chain.root(), TID));
  }

  /** J13: trust stores of type "database": add, trusted, not trusted, remove. */
  @Test
  public void databaseTrustStore() throws Exception {
    String[] dbs = { MARIADB + "&connectTimeout=20000", POSTGRES + "&connectTimeout=20",
      "jdbc:derby:" + RUN + "-trust-derby;create=true", "jdbc:sqlite:" + RUN + "-trust.db" };
    for (int i = 0; i < dbs.length; i++) {
      String db = dbs[i];
      TrustStore store = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile("dbst-trust-" + i, "database", db), TID);
      // Two profiles with different names use the same database.
      TrustStore other = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile("dbst-other-" + i, "database", db), TID);
      assertTrue(db, store.addCertificate(chain.root(), TID));
      // a certificate stored through a cert store on the same database is not trusted by that
      CertStoreFactory.getInstance(new DefaultDataBaseParameters("dbst-cs-" + i, db, false), TID)
          .storeCertificate(chain.ca(), TID);
      assertTrue(db, store.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
      assertFalse(db, store.isCertificateTrusted(chain.ca(), TID).isCertificateTrusted());
      // trust belongs to the profile
      assertFalse(db, other.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
      assertEquals(db, Collections.singleton(chain.root()), store.getTrustedCertificates(TID));

      assertTrue(db, store.removeCertificate(chain.root(), TID));
      // The second remove returns false because nothing is left to remove.
      assertFalse(db, store.removeCertificate(chain.root(), TID));
      assertFalse(db, store.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
      assertEquals(db, 0, store.getTrustedCertificates(TID).size());
    }
  }

  /** J13: the TSL trust store trusts a listed certificate of its service type and status within its dates. */
  @Test
  public void tslTrustStore() throws Exception {
    String db = "jdbc:sqlite:" + RUN + "-tsl.db";
    long now = System.currentTimeMillis();
    long day = TestCerts.DAY;
    try (Connection con = DriverManager.getConnection(db); Statement st = con.createStatement()) {
      // The TSL, ServiceProvider and ServiceView tables are made by hand; each row links to
      // provider 1 and TSL 1.
      st.execute("CREATE TABLE TSL (id INTEGER PRIMARY KEY)");
      st.execute("CREATE TABLE ServiceProvider (id INTEGER PRIMARY KEY, tslId INTEGER)");
      st.execute("CREATE TABLE ServiceView (spId INTEGER, hash CHAR(40), dTyp VARCHAR(40), sType VARCHAR(40),"
          + " status VARCHAR(40), sExt VARCHAR(40), startDate INTEGER, endDate INTEGER, verified INTEGER)");
      st.execute("INSERT INTO TSL VALUES (1)");
      st.execute("INSERT INTO ServiceProvider VALUES (1, 1)");
      // Service type, status and verified are fixed for both rows; only the hash and the dates
      // vary.
      try (PreparedStatement ps = con.prepareStatement(
          "INSERT INTO ServiceView VALUES (1, ?, 'X509Certificate', 'CA/QC', 'accredited', 'ext', ?, ?, 1)")) {
        // the root now within its dates, the intermediate CA only in the past
        Object[][] rows = { { chain.root(), now - day, now + day }, { chain.ca(), now - 10 * day, now - 5 * day } };
        for (int i = 0; i < rows.length; i++) {
          // The hash column holds the SHA-1 of the certificate's DER encoding.
          byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(((X509Certificate) rows[i][0]).getEncoded());
          // BigInteger(1, ...) reads the digest as positive, and %040x pads to 40 hex digits, so a
          // digest with leading zero bytes still fills the CHAR(40) column.
          ps.setString(1, String.format("%040x", new java.math.BigInteger(1, sha1)));
          // Dates are stored as epoch milliseconds.
          ps.setLong(2, (Long) rows[i][1]);
          ps.setLong(3, (Long) rows[i][2]);
          ps.executeUpdate();
        }
      }
    }
    String[] accredited = { "accredited" };
    // The profile name pairs the rows' service type with the status, and only "accredited" is
    // listed.
    TrustStore store = TrustStoreFactory.getInstance(new DefaultTSLTrustStoreProfile("CA/QC-accredited", db, accredited), TID);
    // a database trust store on the same database answers from its own table, the TSL store from its view
    TrustStore own = TrustStoreFactory.getInstance(new DefaultTrustStoreProfile("dbst-tsl-own", "database", db), TID);
    // The own store trusts ee through its own table on the same SQLite file.
    assertTrue(own.addCertificate(chain.ee(), TID));
    assertTrue(own.isCertificateTrusted(chain.ee(), TID).isCertificateTrusted());
    assertTrue(store.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
    // A null date gives the same answer as the call without a date for the root.
    assertTrue(store.isCertificateTrusted(chain.root(), null, TID).isCertificateTrusted());
    assertFalse(store.isCertificateTrusted(chain.ca(), new Date(), TID).isCertificateTrusted());
    // now minus 7 days falls inside ca's window of 10 to 5 days ago, so ca is trusted at that date
    // and not now.
    assertTrue(store.isCertificateTrusted(chain.ca(), new Date(now - 7 * day), TID).isCertificateTrusted());
    // ee is in no ServiceView row, so the TSL store doesn't trust it even though the own store
    // does.
    assertFalse(store.isCertificateTrusted(chain.ee(), TID).isCertificateTrusted());
    // another service status of the same database trusts nothing
    TrustStore supervised = TrustStoreFactory.getInstance(
        new DefaultTSLTrustStoreProfile("CA/QC-undersupervision", db, new String[] { "undersupervision" }), TID);
    // The rows carry only the accredited status, so this profile finds no match.
    assertFalse(supervised.isCertificateTrusted(chain.root(), TID).isCertificateTrusted());
    // the TSL handler reads the view for tables that name no trust table
    TSLSQLiteDBStoreHandler handler = new TSLSQLiteDBStoreHandler();
    // The handler is initialised with a table map naming only pkim_certs, so no trust table is
    // named.
    handler.intialize(db, Collections.singletonMap("pkim_certs", new DBDummyTable("pkim_certs")), TID);
    // The handler is wrapped directly in a DBStore and asked with the profile name, and must
    // answer from the view.
    assertTrue(new DBStore(handler, TID).isCertificateTrusted(chain.root(), "CA/QC-accredited", TID).isCertificateTrusted());
  }
}
