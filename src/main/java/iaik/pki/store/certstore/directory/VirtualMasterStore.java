package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.Log;
import iaik.logging.LogFactory;
import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

/**
 * This class holds the virtual stores by name and passes every store, remove and search on to all
 * of them.
 */
class VirtualMasterStore {

  /**
   * Logging facility.
   */
  static Log log_ = LogFactory.getLog("pki");


  private Hashtable masterVirtualStore_ = null;

  private File rootDirectory_ = null;

  protected File subjectDNDirectory_ = null;


  /**
   * Creates a virtual master store. <br>
   * If the directory of any of the given virtual stores does not exist,
   * all virtual stores are built from scratch. So the given virtual
   * cert stores _must_ be ready to be initialized.
   *
   * @param rootDirectory The root-directory where to store certificates.
   * @param virtualStores The set of virtual certstores to be managed.
   * @param tid           The transaction id to be used for logging.
   * @exception DirectoryStoreException If building the stores fails.
   */
  VirtualMasterStore(final String rootDirectory, final Set virtualStores,
                     final TransactionId tid)
  throws DirectoryStoreException
  {
    VirtualCertStore virtualCertStore;

    rootDirectory_ = new File(rootDirectory);
    subjectDNDirectory_ = new File(rootDirectory_,  "subjectdn");
    int size = virtualStores.size();

    masterVirtualStore_ = new Hashtable(size);
    boolean buildFromScratch = false;


    Iterator it = virtualStores.iterator();

    // register all virtual certstores
    while (it.hasNext()) {
      virtualCertStore = (VirtualCertStore) it.next();
      // One missing store directory is enough to rebuild every store. The check runs for each
      // store in turn, so all of them get registered.
      buildFromScratch |= checkBuildFromScratch(virtualCertStore);

      // Stores are keyed by getName(), so a later store with the same name replaces the earlier
      // one.
      masterVirtualStore_.put(virtualCertStore.getName(), virtualCertStore);
    }

    if (buildFromScratch) {
      // The rebuild runs after the loop so that every store is registered before it starts.
      buildVirtualStoreFromScratch(tid);
    }
  }

  /**
   * Checks whether the directory representing the given virtual cert store
   * exists. If not, the virtual cert store is scheduled to be built from scratch.
   *
   * @param vcs The virtual cert store to be checked.
   * @return <code>true</code> if virtual cert stores is scheduled to be built
   * from scratch; <code>false</code> otherwise.
   */
  private boolean checkBuildFromScratch(final VirtualCertStore vcs) {
    return !(new File(rootDirectory_, vcs.getName())).exists();
  }

  /**
   * Initializes the virtual stores from scratch.<br>
   * This is necessary if one virtual store does not exist.
   *
   * @param tid The transaction id to be used for logging.
   */
  private synchronized void buildVirtualStoreFromScratch(TransactionId tid)
  throws DirectoryStoreException
  {
    // Every store directory is cleared and recreated first; failures here are only logged.
    initAllStores(tid);
    if (!rootDirectory_.canRead() || !rootDirectory_.canWrite()) {
      throw new DirectoryStoreException(
                "Cannot update store, no read/write access from: "+rootDirectory_.toString(), null,
                this.getClass().getName());
    }

    // Without a subjectdn directory there is nothing to index, and the stores stay empty.
    if (!subjectDNDirectory_.exists()){
      return;
    }

    File certDirs[] = subjectDNDirectory_.listFiles();
    int subjectDNNum = certDirs.length;

    for (int dirI=0; dirI<subjectDNNum; dirI++) {
      File files[] = certDirs[dirI].listFiles();
      if (files == null) {
        continue;
      }

      int certNum = files.length;
      for (int fileI=0; fileI<certNum; fileI++) {
        FileInputStream fis = null;

        try {
          fis = new FileInputStream(files[fileI]);
          X509Certificate cert = new X509Certificate(fis);

          // The link is rebuilt from the certificate instead of from the names on disk.
          // VirtualCertStore.getCertificates splits it 40+40 to find
          // subjectdn/<directoryName>/<fileName>, so both parts must be 40 characters long.
          String directoryName =
            DirectoryNameFormatter.getInstance().getDirectoryName(
              (Name)cert.getSubjectDN());
          String fileName = DirectoryCertStore.getFileName(cert);

          // The result is ignored, so a certificate that cannot be indexed does not stop the
          // rebuild. A DirectoryStoreException from computing indices does stop it.
          storeCertificate(cert, directoryName+fileName, tid);
          fis.close();
        } catch (CertificateException exc) {
          // Files that cannot be read as certificates are logged and skipped.
          log_.info(tid,
                    "Invalid certificate file: "+files[fileI], exc);
        } catch (FileNotFoundException exc) {
          log_.info(tid, "File not found: "+files[fileI], exc);
        } catch (IOException exc) {
          log_.info(tid, "Could not close stream: "+fis, exc);
        } finally {
          closeInputStream(fis);
        }
      }
    }  // for subjectDN directories

  }

  /**
   * Retrieves the virtual cert store of the given type.
   *
   * @param type The virtual cert store's type; e.g. "mail".
   * @return The virtual cert store of the given type.
   */
  VirtualCertStore getVirtualCertStore(final String type)
  {
    if (type == null) {
      return null;
    }

    // An unknown type gives null.
    return (VirtualCertStore) masterVirtualStore_.get(type);
  }

  /**
   * Removes a certificate from all virtual stores.
   *
   * @param cert The certificate to be removed.
   * @param fileName The name of the file to be removed; not null.
   * @param tid The transaction id to be used for logging.
   * @return <code>true</code> if removal was successful; <code>false</code> otherwise.
   * @throws DirectoryStoreException If removal fails.
   */
  synchronized boolean removeCertificate(final X509Certificate cert,
                                         final String fileName, final TransactionId tid)
  throws DirectoryStoreException
  {
    VirtualCertStore vcs = null;

    // Hashtable order is unspecified, so it is not fixed which stores were already handled when
    // the loop returns early.
    for (Enumeration masterEnum = masterVirtualStore_.elements(); masterEnum.hasMoreElements();) {
      vcs = (VirtualCertStore) masterEnum.nextElement();
      // The loop stops at the first store that reports false, and stores not yet visited keep
      // their entries. A store also reports false when an expected entry was already missing.
      if (!vcs.removeCertificate(cert, fileName, tid)){
        // got an error - return immediately
        log_.debug(tid, "Could not remove certificate from "+vcs.getName()+
                        " directory store.", null);
        return false;
      }
    }

    return true;
  }

  /**
   * Stores a certificate in all virtual cert stores which are are capable
   * to manage this certificate (e.g. "mail" is capable to manage
   * mail-addresses).<br>
   * This method does neither take any actions nor does it throws an
   * exception if the certificate is already stored in a virtual-store.
   * <br>
   * ATTENTION: This method MUST NOT be invoked prior to storing the corresponding
   * certificate in the subjectdn cert store.
   *
   * @param cert The certificate to store.
   * @param fileName The link to the certificate which has been
   *                 stored in the subjectdn-directory. This is also the link
   *                 in the virtual-directories. Not null.
   * @param tid The transaction id to be used for logging.
   * @exception DirectoryStoreException If storing fails. In this case we may have partially
   *                                       stored the certificate.
   */
  synchronized boolean storeCertificate(final X509Certificate cert, final String fileName,
                                        final TransactionId tid)
  throws DirectoryStoreException
  {
    VirtualCertStore vcs = null;

    for (Enumeration masterEnum = masterVirtualStore_.elements(); masterEnum.hasMoreElements();) {
      vcs = (VirtualCertStore) masterEnum.nextElement();
      // The loop stops at the first failure, and stores already handled keep their entries, so the
      // certificate may end up indexed in only some stores.
      if (!vcs.storeCertificate(cert, fileName, tid)){
        // got an error - return immediately
        log_.info(tid,  "Could not store certificate to "+vcs.getName()+
                        " directory store.", null);

        return false;
      }
    }

    return true;
  }

  /**
   * Searches the given index in the virtual store of the given type.
   * ATTENTION: The method is syncronized in order to avoid writing to the
   * directory store while reading from it.
   *
   * @param type the type of the underlying virtual directory; may be null,
   *        in which case all virtual stores are searched; e.g. "mail".
   * @param index The index name to be found in the directory store.
   * @return the found certificates; may be an empty Set; null if there
   *         is no virtual store of the given type.
   */
  synchronized Set getCertificates(final String index, final String type,
                                   final TransactionId tid)
  throws DirectoryStoreException
  {
    if (index == null) {
      return Collections.EMPTY_SET;
    }

    // A null type searches every store with the same index string.
    if (type == null) {
      return getCertificates(index, tid);
    }

    VirtualCertStore vcs = (VirtualCertStore) masterVirtualStore_.get(type);

    // Null here, unlike an empty set, tells the caller that no store of this type exists.
    if (vcs == null) {
      return null;
    }

    return vcs.getCertificates(index, tid);
  }

  /**
   * Searches the given index in all virtual stores.
   * ATTENTION: The method is syncronized in order to avoid writing to the
   * directory store while reading from it.
   *
   * @param index The index name to be found in the directory store.
   * @return the found certificates; may be an empty Set.
   */
  synchronized Set getCertificates(final String index, final TransactionId tid)
  throws DirectoryStoreException
  {
    if (index == null) {
      return Collections.EMPTY_SET;
    }

    Set certsOfAllTypes = new HashSet();
    Set certsOfSingleType = null;
    VirtualCertStore vcs = null;

    for (Enumeration masterEnum = masterVirtualStore_.elements(); masterEnum.hasMoreElements();) {
      vcs = (VirtualCertStore) masterEnum.nextElement();
      // VirtualCertStore.getCertificates never returns null, so no null check is needed. The union
      // lists a certificate found in several stores only once.
      certsOfSingleType = vcs.getCertificates(index, tid);

      if (!certsOfSingleType.isEmpty()) {
        certsOfAllTypes.addAll(certsOfSingleType);
      }
    }

    return certsOfAllTypes;
  }

  /**
   * Initializes all registered virtual cert stores. Stores which
   * cannot be initialized are logged and skipped.
   *
   * @param tid The transaction id to be used for logging.
   */
  private void initAllStores(final TransactionId tid)
  {
    log_.info(tid, "Deleting all virtual stores.", null);
    VirtualCertStore store = null;

    for (Enumeration masterEnum = masterVirtualStore_.elements(); masterEnum.hasMoreElements();) {
      try {
        store = (VirtualCertStore) masterEnum.nextElement();
        // A store that fails to initialize is logged, and the remaining stores are still
        // initialized.
        store.initVirtualStore(tid);
      } catch (DirectoryStoreException exc) {
        log_.error(tid, "Could not init store: "+store.getName(), exc);
      }
    }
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
}
