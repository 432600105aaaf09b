/*
 * Turns a subject distinguished name into a lookup key by normalizing the name and hashing its
 * bytes with the inherited digest md_. computeIndex does the hashing. The getSubjectIndex
 * overloads accept a certificate, a Name or a string, bring each to a Name and pass it to the
 * inherited getIndex of IndexerCache.
 */
package iaik.pki.store.certstore.utils;

import iaik.asn1.structures.Name;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.utils.NameUtils;
import iaik.pki.utils.UtilsException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;

/**
 * SubjectDNIndexer retrieves required index.
 *
 */
public class SubjectDNIndexer extends IndexerCache {
  
  protected static SubjectDNIndexer instance_ = new SubjectDNIndexer();
  
  static public SubjectDNIndexer getInstance() {
    return instance_;
  }
  
  /**
   * Synchronized because md_ is shared by all callers of the singleton instance.
   */
  public synchronized String computeIndex(Object object) throws CertStoreException {
    Name subjectDN = null;
    try {
      // The argument must be a Name; any other type is reported as a CertStoreException with code
      // suffix 1.
      subjectDN = (Name) object;
    } catch (ClassCastException e1) {
      throw new CertStoreException(
          "Could not compute index.", e1, getClass().getName() + ":1");
    }
    
    try {
      String normalizedName = NameUtils.getNormalizedName(subjectDN);
      
      return Util.toString(md_.digest(normalizedName.getBytes()), "");
    } catch (UtilsException e) {
      // The message carries the subject's name string, so a failing name can be found in logs.
      throw new CertStoreException(
          "Error computing index for \"" + subjectDN.getName() + "\".",
          null, getClass().getName() + ":2");
    }
  }

  public String getSubjectIndex(X509Certificate certificate) throws CertStoreException {
    return getIndex((Name)certificate.getSubjectDN());
  }

  public String getSubjectIndex(Name subjectDN) throws CertStoreException {
    return getIndex(subjectDN);
  }

  /**
   * The string is parsed into a Name first, so a subject given as text and as a Name go through
   * the same normalization and hashing.
   */
  public String getSubjectIndex(String subject) throws CertStoreException {
    try {
      Name name = NameUtils.getName(subject);
      return getIndex(name);
      
    } catch (UtilsException e) {
      throw new CertStoreException(
          "Error computing subjectDN index.",
          null, getClass().getName() + ":3");
    }
  }
 
}
