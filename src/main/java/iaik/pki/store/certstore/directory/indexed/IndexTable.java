package iaik.pki.store.certstore.directory.indexed;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Abstract super class for tables that map indices to certificates.
 */
public abstract class IndexTable {

  /**
   * Internal table holding certificate fingerprints.
   */
  protected Hashtable table_ = new Hashtable();

  /**
   * The log instance for log messages concerning PKI.
   */
  protected static Log log_ = LogFactory.getLog("pki");
  
  /**
   * Returns the name of this index table.
   * @return the tag of this index table.
   */
  public abstract String getName();

  /**
   * Compute the indices under which the given certificate
   * shall be stored in this @link IndexTable.
   * @param cert the certificate for which the indices
   * are to be computed.
   * @return an array of indices under which the given 
   * certificate shall be stored.
   */
  public abstract String[] computeIndices(X509Certificate cert)
      throws IndexedDirectoryStoreException;

  /**
   * Clones this IndexTable.
   * Each class derived from this class will implement its own method cloneTable().
   * @return an IndexTable that has no content but the same type as this one.
   */
  protected abstract IndexTable cloneTable();

  /**
   * Insert the given certificate into this index table.  The indices for this IndexTable will be computed by @link
   * IndexTable#computeIndices(X509Certificate).  For all indices the certificate will be stored in the table
   * under the @link IndexedDirectoryCertStore#getFingerPrint(X509Certificate).
   * The certificate is regarded as already present, if its fingerprint is already stored under its first index.
   * @param cert the certificate to be added.
   * @return true if the certificate has actually been added.
   */
  synchronized boolean insertCertificate(X509Certificate cert, TransactionId tid)
      throws IndexedDirectoryStoreException {
    String fingerPrint = IndexedDirectoryCertStore.getFingerPrint(cert);
    return insertCertificate(cert, fingerPrint, tid);
  }

  /**
   * Insert the given certificate into this index table.  The indices for this IndexTable will be computed by @link
   * IndexTable#computeIndices(X509Certificate).  For all indices the certificate will be stored in the table
   * under the given fingerprint.
   * The certificate is regarded as already present, if its fingerprint is already stored under its first index.
   * @param cert the certificate to be added.
   * @return true if the certificate has actually been added.
   */
  synchronized boolean insertCertificate(X509Certificate cert, String fingerPrint, TransactionId tid)
      throws IndexedDirectoryStoreException {
    // Each index maps to a set of fingerprints. One certificate may appear under several indices
    // of the same table.
    String[] indices = computeIndices(cert);

    // With an empty indices array nothing is stored, yet true is returned.
    for (int i = 0; i < indices.length; i++) {
      String index = indices[i];
      Set certs = getCerts(index);
      boolean added = certs.add(fingerPrint);

      // Only the first index decides whether the certificate is a duplicate. The method returns
      // before later indices are touched. A fingerprint missing under index 0 but present under
      // later ones still gives true.
      if(i == 0 && !added) {
        log_.debug(tid, new StringBuilder("Certificate already present in \"").append(getName()).append("\" index table.").toString(), null);
        return false;
      }
    }

    return true;
  }

  /**
   * Remove the given certificate from this index table.
   * The certificate will be found by computing its indices using the @link IndexTable#computeIndices(X509Certificate).
   * The fingerprint for the entry is determined by @link IndexedDirectoryCertStore#getFingerPrint(X509Certificate).
   * @param cert the certificate to be removed.
   * @return the filename derived from the certificate's fingerprint.
   */
  synchronized String removeCertificate(X509Certificate cert)
      throws IndexedDirectoryStoreException {
    String fingerPrint = IndexedDirectoryCertStore.getFingerPrint(cert);
    return removeCertificate(cert, fingerPrint);
  }

  /**
   * Remove the given certificate from this index table.
   * The certificate will be found by computing its indices using the @link IndexTable#computeIndices(X509Certificate).
   * @param cert the certificate to be removed.
   * @return the filename derived from the given fingerprint.
   */
  synchronized String removeCertificate(X509Certificate cert, String fingerPrint)
      throws IndexedDirectoryStoreException {
    String[] indices = computeIndices(cert);

    for (int i = 0; i < indices.length; i++) {
      String index = indices[i];
      // This uses table_.get rather than getCerts, so removing an absent certificate never creates
      // empty entries.
      Set certs = (Set) table_.get(index);
      if (certs == null)
        continue;

      certs.remove(fingerPrint);

      // Emptied sets are dropped, so getSize and isEmpty count only indices that still hold
      // certificates.
      if (certs.size() == 0) {
        table_.remove(index);
      }
    }

    // The file name is returned even if the fingerprint was found under none of the indices.
    return IndexedDirectoryCertStore.getFileName(fingerPrint);
  }

  /**
   * Get all certificate fingerprints currently stored in the index table for the given index.
   * @param index the index for which the fingerprints are requested.
   * @return a copy of the set of fingerprints, or an empty set if there are no certificates for the given index.
   */
  synchronized Set getCertificates(String index) {
    Set certs = (Set) table_.get(index);

    if (certs != null) {
      // A copy is returned so callers can neither change the table's sets nor clash with later
      // inserts while iterating.
      HashSet certificates = new HashSet(certs.size());
      certificates.addAll(certs);
      return certificates;
    }

    return new HashSet();
  }

  /**
   * Reset internal table of certificate fingerprints.
   */
  synchronized void clearTable(TransactionId tid) {
    log_.debug(tid, new StringBuilder("Clearing \"").append(getName()).append("\" index table ...").toString(), null);
    if (!table_.isEmpty()) {
      table_.clear();
    }
  }

  /**
   * Get set of certificate fingerprints with the given index.  This method always returns a @link Set.
   * If the index has no certificate associated a new empty set will be allocated and stored.
   * @param index the index which shall be used to retrieve the stored certificates.
   * @return the set of certificates stored with the given index or an empty Set, if there are no certificates
   * stored with this index.
   */
  private synchronized Set getCerts(String index) {
    Set certs = (Set) table_.get(index);

    if (certs == null) {
      certs = new HashSet();
      // The new set is stored before it is returned, so the add in insertCertificate lands in the
      // table. Even a rejected duplicate leaves this entry in place.
      table_.put(index, certs);
    }

    return certs;
  }

  /**
   * Checks whether the index table contains any indices.
   * @return <code>true</code> iff there is no index.
   */
  public boolean isEmpty() {
    // This is not synchronized on this object and relies only on Hashtable's own locking.
    // Concurrent inserts may change the result at any time.
    return table_.isEmpty();
  }

  /**
   * Gets the size (the number of indices) of this index table.
   * @return the number of indices contained in this index table.
   */
  public int getSize() {
    return table_.size();
  }
}
