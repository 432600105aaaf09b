/*
 * Reads a plain, sectioned profile stream through PlainReader and builds a DefaultPKIProfile from
 * it. getPKIProfile first chooses one trust store from the database, directory and memory trust
 * store sections, and it fails when none is present. It then applies optional settings from the
 * Common and Policy sections, setting each one only when its entry appears, so absent settings
 * keep the profile's defaults. Finally it adds a per-URI maximum revocation age from every
 * MaxRevocationAge section.
 */
package iaik.pki.config.plain;

import iaik.asn1.structures.AlgorithmID;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.DefaultPKIProfile;
import iaik.pki.PKIProfile;
import iaik.pki.config.ParserException;
import iaik.pki.config.ProfileLoader;
import iaik.pki.store.truststore.DefaultTrustStoreProfile;
import iaik.pki.store.truststore.TrustStoreProfile;

import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads IAIK-PKI profiles from plain file(s).
 *
 */
public class PlainProfileLoader extends AbstractPlainLoader implements ProfileLoader {

  /** Our logger */
  protected static Log log_ = LogFactory.getLog("pki");

  /** {@inheritDoc} */
  public String getType() {
    // Names the format this loader handles, the same string the configuration loader returns.
    return "plain";
  }
  
  /** {@inheritDoc} */
  public PKIProfile getPKIProfile(TransactionId tid, InputStream is) throws ParserException {
    log_.debug(tid, "Reading Plain PKI profile", null);
    PlainReader reader = new PlainReader(is);
    TrustStoreProfile tsProfile = null;
    // The three trust store sections are checked in a fixed order, and each one found replaces the
    // previous result, so a file with both directory and memory sections ends up with the memory
    // store.
    Section ts = reader.getSection("DataBaseTrustStore");
    if (ts != null) {
      log_.debug(tid, "Found data-base trust-store and set into profile.", null);
      tsProfile = readTrustStore(ts, "database");
    }
    ts = reader.getSection("DirectoryTrustStore");
    if (ts != null) {
      log_.debug(tid, "Found directory trust-store and set into profile.", null);
      tsProfile = readTrustStore(ts, "directory");
    }
    ts = reader.getSection("MemoryTrustStore");
    if (ts != null) {
      String id = readString(ts, "id", false);
      log_.debug(tid, "Found memory trust-store and set into profile.", null);
      tsProfile = new DefaultTrustStoreProfile(id, "memory", null);
    }
    // This is reached only when none of the three trust store sections exist.
    if (tsProfile == null) {
      throw new ParserException("No trust-store specified.", null, "PlainFrofileLoader:0");
    }
    DefaultPKIProfile profile = new DefaultPKIProfile(tsProfile);
    Section s2 = reader.getSection("Common");
    if (s2 != null) {
      // The value is read before the presence check, so an absent entry gives -1, which is never
      // applied; a negative value throws, and 0 is accepted.
      int autoAddCertificates = readInt(s2, "autoAddCertificates", true, true);
      if (s2.getParameter("autoAddCertificates") != null) {
        log_.debug(tid, "Found auto-add-certs paramter in plain profile: " + autoAddCertificates, null);
        profile.setAutoAddCertificates(autoAddCertificates);
      }
      boolean aia = readBoolean(s2, "useAuthorityInfoAccess", true);
      if (s2.getParameter("useAuthorityInfoAccess") != null) {
        log_.debug(tid, "Found AIA paramter in plain profile: " + aia, null);
        profile.setUseAuthorityInfoAccess(aia);
      }
      // readLong applies no sign check, so a negative value such as -5 is set on the profile as
      // written.
      long maxRevocationAge = readLong(s2, "maxRevocationAge", true);
      if (s2.getParameter("maxRevocationAge") != null) {
        log_.debug(tid, "Found global max revocation age paramter in plain profile: " + maxRevocationAge, null);
        profile.setMaxRevocationAge(maxRevocationAge);
      }
      String serviceOrder = readString(s2, "serviceOrder", true);
      if (serviceOrder != null) {
        // Entries are comma separated and trimmed, so "ocsp, crl" yields "ocsp" and "crl".
        // Empty entries are dropped, e.g. "a,,b" gives two.
        StringTokenizer tokenizer = new StringTokenizer(serviceOrder, ",");
        Vector serVector = new Vector();
        while (tokenizer.hasMoreElements()) {
          serVector.addElement(tokenizer.nextToken().trim());
        }
        String[] serUrls = new String[serVector.size()];
        serVector.copyInto(serUrls);
        log_.debug(tid, "Found service order paramter in plain profile: " + Arrays.asList(serUrls), null);
        profile.setPreferredServiceOrder(serUrls);
      }
      String ocspRequestHashAlgorithm = readString(s2, "ocspRequestHashAlgorithm", true);
      if (ocspRequestHashAlgorithm != null) {
        try {
          log_.debug(tid, "Found ocsp hash paramter in plain profile: " + ocspRequestHashAlgorithm, null);
          // The name is resolved through AlgorithmID.getAlgorithmID, and an unknown name becomes a
          // ParserException that aborts the whole load.
          profile.setOCSPRequestHashAlgorithm(AlgorithmID.getAlgorithmID(ocspRequestHashAlgorithm));
        }
        catch (NoSuchAlgorithmException e) {
          throw new ParserException("No such algorithm.", e, "PlainProfileLoader:1");
        }
      }
      // As with the other flags, any value other than "true" in any case counts as false, and the
      // flag is set only when its entry is present.
      boolean policyProcessing = readBoolean(s2, "policyProcessing", true);
      if (s2.getParameter("policyProcessing") != null) {
        log_.debug(tid, "Found enable policy processing paramter in plain profile: " + policyProcessing, null);
        profile.setPolicyProcessing(policyProcessing);
      }
      boolean nameConstraintsProcessing = readBoolean(s2, "nameConstraintsProcessing", true);
      if (s2.getParameter("nameConstraintsProcessing") != null) {
        log_.debug(tid, "Found enable name-constraints processing paramter in plain profile: " + nameConstraintsProcessing, null);
        profile.setNameConstraintsProcessing(nameConstraintsProcessing);
      }
      boolean revocationChecking = readBoolean(s2, "revocationChecking", true);
      if (s2.getParameter("revocationChecking") != null) {
        log_.debug(tid, "Found enable revocation checking paramter in plain profile: " + revocationChecking, null);
        profile.setRevocationChecking(revocationChecking);
      }
    }
    
    Section s3 = reader.getSection("Policy");
    if (s3 != null) {
      String initialPolicySetStr = readString(s3, "initialPolicySet", true);
      if (initialPolicySetStr != null) {
        // Only the space character separates policies, so "a b" gives two entries while a tab
        // stays inside a token, and the HashSet drops duplicates, so "x x y" yields a set of two.
        StringTokenizer tokenizer = new StringTokenizer(initialPolicySetStr, " ");
        Vector ipsVector = new Vector();
        while (tokenizer.hasMoreElements()) {
          ipsVector.addElement(tokenizer.nextElement());
        }
        String[] initPolicies = new String[ipsVector.size()];
        ipsVector.copyInto(initPolicies);
        log_.debug(tid, "Found initial policy set paramter in plain profile: " + Arrays.asList(initPolicies), null);
        profile.setInitialPolicySet(new HashSet(Arrays.asList(initPolicies)));
      }
      // The three policy flags follow the same rule: each is set only when its entry is present,
      // and only "true" in any case enables it.
      boolean initialPolicyMappingInhibit = readBoolean(s3, "initialPolicyMappingInhibit", true);
      if (s3.getParameter("initialPolicyMappingInhibit") != null) {
        log_.debug(tid, "Found initial policy mapping inhibit paramter in plain profile: " + initialPolicyMappingInhibit, null);
        profile.setInitialPolicyMappingInhibit(initialPolicyMappingInhibit);
      }
      boolean initialExplicitPolicy = readBoolean(s3, "initialExplicitPolicy", true);
      if (s3.getParameter("initialExplicitPolicy") != null) {
        log_.debug(tid, "Found initial explicit policy paramter in plain profile: " + initialExplicitPolicy, null);
        profile.setInitialExplicitPolicy(initialExplicitPolicy);
      }
      boolean initialAnyPolicyInhibit = readBoolean(s3, "initialAnyPolicyInhibit", true);
      if (s3.getParameter("initialAnyPolicyInhibit") != null) {
        log_.debug(tid, "Found initial any policy inhibit paramter in plain profile: " + initialAnyPolicyInhibit, null);
        profile.setInitialAnyPolicyInhibit(initialAnyPolicyInhibit);
      }      
    }
    
    // These per-URI ages are added after the global maxRevocationAge from the Common section.
    Section[] s = reader.getSections("MaxRevocationAge");
    for (int i=0; i<s.length; i++) {
      addMaxRevocationAge(tid, s[i], profile);
    }
    
    return profile;
  }

  private static void addMaxRevocationAge(TransactionId tid, Section section, DefaultPKIProfile profile) throws ParserException {
    // Both uri and value are mandatory, and value must parse as a long but may be negative.
    String uri = readString(section, "uri", false);
    long value = readLong(section, "value", false);
    log_.debug(tid, "Adding max revocation age in plain profile: uri=" + uri + "  value=" + value, null);
    profile.setMaxRevocationAge(uri, value);
  }

  private static TrustStoreProfile readTrustStore(Section section, String type) throws ParserException {
    // Both id and uri are mandatory, and the store type comes from the caller.
    String id = readString(section, "id", false);
    String url = readString(section, "uri", false);
    return new DefaultTrustStoreProfile(id, type, url);
  }

}
