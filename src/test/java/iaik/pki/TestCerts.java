/*
 * Creates test key pairs, X.509 certificates, CRLs and an in-memory LDAP directory for PKI tests,
 * using Bouncy Castle builders and turning each signed result into the iaik certificate or CRL
 * class. Cert collects settings through chained setters and converts them into extensions in
 * build(), signing with the issuer's key or, when no issuer is set, with its own key. Certificate
 * serials and CRL numbers draw on one shared counter through nextSerial, and rsa() hands out key
 * pairs from a shared list; both are synchronized so tests on several threads get distinct values.
 * Chain combines rsa() and Cert into a root, intermediate and end-entity set.
 */
package iaik.pki;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.PolicyConstraints;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

/**
 * Test helper: certificates, keys and CRLs made with Bouncy Castle's builders.
 */
public class TestCerts {

  /**
   * Milliseconds in one day, 24 × 3600 × 1000 = 86,400,000; being long, it makes products such as
   * 365 * DAY (31,536,000,000) long arithmetic, which would overflow int.
   */
  public static final long DAY = 24L * 3600 * 1000;

  /**
   * Key pairs generated so far, in the order handed out; nextKey is the index of the next one to
   * return.
   */
  private static final List<KeyPair> RSA_KEYS = new ArrayList<KeyPair>();
  private static int nextKey = 0;
  /**
   * Seeded with the current time in milliseconds; nextSerial increments it before each use, so the
   * first value handed out is that time plus one.
   */
  private static long serial = System.currentTimeMillis();

  /** A fresh RSA key pair (from a small pool, each handed out once). */
  public static synchronized KeyPair rsa() throws Exception {
    // nextKey advances on every call and a pair is appended whenever it equals the list size, so
    // each call generates a new 2048-bit pair and no pair is returned twice.
    if (nextKey == RSA_KEYS.size()) {
      KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
      g.initialize(2048);
      RSA_KEYS.add(g.generateKeyPair());
    }
    return RSA_KEYS.get(nextKey++);
  }

  /**
   * Unpooled generation for other algorithms or sizes; size goes to initialize as the key size,
   * e.g. keyPair("EC", 256).
   */
  public static KeyPair keyPair(String algorithm, int size) throws Exception {
    KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
    g.initialize(size);
    return g.generateKeyPair();
  }

  /** Builds one certificate; the setters return the builder. */
  public static class Cert {
    /**
     * Distinguished name string parsed by X500Name in build(); it is also the issuer name when no
     * issuer is set.
     */
    String subject;
    KeyPair keys;
    /**
     * When null, build() makes a self-signed certificate: issuer name, authority key and signing
     * key all come from subject and keys.
     */
    iaik.x509.X509Certificate issuer;
    PrivateKey issuerKey;
    /**
     * Validity runs from one day before to 365 days after the moment the builder is constructed,
     * not the moment build() runs.
     */
    Date notBefore = new Date(System.currentTimeMillis() - DAY);
    Date notAfter = new Date(System.currentTimeMillis() + 365 * DAY);
    /**
     * Null together with ca true gives a CA basic constraint without a path length; a value sets
     * that path length limit.
     */
    Integer pathLen;
    boolean ca;
    /**
     * Suppresses basic constraints even for CAs, while still selecting the CA key usage default.
     */
    boolean noBasicConstraints;
    /**
     * -1 means no explicit value; build() then picks the default from ca and noBasicConstraints.
     */
    int keyUsage = -1;
    String crlUrl;
    /**
     * Empty by default so build() can iterate it without a null check; each URL becomes one OCSP
     * access description.
     */
    String[] ocspUrls = {};
    String caIssuersUrl;
    String permittedDN;
    String permittedDns;
    String email;
    String dns;
    String[] policies;
    /**
     * -1 leaves out the policy constraints extension; 0 or more is written as
     * requireExplicitPolicy.
     */
    int requireExplicitPolicy = -1;
    String criticalOid;
    boolean noSki;
    /**
     * When null, build() takes the next value of the shared counter.
     */
    BigInteger serialNumber;
    /**
     * When set, takes precedence over permittedDN and permittedDns.
     */
    NameConstraints nameConstraints;
    /**
     * When non-empty, takes precedence over email and dns.
     */
    GeneralName[] san;

    public Cert(String subject, KeyPair keys) {
      this.subject = subject;
      this.keys = keys;
    }
    /**
     * The certificate supplies issuer name and authority key, the key signs; build() does not
     * check that the two belong together.
     */
    public Cert issuer(iaik.x509.X509Certificate cert, PrivateKey key) { issuer = cert; issuerKey = key; return this; }
    public Cert notAfter(Date date) { notAfter = date; return this; }
    /**
     * ca(null) marks a CA without path length limit; ca(0) gives path length zero.
     */
    public Cert ca(Integer pathLenConstraint) { ca = true; pathLen = pathLenConstraint; return this; }
    public Cert noBasicConstraints() { noBasicConstraints = true; return this; }
    /**
     * Takes a bit mask of Bouncy Castle KeyUsage constants, e.g. KeyUsage.digitalSignature |
     * KeyUsage.nonRepudiation.
     */
    public Cert keyUsage(int bcKeyUsageBits) { keyUsage = bcKeyUsageBits; return this; }
    public Cert crl(String url) { crlUrl = url; return this; }
    public Cert ocsp(String... urls) { ocspUrls = urls; return this; }
    public Cert caIssuers(String url) { caIssuersUrl = url; return this; }
    public Cert permitted(String dn) { permittedDN = dn; return this; }
    public Cert permittedDns(String name) { permittedDns = name; return this; }
    public Cert email(String address) { email = address; return this; }
    public Cert dns(String name) { dns = name; return this; }
    public Cert policies(String... oids) { policies = oids; return this; }
    public Cert requireExplicitPolicy(int skip) { requireExplicitPolicy = skip; return this; }
    public Cert criticalExtension(String oid) { criticalOid = oid; return this; }
    public Cert noSki() { noSki = true; return this; }
    public Cert serial(BigInteger s) { serialNumber = s; return this; }
    public Cert nameConstraints(NameConstraints nc) { nameConstraints = nc; return this; }
    public Cert san(GeneralName... names) { san = names; return this; }

    /**
     * Adds extensions in a fixed order: basic constraints, key usage, key identifiers, CRL
     * distribution point, authority information access, name constraints, alternative names,
     * policies, policy constraints and the extra critical extension; then signs and re-parses the
     * DER as an iaik certificate.
     */
    public iaik.x509.X509Certificate build() throws Exception {
      JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
      X500Name subjectName = new X500Name(subject);
      // The issuer name is taken from the issuer certificate's encoded subject, so it matches that
      // certificate byte for byte instead of being re-parsed from a string.
      X500Name issuerName = issuer == null ? subjectName : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
      PublicKey issuerPublic = issuer == null ? keys.getPublic() : issuer.getPublicKey();
      PrivateKey signer = issuer == null ? keys.getPrivate() : issuerKey;
      BigInteger sn = serialNumber != null ? serialNumber : BigInteger.valueOf(nextSerial());
      X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, sn, notBefore, notAfter, subjectName, keys.getPublic());
      // pathLen alone also triggers basic constraints; BasicConstraints(int) marks a CA with that
      // limit, while ca(null) yields cA true with no limit.
      if (!noBasicConstraints && (ca || pathLen != null)) {
        b.addExtension(Extension.basicConstraints, true,
            pathLen == null ? new BasicConstraints(true) : new BasicConstraints(pathLen.intValue()));
      }
      // Example: a Cert with neither ca nor noBasicConstraints and no keyUsage call gets
      // digitalSignature | keyEncipherment; after ca(null) it gets keyCertSign | cRLSign. The
      // extension is always present and critical.
      int ku = keyUsage != -1 ? keyUsage
          : (ca || noBasicConstraints) ? (KeyUsage.keyCertSign | KeyUsage.cRLSign) : (KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
      b.addExtension(Extension.keyUsage, true, new KeyUsage(ku));
      if (!noSki) {
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(keys.getPublic()));
      }
      // Always added; for a self-signed certificate issuerPublic is the subject key, so the
      // authority and subject key identifiers derive from the same key.
      b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuerPublic));
      // A single distribution point with a URI full name and neither reasons nor CRL issuer.
      if (crlUrl != null) {
        DistributionPointName dpn = new DistributionPointName(
            new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl)));
        b.addExtension(Extension.cRLDistributionPoints, false,
            new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(dpn, null, null) }));
      }
      // OCSP entries come first in the given order, then caIssuers; the extension is left out when
      // neither is set.
      List<AccessDescription> aia = new ArrayList<AccessDescription>();
      for (String ocspUrl : ocspUrls) {
        aia.add(new AccessDescription(AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
      }
      if (caIssuersUrl != null) {
        aia.add(new AccessDescription(AccessDescription.id_ad_caIssuers, new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl)));
      }
      if (!aia.isEmpty()) {
        b.addExtension(Extension.authorityInfoAccess, false,
            new AuthorityInformationAccess(aia.toArray(new AccessDescription[0])));
      }
      // Permitted subtrees only, never excluded ones; with both DN and DNS set there are two
      // subtrees.
      List<GeneralSubtree> permitted = new ArrayList<GeneralSubtree>();
      if (permittedDN != null) {
        permitted.add(new GeneralSubtree(new GeneralName(new X500Name(permittedDN))));
      }
      if (permittedDns != null) {
        permitted.add(new GeneralSubtree(new GeneralName(GeneralName.dNSName, permittedDns)));
      }
      if (nameConstraints != null) {
        b.addExtension(Extension.nameConstraints, true, nameConstraints);
      } else if (!permitted.isEmpty()) {
        b.addExtension(Extension.nameConstraints, true, new NameConstraints(permitted.toArray(new GeneralSubtree[0]), null));
      }
      if (san != null && san.length > 0) {
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
      } else if (email != null || dns != null) {
        // Only one name is used: with both email and dns set, the email wins and dns is dropped.
        b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(email != null
            ? new GeneralName(GeneralName.rfc822Name, email) : new GeneralName(GeneralName.dNSName, dns)));
      }
      if (policies != null) {
        PolicyInformation[] infos = new PolicyInformation[policies.length];
        for (int i = 0; i < policies.length; i++) {
          infos[i] = new PolicyInformation(new ASN1ObjectIdentifier(policies[i]));
        }
        b.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(infos));
      }
      if (requireExplicitPolicy >= 0) {
        b.addExtension(Extension.policyConstraints, true,
            new PolicyConstraints(BigInteger.valueOf(requireExplicitPolicy), null));
      }
      // A critical extension with an arbitrary OID and an ASN.1 NULL value.
      if (criticalOid != null) {
        b.addExtension(new ASN1ObjectIdentifier(criticalOid), true, DERNull.INSTANCE);
      }
      // The signature algorithm follows the signer's key type, so an EC or DSA issuer key also
      // works.
      byte[] der = b.build(new JcaContentSignerBuilder(signatureAlgorithm(signer)).build(signer)).getEncoded();
      return new iaik.x509.X509Certificate(der);
    }
  }

  /**
   * Shared by certificate serials and CRL numbers; synchronized so concurrent callers never get
   * the same value.
   */
  static synchronized long nextSerial() {
    return ++serial;
  }

  /**
   * Any name starting with EC gives ECDSA, exactly DSA gives DSA, anything else is treated as RSA,
   * all with SHA-256.
   */
  public static String signatureAlgorithm(PrivateKey key) {
    String alg = key.getAlgorithm();
    if (alg.startsWith("EC")) {
      return "SHA256withECDSA";
    }
    if (alg.equals("DSA")) {
      return "SHA256withDSA";
    }
    return "SHA256withRSA";
  }

  /** A CRL of the issuer listing the given serial numbers (reason keyCompromise). */
  public static iaik.x509.X509CRL crl(iaik.x509.X509Certificate issuer, PrivateKey key, Date revocationDate,
                                      BigInteger... revoked) throws Exception {
    // thisUpdate is one day back and nextUpdate seven days ahead; an empty revoked list gives a
    // CRL without entries.
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded()),
        new Date(now.getTime() - DAY));
    b.setNextUpdate(new Date(now.getTime() + 7 * DAY));
    for (BigInteger s : revoked) {
      b.addCRLEntry(s, revocationDate, CRLReason.keyCompromise);
    }
    // The CRL number comes from the serial counter, so each CRL made here has a higher number than
    // the earlier ones in the run.
    b.addExtension(Extension.cRLNumber, false, new org.bouncycastle.asn1.x509.CRLNumber(BigInteger.valueOf(nextSerial())));
    // The key identifier from the issuer's public key lets a checker match the CRL to its signer
    // by key.
    b.addExtension(Extension.authorityKeyIdentifier, false,
        new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(issuer.getPublicKey()));
    X509CRLHolder holder = b.build(new JcaContentSignerBuilder(signatureAlgorithm(key)).build(key));
    return new iaik.x509.X509CRL(new ByteArrayInputStream(holder.getEncoded()));
  }

  /** An in-memory directory under dc=test on 127.0.0.1, without schema checking. */
  public static InMemoryDirectoryServer ldapServer() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=test");
    // Port 0 lets the system pick a free port; callers read it back with getListenPort.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
    config.setSchema(null);
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.startListening();
    // The base entry is the parent that later entries such as cn=CA,dc=test need.
    server.add(new Entry("dc=test", new Attribute("objectClass", "top", "domain"), new Attribute("dc", "test")));
    return server;
  }

  /** A three-certificate chain: [0] end entity, [1] intermediate CA, [2] root; keys in the same order. */
  public static class Chain {
    public iaik.x509.X509Certificate[] certs = new iaik.x509.X509Certificate[3];
    public KeyPair[] keys = new KeyPair[3];

    /**
     * Keys are drawn root first; certificates are built root, CA, end entity, since each build
     * needs its issuer's certificate.
     */
    public Chain(String name) throws Exception {
      keys[2] = rsa();
      keys[1] = rsa();
      keys[0] = rsa();
      // Example: Chain("A") gives CN=A Root,O=Test,C=AT, CN=A CA,O=Test,C=AT and CN=A
      // User,O=Test,C=AT.
      certs[2] = new Cert("CN=" + name + " Root,O=Test,C=AT", keys[2]).ca(null).build();
      certs[1] = new Cert("CN=" + name + " CA,O=Test,C=AT", keys[1]).ca(null).issuer(certs[2], keys[2].getPrivate()).build();
      // No ca call, so the end entity has no basic constraints and gets the end-entity key usage
      // default.
      certs[0] = new Cert("CN=" + name + " User,O=Test,C=AT", keys[0]).issuer(certs[1], keys[1].getPrivate()).build();
    }

    public iaik.x509.X509Certificate ee() { return certs[0]; }
    public iaik.x509.X509Certificate ca() { return certs[1]; }
    public iaik.x509.X509Certificate root() { return certs[2]; }
  }
}
