package iaik.pki.store.certstore.directory;

import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.pki.utils.Utils;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

////////////////////////////////////////////////////////////////////////////
// The "real" certificate objects are stored in a directory. They
// are referred by other directories, called "virtualstores", representing
// several indexing mechanisms.
//
// The real directory:
// -------------------
// The real directory is called "subjectdn" and contains a directory for
// each unique subjectDN. This directory is further divided into directories
// for each unique fingerprint. And this finally leads to a certificate file
// (e.g. <rootDir>/subjectdn/<subjectDNhash>/<fingerprint>)
//
// The indexes
// ----------------
// Each index/virtual directory is implemented as a VirtualCertStore having
// an index-entry for each UNIQUE index. E.g. the mail-VirtualCertStore
// has an index-entry for each unique mailaddress X which is referred (by the
// value of an index-entry) by all certificates having X as subjectAltName/rfc822Name.
//
// Each index-entry is a directory containing empty files whose names
// point to the real certificate:
//    <rootDir>/<storeName>/<index>/<subjectDNhash><fingerprint>
//    E.g. <rootDir>/mail/<mailaddressIndex>/<subjectDNhash><fingerprint>
////////////////////////////////////////////////////////////////////////////
public abstract class VirtualCertStore {

  /**
   * Each half of a link name is this long: the subject DN directory name followed by the
   * fingerprint file name, 80 characters in all.
   */
  protected static final int HASH_LENGTH = 40;
  protected static final int DOUBLE_HASH_LENGTH = HASH_LENGTH * 2;

  /**
   * Logging facility.
   */
  protected static Log log_ = LogFactory.getLog("pki");
  
  /** The directory in which the subject DN entries are stored.*/
  protected File subjectDNDirectory_;

  /**
   * The root directory used by all stores.
   */
  protected String rootDirectory_;

  /**
   * If set to <code>true</code>, the store directory is cleared and
   * recreated on initialization.
   */
  protected boolean buildFromScratch_ = true;

  /**
   * Is set to <code>true</code> after the initialization of this
   * virtual store has finished.
   */
  protected boolean initDone_ = false;

  // The directory in which the store is located
  // e.g. : rootDir/mail
  protected File storeDirectory_;


  /**
   * Retrieves the name of this store.<br>
   * E.g. return "mail" if this store holds the
   * index-entries indexed by mail addresses.
   *
   * @return the name of this store.
   */
  public abstract String getName();


  /**
   * Only sub classes should be capable of creating instances.
   * @param certStoreDirectory String
   */
  protected VirtualCertStore(final String certStoreDirectory) {
    rootDirectory_ = certStoreDirectory;
    // getName() runs here, before the subclass constructor body, so subclasses must return the
    // name without relying on their own fields.
    storeDirectory_ = new File(certStoreDirectory, getName());
    subjectDNDirectory_
      = new File(certStoreDirectory, "subjectdn");
  }


  /**
   * Computes the indices for the given certificate. Within the
   * index-entry will be a link to the certificate.
   *
   * @param certificate The certificate to be indexed.
   * @return The computed indices for the given certificate; may be null.
   * @throws DirectoryStoreException If computing of the index value fails.
   */
  public abstract String[] computeIndices(X509Certificate certificate)
  throws DirectoryStoreException;

  /**
   * Stores a certificate in a virtual index directory.
   * This method does neither take any actions nor does it throws an
   * exception if the certificate is already stored in this virtual-store.
   * ATTENTION: This method MUST NOT be invoked prior to storing the corresponding
   * certificate in the subjectdn cert store.
   *
   * @param cert The certificate to store.
   * @param subjectDNLink The link which is to be used within the index directory
   * in order to point to the real certificate.
   * @param index The index in which the certificate is to be added.
   * @param tid The transaction id to be used for logging.
   * @return true if storing was successful; false otherwise.
   */
  private synchronized boolean storeCertificate(final X509Certificate cert, final String subjectDNLink,
                                                final String index, final TransactionId tid)
  throws DirectoryStoreException {
    if (index == null) {
      throw new NullPointerException("Parameter \"index\" must not be null.");
    }
    if (cert == null) {
      throw new NullPointerException("Parameter \"cert\" must not be null.");
    }
    if (subjectDNLink == null) {
      throw new NullPointerException("Parameter \"subjectDNLink\" must not be null.");
    }

    // The layout is <storeDirectory>/<index>/<subjectDNLink>; the empty file carries no data
    // except its name.
    File storeDir = new File(storeDirectory_, index);
    File storeFile = new File(storeDir, subjectDNLink);
    
    try {
      // mkdir is not recursive and its false result is ignored, so an existing index directory is
      // reused. storeDirectory_ must already exist (see initVirtualStore), or createNewFile throws
      // and false is returned.
      storeDir.mkdir();
      // This returns false without error when the entry exists, so storing the same certificate
      // twice changes nothing.
      storeFile.createNewFile();
    } catch (Exception exc) {
      log_.warn(tid,
                "Could not store certificate to " + getName() + " directory cert store: "+
                exc.getMessage(), null);
      return false;
    }
    return true;
  }

  /**
   * Stores a certificate in all virtual store where it is supposed to be referred.
   * This method does neither take any actions nor does it throws an
   * exception if the certificate is already stored in a virtual-store.
   *
   * <p>
   * ATTENTION: This method MUST NOT be invoked prior to storing the corresponding
   * certificate in the subjectdn cert store.
   * </p>
   *
   * @param cert The certificate to store.
   * @param subjectDNLink The link which is to be used within the index directory
   * in order to point to the real certificate.
   * @param tid The transaction id to be used for logging.
   * @return <code>true</code> if storing was successful; <code>false</code> otherwise.
   * @exception DirectoryStoreException If computing the indices fails.
   */
  synchronized boolean storeCertificate(final X509Certificate cert, final String subjectDNLink,
                                        final TransactionId tid)
  throws DirectoryStoreException {
    if (cert == null) {
      throw new NullPointerException("Parameter \"cert\" must not be null.");
    }
    if (subjectDNLink == null) {
      throw new NullPointerException("Parameter \"subjectDNLink\" must not be null.");
    }

    // computeIndices may return null, meaning there is no index for this certificate, and that
    // counts as success.
    String index[] = computeIndices(cert);
    if (index != null) {
      for (int indexI=0; indexI< index.length; indexI++) {

        // The loop stops at the first failing index, and entries already written for earlier
        // indices remain. A null element in the array throws NullPointerException.
        if (!storeCertificate(cert, subjectDNLink, index[indexI], tid)) {
          return false;
        }
      }

      return true;
    } else {  // no index for this certificate
      return true;
    }
  }

  /**
   * Removes a certificate from the corresponding index.
   *
   * @param cert The certificate to be removed.
   * @param subjectDNLink The directory-name of the certificate within the main
   * store.
   * @param tid The transaction id to be used for logging.
   * @return true if removal was successful; false otherwise.
   * @throws DirectoryStoreException If removal fails.
   */
  synchronized boolean removeCertificate(final X509Certificate cert, final String subjectDNLink,
                                         final TransactionId tid)
  throws DirectoryStoreException {
    if (cert == null) {
      throw new NullPointerException("Parameter \"cert\" must not be null.");
    }

    boolean allDeleted = true;
    // The indices are recomputed from the certificate, so they must match those computed when it
    // was stored, or old entries stay behind.
    String index[] = computeIndices(cert);
    if (index != null) {
      for (int i=0; i<index.length; i++) {
        File directory = new File(storeDirectory_, index[i]);
        File f = new File(directory, subjectDNLink);

        try {
          // The file is deleted first so that its index directory can be empty for the cleanup
          // below. delete() returns false when the entry is missing, so removing a certificate
          // that was never indexed here reports false, while the loop still goes on with the other
          // indices.
          boolean deleted = f.delete();

          // check if we dont need this directory anymore
          deleteDirectoryIfEmpty(directory.getAbsolutePath(), tid);
          if (!deleted) {
            allDeleted = false;
          }
        } catch (SecurityException exc) {
          throw new DirectoryStoreException("Could not read "+getName()+
                                             " directory cert store.", exc,
        		  									getClass().getName()+":5");
        }
      }
    }
    return allDeleted;
  }

  /**
   * Deletes a given directory, if it is no longer required. I.e. does not
   * provide any files/subdirectories.
   *
   * @param path The path to the directory to be deleted.
   * @throws DirectoryStoreException If deletion fails.
   */
  private void deleteDirectoryIfEmpty(final String path, final TransactionId tid)
  throws DirectoryStoreException {
    if (path == null) {
      return;
    }

    File f = new File(path);
    String dirs[] = f.list();

    // list() returns null when the path is not a readable directory, and that case goes on to the
    // delete just like an empty directory.
    if ((dirs == null) || (dirs.length < 1)) {
      try {
        Utils.deleteDirectory(path, false, log_, tid);
      } catch (IOException exc) {
        throw new DirectoryStoreException("Could not cleanup virtual cert store: "+getName(),
                                       exc, getClass().getName()+":6");
      }
    } // if
  }

  /**
   * Removes a given virtual cert store.
   *
   * @param tid The transaction id to be used for logging.
   * @throws DirectoryStoreException If removal fails.
   */
  synchronized void clearStore(final TransactionId tid)
  throws DirectoryStoreException
  {
    try {
      // This removes the whole store directory <root>/<name> with all its index entries.
      Utils.deleteDirectory(storeDirectory_.getAbsolutePath(), false, log_, tid);
    } catch (IOException exc) {
      throw new DirectoryStoreException("Could not delete directory for virtual cert store"+
                                     getName(), exc, getClass().getName()+":7");
    }
  }

  /**
   * Creates a virtual cert store on the file system at the location given
   * by "<cert-store-root>/<store name>".
   * If the parameter <code>buildFromScratch_</code> was set to
   * <code>true</code>, the store is cleaned up prior to creation.
   *
   * @param tid The transaction id to be used for logging.
   * @throws DirectoryStoreException If creation of the virtual store fails.
   */
  synchronized void initVirtualStore(final TransactionId tid)
  throws DirectoryStoreException
  {
    log_.debug(tid, "Initializing virtual store "+getName()+" ...", null);

    // When buildFromScratch_ is false nothing on disk is touched, but the store is still marked
    // initialized.
    if (buildFromScratch_) {
      if (storeDirectory_.exists()) {
        // the initialization/clean up
        clearStore(tid);
      }
      // This check is reached both after clearing and on first use. mkdir is not recursive, so the
      // root directory must exist.
      if (!storeDirectory_.exists()) {
        if (!storeDirectory_.mkdir()) {
          throw new DirectoryStoreException("Could not create directory: "+
                                             storeDirectory_.toString(),
                                             null, getClass().getName()+":8");
        }
      }
    }
    initDone_ = true;
  }


  /**
   * Retrieves the SHA - fingerprint of the given certificate.
   *
   * @param cert the certificate of which the SHA - fingerprint is to be computed.
   * @return the SHA - fingerprint of the given certificate.
   */
  static String getFingerPrint(final X509Certificate cert) 
  {
  	return CertUtil.getFingerPrintSHA(cert);
  }


  /**
   * Scans the directory of the given index for certificates.
   * ATTENTION: The method is syncronized in order to avoid writing to the
   * directory store while reading from it.
   *
   * @param index The index name to be found in the directory store.
   * @return the found certificates; may be an empty Set.
   */
  synchronized Set getCertificates(final String index, final TransactionId tid)
  throws DirectoryStoreException {
    File realCertFile;

    // Every empty result is Collections.EMPTY_SET, which is immutable; only a non-empty result is
    // a fresh HashSet.
    if (index == null) {
      return Collections.EMPTY_SET;
    }

    log_.debug(tid, "Searching in "+getName()+" directory store.", null);
    File virtualF = new File(storeDirectory_, index);

    if (!virtualF.exists()) {
      if (log_.isDebugEnabled()) {
        log_.debug(tid,
                  "No certificate found in "+getName()+" directory cert store.", null);
      }
      return Collections.EMPTY_SET;
    }

    Set retSet = new HashSet();
    String subjectDNLinks[] = virtualF.list();

    if ((subjectDNLinks == null) || (subjectDNLinks.length < 1)) {
      if (log_.isDebugEnabled()) {
        log_.debug(tid,
                  "No certificate found in "+getName()+" directory cert store.", null);
      }
      return Collections.EMPTY_SET;
    }

    for (int i=0; i<subjectDNLinks.length; i++) {
      String subjectDNLink = subjectDNLinks[i];
      String subjectDNFingerPrint = null;
      String certFingerPrint = null;
      FileInputStream fis = null;

      try {
        // A name shorter than 80 characters makes substring throw, and that entry is logged and
        // skipped. For example, a 90-character name uses characters 0-39 and 40-79 and ignores the
        // rest.
        subjectDNFingerPrint = subjectDNLink.substring(0, HASH_LENGTH);
        certFingerPrint = subjectDNLink.substring(HASH_LENGTH, DOUBLE_HASH_LENGTH);
      } catch (RuntimeException e) {
        // got corrupted file in cert store
        log_.warn(null, "\""+subjectDNLink+"\" does not point to a certificate in subjectDN"+
                        " cert store (refered from \""+storeDirectory_+Constants.FILE_SEPARATOR+
                        index+"\"): "+e.getMessage(), null);
        continue;
      }

      // The real certificate lies at subjectdn/<first 40 characters>/<next 40 characters>.
      realCertFile = new File(subjectDNDirectory_,
                              subjectDNFingerPrint+Constants.FILE_SEPARATOR+certFingerPrint);

      try {
        fis = new FileInputStream(realCertFile);
        // Missing or unreadable certificates are logged and skipped, so the result can be smaller
        // than the number of entries. Equal certificates collapse into one entry of the set.
        retSet.add(new X509Certificate(fis));
        fis.close();
      } catch (FileNotFoundException exc) {
        log_.warn(null, "Certificate \""+
                        subjectDNLink+"\" does not exist in subjectDN"+
                        " cert store (refered from \""+
                        storeDirectory_+Constants.FILE_SEPARATOR+index+"\"): "+
                        exc.getMessage(), null);
      }
      catch (CertificateException exc) {
        // got corrupted file in cert store
        log_.warn(null, "\""+subjectDNLink+"\" does not point to a certificate in subjectDN"+
                        " cert store (refered from \""+storeDirectory_+Constants.FILE_SEPARATOR+
                        index+"\"): "+exc.getMessage(), null);
      } catch (IOException exc) {
        log_.warn(null, "Could not read certificate from \""+subjectDNLink+"\" in subjectDN"+
                        " cert store (refered from \""+storeDirectory_+Constants.FILE_SEPARATOR+
                        index+"\"): "+exc.getMessage(), null);
      } finally {
        // The stream is closed again after the close above; closeInputStream ignores null and only
        // logs failures.
        closeInputStream(fis);
      }
    } // for ...

    log_.debug(tid, "Found "+retSet.size()+" certificates ...", null);
    return retSet;
  }


  /**
   * Closes the given stream. Normally used in the finally part of a try-
   * catch block.
   *
   * @param is the stream to be closed.
   */
  private void closeInputStream(final InputStream is)
  {
    if (is == null) {
      return;
    }

    try {
      is.close();
    } catch (IOException exc) {
      log_.error(null, "Could not close stream on: "+is, exc);
    }
  }


} // class
