/*
 * Drives PKIModule.validateCertificateChain with small chains built by TestCerts, each breaking or
 * meeting one path-validation rule, and checks the verdict: valid, or invalid with a reason code
 * and the index of the failing certificate, counted from the end entity at 0 up to the anchor.
 * Every test starts from profile(), which reinitialises Configurator and a memory trust store
 * holding only its anchor, then toggles name-constraint, policy or revocation processing on that
 * profile between calls. Name-constraint cases go through ncChain, which reuses one root and
 * profile per test and issues fresh CA and end-entity certificates per call.
 */
package iaik.pki;

import static iaik.pki.ValidationJobsTest.assertInvalid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.logging.TransactionId;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.pathvalidation.ValidationResultInvalid;
import iaik.pki.pathvalidation.ValidationResultValid;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.pki.store.truststore.TrustStoreProfile;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralSubtree;
import org.bouncycastle.asn1.x509.NameConstraints;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The path validation rules, each broken by one chain given to PKIModule.validateCertificateChain.
 */
public class RulesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Static so it keeps counting across the new instance JUnit makes for each test; every profile()
   * call thus gets a trust store name not used before.
   */
  private static int count_;

  private final TransactionId tid = new TransactionIdImpl("j5");

  /** A profile (revocation off) over a fresh memory trust store holding the anchor. */
  private DefaultPKIProfile profile(X509Certificate anchor) throws Exception {
    // Reinitialised on every call with one memory certificate store; the trust store below is
    // named after the counter, so anchors of earlier profiles are not in it.
    Configurator.init(new DefaultPKIConfiguration(new CertStoreParameters[] {
        new GenericCertStoreParameters("j5-cs", false, "memory") }), new DefaultLoggerConfig(), tid);
    TrustStoreProfile tsProfile = new DefaultTrustStoreProfile("j5-ts-" + (++count_), "memory", null);
    TrustStoreFactory.getInstance(tsProfile, tid).addCertificate(anchor, tid);
    DefaultPKIProfile profile = new DefaultPKIProfile(tsProfile);
    // Revocation starts off; the revocation tests switch it back on for their own profile.
    profile.setRevocationChecking(false);
    return profile;
  }

  private PKIResult validate(DefaultPKIProfile profile, X509Certificate... chain) throws Exception {
    // The chain runs end entity first, anchor last, which is the order the expected indexes count
    // in; the validation time is now.
    return PKIFactory.getInstance().getPKIModule(profile).validateCertificateChain(new Date(), true, chain, null, tid);
  }

  @Test
  public void brokenRulesGiveReasonAndIndex() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    // caKey is the subject key of notCa, len0 and noSign alike, so ck is the issuing key for
    // whichever of them sits above the end entity.
    PrivateKey rk = rootKey.getPrivate(), ck = caKey.getPrivate();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);

    X509Certificate notCa = new TestCerts.Cert("CN=J5 NoCA,O=Test,C=AT", caKey).noBasicConstraints().issuer(root, rk).build();
    X509Certificate ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(notCa, ck).build();
    // notCa has no basic constraints, yet the builder still gives it certificate-signing key
    // usage, so the failure at index 1 comes from a non-CA issuing the end entity.
    assertInvalid(validate(profile, ee, notCa, root), "EXTENSIONS", 1);

    X509Certificate len0 = new TestCerts.Cert("CN=J5 Len0,O=Test,C=AT", caKey).ca(0).issuer(root, rk).build();
    KeyPair subKey = TestCerts.rsa();
    X509Certificate sub = new TestCerts.Cert("CN=J5 Sub,O=Test,C=AT", subKey).ca(null).issuer(len0, ck).build();
    ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(sub, subKey.getPrivate()).build();
    // Path length 0 on len0 allows no CA below it; sub is such a CA, at index 1 of ee, sub, len0,
    // root.
    assertInvalid(validate(profile, ee, sub, len0, root), "EXTENSIONS", 1);

    X509Certificate noSign = new TestCerts.Cert("CN=J5 NoSign,O=Test,C=AT", caKey).ca(null)
        .keyUsage(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature).issuer(root, rk).build();
    ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(noSign, ck).build();
    // noSign is a CA whose key usage lacks keyCertSign, so it may not have signed ee; the failure
    // points at it, index 1.
    assertInvalid(validate(profile, ee, noSign, root), "EXTENSIONS", 1);

    X509Certificate critical = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(len0, ck)
        .criticalExtension("1.2.3.4.5").build();
    // An unknown critical extension fails the end entity at index 0; issuing it directly under
    // len0 is allowed, since path length 0 only forbids further CAs.
    assertInvalid(validate(profile, critical, len0, root), "EXTENSIONS", 0);
  }

  @Test
  public void nameConstraintsAndExplicitPolicy() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    X509Certificate ca = new TestCerts.Cert("CN=J5 CA,O=Test,C=AT", caKey).ca(null).permitted("C=AT,O=Test")
        .requireExplicitPolicy(0).issuer(root, rootKey.getPrivate()).build();
    X509Certificate inside = new TestCerts.Cert("C=AT,O=Test,CN=In", eeKey).issuer(ca, caKey.getPrivate()).build();
    X509Certificate outside = new TestCerts.Cert("C=AT,O=Other,CN=Out", eeKey).issuer(ca, caKey.getPrivate()).build();

    // names are written in DER order (Bouncy Castle keeps the string's order)
    // both off: the name constraints of the last certificate are left alone
    PKIResult result = validate(profile, ca, root);
    assertTrue(result.toString(), result.isCertificateValid());

    profile.setNameConstraintsProcessing(true);
    result = validate(profile, inside, ca, root);
    assertTrue(result.toString(), result.isCertificateValid());
    // outside names O=Other, beyond the permitted subtree, so the end entity fails at index 0.
    assertInvalid(validate(profile, outside, ca, root), "EXTENSIONS", 0);

    profile.setNameConstraintsProcessing(false);
    profile.setPolicyProcessing(true);
    // With only policy processing on, inside now fails at index 0: neither it nor the CA asserts a
    // policy while the CA requires one.
    assertInvalid(validate(profile, inside, ca, root), "EXTENSIONS", 0);
    X509Certificate withPolicy = new TestCerts.Cert("CN=J5 Policy CA,O=Test,C=AT", caKey).ca(null).policies("1.2.40.9")
        .requireExplicitPolicy(0).issuer(root, rootKey.getPrivate()).build();
    result = validate(profile, new TestCerts.Cert("C=AT,O=Test,CN=P", eeKey).policies("1.2.40.9")
        .issuer(withPolicy, caKey.getPrivate()).build(), withPolicy, root);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void nestedNameConstraintsNarrowPerNameType() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), subKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    profile.setNameConstraintsProcessing(true);
    // The CA allows DNS names under bars.test only; the sub-CA narrows that to a.bars.test.
    X509Certificate ca = new TestCerts.Cert("CN=J5 CA,O=Test,C=AT", caKey).ca(null).permittedDns("bars.test")
        .issuer(root, rootKey.getPrivate()).build();
    // a directory name first, so the DNS name is the second name type of the sub-CA
    X509Certificate sub = new TestCerts.Cert("CN=J5 Sub,O=Test,C=AT", subKey).ca(null).permitted("C=AT,O=Test")
        .permittedDns("a.bars.test").issuer(ca, caKey.getPrivate()).build();
    X509Certificate outside = new TestCerts.Cert("C=AT,O=Test,CN=Out", eeKey).dns("www.b.bars.test")
        .issuer(sub, subKey.getPrivate()).build();
    assertInvalid(validate(profile, outside, sub, ca, root), "EXTENSIONS", 0);
    PKIResult result = validate(profile, new TestCerts.Cert("C=AT,O=Test,CN=In", eeKey).dns("www.a.bars.test")
        .issuer(sub, subKey.getPrivate()).build(), sub, ca, root);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void nestedNameConstraintsIntersectEveryNameType() throws Exception {
    // a later CA's constraints of a type are each intersected with the earlier ones, then united
    NameConstraints dns = nc(true, gn(2, "bars.test")), dn = nc(true, gn(4, "C=AT,O=Bars"));
    NameConstraints mail = nc(true, gn(1, ".bars.test"));
    assertInvalid(ncChain(dns, nc(true, gn(2, "a.bars.test"), gn(2, "evil.test")), EE, gn(2, "www.evil.test")), "EXTENSIONS", 0);
    // Of the sub-CA's directory names only C=AT,O=Bars,OU=A lies inside C=AT,O=Bars; the O=Evil
    // subject is then outside, while the OU=A subject below passes.
    assertInvalid(ncChain(dn, nc(true, gn(4, "C=AT,O=Bars,OU=A"), gn(4, "C=AT,O=Evil")), "C=AT,O=Evil,CN=EE9"), "EXTENSIONS", 0);
    assertValid(ncChain(dn, nc(true, gn(4, "C=AT,O=Bars,OU=A"), gn(4, "C=AT,O=Evil")), "C=AT,O=Bars,OU=A,CN=EE9"));
    assertInvalid(ncChain(mail, nc(true, gn(1, ".a.bars.test"), gn(1, "evil.test")), EE, gn(1, "bob@evil.test")), "EXTENSIONS", 0);
    assertValid(ncChain(mail, nc(true, gn(1, ".a.bars.test"), gn(1, "evil.test")), EE, gn(1, "bob@x.a.bars.test")));
    // the same and a wider directory name keep the stored one
    assertValid(ncChain(dn, dn, "C=AT,O=Bars,CN=EE5"));
    // Worked case: C=AT contains C=AT,O=Bars, so their intersection is C=AT,O=Bars and an O=Bars
    // subject still passes.
    assertValid(ncChain(dn, nc(true, gn(4, "C=AT")), "C=AT,O=Bars,CN=EE5"));
    // IP ranges that do not overlap leave nothing permitted
    NameConstraints ip = nc(true, gn(7, "10.0.0.0/255.0.0.0"));
    assertInvalid(ncChain(ip, nc(true, gn(7, "192.0.0.0/255.0.0.0")), EE, gn(7, "10.1.2.3")), "EXTENSIONS", 0);
    assertInvalid(ncChain(ip, nc(true, gn(7, "192.168.0.0/255.255.0.0")), EE, gn(7, "192.168.1.1")), "EXTENSIONS", 0);
    assertValid(ncChain(ip, nc(true, gn(7, "10.1.0.0/255.255.0.0")), EE, gn(7, "10.1.2.3")));
    // a range equal to one of the stored ones leaves only that one
    NameConstraints lan = nc(true, gn(7, "192.168.0.0/255.255.0.0"));
    assertInvalid(ncChain(nc(true, gn(7, "10.0.0.0/255.0.0.0"), gn(7, "192.168.0.0/255.255.0.0")), lan, EE, gn(7, "10.1.2.3")), "EXTENSIONS", 0);
    // URIs narrow
    NameConstraints uri = nc(true, gn(6, ".bars.test"));
    assertInvalid(ncChain(uri, nc(true, gn(6, ".a.bars.test")), EE, gn(6, "http://www.b.bars.test/x")), "EXTENSIONS", 0);
    assertValid(ncChain(uri, nc(true, gn(6, ".a.bars.test")), EE, gn(6, "http://www.a.bars.test/x")));
    // The unrelated hosts bars.test and evil.test intersect in nothing, even for a host the sub-CA
    // names.
    assertInvalid(ncChain(nc(true, gn(6, "bars.test")), nc(true, gn(6, "evil.test")), EE, gn(6, "http://evil.test/")), "EXTENSIONS", 0);
    // a domain and a host in it intersect in the host, whichever CA names which; a host and another name's subdomains don't
    NameConstraints www = nc(true, gn(6, "www.bars.test"));
    assertInvalid(ncChain(uri, www, EE, gn(6, "http://evil.bars.test/x")), "EXTENSIONS", 0);
    assertValid(ncChain(uri, www, EE, gn(6, "http://www.bars.test/x")));
    assertValid(ncChain(www, uri, EE, gn(6, "http://www.bars.test/x")));
    assertInvalid(ncChain(www, uri, EE, gn(6, "http://evil.bars.test/x")), "EXTENSIONS", 0);
    assertInvalid(ncChain(nc(true, gn(6, "bars.test")), nc(true, gn(6, ".a.bars.test")), EE, gn(6, "http://www.a.bars.test/x")), "EXTENSIONS", 0);
    // so does a URI equal to one of the stored ones
    assertInvalid(ncChain(nc(true, gn(6, "www.bars.test"), gn(6, "evil.test")), www, EE, gn(6, "http://evil.test/")), "EXTENSIONS", 0);
  }

  @Test
  public void nameConstraintsMatchNames() throws Exception {
    // a URI constraint applies to the host
    NameConstraints uri = nc(true, gn(6, "bars.test"));
    assertInvalid(ncChain(uri, null, EE, gn(6, "http://evil.test/bars.test")), "EXTENSIONS", 0);
    assertValid(ncChain(uri, null, EE, gn(6, "http://bars.test/x")));
    // a mailbox matches only itself
    assertInvalid(ncChain(nc(true, gn(1, "bob@bars.test")), null, EE, gn(1, "evilbob@bars.test")), "EXTENSIONS", 0);
    assertValid(ncChain(nc(false, gn(1, "bob@bars.test")), null, EE, gn(1, "alicebob@bars.test")));
    // the e-mail address of the subject DN
    assertInvalid(ncChain(nc(true, gn(1, "bars.test")), null, "C=AT,O=Bars,CN=EE23,E=bob@evil.test"), "EXTENSIONS", 0);
    // The E= attribute of the subject DN is checked like an e-mail name, failing both outside a
    // permitted bars.test and inside an excluded evil.test.
    assertInvalid(ncChain(nc(false, gn(1, "evil.test")), null, "C=AT,O=Bars,CN=EE23,E=bob@evil.test"), "EXTENSIONS", 0);
    // name types without constraints are not restricted
    assertValid(ncChain(null, null, EE, new GeneralName(GeneralName.registeredID, "1.2.3.4")));
    assertValid(ncChain(nc(true, gn(2, "bars.test")), null, EE, gn(2, "www.bars.test"), new GeneralName(GeneralName.otherName,
        new DERSequence(new ASN1Encodable[] { new ASN1ObjectIdentifier("1.2.3.5"), new DERTaggedObject(0, new DERUTF8String("x")) }))));
  }

  /**
   * Default end-entity subject, used where only the alternative names are under test.
   */
  private static final String EE = "C=AT,O=Bars,CN=EE";

  /**
   * Created on the first ncChain call of a test and kept for the rest of it: [0] root, [1] Int,
   * [2] Sub, [3] end entity.
   */
  private KeyPair[] ncKeys_;

  private X509Certificate ncRoot_;

  /**
   * Name-constraint processing is on for this profile, which trusts only ncRoot_.
   */
  private DefaultPKIProfile ncProfile_;

  /**
   * Validates an end entity (subject, subject alternative names) below the CA "int" with intNc and,
   * unless subNc is null, the sub-CA "sub" with subNc; name-constraint processing on.
   */
  private PKIResult ncChain(NameConstraints intNc, NameConstraints subNc, String subject, GeneralName... san)
      throws Exception {
    // Only the root, keys and profile are shared; Int, Sub and the end entity are issued anew on
    // each call, so the constraints passed in always take effect.
    if (ncKeys_ == null) {
      ncKeys_ = new KeyPair[] { TestCerts.rsa(), TestCerts.rsa(), TestCerts.rsa(), TestCerts.rsa() };
      ncRoot_ = new TestCerts.Cert("CN=J5 NC Root,O=Test,C=AT", ncKeys_[0]).ca(null).build();
      ncProfile_ = profile(ncRoot_);
      ncProfile_.setNameConstraintsProcessing(true);
    }
    // A null intNc leaves the builder with no permitted names either, so Int then carries no
    // NameConstraints extension.
    X509Certificate ca = new TestCerts.Cert("C=AT,O=Bars,CN=Int", ncKeys_[1]).ca(null).nameConstraints(intNc)
        .issuer(ncRoot_, ncKeys_[0].getPrivate()).build();
    // The end entity's issuer is set in the branches below, once it is known whether Sub exists.
    TestCerts.Cert ee = new TestCerts.Cert(subject, ncKeys_[3]).san(san);
    if (subNc == null) {
      return validate(ncProfile_, ee.issuer(ca, ncKeys_[1].getPrivate()).build(), ca, ncRoot_);
    }
    X509Certificate sub = new TestCerts.Cert("C=AT,O=Bars,CN=Sub", ncKeys_[2]).ca(null).nameConstraints(subNc)
        .issuer(ca, ncKeys_[1].getPrivate()).build();
    return validate(ncProfile_, ee.issuer(sub, ncKeys_[2].getPrivate()).build(), sub, ca, ncRoot_);
  }

  private static GeneralName gn(int type, String name) {
    return new GeneralName(type, name);
  }

  /** Name constraints permitting (or excluding) the given names. */
  private static NameConstraints nc(boolean permit, GeneralName... names) {
    // Each name becomes a GeneralSubtree with default bounds; the same array fills either the
    // permitted or the excluded list, the other staying null.
    GeneralSubtree[] trees = new GeneralSubtree[names.length];
    for (int i = 0; i < names.length; i++) {
      trees[i] = new GeneralSubtree(names[i]);
    }
    return permit ? new NameConstraints(trees, null) : new NameConstraints(null, trees);
  }

  private static void assertValid(PKIResult result) {
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void revocationGivesIndexOfRevokedCertificate() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    profile.setRevocationChecking(true);
    // Serials are fixed ahead so the CRLs can list them before the certificates exist.
    BigInteger caSerial = BigInteger.valueOf(TestCerts.nextSerial()), eeSerial = BigInteger.valueOf(TestCerts.nextSerial());
    // Revocation an hour before now, so the entry is already in force at validation time.
    Date past = new Date(System.currentTimeMillis() - 3600 * 1000);

    // The CA's distribution point names the root's CRL that lists caSerial; the end entity's
    // points to an empty CRL of the CA.
    X509Certificate ca = new TestCerts.Cert("CN=J5 CA,O=Test,C=AT", caKey).ca(null).serial(caSerial)
        .issuer(root, rootKey.getPrivate()).crl(writeCrl(TestCerts.crl(root, rootKey.getPrivate(), past, caSerial))).build();
    X509Certificate ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(ca, caKey.getPrivate())
        .crl(writeCrl(TestCerts.crl(ca, caKey.getPrivate(), past))).build();
    PKIResult result = validate(profile, ee, ca, root);
    // Index 1 is the revoked CA, not the end entity, whose own CRL is clean.
    assertInvalid(result, "REVOCATION", 1);
    assertNotNull(((ValidationResultInvalid) result.getValidationResult()).getCertificateStatus());

    // Now the CA is clean and the end entity is revoked on the CA's CRL, so the failure moves to
    // index 0.
    ca = new TestCerts.Cert("CN=J5 CA2,O=Test,C=AT", caKey).ca(null)
        .issuer(root, rootKey.getPrivate()).crl(writeCrl(TestCerts.crl(root, rootKey.getPrivate(), past))).build();
    ee = new TestCerts.Cert("CN=J5 User2,O=Test,C=AT", eeKey).issuer(ca, caKey.getPrivate()).serial(eeSerial)
        .crl(writeCrl(TestCerts.crl(ca, caKey.getPrivate(), past, eeSerial))).build();
    assertInvalid(validate(profile, ee, ca, root), "REVOCATION", 0);
  }

  @Test
  public void selfIssuedCertificatesInPolicyProcessing() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), newKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    profile.setPolicyProcessing(true);
    X509Certificate ca = new TestCerts.Cert("CN=J5 Int,O=Test,C=AT", caKey).ca(null).policies("1.2.40.9")
        .requireExplicitPolicy(1).issuer(root, rootKey.getPrivate()).build();
    // the CA's self-issued certificates (same name, new key): without policies as the target, the
    // explicit policy is required at its wrap-up
    X509Certificate noPolicy = new TestCerts.Cert("CN=J5 Int,O=Test,C=AT", newKey).issuer(ca, caKey.getPrivate()).build();
    // noPolicy carries the CA's name with a new key, so it is self-issued, and asserts no policy;
    // even with skip 1 on the CA the expected result is a failure at index 0.
    assertInvalid(validate(profile, noPolicy, ca, root), "EXTENSIONS", 0);

    // with anyPolicy as an intermediate: processed though anyPolicy is inhibited
    profile.setInitialAnyPolicyInhibit(true);
    X509Certificate rollover = new TestCerts.Cert("CN=J5 Int,O=Test,C=AT", newKey).ca(null).policies("2.5.29.32.0")
        .issuer(ca, caKey.getPrivate()).build();
    X509Certificate ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).policies("1.2.40.9")
        .issuer(rollover, newKey.getPrivate()).build();
    PKIResult result = validate(profile, ee, rollover, ca, root);
    assertTrue(result.toString(), result.isCertificateValid());
  }

  @Test
  public void selfIssuedIntermediateSkipsNameConstraints() throws Exception {
    // int's rollover certificate (same name, new key) lies outside int's name constraints, as does its alternative name
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), newKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    profile.setNameConstraintsProcessing(true);
    // Int permits only the directory subtree C=AT,O=Bars,OU=Users, which its own name and
    // rollover's lie outside.
    X509Certificate ca = new TestCerts.Cert("C=AT,O=Bars,CN=Int", caKey).ca(null).permitted("C=AT,O=Bars,OU=Users")
        .issuer(root, rootKey.getPrivate()).build();
    X509Certificate rollover = new TestCerts.Cert("C=AT,O=Bars,CN=Int", newKey).ca(null).email("ca@bars.test")
        .issuer(ca, caKey.getPrivate()).build();
    X509Certificate inside = new TestCerts.Cert("C=AT,O=Bars,OU=Users,CN=SIE1", eeKey).issuer(rollover, newKey.getPrivate()).build();
    // rollover is accepted despite its name and e-mail alternative name, and the OU=Users end
    // entity passes.
    assertValid(validate(profile, inside, rollover, ca, root));
    X509Certificate outside = new TestCerts.Cert("C=AT,O=Bars,CN=SIE2", eeKey).issuer(rollover, newKey.getPrivate()).build();
    // SIE2 lacks OU=Users, so Int's constraint still reaches the end entity across the self-issued
    // certificate.
    assertInvalid(validate(profile, outside, rollover, ca, root), "EXTENSIONS", 0);
  }

  @Test
  public void brokenChainGivesIndexOfBrokenCertificate() throws Exception {
    KeyPair rootKey = TestCerts.rsa(), caKey = TestCerts.rsa(), eeKey = TestCerts.rsa();
    X509Certificate root = new TestCerts.Cert("CN=J5 Root,O=Test,C=AT", rootKey).ca(null).build();
    DefaultPKIProfile profile = profile(root);
    // an empty AuthorityKeyIdentifier names no issuer
    X509v3CertificateBuilder b = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(root,
        BigInteger.valueOf(TestCerts.nextSerial()), new Date(System.currentTimeMillis() - TestCerts.DAY),
        new Date(System.currentTimeMillis() + TestCerts.DAY), new X500Name("CN=J5 User,O=Test,C=AT"), eeKey.getPublic())
        .addExtension(Extension.authorityKeyIdentifier, false, new org.bouncycastle.asn1.DERSequence());
    // Built directly with Bouncy Castle because TestCerts.Cert always derives a proper
    // AuthorityKeyIdentifier; issuer name and signature come from the root, only the identifier is
    // empty.
    X509Certificate emptyAki = new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withRSA")
        .build(rootKey.getPrivate())).getEncoded());
    // Despite a genuine signature by the root, the empty identifier makes chaining fail at index
    // 0.
    assertInvalid(validate(profile, emptyAki, root), "CHAINING", 0);

    // the CA is revoked, and the end entity is not signed by the CA's key
    profile.setRevocationChecking(true);
    BigInteger caSerial = BigInteger.valueOf(TestCerts.nextSerial());
    X509Certificate ca = new TestCerts.Cert("CN=J5 CA,O=Test,C=AT", caKey).ca(null).serial(caSerial).issuer(root, rootKey.getPrivate())
        .crl(writeCrl(TestCerts.crl(root, rootKey.getPrivate(), new Date(), caSerial))).build();
    X509Certificate ee = new TestCerts.Cert("CN=J5 User,O=Test,C=AT", eeKey).issuer(ca, eeKey.getPrivate()).build();
    // The expected CHAINING at index 0, not REVOCATION at index 1, shows the broken signature is
    // reported even though the CA above it is revoked.
    assertInvalid(validate(profile, ee, ca, root), "CHAINING", 0);
  }

  private String writeCrl(iaik.x509.X509CRL crl) throws Exception {
    // Each call makes a new, uniquely named temporary file; its file URI is what Cert.crl puts
    // into the distribution point.
    File file = tmp.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(crl.getEncoded());
    }
    return file.toURI().toString();
  }

  @Test
  public void dsaKeyInheritsParameters() throws Exception {
    // DSA pair for the root; the CA and end-entity keys below are generated over the root's P, Q
    // and G so one parameter set serves the whole chain.
    KeyPair rootKey = TestCerts.keyPair("DSA", 2048);
    KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
    DSAParams params = ((DSAPublicKey) rootKey.getPublic()).getParams();
    g.initialize(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
    KeyPair caKey = g.generateKeyPair(), eeKey = g.generateKeyPair();
    X509Certificate root = new TestCerts.Cert("CN=J5 DSA Root,O=Test,C=AT", rootKey).ca(null).build();
    X509Certificate ca = noParams("CN=J5 DSA CA,O=Test,C=AT", caKey, true, root, rootKey.getPrivate());
    X509Certificate ee = noParams("CN=J5 DSA User,O=Test,C=AT", eeKey, false, ca, caKey.getPrivate());
    // ee's key was encoded without parameters, so reading it back gives none.
    assertEquals(null, ((DSAPublicKey) ee.getPublicKey()).getParams());

    PKIResult result = validate(profile(root), ee, ca, root);
    assertTrue(result.toString(), result.isCertificateValid());
    // The working public key in the valid result has been completed with the parameters inherited
    // down from the root, checked here by P.
    DSAPublicKey workingKey = (DSAPublicKey) ((ValidationResultValid) result.getValidationResult()).getPublicKey();
    assertEquals(((DSAPublicKey) rootKey.getPublic()).getParams().getP(), workingKey.getParams().getP());

    // an anchor without parameters, and none configured for it
    X509Certificate bareRoot = noParams("CN=J5 DSA Bare,O=Test,C=AT", rootKey, true, null, rootKey.getPrivate());
    try {
      // bareRoot is self-signed with no parameters and the profile supplies none, so validation
      // throws; fail runs only if it returns, and its AssertionError is not caught below.
      validate(profile(bareRoot), noParams("CN=J5 DSA User,O=Test,C=AT", eeKey, false, bareRoot, rootKey.getPrivate()), bareRoot);
      fail("anchor without key parameters");
    } catch (PKIException e) {
      assertEquals("iaik.pki.pathvalidation.KeyHandler:1", e.getUniqueId());
    }
  }

  /** A DSA certificate whose subject public key carries no domain parameters (self-signed if issuer is null). */
  private static X509Certificate noParams(String subject, KeyPair keys, boolean ca, X509Certificate issuer,
                                          PrivateKey signer) throws Exception {
    // The key info carries the DSA algorithm identifier without parameters and just the public
    // value Y as an INTEGER.
    SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_dsa),
        new ASN1Integer(((DSAPublicKey) keys.getPublic()).getY()));
    X500Name name = new X500Name(subject);
    // Self-signed when issuer is null: the subject name doubles as issuer name, and the authority
    // key identifier comes from the certificate's own key info.
    X500Name issuerName = issuer == null ? name : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
    X509v3CertificateBuilder b = new X509v3CertificateBuilder(issuerName, BigInteger.valueOf(TestCerts.nextSerial()),
        new Date(System.currentTimeMillis() - TestCerts.DAY), new Date(System.currentTimeMillis() + TestCerts.DAY),
        name, spki);
    JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
    // Only a CA gets basic constraints, critical and without a path length; no key usage extension
    // is added.
    if (ca) {
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    }
    b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(spki));
    b.addExtension(Extension.authorityKeyIdentifier, false, issuer == null ? utils.createAuthorityKeyIdentifier(spki)
        : utils.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuer.getPublicKey().getEncoded())));
    return new X509Certificate(b.build(new JcaContentSignerBuilder("SHA256withDSA").build(signer)).getEncoded());
  }
}
