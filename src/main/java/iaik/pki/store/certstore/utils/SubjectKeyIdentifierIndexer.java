/*
 * Computes a lookup key from a certificate's subject key identifier extension by hashing the
 * extension's value bytes with the inherited digest md_. The certificate overload extracts the
 * extension and hands it to the synchronized overload. That overload returns null when no
 * extension is given, so callers must handle a null index.
 */
package iaik.pki.store.certstore.utils;

import iaik.pki.store.certstore.CertStoreException;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.SubjectKeyIdentifier;

/**
 * SubjectKeyIdentifierIndexer is used to retrieve the required indices
 * from subject key identifiers.
 */
public class SubjectKeyIdentifierIndexer extends Indexer {

  protected static SubjectKeyIdentifierIndexer instance_ = 
    new SubjectKeyIdentifierIndexer();
  
  static public SubjectKeyIdentifierIndexer getInstance() {
    return instance_;
  }
  
  /**
   * Not synchronized, because only the delegated overload uses md_; a failure to decode the
   * extension becomes a CertStoreException naming the certificate's subject and serial number.
   */
  public String getSubjectKeyIdentifierIndex(X509Certificate certificate) 
    throws CertStoreException {
    
    try {
      SubjectKeyIdentifier subjectKeyIdentifier = 
        (SubjectKeyIdentifier) certificate.getExtension(SubjectKeyIdentifier.oid);
      
      return getSubjectKeyIdentifierIndex(subjectKeyIdentifier);

    } catch (X509ExtensionInitException e) {
      throw new CertStoreException("Error computing index from subject key " +
          "identifier of certificate " +
          "(subjectDN: \"" + certificate.getSubjectDN() + 
          "\", serial number: \"" + certificate.getSerialNumber() + "\").", 
          e, getClass().getName() + ":1");
    }
  }
  
  public synchronized String 
  getSubjectKeyIdentifierIndex(SubjectKeyIdentifier subjectKeyIdentifier) {
    // A null identifier yields a null index rather than an exception.
    if (subjectKeyIdentifier != null) {
      // get() supplies the raw key identifier bytes, and those bytes are what is hashed.
      return Util.toString(md_.digest(subjectKeyIdentifier.get()), "");
      
    } else {
      return null;
    }
  }
}
