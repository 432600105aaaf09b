package iaik.pki.store.certstore.directory;

import iaik.asn1.structures.Name;
import iaik.logging.TransactionId;
import iaik.pki.store.certstore.AbstractCertStore;
import iaik.pki.store.certstore.CertStore;
import iaik.pki.store.certstore.CertStoreException;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.selector.CertSelector;
import iaik.pki.store.certstore.selector.DefaultCertSelector;
import iaik.pki.store.certstore.selector.email.DefaultEmailCertSelector;
import iaik.pki.store.certstore.selector.email.EmailCertSelectorFactory;
import iaik.pki.store.certstore.selector.is.DefaultIssuerSerialCertSelector;
import iaik.pki.store.certstore.selector.is.IssuerSerialCertSelectorFactory;
import iaik.pki.store.certstore.selector.kv.DefaultKeyValueCertSelector;
import iaik.pki.store.certstore.selector.kv.KeyValueCertSelectorFactory;
import iaik.pki.store.certstore.selector.sdn.DefaultSubjectDNCertSelector;
import iaik.pki.store.certstore.selector.ski.DefaultSubjectKeyIdentifierCertSelector;
import iaik.pki.store.certstore.selector.ski.SubjectKeyIdentifierCertSelectorFactory;
import iaik.pki.utils.CertUtil;
import iaik.pki.utils.Constants;
import iaik.x509.X509Certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.Vector;

/**
 * File system implementation of the CertStore interface. Certificates are kept below the
 * "subjectdn" directory of the store's root directory, in a sub directory named by the hashed
 * normalized subject DN (see {@link DirectoryNameFormatter}) and a file named by the
 * certificate's SHA fingerprint. Certificates found in the "toBeAdded" and "toBeRemoved"
 * directories are added to or removed from the store when the store is opened or queried.
 * 
 * @see DirectoryCertStoreParameters 
 * @see DirectoryCertSelector
 */
class DirectoryCertStore extends AbstractCertStore implements CertStore {
  /**
   * Virtual master store: responsible for storing additional virtual certificate information
   * of the regular cert store. {@see VirtualMasterStore}.
   */
  protected VirtualMasterStore virtualMasterStore_;

  /**
   * True if this store is created and opened read only.
   */
  protected boolean readOnly_;

  /**
   * The parameters this certstore has been created with.
   */
  protected DirectoryCertStoreParameters params_;

  /**
   * Root directory of this certstore.
   */
  protected File baseDir_;

  /**
   * Subject DN directory of this certstore.
   */
  protected File subjectDNDir_;

  /**
   * True if the "toBeAdded" directory of this certstore exists.
   */
  protected boolean addUpdate_ = false;

  /**
   * True if the "toBeRemoved" directory of this certstore exists.
   */
  protected boolean removeUpdate_ = false;

  /**
   * Add update directory of this certstore.
   */
  protected File addDir_;

  /**
   * Remove update directory of this certstore.
   */
  protected File removeDir_;

  /**
   * Constructor taking the parameters for this store, creating a new directory archive
   * if the parameters request a new store and it isn't <code>readOnly</code>.
   * 
   * @param params the parameters which have to be specific for this implementation
   * @param transactionId the transaction id, may be <code>null</code>
   * @exception DirectoryStoreException if anything goes wrong
   * @exception NullPointerException if the <code>CertStoreParameters</code> or the root directory are <code>null</code>
   */
  DirectoryCertStore(DirectoryCertStoreParameters params, TransactionId transactionId) throws DirectoryStoreException {
    // The constructor validates in order: null parameters, null root directory, type, then the
    // directory layout, then read and write permission. The toBeAdded and toBeRemoved directories
    // are only processed after all of these checks pass.
    super();

    if (params == null) {
      throw new NullPointerException("Directory store parameters mustn't be null");
    }

    if (params.getRootDirectory() == null) {
      throw new NullPointerException("Root directory mustn't be null");
    }

    // Only "directory" parameters are accepted. The handler casts the parameters first, so other
    // parameter classes fail there with a ClassCastException.
    if (!params.getType().equals("directory")) {
      throw new DirectoryStoreException("Parameters not suitable for this type of certstore", null,
          new StringBuilder(String.valueOf(getClass().getName())).append(":1").toString());
    }

    params_ = params;
    readOnly_ = params.isReadOnly();
    baseDir_ = new File(params.getRootDirectory());
    subjectDNDir_ = new File(baseDir_, "subjectdn");

    if (!subjectDNDir_.exists()) {
      // A missing subjectdn directory is an error unless the parameters ask for a new store.
      if (params.createNew() == false) {
        throw new DirectoryStoreException(
            new StringBuilder(
                "CertStore sub directory (\"").append(subjectDNDir_.toString()).append(
                "\") doesn't exist.").toString(), null, new StringBuilder(String.valueOf(
                getClass().getName())).append(":2").toString());
      }

      // A new store has to be written, so a read only store can't be created, only opened.
      if (readOnly_) {
        throw new DirectoryStoreException(new StringBuilder(
            "Can't create a NEW read only directory: ").append(
            subjectDNDir_.toString()).toString(), null, new StringBuilder(String.valueOf(
            getClass().getName())).append(":3").toString());
      }

      log_.debug(null, new StringBuilder(
          "Creating new directory archive: ").append(
          subjectDNDir_.toString()).toString(), null);

      // mkdirs also creates the root directory if needed, so the permission checks below see an
      // existing directory.
      if (!subjectDNDir_.mkdirs()) {
        throw new DirectoryStoreException(
            new StringBuilder("Can't create directory: ").append(
                subjectDNDir_.toString()).toString(), null,
                new StringBuilder(String.valueOf(getClass().getName())).append(
                        ":4").toString());
      }
    } else {
      // An existing store is reused even when createNew is requested; this is only logged.
      if (params.createNew()) {
        log_.debug(transactionId, new StringBuilder().append(subjectDNDir_).append(
        " already exists").toString(), null);
      }
    }

    if (!baseDir_.canRead()) {
      throw new DirectoryStoreException(new StringBuilder(
          "Can't read from directory: ").append(
          baseDir_.toString()).toString(), null, new StringBuilder(String.valueOf(
          getClass().getName())).append(":5").toString());
    }

    // Write permission is only required when the store isn't read only.
    if (!readOnly_) {
      if (!baseDir_.canWrite()) {
        throw new DirectoryStoreException(new StringBuilder(
            "Can't write to directory: ").append(
            baseDir_.toString()).toString(), null,
            new StringBuilder(String.valueOf(getClass().getName())).append(
                    ":6").toString());
      }
    }

    // Create virtual certstore.
    virtualMasterStore_ = new VirtualMasterStore(params_.getRootDirectory(), params_.getVirtualStores(), transactionId);

    // The virtual master store must exist before this point, because adding pending certificates
    // goes through storeCertificate, which writes to it.
    if (isReadOnly()) {
      // A read only certstore doesn't process the toBeAdded directory.
      log_.debug(transactionId,
          "Certstore read only; toBeAdded directory not used", null);
    } else {
      // For a read only store the update flags stay false, so addDir_ and removeDir_ are never
      // used.
      checkUpdates(transactionId);
    }

    if (addUpdate_) {
      addCertificates(transactionId);
    }

    // Additions run before removals. A failed removal throws here, so the store isn't created.
    if (removeUpdate_) {
      removeCertificates(transactionId);
    }
  }

  /**
   * The SHA fingerprint makes the file name unique per certificate. Storing the same certificate
   * again overwrites its file instead of adding a second one.
   */
  protected static String getFileName(X509Certificate cert) {
    return CertUtil.getFingerPrintSHA(cert);
  }

  /**
  * <p>Getter for the parameter used for creating this store.
  * </p>
  * @return the parameters used for creating this store
  */
  @Override
  public CertStoreParameters getParameters() {
    return params_;
  }

  public synchronized X509Certificate[] getCertificates(CertSelector selector, TransactionId tid)
    throws CertStoreException {

    log_.debug(tid, "Trying to get certificate from directory cert store.", null);

    // The flags are only set when the store is opened, but the directories are listed again on
    // every query. Files placed there later are picked up while the directory exists.
    if (addUpdate_) {
      log_.debug(tid, "Checking for new certificates to be added", null);
      addCertificates(tid);
    }

    if (removeUpdate_) {
      log_.debug(tid, "Checking for new certificates to be removed", null);
      removeCertificates(tid);
    }

    File f = null;
    VirtualCertStore vcs = null;

    try {
      // The subject DN lookup reads the files directly from the hashed directory. Every other
      // selector goes through the virtual store index.
      if (selector instanceof DefaultSubjectDNCertSelector) {
         Name subjectDN = ((DefaultSubjectDNCertSelector) selector).getSubjectDN();

         f = new File(subjectDNDir_, DirectoryNameFormatter.getInstance().getDirectoryName(subjectDN));

      } else {

        if (selector instanceof DefaultCertSelector) {
          // The conversion result is cast, so a result that isn't a DirectoryCertSelector ends up
          // in the ClassCastException handler below (":9").
          DirectoryCertSelector certSelector = (DirectoryCertSelector) convertDefaultCertSelector(selector, tid);

          if (certSelector == null) {
            throw new DirectoryStoreException(new StringBuilder(
              "Cert selector \"").append(selector.getClass().getName()).append("\" not supported by DirectoryCertStore.").toString(),
              null,
              new StringBuilder(String.valueOf(getClass().getName())).append(":7").toString());
          }

          // get the index
          String index = certSelector.getIndex();

          // Now search for certificates in the matching virtual certstore.
          Set certs = null;

          vcs = virtualMasterStore_.getVirtualCertStore(certSelector.getSelectorName());

          // With no virtual store registered under the selector name, the master store answers the
          // index lookup.
          if (vcs == null) {
            // No virtual certstore for this selector name, asking the master store.
            certs = virtualMasterStore_.getCertificates(index, tid);
          } else {
            // matching virtual certstore found, get certs.
            certs = vcs.getCertificates(index, tid);
          }

          // These results come from the index and are returned without calling selector.matches.
          // An empty or null result gives a zero length array, never null.
          if ((certs == null) || certs.isEmpty()) {
            return new X509Certificate[0];
          } else {
            X509Certificate[] retCerts = new X509Certificate[certs.size()];

            return (X509Certificate[]) certs.toArray(retCerts);
          }
        } else {
          // Selector unknown
          throw new DirectoryStoreException(
            new StringBuilder("Unknown selector type: ").append(selector.toString()).toString(), null,
            new StringBuilder(String.valueOf(getClass().getName())).append(":8").toString());
        }
      }
    } catch (ClassCastException exc) {
      throw new DirectoryStoreException("Error during converting classes.",
        exc, new StringBuilder(String.valueOf(getClass().getName())).append(":9").toString());
    }

    if ((f != null) && f.exists()) {

      Vector v = new Vector();

      // list() returns null if f isn't a readable directory. That case falls through to an empty
      // result.
      String[] files = f.list();

      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          String fileName = new StringBuilder(
            String.valueOf(f.getPath())).append(Constants.FILE_SEPARATOR).append(files[i]).toString();

          FileInputStream fis = null;

          try {
            fis = new FileInputStream(fileName);

            X509Certificate cert = new X509Certificate(fis);

            // The stream is closed here and again in finally. Closing a FileInputStream twice has
            // no effect.
            fis.close();

            // All certificates in this directory share the hashed normalized subject DN. The
            // selector still decides which ones match.
            if (selector.matches(cert, tid)) {
              v.add(cert);
            }
          } catch (Exception ex) {
            log_.error(tid, "Can't load certifcate file from store", ex);
          }
          finally {
            if (fis != null) {
              try {
                fis.close();
              } catch (IOException e) {
                log_.error(tid, "Error while closing file", e);
              }
            }
          }
        }
      }

      X509Certificate[] certArray = new X509Certificate[v.size()];

      log_.debug(tid,
        new StringBuilder("Found ").append(certArray.length).append(" certificates in the directory cert store").toString(),
        null);

      return (X509Certificate[]) v.toArray(certArray);
    }

    // No files matching name.

    log_.debug(tid, "No matching certificate found", null);

    return new X509Certificate[0];
  }

  /**
   * Method responsible for storing a X509 certificate to the DirectoryCertStore. </p> The method takes the SubjectDN of
   * the certificate and formats it according to {@link DirectoryNameFormatter#getDirectoryName(Name)}. A directory with
   * this name is created under the SubjectDN directory (see {@link DirectoryCertStore}). {@link
   * VirtualMasterStore#storeCertificate(X509Certificate, String, TransactionId)} is responsible for storing all the
   * necessary information to the VirtualStores, which themselves might write to the file system. If the
   * VirtualMasterStore returns <i>false </i> or the certificate can't be written to the SubjectDN directory, the
   * method calls virtualMasterStore_.removeCertificate, deletes the created directory if it's empty again and throws
   * an Exception.
   * 
   * @param cert the X509Certificate to store
   * @param tid an optional transaction id
   * @throws CertStoreException if the store is read only or the certificate could not be stored
   */
  @Override
  public synchronized void storeCertificate(X509Certificate cert, TransactionId tid)
    throws CertStoreException {
    if (cert == null) {
      throw new NullPointerException("Argument \"cert\" must not be null.");
    }
    // The null check comes before the read only check, so a null certificate always fails with
    // NullPointerException.
    if (readOnly_)
      throw new CertStoreException("Can't store certificate to read only store",
        null,
        new StringBuilder(String.valueOf(getClass().getName())).append(":10").toString());

    // Get SubjectDN
    File directory = null;
    String directoryName = null;
    try {
      // The same normalized subject DN always maps to the same directory, so all certificates of
      // one subject share it.
      directoryName = DirectoryNameFormatter.getInstance().getDirectoryName((Name) cert.getSubjectDN());
      // Create
      directory = new File(subjectDNDir_, directoryName);
    } catch (DirectoryStoreException e) {
      throw new CertStoreException("Can't store certificate", e,
          new StringBuilder(String.valueOf(getClass().getName())).append(":11").toString());
    }

    if (!directory.exists()) {

      if (!directory.mkdirs())
        throw new CertStoreException(new StringBuilder(
            "Can't create directory ").append(
            directory.toString()).toString(), null, new StringBuilder(String.valueOf(getClass().getName())).append(":12")
            .toString());

    }

    FileOutputStream fos = null;
    String fileName = getFileName(cert);
    // The link is the directory name directly followed by the file name, with no separator. For
    // example, directory "ab12" and fingerprint "cd34" give "ab12cd34". removeCertificate builds
    // the same key and must stay in step.
    String subjectDNLink = new StringBuilder(String.valueOf(directoryName)).append(fileName).toString();
    boolean stored = false;

    // The virtual stores are updated before the file is written. If they return false, nothing is
    // written and stored stays false.
    if (virtualMasterStore_.storeCertificate(cert, subjectDNLink, tid)) {
      try {
        File f = new File(directory, fileName);

        if (log_.isDebugEnabled()) {
          log_.debug(tid,
            new StringBuilder("storing cert \"").append(
            cert.getSubjectDN()).append("\" to: ").append(
            f.getAbsoluteFile()).toString(), null);
        }

        fos = new FileOutputStream(f);

        cert.writeTo(fos);
        stored = true;
      } catch (IOException iox) {
        log_.warn(tid, "Error when writing to file.", iox);
      }
      finally {
        if (fos != null) {
          try {
            fos.flush();
            fos.close();
          } catch (IOException e) {
          }
        }
      }
    }

    // On failure the virtual entry is undone. The directory is deleted only if it is empty, so
    // other certificates of the same subject are kept.
    if (!stored) {
      log_.warn(tid, "Could not add certificate to directory cert store.", null);
      virtualMasterStore_.removeCertificate(cert, subjectDNLink, tid);
      if (directory.exists()) {
        File[] files = directory.listFiles();
        if (files.length == 0) {
          directory.delete();
        }
      }
      throw new CertStoreException("Could not store certificate.", null,
          new StringBuilder(String.valueOf(getClass().getName())).append(":14").toString());
    }
  }

  /**
   * @see Store#getUniqueID()
   * @return the unique identifier for this store
   */
  @Override
  public String getUniqueID() {
    return params_.getId();
  }

  /**
   * Returns true if this certstore has been opened read only
   * @return true if this certstore has been opened as read only
   */
  @Override
  public boolean isReadOnly() {
    return readOnly_;
  }

  /**
   * @see CertStore#getType()
   * @return <i>"directory"</i> for this implementation
   */
  public String getType() {
    return "directory";
  }

  /**
   * The method removes a certificate from the DirectoryCertStore. </p> The method tries to remove a certificate,
   * creating a link by getFileName(cert) and the DirectoryNameFormatter#getDirectoryName(Name)) of the SubjectDN,
   * where this certificate is supposed to be found. If the matching file is found in the
   * matching directory under subjectdn, the DirectoryCertStore first calls
   * virtualMasterStore_.removeCertificate(X509Certificate, String, TransactionId) and deletes the certificate and if
   * the directory is empty, this too. </p> If any of those fails, the DirectoryCertStore tries to store the Certificate
   * again into virtualMasterStore_ via <code>virtualMasterStore_.storeCertificate(X509Certificate, String, TransactionId).</code>
   * 
   * @param cert the certificate to remove
   * @param tid an optional transaction id
   * @throws CertStoreException if the directory name of the certificate can't be created
   * @return boolean indicating if the certificate was removed successfully
   */
  @Override
  protected synchronized boolean removeCertificate(X509Certificate cert, TransactionId tid)
    throws CertStoreException {

    // A null certificate fails here before any directory name is derived.
    if (cert == null) {
      throw new NullPointerException("Can't remove null.");
    }

    try {
      String directoryName = DirectoryNameFormatter.getInstance().getDirectoryName((Name) cert.getSubjectDN());
      String fileName = getFileName(cert);
      File directory = new File(subjectDNDir_, directoryName);
      File f = new File(directory,fileName);
      String subjectDNLink = new StringBuilder(String.valueOf(directoryName)).append(fileName).toString();

      // A certificate that isn't on disk counts as removed: the method returns true without
      // touching the virtual stores.
      if (f.exists()) {
        boolean deleted = false;
          // The file is deleted only after the virtual stores drop the entry, so no index entry is
          // left pointing at a deleted file.
          if (virtualMasterStore_.removeCertificate(cert, subjectDNLink, tid)) {
            if (f.delete()) {
              // Deleted file, can we delete the directory?
              if (directory.list().length == 0) {
                // Deleting directory
                if (!directory.delete()){
                    log_.info(tid, "Can't remove directory.", null);
                }
              }
              deleted = true;
            } else {
              log_.warn(tid,
                  new StringBuilder("Cannot delete file ").append(f).append("from directory cert store.").toString(),
                  null);
            }
          }
          if (deleted) {
            log_.debug(tid, "Successfully removed certificte from directory store.", null);
          } else {
            // If the virtual removal or the file deletion fails, the virtual entry is stored again
            // so the index keeps matching the files on disk.
            virtualMasterStore_.storeCertificate(cert, subjectDNLink, tid);
            return false;
          }
      } else {
        log_.debug(tid, "Directory cert store does not contain certificate.", null);
      }
    } catch (DirectoryStoreException e) {
      throw new CertStoreException("Can't remove certificate from directory store", e,
          new StringBuilder(String.valueOf(getClass().getName())).append(":13").toString());
    }
    return true;
  }

  /**
   * Maps the default cert selectors to directory cert selectors.
   * 
   * @param certSelector the CertSelector which need to be converted
   * @param tid an optional transaction id
   * @exception CertStoreException if the directory selector can't be created
   * @return the converted selector, or <code>null</code> if the selector type is unknown
   */
  private CertSelector convertDefaultCertSelector(CertSelector certSelector, TransactionId tid)
    throws CertStoreException {
    if (certSelector == null) {
      throw new NullPointerException("CertSelector must not be null.");
    }

    // A selector that already belongs to the directory store is used unchanged.
    if (certSelector instanceof DirectoryCertSelector) {
      return certSelector;
    }

    // DefaultSubjectDNCertSelector is handled in getCertificates before this method is called, so
    // it isn't converted here.
    if (certSelector instanceof DefaultCertSelector) {
      if (certSelector instanceof DefaultEmailCertSelector) {
        log_.debug(tid, "Converting default DefaultEmailCertSelector to directory MailCertSelector.", null);

        DefaultEmailCertSelector emailCertSelector = (DefaultEmailCertSelector) certSelector;

        return EmailCertSelectorFactory.createCertSelector(emailCertSelector.getEmailAddress(),
          "directory");
      } else {
        if (certSelector instanceof DefaultIssuerSerialCertSelector) {
          log_.debug(tid, "Converting default DefaultIssuerCertSelector to directory IssuerCertSelector.", null);

          DefaultIssuerSerialCertSelector issuerCertSelector = (DefaultIssuerSerialCertSelector) certSelector;

          return IssuerSerialCertSelectorFactory.createCertSelector(issuerCertSelector.getNormalizedIssuer(),true,
            issuerCertSelector.getSerialNumber(), "directory");
        } else {
          if (certSelector instanceof DefaultKeyValueCertSelector) {
            log_.debug(tid,
              "Converting default DefaultKeyValueCertSelector to directory KeyValueCertSelector.",
              null);

            DefaultKeyValueCertSelector keyValueCertSelector = (DefaultKeyValueCertSelector) certSelector;

            return KeyValueCertSelectorFactory.createCertSelector(keyValueCertSelector.getPublicKey(),
              "directory");
          } else {
            if (certSelector instanceof DefaultSubjectKeyIdentifierCertSelector) {
              log_.debug(tid,
                  "Converting default DefaultKeyValueCertSelector to directory KeyValueCertSelector.",
                  null);

              DefaultSubjectKeyIdentifierCertSelector subjectKeyCertSelector =
                (DefaultSubjectKeyIdentifierCertSelector) certSelector;

              return SubjectKeyIdentifierCertSelectorFactory.createCertSelector(subjectKeyCertSelector.getSubjectKeyIdentifier(),
                  "directory");
            }
          }
        }
      }
    }

    log_.debug(tid, "Unknown cert selector type.", null);

    // null means the selector isn't supported; getCertificates turns this into an exception
    // (":7").
    return null;
  }

  /**
   * Method checking if there are certificates to be added or removed, i.e. whether the "toBeAdded" and
   * "toBeRemoved" directories exist. Their content is processed during the getCertificates() method.
   */
  protected void checkUpdates(TransactionId tid) {
    addDir_ = new File(baseDir_, "toBeAdded");
    // Existence is checked only here. A toBeAdded or toBeRemoved directory created after the store
    // is opened is not noticed until the store is created again.
    addUpdate_ = addDir_.exists( );

    log_.debug(tid, new StringBuilder("Checking for certificates to be added : ").append(addUpdate_).toString(),
        null);

    removeDir_ = new File(baseDir_, "toBeRemoved");
    removeUpdate_ = removeDir_.exists( );

    log_.debug(tid, new StringBuilder("Checking for certificates to be removed : ").append(removeUpdate_).toString(),
        null);
  }

  /**
   * Internal method adding all certificates found in the "toBeAdded" directory to the store. Files that were
   * added successfully are deleted; files that can't be added are ignored.
   * 
   * @param tid transaction id
   */
  protected synchronized void addCertificates(TransactionId tid) {

    // listFiles returns null if the directory is missing or unreadable; then nothing is added.
    File[] certs = addDir_.listFiles();
    FileInputStream fis = null;
    if (certs != null) {
        for (int i = 0; i < certs.length; i++) {
            File certFile = certs[i];
            try {
                fis = new FileInputStream(certFile);
                X509Certificate cert = new X509Certificate(fis);
                fis.close();
                // The pending file is deleted only after it has been stored. A file that fails
                // stays in place and is tried again on the next query.
                storeCertificate(cert, tid);
                if (!certs[i].delete()) {
                    log_.warn(tid,
                        new StringBuilder(
                            "Cannot delete certificate ").append(
                            certFile.getAbsolutePath()).append(".").toString(), null);
                }
            } catch (Exception e) {
                log_.warn(tid, new StringBuilder(
                "Could not add certificate \"").append(
                        certFile.getName()).append("\", ignoring. Reason: ").append(e.getMessage()).toString(), null);
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                    }
                    // Resetting to null keeps a later iteration that fails before opening its
                    // stream from closing this stream again in finally.
                    fis = null;
                }
            }
        }
    }
  }

  /**
   * Removing all certificates from the "toBeRemoved" directory.
   *
   * @throws DirectoryStoreException 
   */
  protected synchronized void removeCertificates(TransactionId tid) throws DirectoryStoreException {
    try {
      // Files are processed in listFiles order. The first failure stops the loop, so that file and
      // all later ones stay and are tried again on the next query.
      File[] certs = removeDir_.listFiles();
      if (certs != null) {
        for (int i = 0; i < certs.length; i++) {
          FileInputStream fis = new FileInputStream(certs[i]);

          X509Certificate cert;
          try {
            cert = new X509Certificate(fis);
          } finally {
            fis.close();
          }
          if (log_ .isDebugEnabled()) {
            log_.debug(tid,
                    new StringBuilder("Trying to remove certificate (subjectDN: \"").append(
                        ((Name) cert.getSubjectDN()).getName()).append(
                                "\", serial number: \"").append(cert.getSerialNumber()).append(
                    "\") from directory cert store.").toString(), null);
          }

          // A removal that returns false throws before the pending file is deleted.
          if (!removeCertificate(cert, tid)) {
            throw new DirectoryStoreException(
                    "Could not delete certificate from directory cert store.", null,
                    new StringBuilder(String.valueOf(getClass().getName())).append(":15").toString());
          }

          if (!certs[i].delete()) {
              log_.warn(tid, new StringBuilder(
                  "Could not delete certificate ").append(
                  certs[i].getAbsolutePath()).toString(),
                      null);
          }
        }
      }
    } catch (Exception ex) {
        // Every failure, including the one thrown above, is wrapped into one exception (":16")
        // with the cause attached.
        throw new DirectoryStoreException(
            "Could not delete all certificates from directory cert store.",
            ex, new StringBuilder(String.valueOf(getClass().getName())).append(":16").toString());
    }
  }
}
